/*
 * Tests the page-facing helpers through the Bridge: link previews, PDF previews, held site
 * previews, device keys, the confidential shield, passport reading, age bands and the confidential
 * mix. Each test starts Servers, builds MainActivity, then calls a bridge method. It then either
 * reads the return value or waits with event() for the pearl: event the shell evaluates in the
 * WebView. Because event() only sees the last evaluated script, tests that expect a second event
 * of the same name first evaluate an empty script to clear the earlier one.
 */
package app.zenberex.shell

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import com.google.android.play.agesignals.DeviceAccount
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.KeyStore
import java.security.Signature

/** The page helpers, reached as the page reaches them: through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfiumStandIn::class])
class PageHelpersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    private lateinit var bridge: Bridge

    @Before fun start() {
        // Servers is started before the shell is built and before any handler is registered with
        // Servers.on.
        Servers.start()
        activity = shell().get()
        web = activity.page
        bridge = activity.bridge
    }

    /** The detail of the next `pearl:[name]` event the shell runs in the page. */
    private fun event(name: String): JSONObject {
        // Matches only the exact prefix the shell uses for this event, so an event with a
        // different name or form never matches.
        val start = "window.dispatchEvent(new CustomEvent('pearl:$name',{detail:"
        // Polls up to 200 times, 25 ms apart, about 5 s plus idle time, draining the main looper
        // each round so that posted results land.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(web).lastEvaluatedJavascript ?: ""
            // Removing the prefix and the "}))" suffix leaves the detail object as plain JSON.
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
        // The og:title meta tag wins over the <title> element, and its "&amp;" is decoded to "&".
        assertEquals("Spring & Tea", detail.getString("title"))
        assertEquals("Leaves, steeped.", detail.getString("description"))
        // A page that is not there answers with its url alone; plain http is never read.
        web.evaluateJavascript("", null)
        // No handler is registered for this path, and the answer carries no title.
        bridge.requestLinkPreview("https://home-site.example/gone")
        assertFalse(event("linkpreview").has("title"))
        web.evaluateJavascript("", null)
        bridge.requestLinkPreview("http://home-site.example/post")
        assertFalse(event("linkpreview").has("title"))
    }

    // Rendered through PdfRenderer on a stand-in for pdfium (PdfiumStandIn), which Robolectric lacks.
    @Test fun onePagePdfRendersToAPreviewWithItsSize() {
        assertTrue(bridge.pdfPreviewBegin("p1"))
        // Another upload while one is open is refused until it ends.
        assertFalse(bridge.pdfPreviewBegin("p3"))
        // The PDF is sent as one Base64 chunk with no line breaks.
        assertTrue(bridge.pdfPreviewChunk("p1", Base64.encodeToString(onePagePdf(), Base64.NO_WRAP)))
        bridge.requestPdfPreview("p1")
        val detail = event("pdfpreview")
        assertEquals("p1", detail.getString("id"))
        assertEquals(1, detail.getInt("pages"))
        assertEquals(640, detail.getInt("width"))
        // 612×792 points at width 640 is 828 high, cut at 400.
        assertEquals(400, detail.getInt("height"))
        assertTrue(detail.getString("image").startsWith("data:image/jpeg;base64,"))
        // Bytes that are not a PDF answer with the id alone.
        web.evaluateJavascript("", null)
        // A new upload is accepted here, so requesting the preview of p1 ended that upload.
        assertTrue(bridge.pdfPreviewBegin("p2"))
        assertTrue(bridge.pdfPreviewChunk("p2", Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)))
        bridge.requestPdfPreview("p2")
        assertEquals(setOf("id"), event("pdfpreview").keys().asSequence().toSet())
    }

    /** A one-page US Letter PDF with an empty page, its cross-reference table at the right offsets. */
    private fun onePagePdf(): ByteArray {
        // Objects are numbered from 1 in list order, which the "n 0 R" references and /Root 1 rely
        // on.
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        // Each offset is the builder's length before the object is appended. Since every character
        // is ASCII, that length equals the byte offset. For example, the "%PDF-1.4\n" header is 9
        // characters, so object 1 starts at 9.
        val offsets = objects.mapIndexed { i, body ->
            out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.length
        // Entry 0 is the free head of the list with generation 65535. The count is objects + 1
        // because it includes object 0.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, the in-use flag
        // and a two-character line end.
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        // startxref points at the byte where the "xref" keyword begins.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    @Test fun aHeldSitePreviewUrlIsRefusedToTheMainPage() {
        val url = "https://home-site.example/draft"
        // A plain http address is refused, and the https one is held.
        assertFalse(bridge.sitePreview("http://home-site.example/draft"))
        assertTrue(bridge.sitePreview(url))
        shadowOf(Looper.getMainLooper()).idle()
        val client = shadowOf(web).webViewClient
        // Builds a request as a sub-resource GET with no headers and no gesture, so the client
        // judges it as a non-main-frame load.
        fun ask(target: String) = client.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(target)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The held address is answered with 403 even with a fragment added. Another path on the
        // same host is passed through, shown by the null.
        assertEquals(403, ask("$url#top")?.statusCode)
        assertNull(ask("https://home-site.example/other"))
        bridge.closeSitePreview()
        assertEquals(false, event("sitepreview").getBoolean("open"))
        // Once the preview is closed, the held address is no longer blocked.
        assertNull(ask(url))
    }

    @Test fun deviceKeysReportTheirStateAndRefuseBadOptions() {
        val status = JSONObject(bridge.deviceKeyStatus())
        // Robolectric's biometrics answer as enrolled; no key is held yet.
        assertEquals("ready", status.getString("state"))
        assertEquals(0, status.getJSONArray("ids").length())
        // An options string that is not JSON makes the bridge answer with a failed devicekey event
        // for the same request id.
        bridge.deviceKeyCreate("r1", "not json")
        val refused = event("devicekey")
        assertEquals("r1", refused.getString("request"))
        assertFalse(refused.getBoolean("ok"))
    }

    @Test fun aDeviceKeyIsMadeAndSignsInWithTheTouch() {
        // Waits for a biometric prompt, succeeds it, then waits for the devicekey event of this
        // request. takeIf gives null for an event that belongs to another request.
        fun touched(request: String): JSONObject {
            waitFor { ShadowBiometricPrompt.getCurrentPrompt() }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            return waitFor { event("devicekey").takeIf { it.getString("request") == request } }
        }
        bridge.deviceKeyCreate("c1", JSONObject().put("challenge", "bWFkZQ").put("rpId", "home.example")
            .put("userHandle", "dXNlcg").put("username", "ann").toString())
        val made = touched("c1")
        assertTrue(made.toString(), made.getBoolean("ok"))
        bridge.deviceKeyGet("g1", JSONObject().put("challenge", "c2lnbg").put("rpId", "home.example").toString())
        val got = touched("g1")
        // Signing in finds the key that was made, so id and secret match between the two answers.
        assertEquals(made.getString("id"), got.getString("id"))
        assertEquals(made.getString("secret"), got.getString("secret"))
        // The fields arrive as URL-safe Base64.
        fun bytes(name: String) = Base64.decode(got.getString(name), Base64.URL_SAFE)
        val origin = JSONObject(String(bytes("clientDataJSON"))).getString("origin")
        assertTrue(origin, origin.startsWith("android:apk-key-hash:"))
        // The signing key's certificate is read from the Android key store under an alias built
        // from the key id.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("pearl.devicekey.${got.getString("id")}.sig")
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(key.publicKey); update(WebAuthn.signed(bytes("authenticatorData"), bytes("clientDataJSON"))); verify(bytes("signature"))
        })
        // Listed in the page's status, then forgotten: the status lists it no more.
        assertEquals("[\"${got.getString("id")}\"]", JSONObject(bridge.deviceKeyStatus()).getJSONArray("ids").toString())
        // Forgetting the key takes effect once the main looper has run.
        bridge.deviceKeyForget(got.getString("id"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("[]", JSONObject(bridge.deviceKeyStatus()).getJSONArray("ids").toString())
    }

    @Test fun theConfidentialShieldSecuresTheWindowAndTheShellStays() {
        assertTrue(bridge.confidentialShield(true))
        shadowOf(Looper.getMainLooper()).idle()
        // FLAG_SECURE is set on the window's attributes while the activity keeps running.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertFalse(activity.isFinishing)
    }

    @Test fun passportWithoutNfcSaysSo() {
        // With no NFC reader present, the state is "none", and opening the passport fails with
        // no_nfc.
        assertEquals("none", bridge.passportState())
        bridge.passportOpen()
        val detail = event("passport")
        assertEquals("failed", detail.getString("step"))
        assertEquals("no_nfc", detail.getString("error"))
    }

    @Test fun aPresentedPassportChipAnswersSelectAndGetChallenge() {
        val activity = web.context as MainActivity
        // The reader is set up before the passport is opened, so the step is "waiting". Presenting
        // the chip then gives a tag step.
        PassportChip.reader()
        bridge.passportOpen()
        assertEquals("waiting", event("passport").getString("step"))
        PassportChip.present()
        activity.heard("\"step\":\"tag\"")
        // Each command is sent as URL-safe Base64 of the given bytes. The reply is found by its
        // request id, and its rapdu field is decoded.
        fun send(id: String, vararg apdu: Int): ByteArray {
            bridge.passportSend(id, Base64.encodeToString(ByteArray(apdu.size) { apdu[it].toByte() }, Base64.URL_SAFE))
            return Base64.decode(JSONObject(activity.heard("\"id\":\"$id\"").substringAfter("detail:").removeSuffix("}))"))
                .getString("rapdu"), Base64.DEFAULT)
        }
        assertEquals("9000", send("s", 0x00, 0xA4, 0x04, 0x0C, 0x07, 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01).toHex())
        val challenge = send("c", 0x00, 0x84, 0x00, 0x00, 0x08)
        // The reply is 8 answer bytes plus the 2 status bytes that are checked. Two asks must give
        // different answer bytes.
        assertEquals(10, challenge.size)
        assertEquals("9000", challenge.copyOfRange(8, 10).toHex())
        assertFalse(challenge.copyOf(8).contentEquals(send("c2", 0x00, 0x84, 0x00, 0x00, 0x08).copyOf(8)))
    }

    /**
     * Formats each byte as two uppercase hex digits. Java formats a negative Byte as its unsigned
     * value, so -112 shows as "90".
     */
    private fun ByteArray.toHex() = joinToString("") { "%02X".format(it) }

    @Test fun ageAskGivesTheBandOfTheAccountsAgeRange() {
        DeviceAccount.setAgeRange(16, 17)
        bridge.ageAsk()
        // ageBand is empty until the answer arrives, so ifEmpty turns the wait into null until the
        // band is set.
        assertEquals("16-17", waitFor { bridge.ageBand().ifEmpty { null } })
    }

    @Test fun confidentialMixOfAShortInputIsSilent() {
        // A short input answers with the single character "!".
        assertEquals("!", bridge.confidentialMix("c2hvcnQ="))
    }
}
