package app.zenberex.shell

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page helpers of issue 18, reached as the page reaches them: through the bridge. */
@RunWith(RobolectricTestRunner::class)
class PageHelpersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    private lateinit var bridge: Bridge

    @Before fun start() {
        Servers.start()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        web = find(activity.findViewById<ViewGroup>(android.R.id.content)!!)!!
        bridge = shadowOf(web).getJavascriptInterface("PearlNative") as Bridge
    }

    private fun find(group: ViewGroup): WebView? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is WebView) return child
            if (child is ViewGroup) find(child)?.let { return it }
        }
        return null
    }

    /** The detail of the next `pearl:[name]` event the shell runs in the page. */
    private fun event(name: String): JSONObject {
        val start = "window.dispatchEvent(new CustomEvent('pearl:$name',{detail:"
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(web).lastEvaluatedJavascript ?: ""
            if (script.startsWith(start)) return JSONObject(script.removePrefix(start).removeSuffix("}))"))
            Thread.sleep(25)
        }
        throw AssertionError("no pearl:$name event")
    }

    @Test fun linkPreviewCarriesThePagesTitleAndDescription() {
        Servers.on("home-site.example", "GET", "/post") {
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
                "<html><head><title>Plain title</title><meta property=\"og:title\" content=\"Spring &amp; Tea\">" +
                    "<meta name='description' content='Leaves, steeped.'></head><body>x</body></html>")
        }
        bridge.requestLinkPreview("https://home-site.example/post")
        val detail = event("linkpreview")
        assertEquals("https://home-site.example/post", detail.getString("url"))
        assertEquals("Spring & Tea", detail.getString("title"))
        assertEquals("Leaves, steeped.", detail.getString("description"))
        // A page that is not there answers with its url alone; plain http is never read.
        web.evaluateJavascript("", null)
        bridge.requestLinkPreview("https://home-site.example/gone")
        assertFalse(event("linkpreview").has("title"))
        web.evaluateJavascript("", null)
        bridge.requestLinkPreview("http://home-site.example/post")
        assertFalse(event("linkpreview").has("title"))
    }

    // The first page's rendering needs the platform's PdfRenderer (pdfium), which Robolectric does
    // not run; what runs here is the upload and its refusal of bytes that are not a PDF.
    @Test fun pdfUploadThatIsNotAPdfAnswersWithItsIdAlone() {
        assertTrue(bridge.pdfPreviewBegin("p2"))
        // Another upload while one is open is refused until it ends.
        assertFalse(bridge.pdfPreviewBegin("p3"))
        assertTrue(bridge.pdfPreviewChunk("p2", Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)))
        bridge.requestPdfPreview("p2")
        assertEquals(setOf("id"), event("pdfpreview").keys().asSequence().toSet())
    }

    @Test fun aHeldSitePreviewUrlIsRefusedToTheMainPage() {
        val url = "https://home-site.example/draft"
        assertFalse(bridge.sitePreview("http://home-site.example/draft"))
        assertTrue(bridge.sitePreview(url))
        shadowOf(Looper.getMainLooper()).idle()
        val client = shadowOf(web).webViewClient
        fun ask(target: String) = client.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(target)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertEquals(403, ask("$url#top")?.statusCode)
        assertNull(ask("https://home-site.example/other"))
        bridge.closeSitePreview()
        assertEquals(false, event("sitepreview").getBoolean("open"))
        assertNull(ask(url))
    }

    @Test fun deviceKeysReportTheirStateAndRefuseBadOptions() {
        val status = JSONObject(bridge.deviceKeyStatus())
        // Robolectric's biometrics answer as enrolled; no key is held yet.
        assertEquals("ready", status.getString("state"))
        assertEquals(0, status.getJSONArray("ids").length())
        bridge.deviceKeyCreate("r1", "not json")
        val refused = event("devicekey")
        assertEquals("r1", refused.getString("request"))
        assertFalse(refused.getBoolean("ok"))
    }

    @Test fun passportWithoutNfcSaysSo() {
        assertEquals("none", bridge.passportState())
        bridge.passportOpen()
        val detail = event("passport")
        assertEquals("failed", detail.getString("step"))
        assertEquals("no_nfc", detail.getString("error"))
    }

    @Test fun confidentialMixOfAShortInputIsSilent() {
        assertEquals("!", bridge.confidentialMix("c2hvcnQ="))
    }
}
