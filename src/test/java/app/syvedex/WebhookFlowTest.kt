/*
 * Runs the app's listener service end to end on Robolectric's simulated phone. Each test writes
 * settings to the repository, starts WebhookService, sends real HTTP requests over loopback, and
 * then checks the stored alerts and the alarm notification. One test covers the local HTTP server
 * and its secret checks. The other routes a message through RelayStub and a WebSocket. Phone.step
 * has to run after each start, stop or request so that queued service intents and main-looper work
 * get handled.
 */
package app.syvedex

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.syvedex.model.AppSettings
import app.syvedex.service.AlarmService
import app.syvedex.service.WebhookService
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.RelayStub

@RunWith(AndroidJUnit4::class)
class WebhookFlowTest {
    private val phone = Phone()
    private val repository = phone.app.repository
    /**
     * Binding port 0 makes the OS choose a free port, and closing the socket at once frees it for
     * the server under test or for RelayStub.
     */
    private val port = ServerSocket(0).use { it.localPort }

    /**
     * Calling this again with new settings hands a fresh start command to the service instance
     * Phone already holds, because Phone.step reuses it through getOrPut.
     */
    private fun startListeners(settings: AppSettings) {
        repository.updateSettings(settings)
        WebhookService.start(phone.app)
        phone.step()
    }

    /**
     * Polls every 50 ms for at most 10 s and steps the phone on each pass, because relay traffic
     * arrives on other threads and its effects only land once the main looper runs.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            phone.step()
        }
    }

    private fun send(url: String, body: String? = null, vararg headers: Pair<String, String>): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // HttpURLConnection throws when inputStream is read for a 4xx or 5xx response, so those
        // bodies come from errorStream.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to stream.bufferedReader().readText()
    }

    @After
    fun stopListeners() {
        WebhookService.stop(phone.app)
        phone.step()
    }

    @Test
    fun webhookNeedsTheSecretThenIsStoredAndRings() {
        val url = "http://127.0.0.1:$port/webhook"
        val alert = """{"ticker":"BTCUSDT","price":"65000","message":"Breakout"}"""
        startListeners(repository.settings.value.copy(localPort = port, isRelayEnabled = false))
        assertEquals(401, send(url, alert).first)
        startListeners(repository.settings.value.copy(secretToken = "s3cret"))

        val (healthCode, health) = send("http://127.0.0.1:$port/health")
        assertEquals(200, healthCode)
        assertTrue(health.contains("\"status\":\"ok\""))
        assertEquals(401, send(url, alert).first)
        assertEquals(401, send(url, alert, "X-Webhook-Secret" to "wrong").first)
        phone.step()
        assertTrue(repository.alerts.value.isEmpty())
        assertTrue(AlarmService::class.java !in phone.services)

        // These are five accepted ways to give the secret: a custom header, a bearer token, a
        // query parameter, and a secret or token field in the JSON. Each stores one alert, hence
        // the count of 5 below.
        listOf(
            send(url, alert, "X-Webhook-Secret" to "s3cret"),
            send(url, alert, "Authorization" to "Bearer s3cret"),
            send("$url?secret=s3cret", alert),
            send(url, """{"ticker":"BTCUSDT","price":"65000","secret":"s3cret"}"""),
            send(url, """{"ticker":"BTCUSDT","price":"65000","token":"s3cret"}""")
        ).forEach { assertEquals(200, it.first) }
        phone.step()
        assertEquals(5, repository.alerts.value.size)
        assertEquals("Local HTTP Server", repository.alerts.value.first().source)
        assertEquals("BTCUSDT 65000", phone.alarmTitle())
    }

    @Test
    fun relayMessageReachesTheAppOverTheWebSocket() {
        val relay = RelayStub(port).apply { start(0, false) }
        try {
            startListeners(
                repository.settings.value.copy(
                    isLocalServerEnabled = false,
                    relayHost = "http://127.0.0.1:$port",
                    relayTopic = "alerts"
                )
            )
            waitUntil { WebhookService.isRelayConnected.value }

            // The POST publishes to the stub's 'alerts' topic, which the service subscribed to.
            // The Title header becomes the event's title, and the stored message below is prefixed
            // with it.
            assertEquals(200, send("http://127.0.0.1:$port/alerts", "crossed 65000", "Title" to "BTCUSDT").first)
            waitUntil { phone.alarmTitle() != null }
            val alert = repository.alerts.value.single()
            assertEquals("BTCUSDT: crossed 65000", alert.message)
            assertEquals("Cloud Relay", alert.source)
            assertEquals("BTCUSDT:", phone.alarmTitle())
        } finally {
            relay.stop()
        }
    }
}
