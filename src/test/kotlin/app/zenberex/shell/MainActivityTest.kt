/*
 * Robolectric tests that start MainActivity as launchers and other apps do, then drive its bridge
 * the way the page would: notices, shared text, ratchet3 events, outside links, permission states,
 * ground colour, deep links and renderer-crash recovery. launch points any intent at MainActivity
 * before handing it to shell(). Results are read from shadows of the WebView, which record the
 * last URL loaded and the last script evaluated, and from the activity shadow, which records
 * started activities and permission requests.
 */
package app.zenberex.shell

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import app.zenberex.shell.security.AndroidRatchet3
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The shell as the launcher and other apps start it, driven through the bridge as the page would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The default is a launcher start; setClass aims any given intent at MainActivity, whatever
     * its action.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        shell(intent.setClass(app, MainActivity::class.java))

    /**
     * A notice extra is handed to the page once as "n7:0"; a second take returns an empty string.
     */
    @Test fun launcherStartLoadsHomeWithTheBridgeAndHandsANoticeOnce() {
        val activity = launch(Intent(Intent.ACTION_MAIN).putExtra("notice", "n7")).get()
        assertEquals("https://pearl.example", shadowOf(activity.page).lastLoadedUrl)
        val bridge = activity.bridge
        assertEquals("n7:0", bridge.takePendingNotice())
        assertEquals("", bridge.takePendingNotice())
    }

    /**
     * An event sent through AndroidRatchet3.events reaches the page as a pearl:ratchet3 event with
     * the JSON payload as its detail.
     */
    @Test fun ratchet3EventsReachThePageThroughTheBridge() {
        val activity = launch().get()
        activity.bridge
        // events is nullable, so the !! fails the test if the shell has not installed a sink.
        AndroidRatchet3.events!!("pearl:ratchet3", "{\"arrived\":1}")
        // The script runs only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity.page).lastEvaluatedJavascript.contains("'pearl:ratchet3',{detail:{\"arrived\":1}"))
    }

    /**
     * Subject and text are joined with a newline and taken once, after which the intent becomes a
     * plain launch.
     */
    @Test fun sharesJoinSubjectAndTextAndDropARepeat() {
        val first = launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "A").putExtra(Intent.EXTRA_TEXT, "B")).get()
        assertEquals("A\nB", first.bridge.takePendingShare())
        assertEquals("", first.bridge.takePendingShare())
        // The share is consumed: the activity's intent is a plain launch now.
        assertEquals(Intent.ACTION_MAIN, first.intent.action)
        // When subject and text are both "Hi", the shared text is a single "Hi".
        val second = launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Hi").putExtra(Intent.EXTRA_TEXT, "Hi")).get()
        assertEquals("Hi", second.bridge.takePendingShareData().let { org.json.JSONObject(it).getString("text") })
    }

    /**
     * openOutside returns true and starts ACTION_VIEW only for a web link on another origin; a
     * javascript: URL and a link on the shell's own origin are refused.
     */
    @Test fun outsideOpensWebLinksOnlyAndNeverOurOwnOrigin() {
        val activity = launch().get()
        val bridge = activity.bridge
        assertTrue(bridge.openOutside("https://x.example"))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://x.example"), started.data)
        assertFalse(bridge.openOutside("javascript:alert(1)"))
        assertFalse(bridge.openOutside("https://pearl.example/c/x"))
        shadowOf(Looper.getMainLooper()).idle()
        // A null here proves the two refused calls started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Camera permission reads "prompt" until it is granted; asking requests exactly
     * Manifest.permission.CAMERA.
     */
    @Test fun permissionStateMovesFromPromptToGrantedAndAskingLaunchesThePrompt() {
        val activity = launch().get()
        val bridge = activity.bridge
        assertEquals("prompt", bridge.permissionState("camera"))
        bridge.requestNamedPermission("camera")
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("granted", bridge.permissionState("camera"))
        // A name with no runtime grant is granted as it stands.
        assertEquals("granted", bridge.permissionState("contacts"))
    }

    /**
     * The six-digit colour is kept; the three-digit "#FFF" that follows is ignored; the next start
     * paints its window with the stored colour as opaque black.
     */
    @Test fun groundColourIsCarriedToTheNextStartAndOddValuesAreIgnored() {
        val first = launch()
        first.get().bridge.paintGround("#000000")
        first.get().bridge.paintGround("#FFF")
        // Idling before destroy lets the posted paint calls run.
        shadowOf(Looper.getMainLooper()).idle()
        first.pause().stop().destroy()
        val next = launch().get()
        assertEquals(0xFF000000.toInt(), (next.window.decorView.background as ColorDrawable).color)
    }

    /**
     * Conversation links load cold, while an unrecognised path falls back to home; a new intent to
     * a running shell loads its link at once.
     */
    @Test fun deepLinksLoadOnlyTheirFourKindsColdAndWarm() {
        val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://pearl.example/c/x")))
        assertEquals("https://pearl.example/c/x", shadowOf(link.get().page).lastLoadedUrl)
        val other = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://pearl.example/x/y")))
        assertEquals("https://pearl.example", shadowOf(other.get().page).lastLoadedUrl)
        // Warm: a new intent to the running shell loads the link at once.
        link.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://pearl.example/g/team")))
        assertEquals("https://pearl.example/g/team", shadowOf(link.get().page).lastLoadedUrl)
    }

    /**
     * A crashed renderer is reported as handled, its exit is recorded for the bridge, and the
     * activity is recreated with a fresh page.
     */
    @Test fun aDeadRendererIsRecordedAndTheShellRebuildsItsPage() {
        val controller = launch()
        val before = controller.get()
        val page = before.page
        val bridge = before.bridge
        // Before any exit, the record is an empty string.
        assertEquals("", bridge.lastRendererExit())
        // The stub reports a crash at bound priority, which the exit string shows as priority=1.
        val handled = shadowOf(page).webViewClient.onRenderProcessGone(page, object : android.webkit.RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
        })
        assertTrue(handled)
        // Idling runs the recreation the crash handler posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bridge.lastRendererExit().startsWith("crashed=true priority=1 inCall=false"))
        val detail = org.json.JSONObject(bridge.lastRendererDetail())
        // The detail JSON holds memory and exit-history fields.
        assertTrue(detail.has("memory") && detail.has("exits"))
        // The dead page is gone from the window; the recreated shell loads home in a new one.
        assertNull(page.parent)
        // controller.get() now returns the recreated activity, whose page loads home.
        val after = controller.get()
        assertEquals("https://pearl.example", shadowOf(after.page).lastLoadedUrl)
    }
}
