// Stand-in for the app's servers on this machine (tests and the README's start run): see the object comment and the README.
package app.zenberex.shell.standin

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * Stands in for the app's servers (pearl.example, messenger.example, relay.example, pairapp.example,
 * home-site.example, updates.example, downloads.example, voicepack.example, …) on this machine only.
 *
 * One MockWebServer on port 443 of a loopback address answers for every name in the JVM's
 * -Djdk.net.hosts.file (tests/pom.xml: a copy of stubs/hosts), which [start] rewrites to the address
 * it bound (127.0.0.1, or the next free 127.0.0.x when another run holds 443 there). TLS uses its own
 * certificate for all those names, signed by a root that [start] makes the JVM's default trust
 * (javax.net.ssl.trustStore and SSLContext.setDefault), so the app's OkHttpClient() trusts it as is.
 *
 * Endpoints: [on] adds one (first match wins, before the generic store). The generic store keeps
 * POST/PUT/PATCH bodies per host and path and answers GET from the last one (404 when none);
 * DELETE removes it. [posted] lists what was sent, [put] adds a file to serve.
 */
object Servers {
    /** One request as received. */
    class Posted(val method: String, val host: String, val path: String, val headers: Headers, val body: ByteArray) {
        fun text(): String = String(body, Charsets.UTF_8)
        override fun toString() = "$method https://$host$path (${body.size} bytes)"
    }

    private class Stored(val body: ByteArray, val type: String?)
    private class Route(val host: String?, val method: String?, val path: Regex, val answer: (Posted) -> MockResponse)

    private val routes = CopyOnWriteArrayList<Route>()
    private val store = ConcurrentHashMap<String, Stored>()
    private val received = CopyOnWriteArrayList<Posted>()
    private var server: MockWebServer? = null

    /** The TLS identity served for every name (the relay socket uses it too). */
    lateinit var tls: HandshakeCertificates
        private set

    /** The loopback address bound, e.g. "127.0.0.1". */
    lateinit var address: String
        private set

    init {
        // The app host's health check.
        on(null, "GET", "/api/health") { json("""{"ok":true}""") }
    }

    /**
     * Starts the stand-in (once per class loader; Robolectric has one per sandbox) and points the
     * hosts file at it. Call from each test's setup.
     */
    @Synchronized
    fun start(): Servers {
        val hostsFile = File(requireNotNull(System.getProperty("jdk.net.hosts.file")) { "run with -Djdk.net.hosts.file" })
        val names = hostsFile.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
            .map { it.split(Regex("\\s+"))[1] }.distinct()
        if (server == null) {
            val root = root()
            val cert = HeldCertificate.Builder().signedBy(root).commonName(names.first { it != "localhost" })
                .apply { names.forEach { addSubjectAlternativeName(it) } }.build()
            tls = HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build()
            var bound: MockWebServer? = null
            for (last in 1..32) {
                val s = MockWebServer()
                s.useHttps(tls.sslSocketFactory(), false)
                s.dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
                }
                try {
                    s.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, last.toByte())), 443)
                } catch (_: BindException) {
                    continue
                }
                address = "127.0.0.$last"
                bound = s
                break
            }
            server = checkNotNull(bound) { "port 443 is taken on 127.0.0.1-32" }
        }
        val tmp = File(hostsFile.path + ".tmp")
        tmp.writeText(names.joinToString("") { "${if (it == "localhost") "127.0.0.1" else address} $it\n" })
        Files.move(tmp.toPath(), hostsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return this
    }

    /** Adds an endpoint: [host] null for any, [method] null for any, [path] matched whole (query left out). */
    fun on(host: String?, method: String?, path: String, answer: (Posted) -> MockResponse) {
        routes.add(Route(host, method, Regex(path), answer))
    }

    /** What was sent to [host] (null: any) at paths starting with [path], oldest first. */
    fun posted(host: String? = null, path: String = "/"): List<Posted> =
        received.filter { (host == null || it.host == host) && it.path.startsWith(path) }

    /** Adds a file to serve at https://[host][path]. */
    fun put(host: String, path: String, body: ByteArray, type: String = "application/octet-stream") {
        store["$host$path"] = Stored(body, type)
    }

    /** Forgets stored bodies and received requests (endpoints stay). */
    fun clear() {
        store.clear()
        received.clear()
    }

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private fun answer(r: RecordedRequest): MockResponse {
        val host = (r.getHeader("Host") ?: r.getHeader(":authority") ?: "").substringBefore(':').lowercase()
        val method = r.method ?: ""
        val call = Posted(method, host, r.path ?: "/", r.headers, r.body.readByteArray())
        received.add(call)
        val path = call.path.substringBefore('?')
        routes.firstOrNull { (it.host == null || it.host == host) && (it.method == null || it.method == method) && it.path.matches(path) }
            ?.let { return it.answer(call) }
        val key = "$host$path"
        return when (method) {
            "POST", "PUT", "PATCH" -> {
                val type = r.getHeader("Content-Type")
                store[key] = Stored(call.body, type)
                body(call.body, type)
            }
            "GET" -> store[key]?.let { body(it.body, it.type) } ?: MockResponse().setResponseCode(404)
            "DELETE" -> MockResponse().setResponseCode(if (store.remove(key) != null) 200 else 404)
            else -> MockResponse().setResponseCode(405)
        }
    }

    private fun body(bytes: ByteArray, type: String?): MockResponse = MockResponse().setBody(Buffer().write(bytes))
        .apply { if (type != null) setHeader("Content-Type", type) }

    /** The root shared by every class loader in this JVM, made the default trust on first use. */
    private fun root(): HeldCertificate {
        System.getProperty("pearl.standin.root")?.let { return HeldCertificate.decode(it) }
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Servers stand-in").build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin", root.certificate) }
        val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "standin".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().sslContext())
        System.setProperty("pearl.standin.root", root.certificatePem() + root.privateKeyPkcs8Pem())
        return root
    }
}
