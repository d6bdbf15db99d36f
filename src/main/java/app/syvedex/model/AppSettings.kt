/*
 * Holds the app's adjustable configuration: local server port and token, which alert listeners are
 * on, the relay topic and host, and notification behaviour.
 */
package app.syvedex.model

import java.util.UUID

/**
 * Each construction without a relayTopic evaluates a new random default, "syvedex-" plus a UUID's
 * first 8 characters; copy() keeps the existing topic.
 */
data class AppSettings(
    val localPort: Int = 8080,
    val secretToken: String = "",
    
    // Listeners
    val isLocalServerEnabled: Boolean = true,
    val isRelayEnabled: Boolean = true,
    val relayTopic: String = "syvedex-${UUID.randomUUID().toString().substring(0, 8)}",
    val relayHost: String = "https://ntfy.sh",
    
    // Notifier settings
    val forceMaxVolume: Boolean = true,
    val enableTts: Boolean = true,
    val snoozeMinutes: Int = 5,
    val autoSilenceMinutes: Int = 10,
    val vibrate: Boolean = true
)
