/*
 * Keeps the app settings and the alert history in one private SharedPreferences file and publishes
 * each through a read-only StateFlow. Both are read once, at construction. updateSettings,
 * addAlert and clearAlerts write the preferences first and then set the flow, so collectors see
 * the new value at once while apply() finishes the disk write later. The history is stored as one
 * JSON array string, newest first and capped at 50 entries. The companion's parsePayload builds an
 * AlertItem from a raw webhook body and touches no storage.
 */
package app.syvedex.data

import android.content.Context
import android.content.SharedPreferences
import app.syvedex.model.AlertItem
import app.syvedex.model.AppSettings
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class AlertRepository(context: Context) {

    /**
     * Declared before the flows because property initializers run in order, and loadSettings and
     * loadAlerts read prefs while the flows are being built.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("syvedex_prefs", Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _alerts = MutableStateFlow(loadAlerts())
    val alerts: StateFlow<List<AlertItem>> = _alerts.asStateFlow()

    private fun loadSettings(): AppSettings {
        // A blank or missing topic gets a random 8-hex-char suffix, e.g. "syvedex-3f2a9c1b",
        // saved at once so every later launch reuses the same topic.
        var relayTopic = prefs.getString("relay_topic", null)
        if (relayTopic.isNullOrBlank()) {
            relayTopic = "syvedex-" + UUID.randomUUID().toString().substring(0, 8)
            prefs.edit().putString("relay_topic", relayTopic).apply()
        }

        // When a key is missing, the values fall back to port 8080, an empty token, both
        // transports and all toggles on, a 5-minute snooze and a 10-minute auto-silence.
        return AppSettings(
            localPort = prefs.getInt("local_port", 8080),
            secretToken = prefs.getString("secret_token", "") ?: "",
            isLocalServerEnabled = prefs.getBoolean("local_server_enabled", true),
            isRelayEnabled = prefs.getBoolean("relay_enabled", true),
            relayTopic = relayTopic,
            relayHost = prefs.getString("relay_host", "https://ntfy.sh") ?: "https://ntfy.sh",
            forceMaxVolume = prefs.getBoolean("force_max_volume", true),
            enableTts = prefs.getBoolean("enable_tts", true),
            snoozeMinutes = prefs.getInt("snooze_minutes", 5),
            autoSilenceMinutes = prefs.getInt("auto_silence_minutes", 10),
            vibrate = prefs.getBoolean("vibrate", true)
        )
    }

    /**
     * Every key written here must match the key read in loadSettings, or the value is lost on the
     * next launch. StateFlow drops a value equal to its current one, so saving unchanged settings
     * emits nothing to collectors.
     */
    fun updateSettings(newSettings: AppSettings) {
        prefs.edit().apply {
            putInt("local_port", newSettings.localPort)
            putString("secret_token", newSettings.secretToken)
            putBoolean("local_server_enabled", newSettings.isLocalServerEnabled)
            putBoolean("relay_enabled", newSettings.isRelayEnabled)
            putString("relay_topic", newSettings.relayTopic)
            putString("relay_host", newSettings.relayHost)
            putBoolean("force_max_volume", newSettings.forceMaxVolume)
            putBoolean("enable_tts", newSettings.enableTts)
            putInt("snooze_minutes", newSettings.snoozeMinutes)
            putInt("auto_silence_minutes", newSettings.autoSilenceMinutes)
            putBoolean("vibrate", newSettings.vibrate)
            apply()
        }
        _settings.value = newSettings
    }

    /**
     * A missing key reads as an empty list. Fields absent from an entry get defaults, such as a
     * fresh random id and the current time. If parsing throws part way, the entries read before
     * the failure are kept: with a malformed third element, the first two are returned.
     */
    private fun loadAlerts(): List<AlertItem> {
        val jsonStr = prefs.getString("alerts_history", "[]") ?: "[]"
        val list = mutableListOf<AlertItem>()
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    AlertItem(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        ticker = obj.optString("ticker", "ALERT"),
                        price = obj.optString("price", ""),
                        action = obj.optString("action", ""),
                        message = obj.optString("message", ""),
                        source = obj.optString("source", "Webhook"),
                        rawPayload = obj.optString("rawPayload", "")
                    )
                )
            }
        } catch (e: Exception) {
            // Ignore json parsing errors
        }
        return list
    }

    /**
     * Synchronized on this instance, so the copy, prepend, trim and publish steps of concurrent
     * addAlert and clearAlerts calls cannot interleave and lose an alert.
     */
    @Synchronized
    fun addAlert(alert: AlertItem) {
        val currentList = _alerts.value.toMutableList()
        currentList.add(0, alert) // Prepend latest alert to the front
        // Each call adds one alert, so removing the single oldest entry is enough: 50 items become
        // 51 and drop back to 50.
        if (currentList.size > 50) {
            currentList.removeAt(currentList.size - 1) // Cap at 50 entries
        }
        saveAlerts(currentList)
        _alerts.value = currentList
    }

    @Synchronized
    fun clearAlerts() {
        saveAlerts(emptyList())
        _alerts.value = emptyList()
    }

    /**
     * Writes the same key names that loadAlerts reads. On each call the whole list replaces the
     * stored array.
     */
    private fun saveAlerts(list: List<AlertItem>) {
        val jsonArray = JSONArray()
        list.forEach { alert ->
            val obj = JSONObject().apply {
                put("id", alert.id)
                put("timestamp", alert.timestamp)
                put("ticker", alert.ticker)
                put("price", alert.price)
                put("action", alert.action)
                put("message", alert.message)
                put("source", alert.source)
                put("rawPayload", alert.rawPayload)
            }
            jsonArray.put(obj)
        }
        prefs.edit().putString("alerts_history", jsonArray.toString()).apply()
    }

    companion object {
        /**
         * Robust helper to parse incoming webhook payloads, supporting:
         * 1. Structured JSON object payloads
         * 2. Non-JSON strings / text payloads
         */
        fun parsePayload(body: String, source: String): AlertItem {
            val trimmed = body.trim()
            var ticker = "ALERT"
            var price = ""
            var action = ""
            var message = trimmed

            // Try to parse as JSON object
            var isJson = false
            // Only a body wrapped in braces is tried as JSON. A top-level array, or any other
            // text, takes the plain-text path.
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                try {
                    val jsonObj = JSONObject(trimmed)
                    isJson = true
                    // In each chain the first key that is present wins, even when its value is
                    // empty: {"ticker":"","symbol":"ETH"} gives an empty ticker. Non-string values
                    // come back as text, so a numeric price of 65000 becomes "65000".
                    ticker = jsonObj.optString("ticker", jsonObj.optString("symbol", jsonObj.optString("pair", jsonObj.optString("title", "ALERT"))))
                    price = jsonObj.optString("price", jsonObj.optString("close", jsonObj.optString("p", jsonObj.optString("value", ""))))
                    action = jsonObj.optString("action", jsonObj.optString("side", jsonObj.optString("signal", jsonObj.optString("state", ""))))
                    message = jsonObj.optString("message", jsonObj.optString("msg", jsonObj.optString("text", jsonObj.optString("description", ""))))
                    if (message.isEmpty()) {
                        message = trimmed
                    }
                } catch (e: Exception) {
                    isJson = false
                }
            }

            // Fallback parser for simple plain text strings like "BTCUSDT price crossed 65000"
            if (!isJson) {
                // An empty body splits into one empty token, and its length of 0 keeps the ticker
                // at ALERT. A one-character first word also keeps ALERT, while a first word of
                // "ok" would become the ticker.
                val tokens = trimmed.split(Regex("\\s+"))
                val firstToken = tokens.firstOrNull() ?: "ALERT"
                // If first token is a short ticker symbol (2-15 chars of letters, digits, '/', ':' or '-')
                if (firstToken.length in 2..15 && firstToken.all { it.isLetterOrDigit() || it == '/' || it == ':' || it == '-' }) {
                    ticker = firstToken
                }
                // The text path sets no price or action, so those fields keep AlertItem's own
                // defaults.
                return AlertItem(
                    ticker = ticker,
                    message = trimmed,
                    source = source,
                    rawPayload = trimmed
                )
            }

            return AlertItem(
                ticker = ticker,
                price = price,
                action = action,
                message = message,
                source = source,
                rawPayload = trimmed
            )
        }
    }
}
