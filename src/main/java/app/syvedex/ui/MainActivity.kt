/*
 * Builds the launcher screen in Compose from two sources of state: the repository's settings and
 * alerts flows, and the static status flows of WebhookService. Each section collects the flows it
 * needs, so it recomposes on its own when the service or the repository changes. Settings edits
 * stay in local state until Save writes them through the repository; the keyed remember then
 * rebuilds the draft from what was saved. Integration cards expand one at a time and can ring a
 * test alarm through AlarmService, the same path a received alert takes.
 */
package app.syvedex.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.syvedex.SyveDexApplication
import app.syvedex.data.AlertRepository
import app.syvedex.data.IntegrationGuides
import app.syvedex.model.AlertItem
import app.syvedex.service.AlarmService
import app.syvedex.service.WebhookService
import app.syvedex.ui.theme.SyveDexTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The launcher screen: the listeners and their status, the settings, the alert history and the
 * integration guides, one below the other.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From Android 13 both notifications, the service's and the alarm's, need this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request runs asynchronously and its result is not handled here, so the content
            // below is set whether the permission is granted or not.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        val repository = (application as SyveDexApplication).repository
        setContent {
            SyveDexTheme {
                MainScreen(repository)
            }
        }
    }
}

@Composable
private fun MainScreen(repository: AlertRepository) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The scroll modifier comes before padding, so the padding scrolls with the content
        // instead of staying fixed at the edges.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Listeners(repository)
            Settings(repository)
            History(repository)
            Integrations()
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    // The 24 dp top padding is what separates one section from the next; the sections add no
    // spacing of their own.
    Text(
        title,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp)
    )
}

@Composable
private fun Listeners(repository: AlertRepository) {
    val context = LocalContext.current
    val settings by repository.settings.collectAsState()
    val active by WebhookService.isServiceActive.collectAsState()
    val serverRunning by WebhookService.isServerRunning.collectAsState()
    val relayConnected by WebhookService.isRelayConnected.collectAsState()
    val relayStatus by WebhookService.relayStatusMessage.collectAsState()
    // Remembered with no keys, the address is read once while this composable stays in the
    // composition and does not follow later network changes.
    val deviceAddress = remember { WebhookService.getDeviceIpAddress() }

    SectionTitle("Listeners")
    Text("Service: ${if (active) "Running" else "Stopped"}")
    Text("Local server: ${if (serverRunning) "Listening" else "Off"}")
    // When the relay is not connected, the service's own status text is shown in place of a fixed
    // word.
    Text("Relay: ${if (relayConnected) "Connected" else relayStatus}")
    // Uses the saved port, not the one in the draft below, so an edited port appears here only
    // after Save.
    Text("Webhook URL: http://$deviceAddress:${settings.localPort}/webhook")
    Text("Relay address: ${settings.relayHost.trim().removeSuffix("/")}/${settings.relayTopic}")
    // The click and the label both read the same active flag, so the button always offers the
    // opposite of the current service state.
    Button(
        onClick = { if (active) WebhookService.stop(context) else WebhookService.start(context) },
        modifier = Modifier.padding(top = 8.dp)
    ) {
        Text(if (active) "Stop" else "Start")
    }
}

