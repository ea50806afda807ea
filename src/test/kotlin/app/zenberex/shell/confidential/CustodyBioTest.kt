/*
 * Tests biometric re-opening of the key service and the page's biometric seal.
 * ShadowBiometricManager decides whether biometrics are available, and ShadowBiometricPrompt
 * answers each prompt. Direct tests drive a KeyService from custody(); the cancelled-enrolment
 * test runs bioOn on its own thread because that call blocks until the prompt is answered. Shell
 * tests go through the bridge, where custodyRun starts an op under an id, heard waits for that id
 * and custodyTake returns its JSON answer. bioKeys lists the keystore aliases with the custody
 * prefix, to show that failed enrolments leave none.
 */
package app.zenberex.shell.confidential

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.bridge
import app.zenberex.shell.heard
import app.zenberex.shell.shell
import app.zenberex.shell.waitFor
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Biometric re-open. Any failure of the seal leaves no key behind and the PIN in charge. */
@RunWith(RobolectricTestRunner::class)
class CustodyBioTest {
    /**
     * The prompt texts sent as "say"; ops that prompt are given it.
     */
    private val say = JSONObject().put("title", "Open").put("cancel", "Use PIN")

    /**
     * Sets availability on the shadow of the BiometricManager system service, which is what the
     * key service is expected to consult.
     */
    private fun canAuthenticate(can: Boolean = true) = Shadow.extract<ShadowBiometricManager>(ApplicationProvider
        .getApplicationContext<Context>().getSystemService(BiometricManager::class.java)).setCanAuthenticate(can)

    /**
     * The AndroidKeyStore must be loaded with null before its aliases can be listed.
     */
    private fun bioKeys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        .aliases().toList().filter { it.startsWith("pearl.custody.bio.") }

    @Test fun withoutBiometricsOnlyThePinOpens() {
        canAuthenticate(false)
        val keys = custody()
        keys.ask("create", "pin" to "123456")
        assertTrue(keys.ask("status").isNull("bioKind"))
        // With biometrics unavailable, bioOn answers with kind "unavailable", not an error, and
        // status has no bioKind.
        assertEquals("unavailable", keys.ask("bioOn", "pin" to "123456", "say" to say).getString("kind"))
        keys.lock()
        // unlockBio after lock falls back to kind "pin" when no biometric is enrolled.
        assertEquals("pin", keys.ask("unlockBio", "say" to say).getString("kind"))
    }

    @Test fun aDeclinedPromptEnrolsNothing() {
        canAuthenticate()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val keys = custody(host = { activity })
        keys.ask("create", "pin" to "123456")
        assertEquals("any", keys.ask("status").getString("bioKind"))
        // bioOn blocks waiting for the prompt, so it runs off the test thread while this thread
        // idles the main looper so the prompt can appear.
        val asked = Executors.newSingleThreadExecutor().submit<JSONObject> { keys.ask("bioOn", "pin" to "123456", "say" to say) }
        // Polls for up to ten seconds for the prompt; cancelling before it exists would answer
        // nothing.
        val until = System.currentTimeMillis() + 10_000
        while (ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        shadowOf(Looper.getMainLooper()).idle()
        // The timeout makes a hung bioOn fail the test instead of blocking it.
        assertEquals("cancel", asked.get(10, TimeUnit.SECONDS).getString("kind"))
        assertFalse(keys.ask("status").getBoolean("bio"))
        assertEquals(emptyList<String>(), bioKeys())
    }

    @Test fun withNoHostTheSealFailsAndLeavesNoKey() {
        canAuthenticate()
        val keys = custody()
        keys.ask("create", "pin" to "123456")
        // With no host activity to show a prompt, bioOn fails with "failed", and afterwards no key
        // remains and the PIN still opens.
        assertEquals("failed", keys.ask("bioOn", "pin" to "123456", "say" to say).getString("error"))
        assertEquals(emptyList<String>(), bioKeys())
        assertEquals("pin", keys.ask("unlockBio", "say" to say).getString("kind"))
    }

    /** Through the shell, with the user's touch: the page's seal gives its bytes back, and custody opens by biometric. */
    @Test fun theTouchOpensThePagesSealAndCustody() {
        canAuthenticate()
        val controller = shell()
        val shell = controller.get()
        var n = 0
        fun run(op: String, args: JSONObject, touch: Boolean = false): JSONObject {
            // A counter gives each call its own id, so heard and custodyTake read this call's
            // answer and not an earlier one.
            val id = "custody-00000000000c-${++n}"
            shell.bridge.custodyRun(id, op, args.toString())
            // For ops that prompt, waitFor waits until a prompt exists before it is answered as a
            // successful touch.
            if (touch) { waitFor { ShadowBiometricPrompt.getCurrentPrompt() }; ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
            shell.heard(id)
            return JSONObject(shell.bridge.custodyTake(id))
        }
        // 32 bytes with values 0 to 31, base64-encoded.
        val root = B64.encode(ByteArray(32) { it.toByte() })
        val sealed = run("lockSeal", JSONObject().put("root", root).put("say", say), touch = true).getString("ok")
        // Opening the sealed value with a second touch must give back exactly the root.
        assertEquals(root, run("lockOpen", JSONObject().put("sealed", sealed).put("say", say), touch = true).getString("ok"))
        run("create", JSONObject().put("pin", "123456"))
        run("write", JSONObject().put("put", puts("note/1" to "hello")))
        // bioOn needs the PIN and a touch; its answer's "ok" object reports kind "on".
        assertEquals("on", run("bioOn", JSONObject().put("pin", "123456").put("say", say), touch = true).getJSONObject("ok").getString("kind"))
        run("lock", JSONObject())
        // After lock, a touch opens custody, and the note written before enrolment reads back as
        // "hello".
        assertEquals("open", run("unlockBio", JSONObject().put("say", say), touch = true).getJSONObject("ok").getString("kind"))
        assertEquals("hello", run("get", JSONObject().put("id", "note/1")).getJSONObject("ok").getString("value"))
        // The controller is destroyed so the activity and its bridge do not outlive the test.
        controller.destroy()
    }

    /** The page's own biometric seal through CustodyHost, as far as it runs without biometrics. */
    @Test fun thePagesSealOpsWithoutBiometrics() {
        canAuthenticate(false)
        val controller = shell()
        val shell = controller.get()
        fun lock(n: Int, op: String, args: JSONObject): String {
            val id = "custody-00000000000b-$n"
            shell.bridge.custodyRun(id, op, args.toString())
            shell.heard(id)
            return shell.bridge.custodyTake(id)
        }
        assertEquals("""{"ok":null}""", lock(1, "lockKind", JSONObject()))
        // Here a 16-byte root is refused with "args", while the 32-byte root in the touch test was
        // sealed.
        assertEquals("""{"error":"args"}""", lock(2, "lockSeal", JSONObject().put("root", B64.encode(ByteArray(16))).put("say", say)))
        // lockOpen without "say" is refused with "args"; the same sealed bytes with "say" are
        // answered with "changed".
        assertEquals("""{"error":"args"}""", lock(3, "lockOpen", JSONObject().put("sealed", B64.encode(ByteArray(20)))))
        assertEquals("""{"error":"changed"}""", lock(4, "lockOpen", JSONObject().put("sealed", B64.encode(ByteArray(20))).put("say", say)))
        // lockRelease needs no prompt text and answers with an empty "ok" object.
        assertEquals("""{"ok":{}}""", lock(5, "lockRelease", JSONObject().put("sealed", B64.encode(ByteArray(20)))))
        controller.destroy()
    }
}
