package app.zenberex.shell

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.security.AndroidOrdinaryKeys
import app.zenberex.shell.security.NativeVaultScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ordinary custody keys, made in the key-store stand-in: software keys fail the hardware policy. */
@RunWith(RobolectricTestRunner::class)
class OrdinaryKeysTest {
    private lateinit var keys: AndroidOrdinaryKeys

    @Before fun setUp() {
        Phone.install()
        keys = AndroidOrdinaryKeys(ApplicationProvider.getApplicationContext<Context>())
    }

    private fun scope(vault: String) = NativeVaultScope("alice", "phone", vault, 1, "https://example.org")

    @Test fun softwareKeysAreRefused() {
        val sealing = assertThrows(IllegalStateException::class.java) { keys.encrypt(scope("ordinary-d1"), create = true) }
        assertEquals("ordinary custody key policy mismatch", sealing.message)
        val signing = assertThrows(IllegalStateException::class.java) { keys.signer(scope("account-authority"), create = true).publicKey() }
        assertEquals("ordinary signing key policy mismatch", signing.message)
    }
}
