/*
 * Checks a fixed set of bundled client assets against a single https origin when constructed, then
 * builds two Content-Security-Policy strings from them. It also sorts each request into a served
 * local asset, a network pass-through, or a denial. The constructor must succeed before resource
 * or verified can be used, and both read the path-to-asset map it builds. verified compares
 * downloaded bytes against the size and SHA-256 recorded for a registered asset.
 */
package app.zenberex.shell.security

import java.net.URI
import java.security.MessageDigest

class NativeClientBundlePolicy
{
    private val home: URI
    private val files: Map<String, NativeClientAsset>
    val contentSecurityPolicy: String
    val bundlePolicy: String

    constructor(origin: String, assets: List<NativeClientAsset>, preview: String = "")
    {
        home = URI(origin)
        files = assets.associateBy(NativeClientAsset::path)
        // Preview must be empty, or a full PREVIEW match of at most 256 characters; it only
        // changes the frame-src of bundlePolicy.
        require(preview.isEmpty() || preview.length <= 256 && PREVIEW.matches(preview))
        require(
            home.scheme == "https" && home.host != null && home.rawUserInfo == null &&
                home.rawQuery == null && home.rawFragment == null &&
                home.rawPath in listOf("", "/") && home.port in listOf(-1, 443)
        )
        // associateBy keeps one entry per path, so the size equality rejects duplicate paths.
        // index.html must exist because resource falls back to it with getValue.
        require(
            assets.size in 1..4096 && files.size == assets.size &&
                files.containsKey("/index.html") && files.containsKey("/boot-guard.js") &&
                !files.containsKey("/sw.js") && !files.containsKey("/bundle.json")
        )
        // Summed as Long so thousands of Int sizes cannot overflow before the 128 MiB cap is
        // checked.
        require(assets.sumOf { it.bytes.toLong() } <= 128L * 1024L * 1024L)
        assets.forEach {
            // The MIME type must match the table entry for the case-sensitive extension, or
            // octet-stream if there is none, so "/a.js" needs text/javascript and "/LICENSE" or
            // "/A.JS" need application/octet-stream.
            require(
                safePath(it.path) && it.bytes in 0..64 * 1024 * 1024 &&
                    it.sha256.matches(Regex("[a-f0-9]{64}")) &&
                    it.mime == (MIME_TYPES[it.path.substringAfterLast('.', "")] ?: "application/octet-stream")
            )
        }
        val external = "https://${home.host.lowercase()}"
        // Scripts outside /assets/ are allowed one by one by full URL, and sorting keeps the
        // policy text independent of asset order.
        val executable = assets.filter { it.mime == "text/javascript" && !it.path.startsWith("/assets/") }
            .map { external + it.path }.sorted()
        // Builds the policy with the given frame-src value.
        val policy = { frameSource: String ->
            "default-src 'none'; script-src $external/assets/ ${executable.joinToString(" ")} " +
                "'wasm-unsafe-eval'; script-src-attr 'none'; style-src $external/assets/ " +
                "$external/boot.css; img-src 'self' data: blob:; media-src 'self' blob:; " +
                "font-src 'self'; worker-src $external/assets/ " +
                "${executable.joinToString(" ")}; connect-src 'self' blob: wss://${home.host} " +
                "wss://${home.host}:8443 ${EXTERNAL.joinToString(" ") { "https://$it" }}; " +
                "object-src 'none'; frame-src $frameSource; base-uri 'none'; form-action 'none'; " +
                "frame-ancestors 'none'"
        }
        contentSecurityPolicy = policy("'none'")
        bundlePolicy = policy(preview.ifEmpty { "'none'" })
        // contentSecurityPolicy differs only by frame-src 'none', and a valid preview is longer
        // than that, so this one check bounds both.
        require(bundlePolicy.length <= 32768)
    }

