package app.zenberex.shell

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * 一条线路的本机转发：127.0.0.1 上的 HTTP 代理端口，只把发往 [hosts] 的连接接到线路 [route]
 * （中转地址 host 或 host:port；不写端口时沿用请求原端口），其余一律拒绝。
 * https 走 CONNECT 隧道，TLS 仍在应用与自家服务器之间端到端；http 请求改成 origin-form 后原样转发。
 * Throws when the route can't be used (malformed, or no port to listen on). The route's host is
 * resolved per connection, off the main thread, where install() builds the remembered one.
 */
class RouteForwarder(val route: String, private val hosts: Set<String>, private val client: OkHttpClient) : Closeable {
    private val relay = requireNotNull(RouteList.address(route)) { "bad route" }
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile private var closed = false

    /** The listening port on 127.0.0.1. */
    val port: Int = server.localPort

    init {
        Thread({ accept() }, "pearl-route-$port").apply { isDaemon = true }.start()
    }

    override fun close() {
        closed = true
        try { server.close() } catch (_: IOException) {}
        open.forEach { try { it.close() } catch (_: IOException) {} }
    }

    private fun accept() {
        while (!closed) {
            val s = try { server.accept() } catch (_: IOException) { return }
            Thread({ serve(s) }, "pearl-route-$port-conn").apply { isDaemon = true }.start()
        }
    }

    private fun serve(s: Socket) {
        open.add(s)
        try {
            s.soTimeout = client.readTimeoutMillis
            val input = BufferedInputStream(s.getInputStream())
            val out = s.getOutputStream()
            val head = readHead(input) ?: return
            val line = head.first().split(' ')
            if (line.size != 3) return refuse(out, "400 Bad Request")
            val connect = line[0].equals("CONNECT", ignoreCase = true)
            val url = (if (connect) "https://${line[1]}" else line[1]).toHttpUrlOrNull()
            if (url == null || url.host !in hosts) return refuse(out, "403 Forbidden")
            val up = try { dial(url.port) } catch (_: IOException) { return refuse(out, "502 Bad Gateway") }
            open.add(up)
            try {
                s.soTimeout = 0
                if (connect) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
                    out.flush()
                } else {
                    // Origin-form request line; the Host header already names the app host.
                    val rest = head.drop(1).filterNot { it.substringBefore(':').trim().lowercase() in setOf("connection", "proxy-connection", "keep-alive") }.joinToString("") { "$it\r\n" } + "Connection: close\r\n"
                    val first = "${line[0]} ${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""} ${line[2]}\r\n"
                    up.getOutputStream().write((first + rest + "\r\n").toByteArray(Charsets.ISO_8859_1))
                }
                val back = Thread({ pipe(up.getInputStream(), out, s) }, "pearl-route-$port-back")
                back.isDaemon = true
                back.start()
                pipe(input, up.getOutputStream(), up)
                back.join()
            } finally {
                open.remove(up)
                up.close()
            }
        } catch (_: Exception) {
        } finally {
            open.remove(s)
            try { s.close() } catch (_: IOException) {}
        }
    }

    /** A connection to the route, at its written port or else at [port]. */
    private fun dial(port: Int): Socket {
        var failure: IOException? = null
        for (a in client.dns.lookup(relay.first)) {
            val up = Socket(Proxy.NO_PROXY)
            try {
                up.connect(InetSocketAddress(a, if (relay.second > 0) relay.second else port), client.connectTimeoutMillis)
                return up
            } catch (e: IOException) {
                up.close()
                failure = e
            }
        }
        throw failure ?: IOException("no address for $route")
    }

    private fun pipe(from: InputStream, to: OutputStream, target: Socket) {
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
            }
        } catch (_: IOException) {
        } finally {
            try { target.shutdownOutput() } catch (_: IOException) {}
        }
    }

    private fun refuse(out: OutputStream, status: String) {
        out.write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    /** The request head's lines up to the blank line, or null when the peer ends first or sends too much. */
    private fun readHead(input: InputStream): List<String>? {
        val bytes = ByteArrayOutputStream()
        var tail = 0
        while (tail != 0x0d0a0d0a) {
            val b = input.read()
            if (b < 0 || bytes.size() > 64 * 1024) return null
            bytes.write(b)
            tail = (tail shl 8) or b
        }
        return bytes.toString(Charsets.ISO_8859_1.name()).split("\r\n").filter { it.isNotEmpty() }
    }
}
