/*
 * Drives one KeyService through its ask operations to check device registration, prekey refill and
 * signed proofs. setUp creates a PIN vault before each test, so every test starts with an open
 * vault. register binds the device to one userId. upkeep and prove then report and supply
 * replacement prekeys, and upkeepDone ends that round.
 */
package app.zenberex.shell.confidential

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device registration, prekey upkeep and proofs. */
@RunWith(RobolectricTestRunner::class)
class CustodyDeviceTest {
    private lateinit var keys: KeyService
    /**
     * A 43-character challenge is accepted, while prove refuses the five-character "short" one
     * with an "args" error.
     */
    private val challenge = "a".repeat(43)

    @Before fun setUp() {
        keys = custody()
        keys.ask("create", "pin" to "123456")
    }

    @Test fun registerOnceUnderOneAccount() {
        assertTrue(keys.ask("device").isNull("userId"))
        val device = keys.ask("register", "userId" to "alice").getJSONObject("device")
        assertEquals(KeyService.ONE_TIME_MAX, device.getJSONArray("oneTime").length())
        assertEquals(KeyService.KEM_ONE_TIME_MAX, device.getJSONArray("kemOneTime").length())
        // A second register under another userId is refused, so the device stays with its first
        // account.
        assertEquals("other-account", keys.ask("register", "userId" to "mallory").getString("error"))
        keys.ask("registered", "deviceId" to "phone1")
        assertEquals("phone1", keys.ask("device").getString("deviceId"))
    }

    @Test fun upkeepRefillsUsedPrekeysUntilDone() {
        keys.ask("register", "userId" to "alice")
        assertTrue(keys.ask("upkeep", "oneTimeLeft" to 10, "kemOneTimeLeft" to 20).getBoolean("send"))
        // With 10 one-time prekeys left, the proof carries 90 fresh ones.
        val proof = keys.ask("prove", "kind" to "prekeys", "challenge" to challenge, "oneTimeLeft" to 10, "kemOneTimeLeft" to 20)
        assertEquals(90, proof.getJSONObject("keys").getJSONArray("oneTime").length())
        keys.ask("upkeepDone")
        // After upkeepDone, reporting 100 and 20 left asks for no send.
        assertFalse(keys.ask("upkeep", "oneTimeLeft" to 100, "kemOneTimeLeft" to 20).getBoolean("send"))
    }

    @Test fun proofIsSignedByTheDeviceIdentity() {
        val sig = B64.decode(keys.ask("prove", "kind" to "drop", "challenge" to challenge).getString("sig"))
        val signPublic = B64.decode(keys.ask("device").getJSONObject("identity").getString("signPublic"))
        // This fixed prefix, with the raw signPublic bytes appended, forms the encoding that
        // X509EncodedKeySpec expects.
        val spki = byteArrayOf(0x30, 89, 0x30, 19, 0x06, 7, 0x2a, -122, 72, -50, 61, 2, 1, 0x06, 8, 0x2a, -122, 72, -50, 61, 3, 1, 7, 3, 66, 0)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki + signPublic))
        // The P1363 variant takes the signature as fixed-length raw values rather than DER.
        assertTrue(Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(key); update(utf8("PearlConfidential/2:Drop\n$challenge")); verify(sig)
        })
        assertEquals("args", keys.ask("prove", "kind" to "drop", "challenge" to "short").getString("error"))
    }
}
