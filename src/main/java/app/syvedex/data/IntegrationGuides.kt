/*
 * Holds a fixed list of setup guides. Each guide pairs a sender's step-by-step webhook
 * instructions with a JSON payload template and a sample AlertItem used for preview. The templates
 * use the keys ticker, price, action and message, which are the first keys parsePayload looks up.
 * Each template is wrapped in braces, so it takes the JSON path in parsePayload. Every placeholder
 * sits inside a quoted string, so a template stays valid JSON even if a placeholder is left
 * unfilled. Nothing here reads from or writes to storage.
 */
package app.syvedex.data

import app.syvedex.model.AlertItem
import app.syvedex.model.IntegrationGuide

/**
 * As a Kotlin object, this is a single instance whose list is built on first access and then
 * shared. The list is read-only and keeps the order written, and all five guides have distinct id
 * values.
 */
object IntegrationGuides {
    /**
     * Placeholders such as {{close}} or %PRICE% are filled in by the sending service, not by this
     * app. Because each sits inside quotes, even a numeric value reaches parsePayload as a string.
     * The third and fourth templates hold only literal values, so every alert they send shows the
     * same ticker and price text. The last template has no action, side, signal or state key, so
     * parsePayload yields an empty action. The sample alerts set no id, timestamp or rawPayload
     * and rely on AlertItem's defaults for those. Their price fields are display text such as "MEM
     * 95%".
     */
    val guides = listOf(
        IntegrationGuide(
            id = "tradingview",
            name = "TradingView",
            category = "Markets & Trading",
            description = "Instant waking alarms for price breakout lines, indicators (RSI/MACD), and strategy entries.",
            steps = listOf(
                "Open your chart on TradingView and right-click to create an alert (or press Alt+A).",
                "Under the 'Notifications' tab, check the box next to 'Webhook URL'.",
                "Paste your SyveDex URL into the Webhook URL field.",
                "In the 'Message' box, paste the JSON template below (TradingView replaces {{close}} and {{ticker}} automatically).",
                "Click 'Create'. When price crosses your level, your phone will sound a continuous loud alarm."
            ),
            payloadTemplate = "{\n" +
                "  \"ticker\": \"{{ticker}}\",\n" +
                "  \"price\": \"{{close}}\",\n" +
                "  \"action\": \"{{strategy.order.action}}\",\n" +
                "  \"message\": \"Level triggered on {{ticker}} at {{close}}!\"\n" +
                "}",
            sampleAlert = AlertItem(
                ticker = "BTCUSDT",
                price = "69,420.00",
                action = "BUY / LONG",
                message = "Resistance 69,400 broken! Take profit target reached.",
                source = "TradingView"
            )
        ),
        IntegrationGuide(
            id = "trendspider",
            name = "TrendSpider",
            category = "Technical Analysis",
            description = "Trigger phone sirens on multi-timeframe breakouts and dynamic support/resistance touches.",
            steps = listOf(
                "On TrendSpider, select your alert or dynamic trendline and click 'Create Alert'.",
                "Select 'Send to Webhook' in the alert actions list.",
                "Paste your SyveDex URL as the Webhook destination.",
                "Set the payload format to JSON and paste the template below.",
                "Save your alert. SyveDex will trigger immediately upon confirmation."
            ),
            payloadTemplate = "{\n" +
                "  \"ticker\": \"%SYMBOL%\",\n" +
                "  \"price\": \"%PRICE%\",\n" +
                "  \"action\": \"TRIGGERED\",\n" +
                "  \"message\": \"Trendline broken on %SYMBOL% (%TIMEFRAME%)\"\n" +
                "}",
            sampleAlert = AlertItem(
                ticker = "NVDA",
                price = "138.50",
                action = "BREAKOUT",
                message = "Dynamic trendline touch confirmed on 4H chart.",
                source = "TrendSpider"
            )
        ),
        IntegrationGuide(
            id = "uptime_kuma",
            name = "Uptime Kuma",
            category = "DevOps & Sysadmin",
            description = "Wake up in the middle of the night if your server, website, or database goes down.",
            steps = listOf(
                "In Uptime Kuma, go to Settings -> Notifications -> Add Notification.",
                "Choose 'Webhook' as the notification type.",
                "Paste your SyveDex URL in the Post URL field.",
                "Set Request Method to POST.",
                "Save and test. Whenever a monitor turns red, SyveDex blares an alarm."
            ),
            payloadTemplate = "{\n" +
                "  \"ticker\": \"SERVER DOWN\",\n" +
                "  \"price\": \"ERROR 500\",\n" +
                "  \"action\": \"OUTAGE\",\n" +
                "  \"message\": \"Uptime Kuma: Production API is unreachable!\"\n" +
                "}",
            sampleAlert = AlertItem(
                ticker = "PROD-CLUSTER",
                price = "STATUS: DOWN",
                action = "CRITICAL OUTAGE",
                message = "Uptime Kuma: API Gateway latency timeout > 30s!",
                source = "Uptime Kuma"
            )
        ),
        IntegrationGuide(
            id = "grafana",
            name = "Grafana / Prometheus",
            category = "Observability",
            description = "Critical incident waking alarm for CPU spikes, disk full alerts, and memory leaks.",
            steps = listOf(
                "In Grafana Alerting, navigate to Contact Points -> Add Contact Point.",
                "Select 'Webhook' as the contact point type.",
                "Paste your SyveDex URL into the URL field.",
                "Assign this contact point to your critical notification policies.",
                "Save contact point. High-severity alerts will sound a continuous siren."
            ),
            payloadTemplate = "{\n" +
                "  \"ticker\": \"HIGH SEVERITY\",\n" +
                "  \"price\": \"CPU 98%\",\n" +
                "  \"action\": \"PAGERDUTY_LEVEL\",\n" +
                "  \"message\": \"Grafana Alert: Database node memory exhaustion!\"\n" +
                "}",
            sampleAlert = AlertItem(
                ticker = "K8S-WORKER-01",
                price = "MEM 95%",
                action = "ALERT FIRING",
                message = "Kubernetes worker OOM killed 4 containers.",
                source = "Grafana"
            )
        ),
        IntegrationGuide(
            id = "generic_webhook",
            name = "Custom Webhook / Zapier",
            category = "Automation & Smart Home",
            description = "Send an HTTP POST from Python, Node.js, cURL, Zapier, Make, or Home Assistant.",
            steps = listOf(
                "Configure your webhook client to send an HTTP POST request to your SyveDex URL.",
                "Add 'Content-Type: application/json' header.",
                "Send a JSON payload with 'ticker', 'price', and 'message' keys (or any raw text body).",
                "SyveDex will parse the message and immediately wake the phone."
            ),
            payloadTemplate = "{\n" +
                "  \"ticker\": \"MY_SIGNAL\",\n" +
                "  \"price\": \"100.00\",\n" +
                "  \"message\": \"Custom bot trigger activated!\"\n" +
                "}",
            sampleAlert = AlertItem(
                ticker = "BOT-TRIGGER",
                price = "100.00",
                action = "EXECUTE",
                message = "Custom Python script trigger executed successfully.",
                source = "Custom Webhook"
            )
        )
    )
}