@Composable
private fun Settings(repository: AlertRepository) {
    val context = LocalContext.current
    val settings by repository.settings.collectAsState()
    // The draft starts again from the saved settings whenever they change. Numbers stay as typed
    // until Save, where one that does not parse keeps its saved value.
    var draft by remember(settings) { mutableStateOf(settings) }
    // The numeric fields are held as text so that partial or invalid input can be typed; they are
    // only parsed at Save.
    var port by remember(settings) { mutableStateOf(settings.localPort.toString()) }
    var snooze by remember(settings) { mutableStateOf(settings.snoozeMinutes.toString()) }
    var autoSilence by remember(settings) { mutableStateOf(settings.autoSilenceMinutes.toString()) }

    SectionTitle("Settings")
    SettingField("Port", port, number = true) { port = it }
    SettingField("Secret token", draft.secretToken) { draft = draft.copy(secretToken = it) }
    SettingField("Relay host", draft.relayHost) { draft = draft.copy(relayHost = it) }
    SettingField("Relay topic", draft.relayTopic) { draft = draft.copy(relayTopic = it) }
    SettingField("Snooze minutes", snooze, number = true) { snooze = it }
    SettingField("Auto-silence minutes", autoSilence, number = true) { autoSilence = it }
    SettingSwitch("Local server", draft.isLocalServerEnabled) { draft = draft.copy(isLocalServerEnabled = it) }
    SettingSwitch("Relay listener", draft.isRelayEnabled) { draft = draft.copy(isRelayEnabled = it) }
    SettingSwitch("Max volume", draft.forceMaxVolume) { draft = draft.copy(forceMaxVolume = it) }
    SettingSwitch("Speech", draft.enableTts) { draft = draft.copy(enableTts = it) }
    SettingSwitch("Vibration", draft.vibrate) { draft = draft.copy(vibrate = it) }
    // Example: port text "8080 " is not trimmed before parsing, so toIntOrNull returns null and
    // the saved port is kept; "9000" is saved as 9000. Writing the settings changes the remember
    // keys above, which resets the draft and the three text fields to the saved values.
    Button(onClick = {
        repository.updateSettings(
            draft.copy(
                localPort = port.toIntOrNull() ?: settings.localPort,
                snoozeMinutes = snooze.toIntOrNull() ?: settings.snoozeMinutes,
                autoSilenceMinutes = autoSilence.toIntOrNull() ?: settings.autoSilenceMinutes
            )
        )
        // The service reads the settings when it starts, so a running one is started again.
        if (WebhookService.isServiceActive.value) WebhookService.start(context)
    }) {
        Text("Save")
    }
}

@Composable
private fun SettingField(label: String, value: String, number: Boolean = false, onChange: (String) -> Unit) {
    // The number flag only picks the keyboard type and filters nothing, so any text can still
    // reach onChange and is dealt with at Save.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange)
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display-only, so a tap is handled once by the
        // row and not a second time by the switch.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun History(repository: AlertRepository) {
    val alerts by repository.alerts.collectAsState()

    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionTitle("Alert history")
        // Clears the stored history at once, with no confirmation step.
        TextButton(onClick = { repository.clearAlerts() }) { Text("Clear") }
    }
    // With an empty list this text appears and the loop below draws nothing.
    if (alerts.isEmpty()) Text("No alerts yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The repository keeps the newest first.
    alerts.forEach { AlertCard(it) }
}

@Composable
private fun AlertCard(alert: AlertItem) {
    // The timestamp is read as epoch milliseconds and formatted in the device's default time zone;
    // a new formatter is built on each composition.
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(alert.timestamp))
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(time, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // trim only removes spaces at the ends: ticker "X" with empty price and action gives
            // "X", but empty price with action "BUY" gives "X  BUY", with two spaces.
            Text("${alert.ticker} ${alert.price} ${alert.action}".trim(), fontWeight = FontWeight.Bold)
            Text(alert.message)
            Text(alert.source, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun Integrations() {
    val context = LocalContext.current
    // Holds the id of the one expanded guide; tapping that card again sets it back to null, and
    // tapping a different card switches to that one.
    var openGuide by remember { mutableStateOf<String?>(null) }

    SectionTitle("Integrations")
    IntegrationGuides.guides.forEach { guide ->
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                .clickable { openGuide = if (openGuide == guide.id) null else guide.id }
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(guide.name, fontWeight = FontWeight.Bold)
                Text(guide.category, color = MaterialTheme.colorScheme.secondary)
                Text(guide.description)
                if (openGuide == guide.id) {
                    guide.steps.forEachIndexed { i, step -> Text("${i + 1}. $step") }
                    Text(guide.payloadTemplate, fontFamily = FontFamily.Monospace)
                    // Rings a real alarm from the guide's sample alert: full-screen notification,
                    // sound and whatever the settings allow, exactly like a received alert.
                    Button(onClick = { AlarmService.trigger(context, guide.sampleAlert) }) {
                        Text("Test alarm")
                    }
                }
            }
        }
    }
}
