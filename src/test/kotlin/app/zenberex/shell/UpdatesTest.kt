/*
 * Checks that an update fetched through the bridge is offered only when it is signed like the
 * installed app. Setup marks the installed package as version 1 and gives it the signers that the
 * archive shadow reads from the "same" resource APK. Each download serves an APK on the update
 * host, calls the bridge, accepts the confirmation dialog and drains the looper. The test then
 * expects a refusal toast and no candidate file for the "other" APK. For the matching APK it
 * expects an offer dialog naming version 999 and a candidate file.
 */
package app.zenberex.shell

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Verified self-update through the bridge: an APK from https://updates.example (made by
 * resources/updates/make.sh) is offered only when it is signed like the installed app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkArchiveStandIn::class])
class UpdatesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var bridge: Bridge

    /**
     * Copies the named test resource into the cache directory on every call, overwriting any
     * earlier copy, and returns that file.
     */
    private fun apk(name: String): File =
        File(app.cacheDir, "$name.apk").apply { writeBytes(ClassLoader.getSystemResourceAsStream("updates/$name.apk")!!.readBytes()) }

    @Before fun start() {
        Servers.start()
        // The installed app, version 1, signed with the key "same".
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.longVersionCode = 1
        // signers returns null for an archive it cannot read, and the !! turns that into a failed
        // setup rather than an unsigned install.
        installed.signingInfo = ApkArchiveStandIn.signingInfo(ApkArchiveStandIn.signers(apk("same").path)!!)
        bridge = shell().get().bridge
    }

    /**
     * Polls up to 200 times, 25 ms apart, about five seconds in all. The main looper is drained
     * each round because the outcome is posted back to it.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("never: $what")
    }

    /** Asks for [path], accepts the download prompt and waits until the download has settled. */
    private fun download(path: String, name: String) {
        Servers.put("updates.example", path, apk(name).readBytes(), "application/vnd.android.package-archive")
        // Reset so that the refusal check reads a toast from this download, not from an earlier
        // one.
        ShadowToast.reset()
        assertTrue(bridge.downloadUpdate("https://updates.example$path"))
        shadowOf(Looper.getMainLooper()).idle()
        // The confirmation dialog must already be showing after the looper idles; the cast fails
        // if no dialog was shown.
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun anApkSignedLikeTheAppIsOfferedAndOneSignedOtherwiseIsRefused() {
        download("/pearl-other.apk", "other")
        until("refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_rejected) }
        // A refused APK must not be left behind as the candidate.
        assertFalse(File(app.cacheDir, "updates/candidate.apk").exists())

        download("/pearl.apk", "same")
        until("offered") {
            val shown = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            shown != null && shown.isShowing && shadowOf(shown).message == app.getString(R.string.update_ready, "999")
        }
        assertTrue(File(app.cacheDir, "updates/candidate.apk").exists())
        // Addresses off the update server are never fetched.
        assertFalse(bridge.downloadUpdate("https://downloads.example/pearl.apk"))
        // Two records for the update host match the two downloads, so the call to the other host
        // added none.
        assertEquals(2, Servers.posted("updates.example").size)
    }
}
