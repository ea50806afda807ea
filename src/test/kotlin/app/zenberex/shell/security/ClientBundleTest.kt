/*
 * Serves a packaged web client through AndroidClientBundle.intercept, using a real zip asset
 * package that the test writes to a temporary folder. The bundle helper builds each file's
 * manifest entry (size, sha256, mime) and takes the content security policy from
 * NativeClientBundlePolicy over that same asset list. It writes the files and bundle.json under
 * assets/client and points a reflected AssetManager at the zip. The tests read status codes for
 * bundled, mis-hashed, unbundled, API and foreign requests, and query the policy directly for its
 * constructor and origin refusals.
 */
package app.zenberex.shell.security

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The packaged web client served from the page's origin, from a bundle the test writes. */
@RunWith(RobolectricTestRunner::class)
class ClientBundleTest {
    /**
     * Holds client.apk, and the rule deletes it after each test, so every bundle call starts from
     * a fresh package.
     */
    @get:Rule val folder = TemporaryFolder()
    private val origin = "https://pearl.example"

    /**
     * Gives lowercase hex with two digits per byte, so a SHA-256 digest becomes a 64-character
     * string; for example the byte 0x0a becomes "0a".
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Writes assets/client/… into an asset package and hands the bundle a context that reads it. */
    private fun bundle(files: Map<String, ByteArray>, declared: Map<String, String> = emptyMap()): AndroidClientBundle {
        // Only these three extensions are known, so any other suffix makes getValue throw
        // NoSuchElementException while the assets are built.
        val mime = mapOf("html" to "text/html", "js" to "text/javascript", "png" to "image/png")
        // A digest in declared replaces the computed one for its path, which lets a test list a
        // sha256 that the stored bytes do not hash to.
        val assets = files.map { (path, bytes) -> NativeClientAsset(path, bytes.size, declared[path] ?: sha(bytes), mime.getValue(path.substringAfterLast('.'))) }
        val manifest = JSONObject().put("version", 1).put("origin", origin).put("serviceWorkers", false)
            .put("networkExecutableFallback", false).put("sourceCommit", "a".repeat(40))
            .put("sourceVerified", true).put("releaseReviewed", true)
            .put("contentSecurityPolicy", NativeClientBundlePolicy(origin, assets).bundlePolicy)
            .put("files", JSONArray(assets.map { JSONObject().put("path", it.path).put("bytes", it.bytes).put("sha256", it.sha256).put("mime", it.mime) }))
        val apk = File(folder.root, "client.apk")
        // Paths begin with "/", so "/index.html" is stored as assets/client/index.html and the
        // manifest as assets/client/bundle.json.
        ZipOutputStream(apk.outputStream()).use { zip ->
            (files + ("/bundle.json" to manifest.toString().toByteArray())).forEach { (path, bytes) ->
                zip.putNextEntry(ZipEntry("assets/client$path")); zip.write(bytes); zip.closeEntry()
            }
        }
        // AssetManager's no-argument constructor and addAssetPath are reached by reflection, which
        // adds the zip as an asset source for this manager.
        val manager = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(manager, apk.path)
        // Only getAssets is overridden; every other call goes to the application context.
        val context = object : ContextWrapper(ApplicationProvider.getApplicationContext<Context>()) {
            override fun getAssets() = manager
        }
        return AndroidClientBundle(context, origin, release = true, preview = "")
    }

    /**
     * A minimal GET with no headers, no gesture and no redirect; mainFrame marks a top-level
     * navigation.
     */
    private fun get(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun bundledFilesAreServedAndAWrongDigestIsRefused() {
        val index = "<html></html>".toByteArray()
        val guard = "void 0".toByteArray()
        val served = bundle(mapOf("/index.html" to index, "/boot-guard.js" to guard, "/logo.png" to byteArrayOf(1, 2, 3)),
            declared = mapOf("/logo.png" to sha(byteArrayOf(9))))
        // A main-frame navigation to a path that is not in the bundle still gets index.html's
        // bytes with status 200.
        val page = served.intercept(get("$origin/d/xyz", mainFrame = true))!!
        assertEquals(200, page.statusCode)
        assertArrayEquals(index, page.data.readBytes())
        assertEquals(200, served.intercept(get("$origin/boot-guard.js"))!!.statusCode)
        // The bytes on disk do not hash to the manifest's sha256: refused, never sent to the network.
        assertEquals(403, served.intercept(get("$origin/logo.png"))!!.statusCode)
        // Unbundled code is refused; API calls go to the network; foreign hosts are refused.
        assertEquals(403, served.intercept(get("$origin/assets/x.js"))!!.statusCode)
        assertNull(served.intercept(get("$origin/api/ping")))
        assertEquals(403, served.intercept(get("https://other.example/x"))!!.statusCode)
    }

    @Test fun aBundleWithoutItsGuardAndRequestsOffTheOriginAreRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // This policy lists no /boot-guard.js, so its constructor throws
            // IllegalArgumentException.
            NativeClientBundlePolicy(origin, listOf(NativeClientAsset("/index.html", 1, "0".repeat(64), "text/html")))
        }
        val policy = NativeClientBundlePolicy(origin, listOf(NativeClientAsset("/index.html", 1, "0".repeat(64), "text/html"),
            NativeClientAsset("/boot-guard.js", 1, "0".repeat(64), "text/javascript")))
        // The scheme and host match, but port 8443 makes this a different origin, so the request
        // is denied even as a main-frame GET.
        assertEquals(NativeClientResource.Denied, policy.resource("https://pearl.example:8443/index.html", "GET", true))
        assertEquals(NativeClientResource.Denied, policy.resource("$origin/sw.js", "GET", false, serviceWorker = true))
    }
}
