package app.zenberex.shell.security

import android.content.Context
import android.content.ContextWrapper
import android.system.Os
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * ConfidentialWorkWire's hidden literals are blank (Regex(""), "".format): every id and
 * digest but "" is refused and every hash is "", so a context can be neither named nor stored;
 * the tests show those refusals, the key store's, and the grant checks that run behind them.
 */
@RunWith(RobolectricTestRunner::class)
class ConfidentialContextTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val binding = ConfidentialWorkBinding(ConfidentialWorkContext("", "", ""), "https://pearl.example", "", 1)

    /** Software AES-GCM wrapping in place of the key-store wrapping, which refuses software keys. */
    private val soft = object : ConfidentialContextRootWrapping {
        val key = SecretKeySpec(ByteArray(32) { 4 }, "AES")
        override fun wrap(binding: ConfidentialWorkBinding, generation: String, root: ByteArray) =
            Cipher.getInstance("AES/GCM/NoPadding").run { init(Cipher.ENCRYPT_MODE, key); iv + doFinal(root) }
        override fun unwrap(binding: ConfidentialWorkBinding, generation: String, wrapped: ByteArray) = error("unused")
        override fun forget(binding: ConfidentialWorkBinding, generation: String) {}
    }

    @Test fun blankedWireLiteralsLeaveNoContextStored() {
        assertThrows(IllegalArgumentException::class.java) { ConfidentialWorkWire.id("alice") }
        assertEquals("", ConfidentialWorkWire.hash(byteArrayOf(1)))
        // As on a device, the app's files belong to the app's uid. Robolectric's lstat answers for
        // a missing file, so the (empty) database file is made first.
        ShadowProcess.setUid(Os.lstat(context.noBackupFilesDir.path).st_uid)
        File(context.noBackupFilesDir, "confidential-contexts-v1").apply { mkdir() }.resolve("confidential-contexts.db").createNewFile()
        val records = AndroidConfidentialContextDatabase(context)
        // A real 64-hex scope fails the digest check; the vault's record ids all collide at "".
        assertThrows(IllegalArgumentException::class.java) {
            records.create("a".repeat(64), "0".repeat(32), ByteArray(61), emptyMap()) {}
        }
        assertThrows(IllegalArgumentException::class.java) { ConfidentialContextVault.create(binding, records, soft) }
        assertNull(records.head(binding.storageId(), emptySet()))
        // The record cipher itself binds each box to its context.
        val root = ByteArray(32) { 1 }
        val box = ConfidentialContextCipher.seal("note".toByteArray(), root, ConfidentialContextCipher.context(binding, "0".repeat(32), "record", "a"))
        assertArrayEquals("note".toByteArray(), ConfidentialContextCipher.open(box, root, ConfidentialContextCipher.context(binding, "0".repeat(32), "record", "a")))
        assertThrows(Exception::class.java) { ConfidentialContextCipher.open(box, root, ConfidentialContextCipher.context(binding, "0".repeat(32), "record", "b")) }
    }

    @Test fun rootKeysNeedTheConfidentialPackageAndWrapUnderAnAuthenticatedKey() {
        var prompted = 0
        val authentication = object : ConfidentialContextCipherAuthentication {
            override fun authenticate(binding: ConfidentialWorkBinding, generation: String, cipher: Cipher) = cipher.also { prompted++ }
        }
        assertThrows(IllegalArgumentException::class.java) { AndroidConfidentialContextKeys(context, false, authentication) }
        val confidential = object : ContextWrapper(context) { override fun getPackageName() = "app.zenberex.pearl.confidential" }
        val keys = AndroidConfidentialContextKeys(confidential, false, authentication)
        var opened: ByteArray? = null
        thread { opened = keys.unwrap(binding, "0".repeat(32), keys.wrap(binding, "0".repeat(32), ByteArray(32) { 7 })) }.join()
        assertArrayEquals(ByteArray(32) { 7 }, opened)
        assertEquals(2, prompted)
    }

    private fun key(): ConfidentialWorkKey {
        val ec = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        return ConfidentialWorkKey(ec.public.encoded, NativeMlDsa.keygen().use { it.publicKey() })
    }

    private fun grant(kind: String, expiresAt: Long, serviceEnd: Long) = ("[1,\"$kind\",\"\",\"\"," +
        "[[1,\"organization\",\"\",\"\",\"\"],\"https://pearl.example\",\"\",1],\"\",\"https://pearl.example\"," +
        "1000,$expiresAt,[\"mail:read\"],$serviceEnd,1]").toByteArray()

    @Test fun grantsAreRefusedWithoutAValidCommercialAuthority() {
        val commercial = ConfidentialWorkAuthority(ConfidentialWorkAuthorityKind.COMMERCIAL, "", null, 1, 1_000_000, key())
        val organization = ConfidentialWorkAuthority(ConfidentialWorkAuthorityKind.ORGANIZATION, "", "", 1, 1_000_000, key())
        // No commercial key signs anything here: an unsigned envelope is refused.
        assertThrows(IllegalStateException::class.java) { commercial.verify("{}", 2000) }
        // An organization authority cannot stand in for the commercial one.
        val required = ConfidentialWorkAdmissionRequirement(binding, "", "https://pearl.example", "mail:read", 1, 1, 1, 0, 2000)
        assertThrows(IllegalArgumentException::class.java) {
            ConfidentialWorkAdmission.verify("{}", "{}", organization, organization, required)
        }
        // The grant's own checks: a commercial grant may not outlive its service end; kinds are closed.
        assertNotNull(ConfidentialWorkGrant(grant("commercial", 2000, 2000)).serviceEnd)
        assertThrows(IllegalArgumentException::class.java) { ConfidentialWorkGrant(grant("commercial", 2000, 1999)) }
        assertThrows(IllegalStateException::class.java) { ConfidentialWorkGrant(grant("paid", 2000, 2000)) }
    }

    @Test fun signedTextKeepsItsQuotesAndBackslashes() {
        val text = "a\",\"b\\"
        val parsed = org.json.JSONArray(ConfidentialWorkValue.Items(listOf(ConfidentialWorkValue.Text(text))).encoded())
        assertEquals(listOf(text), List(parsed.length()) { parsed.getString(it) })
    }
}
