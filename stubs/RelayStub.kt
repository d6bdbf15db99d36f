// Stand-in for the public relay service that RelayWebSocketClient subscribes to, which these
// machines can't reach. A POST or PUT of a text body to /<topic> publishes it (a Title header sets
// the title); every WebSocket open on /<topic>/ws receives each message published to its topic as
// {"event":"message","topic":...,"title":...,"message":...}.
// Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.RelayStubKt -Dexec.classpathScope=test -Dexec.args=<port>
package stubs

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.DataInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class RelayStub(port: Int) : NanoWSD("127.0.0.1", port) {
    private val subscribers = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    override fun openWebSocket(handshake: IHTTPSession): WebSocket {
        val topic = handshake.uri.removePrefix("/").removeSuffix("/ws")
        return object : WebSocket(handshake) {
            override fun onOpen() {
                subscribers.getOrPut(topic) { ConcurrentHashMap.newKeySet() }.add(this)
            }

            override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
                subscribers[topic]?.remove(this)
            }

            override fun onMessage(message: WebSocketFrame) {}
            override fun onPong(pong: WebSocketFrame) {}
            override fun onException(exception: IOException) {
                subscribers[topic]?.remove(this)
            }
        }
    }

    override fun serveHttp(session: IHTTPSession): Response {
        if (session.method != NanoHTTPD.Method.POST && session.method != NanoHTTPD.Method.PUT) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "POST a message to /<topic>\n")
        }
        val topic = session.uri.removePrefix("/")
        val body = ByteArray(session.headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(session.inputStream).readFully(body)
        val event = JSONObject()
            .put("event", "message")
            .put("topic", topic)
            .put("title", session.headers["title"] ?: "")
            .put("message", String(body, Charsets.UTF_8))
            .toString()
        val delivered = subscribers[topic].orEmpty().count { socket ->
            runCatching { socket.send(event) }.isSuccess
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"delivered\":$delivered}\n")
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8090
    // No read timeout, so idle subscribers stay connected.
    RelayStub(port).start(0, false)
    println("Relay stand-in on http://127.0.0.1:$port")
}