    fun resource(
        url: String,
        method: String,
        mainFrame: Boolean,
        serviceWorker: Boolean = false
    ): NativeClientResource
    {
        // Service-worker requests are refused before any parsing.
        if (serviceWorker) return NativeClientResource.Denied
        // An unparseable URL becomes Denied instead of throwing to the caller.
        val parsed = try
        {
            URI(url)
        }
        catch (_: Exception)
        {
            return NativeClientResource.Denied
        }
        if (parsed.rawUserInfo != null || parsed.scheme != "https" || parsed.host == null ||
            parsed.port !in listOf(-1, 443)
        ) return NativeClientResource.Denied
        // Off-origin navigation is always denied, and off-origin subresources reach the network
        // only for EXTERNAL hosts.
        if (!parsed.host.equals(home.host, ignoreCase = true))
        {
            if (!mainFrame && parsed.host.lowercase() in EXTERNAL)
                return NativeClientResource.Network
            return NativeClientResource.Denied
        }
        val path = parsed.rawPath.ifEmpty { "/" }
        if (mainFrame)
        {
            if (method != "GET") return NativeClientResource.Denied
            files[path]?.takeIf { it.mime == "text/html" }?.let(
                NativeClientResource::Local
            )?.let { return it }
            // "/d/abc" serves date.html if it is bundled, while "/d/a/b" or any other non-HTML
            // path serves index.html.
            val fallback = files["/date.html"]
                ?.takeIf { Regex("/d/[A-Za-z0-9_.-]+").matches(path) }
                ?: files.getValue("/index.html")
            return NativeClientResource.Local(fallback)
        }
        if (path == "/sw.js" || path == "/bundle.json") return NativeClientResource.Denied
        // A known asset with a method other than GET or HEAD is denied here rather than falling
        // through to the network rules.
        files[path]?.let {
            return if (method in listOf("GET", "HEAD")) NativeClientResource.Local(it)
            else NativeClientResource.Denied
        }
        // Unlisted code-like paths never reach the network, and the ';' cut means "/x.js;v=1"
        // counts as "/x.js".
        if (path.startsWith("/assets/") || executablePath(parsed.path) || path == "/boot.css")
            return NativeClientResource.Denied
        if (path.startsWith("/api/")) return NativeClientResource.Network
        if (DATA_PREFIXES.any(path::startsWith)) return NativeClientResource.Network
        return NativeClientResource.Denied
    }

    // The equality check runs first, so the hex decode only sees digests the constructor already
    // checked as 64 lowercase hex. Digests are compared with MessageDigest.isEqual.
    fun verified(asset: NativeClientAsset, bytes: ByteArray): Boolean =
        files[asset.path] == asset && bytes.size == asset.bytes &&
            MessageDigest.isEqual(
                ByteArray(32) { asset.sha256.substring(it * 2, it * 2 + 2).toInt(16).toByte() },
                MessageDigest.getInstance("SHA-256").digest(bytes)
            )

    private fun executablePath(path: String): Boolean
    {
        val clean = path.lowercase().substringBefore(';')
        return listOf(".js", ".mjs", ".cjs", ".wasm", ".css", ".html", ".htm").any(clean::endsWith)
    }

    // Only a leading slash and letters, digits, '_', '.', '/', '-' are allowed, with no empty, "."
    // or ".." segments, so "/a//b" and "/a/../b" fail.
    private fun safePath(path: String): Boolean =
        path.matches(Regex("/[A-Za-z0-9_./-]+")) &&
            path.drop(1).split('/').none { it in listOf("", ".", "..") }

    private companion object
    {
        // matches covers the whole string, so a trailing port or path fails.
        val PREVIEW = Regex(
            "https://preview\\." +
                "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+" +
                "[a-z][a-z0-9-]{0,62}"
        )
        // These hosts are added to connect-src and allowed as subresource network targets.
        val EXTERNAL = setOf(
            "www.youtube.com", "vimeo.com", "soundcloud.com", "open.spotify.com",
            "www.flickr.com"
        )
        val DATA_PREFIXES = listOf(
            "/uploads/", "/audio/", "/dict/", "/map/", "/shelf/", "/voice/", "/art/",
            "/fonts/", "/emoji/", "/translation/models/", "/vision/"
        )
        // Keys are lowercase extensions and lookup is case-sensitive.
        val MIME_TYPES = mapOf(
            "html" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
            "cjs" to "text/javascript", "css" to "text/css", "wasm" to "application/wasm",
            "json" to "application/json", "svg" to "image/svg+xml",
            "png" to "image/png", "ico" to "image/x-icon",
            "webmanifest" to "application/manifest+json", "webp" to "image/webp",
            "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf"
        )
    }
}
