/*
 * Tests AlertRepository's addAlert under concurrent writers, its persistence when a fresh instance
 * is built, and its static parsePayload on JSON with alias keys, on JSON without a message, on
 * plain text and on text that is not valid JSON.
 */
package app.syvedex

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.syvedex.data.AlertRepository
import app.syvedex.model.AlertItem
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AlertRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<SyveDexApplication>()

    @Test
    fun alertsAddedTogetherFromManyThreadsAreAllKeptAndSaved() {
        val repository = app.repository
        (1..8).map { t -> thread { repeat(5) { repository.addAlert(AlertItem(ticker = "T$t-$it")) } } }
            .forEach { it.join() }

        val ids = repository.alerts.value.map { it.id }.toSet()
        assertEquals(40, ids.size)
        // A fresh repository reads back what was saved, which must be the same 40 ids.
        assertEquals(ids, AlertRepository(app).alerts.value.map { it.id }.toSet())
    }

    @Test
    fun payloadsParseJsonAliasesAndPlainText() {
        val aliases = AlertRepository.parsePayload("""{"symbol":"ETH","close":3100,"side":"sell","text":"Dip"}""", "Webhook")
        assertEquals(listOf("ETH", "3100", "sell", "Dip"), listOf(aliases.ticker, aliases.price, aliases.action, aliases.message))
        // With no message key, the whole raw payload becomes the message.
        assertEquals("""{"ticker":"X"}""", AlertRepository.parsePayload("""{"ticker":"X"}""", "Webhook").message)

        // Surrounding spaces are trimmed, and in this example the leading word becomes the ticker.
        val text = AlertRepository.parsePayload("  BTCUSDT price crossed 65000 ", "Cloud Relay")
        assertEquals(listOf("BTCUSDT", "BTCUSDT price crossed 65000", "Cloud Relay"), listOf(text.ticker, text.message, text.source))
        assertEquals("ALERT", AlertRepository.parsePayload("{not json}", "Webhook").ticker)
    }
}
