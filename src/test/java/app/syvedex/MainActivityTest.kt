/*
 * Drives MainActivity in Robolectric by tapping text and typing into labelled fields, then checks
 * the screen, WebhookService's presence and flows, and settings or alerts read back by a fresh
 * AlertRepository. Each test starts with the local server on a free port and the relay turned off,
 * and stops the service afterwards.
 */
package app.syvedex

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.syvedex.data.AlertRepository
import app.syvedex.model.AlertItem
import app.syvedex.service.WebhookService
import app.syvedex.ui.MainActivity
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val phone = Phone()
    private val repository = phone.app.repository
    /**
     * Binding port 0 makes the system pick a free port; the socket is closed right away so the
     * service can bind that port itself.
     */
    private val port = ServerSocket(0).use { it.localPort }

    init {
        // Turning the relay off here keeps it out of every test except the one that turns it back
        // on.
        repository.updateSettings(repository.settings.value.copy(localPort = port, isRelayEnabled = false))
    }

    private fun open() = ActivityScenario.launch(MainActivity::class.java)

    private fun tap(text: String) {
        // Scrolls first because the main screen is one long scrolling column.
        compose.onNodeWithText(text).performScrollTo().performClick()
        phone.step()
    }

    private fun type(label: String, value: String) {
        // Finds the editable field whose text includes the label; unlike tap, it does not step
        // afterwards.
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)
    }

    /**
     * Gives the vertical position used to compare the order of the cards.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @After
    fun stopListeners() {
        // Stopping the service after each test keeps it from carrying over into the next one.
        WebhookService.stop(phone.app)
        phone.step()
    }

    @Test
    fun startAndStopRunTheServiceAndTheStatusFollows() {
        open()
        tap("Start")
        assertTrue(WebhookService::class.java in phone.services)
        compose.onNodeWithText("Service: Running").assertExists()
        compose.onNodeWithText("Local server: Listening").assertExists()
        compose.onNodeWithText("Webhook URL: http://${WebhookService.getDeviceIpAddress()}:$port/webhook").assertExists()

        tap("Stop")
        assertFalse(WebhookService::class.java in phone.services)
        compose.onNodeWithText("Service: Stopped").assertExists()
        compose.onNodeWithText("Start").assertExists()
    }

    @Test
    fun savedSettingsPersistAndRestartTheRunningService() {
        open()
        tap("Start")
        // Text that does not parse leaves the saved port in place, which the assertion further
        // down checks.
        type("Port", "not a port")
        type("Relay host", "http://127.0.0.1:$port")
        type("Snooze minutes", "7")
        tap("Vibration")
        tap("Relay listener")
        tap("Save")

        // A fresh repository proves the settings were persisted and not only held in memory.
        val saved = AlertRepository(phone.app).settings.value
        assertEquals(port, saved.localPort)
        assertEquals("http://127.0.0.1:$port", saved.relayHost)
        assertEquals(7, saved.snoozeMinutes)
        assertFalse(saved.vibrate)
        assertTrue(saved.isRelayEnabled)
        compose.onNodeWithText("Relay address: http://127.0.0.1:$port/${saved.relayTopic}").assertExists()
        // Started again, the running service took the new settings and runs its relay client.
        assertTrue(WebhookService.relayStatusMessage.value != "Disabled")
    }

    @Test
    fun historyShowsNewestFirstAndClearEmptiesIt() {
        repository.addAlert(AlertItem(ticker = "OLDER", message = "first"))
        repository.addAlert(AlertItem(ticker = "NEWER", price = "12", action = "BUY", message = "second", source = "Local HTTP Server"))
        open()
        // The alert added later must sit higher on the screen.
        assertTrue(top("NEWER 12 BUY") < top("OLDER"))
        compose.onNodeWithText("Local HTTP Server").assertExists()

        tap("Clear")
        assertTrue(AlertRepository(phone.app).alerts.value.isEmpty())
        compose.onNodeWithText("No alerts yet").assertExists()
    }

    @Test
    fun guideShowsItsStepsAndTemplateAndItsTestAlarmRings() {
        open()
        tap("TradingView")
        compose.onNodeWithText("Click 'Create'", substring = true).assertExists()
        compose.onNodeWithText("\"price\": \"{{close}}\"", substring = true).assertExists()
        tap("Test alarm")
        // The title is the sample alert's ticker and price.
        assertEquals("BTCUSDT 69,420.00", phone.alarmTitle())
    }
}
