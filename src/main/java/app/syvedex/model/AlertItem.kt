package app.syvedex.model

import java.util.UUID

/**
 * Represents a single received webhook alert.
 */
data class AlertItem(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val ticker: String = "ALERT",
    val price: String = "",
    val action: String = "",
    val message: String = "",
    val source: String = "Webhook",
    val rawPayload: String = ""
)
