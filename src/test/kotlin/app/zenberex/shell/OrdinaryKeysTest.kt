/*
 * Checks that AndroidOrdinaryKeys can create and use keys for a vault scope. A cipher made with
 * create = true seals bytes, and a decrypting cipher for the same scope, given the sealing
 * cipher's IV, opens them again. A signer made for another scope exports a public key that
 * verifies its ECDSA signature.
 */
package app.zenberex.shell

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.security.AndroidOrdinaryKeys
import app.zenberex.shell.security.NativeVaultScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ordinary custody keys, made in the key-store stand-in's trusted environment: they pass the hardware policy. */
@RunWith(RobolectricTestRunner::class)
class OrdinaryKeysTest {
    /**
     * Rebuilt before every test from the application context.
     */
    private lateinit var keys: AndroidOrdinaryKeys

    @Before fun setUp() {
        keys = AndroidOrdinaryKeys(ApplicationProvider.getApplicationContext<Context>())
    }

    /**
     * Only the vault name varies between the scopes this test builds, so each vault name selects
     * its own key.
     */
    private fun scope(vault: String) = NativeVaultScope("alice", "phone", vault, 1, "https://example.org")

    @Test fun trustedEnvironmentKeysSealAndSign() {
        val sealing = keys.encrypt(scope("ordinary-d1"), create = true)
        val sealed = sealing.doFinal("root".toByteArray())
        // The IV produced by the encrypting cipher has to be passed back, since decryption needs
        // that same IV.
        assertEquals("root", String(keys.decrypt(scope("ordinary-d1"), sealing.iv).doFinal(sealed)))
        val signer = keys.signer(scope("account-authority"), create = true)
        // The exported public key bytes are parsed as an X.509-encoded EC key, which the JDK
        // verifier then uses.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(signer.publicKey()))
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(byteArrayOf(1)); verify(signer.sign(byteArrayOf(1))) })
    }
}
