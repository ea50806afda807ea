/*
 * Tests the SOS flow against recorded server requests. LiveShareService turns a grant into
 * encrypted location frames posted to /api/live. SosActivity raises an alert in every synced room
 * and starts sharing, and SlideToStop ends it with a safe message. The quick-settings tile shows
 * the state and opens the screen. Each test starts with a fresh server log, a messenger session
 * and fine-location permission. Posted ciphertexts are opened with the room keys to check what
 * each room got.
 */
package app.zenberex.shell

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.service.quicksettings.Tile
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

// One graphics mode for the pair, SOS and navigation tests, so they share one sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class SosTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val lm = app.getSystemService(LocationManager::class.java)!!
    private val b64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    private val key1 = ByteArray(32) { 1 }
    private val key2 = ByteArray(32) { 2 }

    /**
     * Every test needs the session and csrf cookies for the messenger host and location permission
     * before anything starts.
     */
    @Before fun signedIn() {
        Servers.start().clear()
        CookieManager.getInstance().apply {
            setCookie("https://messenger.example", "session=s1")
            setCookie("https://messenger.example", "csrf=x1")
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * signedOut runs after every test so share state from one test does not reach the next.
     */
    @After fun ended() = LiveShareService.signedOut()

    /**
     * Polls for up to 15 s, running the main looper between 20 ms sleeps; the final assert fails
     * on timeout.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(what())
    }

    /**
     * Decrypts AES-GCM with a 128-bit tag and the given IV, both in b64 form and with no
     * additional data, then parses the plaintext as JSON.
     */
    private fun open(ciphertext: String, iv: String, key: ByteArray) = JSONObject(String(
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, Base64.decode(iv, b64)))
        }.doFinal(Base64.decode(ciphertext, b64))))

    /**
     * The POST bodies sent to conversation c, parsed, in recorded order.
     */
    private fun messages(c: String) =
        Servers.posted("messenger.example", "/api/conversations/$c/messages").filter { it.method == "POST" }.map { JSONObject(it.text()) }

    /**
     * An 8 m GPS fix at the given wall time; elapsedRealtimeNanos is set to now so the fix also
     * reads as fresh on the elapsed clock.
     */
    private fun fix(lat: Double, lon: Double, at: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 8f; time = at
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    /**
     * A share grant for message m1, valid until the given time. It has one target, c1, keyed by
     * key1 at epoch 2, and a starting fix taken 5 s ago.
     */
    private fun grant(until: Long) = JSONObject().put("v", 1).put("userId", "me").put("messageId", "m1").put("until", until)
        .put("targets", JSONArray().put(JSONObject().put("conversationId", "c1").put("messageId", "m1")
            .put("key", Base64.encodeToString(key1, b64)).put("epoch", 2)))
        .put("fix", JSONObject().put("lat", 52.0).put("lon", 4.0).put("accuracy", 10).put("at", System.currentTimeMillis() - 5_000))
        .toString()

    @Test fun aGrantedShareCarriesALocationFixToTheServerAndAnExpiredGrantIsRefused() {
        // A grant that ended a second ago is refused; one 30 minutes out is accepted and starts
        // LiveShareService.
        assertFalse(LiveShareService.start(app, grant(System.currentTimeMillis() - 1_000)))
        assertTrue(LiveShareService.start(app, grant(System.currentTimeMillis() + 30 * 60_000)))
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, LiveShareService::class.java), started.component)
        // The started intent is run through a real service so it begins taking fixes.
        Robolectric.buildService(LiveShareService::class.java, started).create().startCommand(0, 1)

        // Moves the clock 5 s on so the new fix comes after the grant's.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val now = System.currentTimeMillis()
        // Sends the fix through every provider, whichever one the service listens to.
        for (p in lm.allProviders) shadowOf(lm).simulateLocation(fix(52.001, 4.002, now).apply { provider = p })
        waitFor { Servers.posted("messenger.example", "/api/live").isNotEmpty() }
        // Frames are sealed with c1's key, key1, and the first frame's p array starts with the
        // latitude.
        val frame = JSONObject(Servers.posted("messenger.example", "/api/live").first().text()).getJSONArray("frames").getJSONObject(0)
        assertEquals("m1", frame.getString("messageId"))
        val body = open(frame.getString("ciphertext"), frame.getString("iv"), key1)
        assertEquals(52.001, body.getJSONArray("p").getDouble(0), 1e-9)
        // The service's state also holds the latest fix.
        assertEquals(4.002, JSONObject(LiveShareService.state()).getJSONObject("fix").getDouble("lon"), 1e-9)
    }

    @Test fun theScreenRaisesTheBeaconAndSlidingToStopMarksOneSafe() {
        // Answers each message post with an id built from the path: /api/conversations/c1/messages
        // splits on '/' into "", api, conversations, c1, messages, so index 3 gives m-c1.
        Servers.on("messenger.example", "POST", "/api/conversations/[^/]+/messages") {
            Servers.json(JSONObject().put("message", JSONObject().put("id", "m-" + it.path.split('/')[3])).toString())
        }
        // The alert endpoint reports two people reached.
        Servers.on("messenger.example", "POST", "/api/sos/alert") { Servers.json("""{"reached":2}""") }
        Servers.on("messenger.example", "POST", "/api/sos/safe") { Servers.json("{}") }
        // A last known fix, so the raise has a place to send without waiting for an update.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.0, 4.0, System.currentTimeMillis()))
        // Two rooms with different keys, so each room's messages open only with its own key.
        val ring = JSONObject().put("v", 1).put("selfId", "me").put("number", "+31201234567").put("rooms", JSONArray()
            .put(JSONObject().put("conversationId", "c1").put("epoch", 1).put("key", Base64.encodeToString(key1, b64)))
            .put(JSONObject().put("conversationId", "c2").put("epoch", 1).put("key", Base64.encodeToString(key2, b64))))
        assertTrue(SosKeys.sync(app, ring.toString()))

        // Opening the screen raises the SOS; waiting for live sharing covers the whole raise.
        val screen = Robolectric.buildActivity(SosActivity::class.java).setup().get()
        waitFor { SosLock.active(app)?.live == "sharing" }
        val c1 = messages("c1")
        // c1 gets the alert, then a place message, and the first opens with key1 to type alert; c2
        // also gets two messages, and one alert post reaches the server.
        assertEquals(listOf("sos", "place"), c1.map { it.getString("kind") })
        val alert = open(c1[0].getString("ciphertext"), c1[0].getString("iv"), key1)
        assertEquals("alert", alert.getString("type"))
        assertEquals(2, messages("c2").size)
        assertEquals(1, Servers.posted("messenger.example", "/api/sos/alert").size)
        // The share is tied to c1's sos message through the id in the server's reply.
        assertEquals("m-c1", JSONObject(LiveShareService.state()).getString("messageId"))
        val tile = Robolectric.buildService(SosTileService::class.java).create().get()
        tile.onStartListening()
        // While SOS is active the tile shows active.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // The screen's status layout: child 1 is the status text, child 2 the slider.
        val status = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        waitFor { (status.getChildAt(1) as TextView).text.toString() == app.getString(R.string.sos_sharing) }

        (status.getChildAt(2) as SlideToStop).performClick()
        // Runs main-looper work due within 200 ms, so delayed steps of the stop run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor { SosLock.active(app) == null && screen.isFinishing }
        // Stopping posts once to /api/sos/safe and clears the share state, and c2's last message
        // opens with key2 to type safe.
        assertEquals(1, Servers.posted("messenger.example", "/api/sos/safe").size)
        assertEquals("", LiveShareService.state())
        val stop = messages("c2").last()
        assertEquals("safe", open(stop.getString("ciphertext"), stop.getString("iv"), key2).getString("type"))
    }

    @Test fun theTileOpensTheSosScreen() {
        // A tile tap starts SosActivity.
        Robolectric.buildService(SosTileService::class.java).create().get().onClick()
        assertEquals(ComponentName(app, SosActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }

    @Test fun withNoRingARaiseDoesNothingAndComesBackIdle() {
        // Nothing was synced to SosKeys in this test; the raise ends with busy false and no active
        // lock, and no request is recorded for /api.
        SosLock.raise(app, null, false)
        waitFor { !SosLock.busy }
        assertNull(SosLock.active(app))
        assertTrue(Servers.posted("messenger.example", "/api").isEmpty())
    }
}
