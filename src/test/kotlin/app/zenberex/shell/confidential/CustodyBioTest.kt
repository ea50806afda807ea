package app.zenberex.shell.confidential

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zenberex.stubs.AndroidKeyStoreStandIn
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Job 2: biometric re-open. Any failure of the seal leaves no key behind and the PIN in charge. */
@RunWith(RobolectricTestRunner::class)
class CustodyBioTest {
    private val say = JSONObject().put("title", "Open").put("cancel", "Use PIN")

    @Before fun setUp() { AndroidKeyStoreStandIn.install() }

    private fun canAuthenticate(can: Boolean = true) = Shadow.extract<ShadowBiometricManager>(ApplicationProvider
        .getApplicationContext<Context>().getSystemService(BiometricManager::class.java)).setCanAuthenticate(can)

    private fun bioKeys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        .aliases().toList().filter { it.startsWith("pearl.custody.bio.") }

    @Test fun withoutBiometricsOnlyThePinOpens() {
        canAuthenticate(false)
        val keys = custody()
        keys.ask("create", "pin" to "123456")
        assertTrue(keys.ask("status").isNull("bioKind"))
        assertEquals("unavailable", keys.ask("bioOn", "pin" to "123456", "say" to say).getString("kind"))
        keys.lock()
        assertEquals("pin", keys.ask("unlockBio", "say" to say).getString("kind"))
    }

    @Test fun aDeclinedPromptEnrolsNothing() {
        canAuthenticate()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val keys = custody(host = { activity })
        keys.ask("create", "pin" to "123456")
        assertEquals("any", keys.ask("status").getString("bioKind"))
        val asked = Executors.newSingleThreadExecutor().submit<JSONObject> { keys.ask("bioOn", "pin" to "123456", "say" to say) }
        val until = System.currentTimeMillis() + 10_000
        while (ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cancel", asked.get(10, TimeUnit.SECONDS).getString("kind"))
        assertFalse(keys.ask("status").getBoolean("bio"))
        assertEquals(emptyList<String>(), bioKeys())
    }

    @Test fun withNoHostTheSealFailsAndLeavesNoKey() {
        canAuthenticate()
        val keys = custody()
        keys.ask("create", "pin" to "123456")
        assertEquals("failed", keys.ask("bioOn", "pin" to "123456", "say" to say).getString("error"))
        assertEquals(emptyList<String>(), bioKeys())
        assertEquals("pin", keys.ask("unlockBio", "say" to say).getString("kind"))
    }
}
