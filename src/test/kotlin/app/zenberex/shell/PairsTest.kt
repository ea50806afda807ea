/*
 * Robolectric tests for pairing. Before each test a pair is synced into PairStore, and that stored
 * pair then feeds the home-screen widget, the bubble activity, arrived-touch notifications and the
 * watch. Each test drives one path end to end: store to widget and bubble; a bubble tap posted to
 * the server and then held by the cooldown; a sealed touch opened by PairNotify and forwarded to
 * the watch; the page's sync and clear pushed into the watch state; a watch request sent and
 * echoed in that state. sealed() encrypts with the key pair() stores under epoch 3, and message()
 * names that epoch, so PairNotify can open the touches built here.
 */
package app.zenberex.shell

import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import android.util.Base64
import android.webkit.CookieManager
import android.view.View
import android.widget.Button
import android.widget.TextClock
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

// One graphics mode for the pair, SOS and navigation tests, so they share one sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PairsTest {
    /**
     * Robolectric's application context, shared by PairStore, the widget, the notifications and
     * the bubble in every test here.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read through shadowOf(nm) to list posted notifications; the !! fails construction at once if
     * the service is missing.
     */
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Thirty-two bytes 0, 1, … 31, an AES-256 key; pair() stores it under epoch 3 and sealed()
     * encrypts with it.
     */
    private val key = ByteArray(32) { it.toByte() }
    /**
     * URL-safe alphabet, no line breaks and no trailing '=', used both for the stored key and for
     * sealed payloads.
     */
    private val b64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /**
     * One stock entry per gesture, every field tagged with the gesture so a test can tell which
     * entry was used: for g = "miss" the ciphertext is "ct-miss".
     */
    private fun stock(g: String) = JSONObject().put("g", g).put("ciphertext", "ct-$g").put("iv", "iv-$g")
        .put("keyEpoch", 3).put("clientId", "k-$g").put("touch", "t-$g")

    /**
     * Runs before every test and again inside the widget test after a clear; sync must return
     * true, so a payload PairStore rejects fails here rather than later.
     */
    @Before fun pair() {
        val pair = JSONObject().put("conversationId", "c1").put("selfId", "me")
            .put("them", JSONObject().put("id", "u2").put("name", "Ana").put("zone", "Asia/Tokyo"))
            .put("keys", JSONObject().put("3", Base64.encodeToString(key, b64)))
            .put("stock", JSONArray(PairTouch.GESTURES.map { stock(it) }))
        assertTrue(PairStore.sync(app, JSONObject().put("v", 1).put("over", true).put("pairs", JSONArray().put(pair)).toString()))
    }

    /**
     * Polls for up to 10 s, draining the main looper, where posted work and UI updates land, then
     * sleeping 20 ms; the closing assert turns a timeout into a failure instead of a silent
     * return.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(what())
    }

    @Test fun syncedPairShowsInTheWidgetAndTheBubble() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Registers a widget instance so refresh has an id to update; getViewFor then returns the
        // views last applied to it.
        val id = widgets.createWidget(PairWidget::class.java, R.layout.pair_widget)
        PairWidget.refresh(app)
        val card = widgets.getViewFor(id)
        assertEquals("Ana", card.findViewById<TextView>(R.id.pair_widget_name)!!.text.toString())
        val words = PairStore.words(app)
        // The three widget buttons carry the localized words for PairTouch.choices() in order, so
        // the lists only match when choices() yields exactly three gestures.
        assertEquals(PairTouch.choices().map { words.gesture(it) },
            listOf(R.id.pair_widget_t0, R.id.pair_widget_t1, R.id.pair_widget_t2).map { card.findViewById<Button>(it)!!.text.toString() })

        // The conversationId extra picks the pair to show; c1 is the one pair() synced.
        val shown = Robolectric.buildActivity(PairBubbleActivity::class.java,
            Intent(app, PairBubbleActivity::class.java).putExtra("conversationId", "c1")).setup()
        val bubble = shown.get()
        assertEquals("Ana", bubble.findViewById<TextView>(R.id.pair_bubble_name)!!.text.toString())
        // The clock follows the pair's zone field, not the device zone.
        assertEquals("Asia/Tokyo", bubble.findViewById<TextClock>(R.id.pair_bubble_clock)!!.timeZone)
        assertEquals(words.gesture(PairTouch.choices()[0]), bubble.findViewById<Button>(R.id.pair_bubble_t0)!!.text.toString())

        // No refresh call follows the clear, so clear itself must re-render the widget for the
        // empty label to appear.
        PairStore.clear(app)
        assertEquals(app.getString(R.string.pair_widget_empty), widgets.getViewFor(id).findViewById<TextView>(R.id.pair_widget_name)!!.text.toString())
        // Unpaired, the bubble hides its touches; paired again, the next resume shows them.
        val touches = bubble.findViewById<View>(R.id.pair_bubble_touches)!!
        // The bubble reads the store again on resume, so each visibility check needs a pause and
        // resume after the store changes.
        shown.pause().resume()
        assertEquals(View.GONE, touches.visibility)
        pair()
        shown.pause().resume()
        assertEquals(View.VISIBLE, touches.visibility)
    }

    @Test fun aTouchFromTheBubbleReachesTheServerThenWaitsOutTheCooldown() {
        Servers.start().clear()
        // The posted request must carry the csrf cookie's value, x1, in its x-csrf-token header.
        CookieManager.getInstance().apply { setCookie("https://pairapp.example", "session=s1"); setCookie("https://pairapp.example", "csrf=x1") }
        val bubble = Robolectric.buildActivity(PairBubbleActivity::class.java,
            Intent(app, PairBubbleActivity::class.java).putExtra("conversationId", "c1")).setup().get()
        val status = bubble.findViewById<TextView>(R.id.pair_bubble_status)!!
        val words = PairStore.words(app)
        val g = PairTouch.choices()[0]

        // The click returns before the post finishes; waiting for the sent status keeps the server
        // check from racing it.
        bubble.findViewById<Button>(R.id.pair_bubble_t0)!!.performClick()
        waitFor { status.text.toString() == words.sent }
        // single() fails on zero or two posts, so exactly one message went to c1.
        val sent = Servers.posted("pairapp.example", "/api/conversations/c1/messages").single()
        val body = JSONObject(sent.text())
        assertEquals("pair-ping", body.getString("kind"))
        // The body reuses the ciphertext stocked for that gesture instead of encrypting anew.
        assertEquals("ct-$g", body.getString("ciphertext"))
        assertEquals("x1", sent.headers["x-csrf-token"])

        // A second tap right after the first shows the wait status and posts nothing, so the count
        // stays at 1.
        bubble.findViewById<Button>(R.id.pair_bubble_t0)!!.performClick()
        waitFor { status.text.toString() == words.wait }
        assertEquals(1, Servers.posted("pairapp.example", "/api/conversations/c1/messages").size)
    }

    /**
     * Builds an arrived touch: AES-GCM with a 128-bit tag under the pair's key, a fixed 12-byte IV
     * of sevens, and clientId as additional authenticated data, so a different clientId fails the
     * tag check. The plaintext is one byte, the gesture's index in PairTouch.GESTURES. The result
     * is IV, ciphertext and tag, 12 + 1 + 16 = 29 bytes, encoded with b64.
     */
    private fun sealed(gesture: String, clientId: String): String {
        val iv = ByteArray(12) { 7 }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(clientId.toByteArray())
        }
        // indexOf gives -1 for a name not in GESTURES, which becomes the byte 0xFF.
        return Base64.encodeToString(iv + c.doFinal(byteArrayOf(PairTouch.GESTURES.indexOf(gesture).toByte())), b64)
    }

    /**
     * Metadata for an arrived touch: keyEpoch 3 selects the synced key, and clientId k9 must equal
     * the one passed to sealed(), since it is the authenticated data.
     */
    private fun message(at: Long) = JSONObject().put("conversationId", "c1").put("createdAt", at)
        .put("keyEpoch", 3).put("clientId", "k9")

    @Test fun anArrivedTouchBuzzesItsPatternAndPostsTheNoteWhileLocked() {
        val watch = WearableStandIn.connect("w1", "Watch")
        // Overlays allowed and the keyguard locked, so arrived takes its locked-screen path.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The shadow keeps the last vibration pattern; it stays null while nothing has buzzed.
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

        // Older than 12 h: dropped, silent.
        PairNotify.arrived(app, message(System.currentTimeMillis() - 13 * 3_600_000L), sealed("love", "k9"), null, "name")
        // 13 × 3,600,000 ms puts createdAt one hour past the 12-hour window, so neither a note nor
        // a buzz follows.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertNull(vibrator.pattern)

        // One minute old, well inside the window; this createdAt is also what lastArrived must
        // report.
        val at = System.currentTimeMillis() - 60_000
        PairNotify.arrived(app, message(at), sealed("miss", "k9"), null, "name")
        // The pattern for miss: no delay, then a single 140 ms buzz.
        assertEquals(listOf(0L, 140L), vibrator.pattern?.toList())
        val note = shadowOf(nm).allNotifications.single()
        // The note offers one reply action per choice, titled with the same words as the widget
        // buttons.
        assertEquals(PairTouch.choices().map { PairStore.words(app).gesture(it) }, note.actions.map { it.title.toString() })
        assertEquals("miss" to at, PairStore.lastArrived(app, "c1"))
        // The watch message may arrive after arrived returns, so the test polls for it.
        waitFor { watch.messages.isNotEmpty() } // forwarded to the watch
        // The single message goes to the TOUCH_IN path, and its JSON data names the gesture under
        // g.
        assertEquals(WearRelay.TOUCH_IN to "miss", watch.messages.single().let { (path, data) -> path to JSONObject(String(data)).getString("g") })

        // The same touch again is already seen.
        PairNotify.cancel(app, "c1")
        // Cancelling first empties the list, so the empty check below shows the repeat posted
        // nothing rather than finding the earlier note; createdAt and gesture match what
        // lastArrived holds for c1.
        PairNotify.arrived(app, message(at), sealed("miss", "k9"), null, "name")
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test fun thePagesPairsReachTheWatchAndAClearEmptiesIt() {
        // The page's session cookie for the messenger host, set before shell() starts
        // MainActivity.
        CookieManager.getInstance().setCookie("https://messenger.example", "session=s1")
        val watch = WearableStandIn.connect("w1", "Watch")
        // shell() launches MainActivity; bridge is the object the page calls through.
        val controller = shell()
        val bridge = controller.get().bridge
        val face = Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT)
        // Two pairs, and only c1 has a picture, so exactly one face entry should reach the watch.
        val pairs = JSONArray().put(JSONObject().put("conversationId", "c1").put("them", JSONObject().put("name", "Ana")).put("picture", face))
            .put(JSONObject().put("conversationId", "c2").put("them", JSONObject().put("name", "Bo")))
        // gap, buzz and words are page settings the state must carry to the watch unchanged.
        val payload = JSONObject().put("v", 1).put("gap", 5000).put("buzz", false).put("words", JSONObject().put("sent", "Sent!")).put("pairs", pairs)
        assertTrue(bridge.pairSync(payload.toString()))
        // The watch's data item holds the state as a JSON string under state and each picture
        // under face:<conversationId>.
        val put = watch.read(WearRelay.STATE)!!
        val state = JSONObject(put.getString("state"))
        assertEquals(listOf("Ana", "Bo"), (0..1).map { state.getJSONArray("pairs").getJSONObject(it).getString("name") })
        assertEquals(listOf(5000L, false, "Sent!"), listOf(state.getLong("gap"), state.getBoolean("buzz"), state.getJSONObject("words").getString("sent")))
        assertTrue(put.containsKey("face:c1") && !put.containsKey("face:c2"))

        // The store changes without the page; a sync it refuses pushes nothing, so the watch keeps the old gap.
        PairStore.sync(app, payload.put("gap", 9000).toString())
        // put changes payload itself, so the line above stores gap 9000 straight into PairStore;
        // the bridge then refuses unparsable text with false.
        assertFalse(bridge.pairSync("{"))
        assertEquals(5000L, JSONObject(watch.read(WearRelay.STATE)!!.getString("state")).getLong("gap"))

        // Clearing through the bridge pushes a state whose pairs array is empty.
        bridge.pairClear()
        assertEquals(0, JSONObject(watch.read(WearRelay.STATE)!!.getString("state")).getJSONArray("pairs").length())
        // Takes the activity down so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    @Test fun aTouchFromTheWatchIsSentAndPutsTheStateTheWatchReads() {
        Servers.start().clear()
        CookieManager.getInstance().apply {
            setCookie("https://pairapp.example", "session=s1"); setCookie("https://pairapp.example", "csrf=x1")
            setCookie("https://messenger.example", "session=s1")
        }
        val watch = WearableStandIn.connect("w1", "Watch")
        // The watch asks to send the first choice to c1, named under the touch key; request
        // returns a pending answer.
        val answer = watch.request(WearRelay.TOUCH, JSONObject().put("touch", "c1").put("g", PairTouch.choices()[0]).toString().toByteArray())
        // The answer completes asynchronously, so the test polls isComplete.
        waitFor { answer.isComplete }
        // The reply carries the send time as at, which must be positive.
        val sent = JSONObject(String(answer.result)).getLong("at")
        assertTrue(sent > 0)
        // After the send, the state the watch reads holds that same time as the pair's sent field.
        val pair = JSONObject(watch.read(WearRelay.STATE)!!.getString("state")).getJSONArray("pairs").getJSONObject(0)
        assertEquals(sent, pair.getLong("sent"))
    }
}
