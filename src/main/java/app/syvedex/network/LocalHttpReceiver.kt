/*
 * Runs an embedded NanoHTTPD server that answers GET health checks with a JSON status and turns
 * authenticated POST requests into alert callbacks. serve routes requests by method and path. GET
 * on "/", "/health" or "/ping" returns an ok status. Any POST, whatever its path, is parsed and
 * checked against the configured secret, and only then is its body passed to onAlertReceived.
 * Everything else gets a 404. startSafe and stopSafe wrap the NanoHTTPD start and stop calls and
 * report problems instead of throwing them.
 */
package app.syvedex.network

import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import org.json.JSONObject

class LocalHttpReceiver(
    port: Int,
    private val expectedSecret: String,
    private val onAlertReceived: (message: String, source: String) -> Unit
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        // Only GET on these three paths is a health check; a GET on any other path falls through
        // to the 404 at the end.
        if (method == Method.GET && (uri == "/health" || uri == "/ping" || uri == "/")) {
            val json = JSONObject().apply {
                put("status", "ok")
                put("app", "SyveDex")
                put("message", "Local Webhook Receiver is running")
            }
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/json",
                json.toString()
            )
        }

        if (method == Method.POST) {
            val files = HashMap<String, String>()
            try {
                session.parseBody(files)
            } catch (e: Exception) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST,
                    "application/json",
                    "{\"error\": \"Failed to parse body: ${e.message}\"}"
                )
            }
            // A missing raw-body entry becomes an empty string, so an empty POST still goes
            // through the secret check. If the header or query secret matches, the callback
            // receives an empty message.
            val postData = files["postData"] ?: ""

            // Without a configured secret no POST is accepted, so no host on the network can ring the alarm.
            if (expectedSecret.isBlank()) {
                return newFixedLengthResponse(
                    Response.Status.UNAUTHORIZED,
                    "application/json",
                    "{\"error\": \"Unauthorized: no secret token is set in the app\"}"
                )
            } else {
                // The secret may arrive in a header, a query parameter or the JSON body
                val authHeader = session.headers["x-webhook-secret"] ?: session.headers["authorization"] ?: ""
                val secretParam = session.parms["secret"] ?: ""
                
                // The header counts either as the bare secret or with a "Bearer " prefix. For
                // secret abc, "abc" and "Bearer abc" match, but "bearer abc" does not.
                var secretMatch = authHeader == expectedSecret || 
                                  authHeader == "Bearer $expectedSecret" || 
                                  secretParam == expectedSecret

                try {
                    val json = JSONObject(postData)
                    // "secret" wins over "token" when both are present. A body that is not a JSON
                    // object throws and is ignored, leaving only the header or query result.
                    val bodySecret = json.optString("secret", json.optString("token", ""))
                    if (bodySecret == expectedSecret) secretMatch = true
                } catch (e: Exception) {}

                if (!secretMatch) {
                    return newFixedLengthResponse(
                        Response.Status.UNAUTHORIZED,
                        "application/json",
                        "{\"error\": \"Unauthorized: secret token mismatch\"}"
                    )
                }
            }

            // The callback runs synchronously inside serve, so the HTTP reply is sent only after
            // it returns.
            onAlertReceived(postData, "Local HTTP Server")

            val responseJson = JSONObject().apply {
                put("status", "alert_triggered")
                put("timestamp", System.currentTimeMillis())
            }
            
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/json",
                responseJson.toString()
            )
        }

        return newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            "application/json",
            "{\"error\": \"Endpoint not found. Send POST to /webhook\"}"
        )
    }

    fun startSafe(): Boolean {
        return try {
            // Uses NanoHTTPD's default socket read timeout and non-daemon server threads.
            start(SOCKET_READ_TIMEOUT, false)
            true
        } catch (e: IOException) {
            // Only IOException is caught here, for example when the port is already bound, and it
            // is reported as false so the caller can show that the server did not start.
            e.printStackTrace()
            false
        }
    }

    fun stopSafe() {
        try {
            stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
