/*
 * Serves a web client to a WebView from packaged assets. The constructor reads client/bundle.json
 * and checks it against the origin, release flag and preview origin it is given. It then builds a
 * NativeClientBundlePolicy from the listed files and requires the manifest's contentSecurityPolicy
 * to equal the policy's. intercept asks the policy how to route each request. Network returns null
 * so the WebView loads the request itself. Denied, or any read or verification failure, gives an
 * empty 403. Local assets are read within their declared size, verified by the policy, and
 * returned with fixed headers.
 */
package app.zenberex.shell.security

import android.content.Context
import android.content.res.AssetManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class AndroidClientBundle(
    context: Context,
    origin: String,
    release: Boolean,
    preview: String,
) {
    private val manager: AssetManager = context.assets
    private val policy: NativeClientBundlePolicy

    init {
        val manifest = JSONObject(
            readBounded(
                "client/bundle.json",
                1048576,
            ).toString(Charsets.UTF_8),
        )
        // get with equality needs the exact JSON type, so the string "1" or a missing key does not
        // pass.
        require(
            manifest.get("version") == 1 &&
                manifest.getString("origin") == origin.trimEnd('/') &&
                manifest.get("serviceWorkers") == false &&
                manifest.get("networkExecutableFallback") == false,
        )
        val sourceCommit = manifest.getString("sourceCommit")
        // Both flags must always be booleans, and in release builds both must also be true.
        require(
            Regex("[a-f0-9]{40}").matches(sourceCommit) &&
                manifest.get("sourceVerified") is Boolean &&
                manifest.get("releaseReviewed") is Boolean &&
                (!release || manifest.get("sourceVerified") == true &&
                    manifest.get("releaseReviewed") == true),
        )
        val files = manifest.getJSONArray("files")
        require(files.length() in 1..4096)
        val bundleAssets = List(files.length()) { index ->
            val item = files.getJSONObject(index)
            val bytes = item.get("bytes") as? Number
            // Fractional sizes are rejected: 12.5 becomes 12 and 12.0 is not 12.5. Sizes above 64
            // MiB are also rejected.
            require(
                bytes != null &&
                    bytes.toDouble() == bytes.toInt().toDouble() &&
                    bytes.toInt() in 0..67108864,
            )
            NativeClientAsset(
                item.getString("path"),
                bytes.toInt(),
                item.getString("sha256"),
                item.getString("mime"),
            )
        }
        // An empty preview means the manifest must not name a preview origin at all.
        if (preview.isEmpty()) {
            require(!manifest.has("previewOrigin"))
        } else {
            require(manifest.opt("previewOrigin") == preview)
        }
        policy = NativeClientBundlePolicy(origin, bundleAssets, preview)
        // The comparison runs after the policy is built because bundlePolicy comes from it.
        require(manifest.getString("contentSecurityPolicy") == policy.bundlePolicy)
    }

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // Marks requests carrying "Service-Worker: script" so the policy can tell worker script
        // fetches apart.
        val serviceWorker = request.requestHeaders.any { header ->
            header.key.equals("Service-Worker", ignoreCase = true) &&
                header.value.equals("script", ignoreCase = true)
        }
        return when (val resource = policy.resource(
            request.url.toString(),
            request.method,
            request.isForMainFrame,
            serviceWorker,
        )) {
            NativeClientResource.Network -> null
            NativeClientResource.Denied -> denied()
            is NativeClientResource.Local -> {
                try {
                    // The declared size is the read limit, so a larger asset fails the bounded
                    // read and is denied in the catch below.
                    val data = readBounded(
                        "client${resource.asset.path}",
                        resource.asset.bytes,
                    )
                    // The policy judges the bytes against the asset entry, and a mismatch is
                    // served as 403.
                    if (!policy.verified(resource.asset, data)) return denied()
                    // HEAD gets the same status and headers with an empty body.
                    val body = if (request.method == "HEAD") ByteArray(0) else data
                    return WebResourceResponse(
                        resource.asset.mime,
                        if (resource.asset.mime.startsWith("text/") ||
                            resource.asset.mime in listOf(
                                "application/json",
                                "application/manifest+json",
                                "image/svg+xml",
                            )
                        ) "UTF-8" else null,
                        200,
                        "OK",
                        headers(),
                        ByteArrayInputStream(body),
                    )
                } catch (_: Exception) {
                    denied()
                }
            }
        }
    }

    fun denied(): WebResourceResponse = WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Blocked",
        headers(),
        ByteArrayInputStream(ByteArray(0)),
    )

    /**
     * Every response carries these headers, including 403 responses.
     */
    private fun headers() = mapOf(
        "Content-Security-Policy" to policy.contentSecurityPolicy,
        "X-Content-Type-Options" to "nosniff",
        "Cache-Control" to "no-store",
        "Referrer-Policy" to "no-referrer",
    )

    private fun readBounded(path: String, limit: Int): ByteArray =
        manager.open(path).use { input ->
            val output = ByteArrayOutputStream(minOf(limit, 8192))
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                check(count > 0)
                // Widening to Long keeps the sum from overflowing Int when the limit is close to
                // Int.MAX_VALUE.
                check(output.size().toLong() + count <= limit)
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
}
