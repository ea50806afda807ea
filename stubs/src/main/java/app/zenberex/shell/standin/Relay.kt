// Stand-in for the relay socket wss://relay.example:<port>/ws (tests): see the object comment.
package app.zenberex.shell.standin

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stands in for the relay socket: a MockWebServer on a free port of the [Servers] address with the
 * same TLS identity, upgrading /ws to a websocket. [send] speaks to every open socket.
 */
object Relay {
    private val open = CopyOnWriteArrayList<WebSocket>()
    private var server: MockWebServer? = null

    /** Starts it (after [Servers.start]) and returns its port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.port }
        val s = MockWebServer()
        s.useHttps(Servers.tls.sslSocketFactory(), false)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws") MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { open.add(webSocket) }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        open.remove(webSocket)
                        webSocket.close(code, null)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { open.remove(webSocket) }
                }) else MockResponse().setResponseCode(404)
        }
        s.start(InetAddress.getByName(Servers.address), 0)
        server = s
        return s.port
    }

    /** How many sockets are open now. */
    val sockets: Int get() = open.size

    /** Sends [text] to every open socket. */
    fun send(text: String) = open.forEach { it.send(text) }
}
