package app.syvedex.model

/**
 * Setup guide for an integration, with a payload template and a sample alert.
 */
data class IntegrationGuide(
    val id: String,
    val name: String,
    val category: String,
    val description: String,
    val steps: List<String>,
    val payloadTemplate: String,
    val sampleAlert: AlertItem
)
