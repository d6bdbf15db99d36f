/*
 * Keeps a WebSocket open to a relay topic and turns incoming relay events into alert callbacks.
 * start sets the running flag and calls connect. connect builds a ws or wss URL from host and
 * topic and opens the socket with OkHttp, whose listener reports status changes and forwards text
 * frames to handleIncomingMessage. On close or failure, scheduleReconnect retries after five
 * seconds for as long as isRunning is true. stop clears the flag, interrupts any pending retry and
 * closes the socket. Callbacks arrive on OkHttp's threads or the retry thread, not on the
 * caller's.
 */
package app.syvedex.network

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RelayWebSocketClient(
    private val host: String,
    private val topic: String,
    private val onAlertReceived: (message: String, source: String) -> Unit,
    private val onStatusChanged: (isConnected: Boolean, statusMessage: String) -> Unit
) {
    /**
     * A read timeout of 0 disables it, so an idle socket is not dropped. The 30-second pings keep
     * the link alive and detect dead connections, which then surface as onFailure.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private var webSocket: WebSocket? = null
    private var reconnectThread: Thread? = null
    /**
     * This flag is atomic because OkHttp callback threads and the retry thread read it while start
     * and stop set it from the caller.
     */
    private val isRunning = AtomicBoolean(false)

    fun start() {
        if (topic.isBlank()) {
            onStatusChanged(false, "Topic is empty")
            return
        }
        isRunning.set(true)
        connect()
    }

    private fun connect() {
        if (!isRunning.get()) return
        
        val cleanHost = host.trim().removeSuffix("/")
        val wsUrl = when {
            cleanHost.startsWith("https://") -> {
                cleanHost.replaceFirst("https://", "wss://") + "/$topic/ws"
            }
            cleanHost.startsWith("http://") -> {
                cleanHost.replaceFirst("http://", "ws://") + "/$topic/ws"
            }
            else -> {
                "wss://$cleanHost/$topic/ws"
            }
        }

        onStatusChanged(false, "Connecting to relay...")

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onStatusChanged(true, "Connected to relay ($topic)")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleIncomingMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                onStatusChanged(false, "Closing: $reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onStatusChanged(false, "Closed")
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onStatusChanged(false, "Disconnected: ${t.message ?: "network error"}")
                scheduleReconnect()
            }
        })
    }

    private fun handleIncomingMessage(rawText: String) {
        try {
            val json = JSONObject(rawText)
            val event = json.optString("event", "")

            // Frames whose event is not "message" are dropped without any callback.
            if (event == "message") {
                val message = json.optString("message", "")
                val title = json.optString("title", "")
                // Title "Door" with message "Opened" gives "Door: Opened". If either is empty, or
                // the message already contains the title, the message is used alone. An empty
                // message falls back to the raw frame text.
                val combinedMessage = if (title.isNotEmpty() && message.isNotEmpty() && !message.contains(title)) {
                    "$title: $message"
                } else {
                    message.ifEmpty { rawText }
                }
                onAlertReceived(combinedMessage, "Cloud Relay")
            }
        } catch (e: Exception) {
            // Frames that are not valid JSON are forwarded verbatim.
            onAlertReceived(rawText, "Cloud Relay")
        }
    }

    // Retries the connection after a 5 second delay while still running
    private fun scheduleReconnect() {
        if (!isRunning.get()) return
        
        // Interrupting the previous thread cancels its pending retry, so only one delayed
        // reconnect is waiting at a time.
        reconnectThread?.interrupt()
        reconnectThread = Thread {
            try {
                Thread.sleep(5000)
                // The flag is checked again after the sleep because stop may have run during the
                // delay. An interrupt ends the thread without reconnecting.
                if (isRunning.get()) {
                    connect()
                }
            } catch (e: InterruptedException) { }
        }.apply { start() }
    }

    fun stop() {
        isRunning.set(false)
        reconnectThread?.interrupt()
        // Code 1000 is a normal closure. When onClosed fires later it sees isRunning is false, so
        // scheduleReconnect returns without retrying.
        webSocket?.close(1000, "Client stopped")
        webSocket = null
        // The status is reported right away rather than waiting for the socket's onClosed
        // callback.
        onStatusChanged(false, "Disconnected")
    }
}
