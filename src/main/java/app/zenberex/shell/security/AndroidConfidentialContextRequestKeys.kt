/*
 * Manages a P-256 ECDSA signing key in the Android keystore for each binding and generation. The
 * key works only while the device is unlocked and does not need per-use authentication. create
 * generates the pair and returns the public key by reading it back through existing. Both existing
 * and sign go through loadKeyPair, which checks the thread and device state, the key properties
 * and the public key encoding. sign checks that the stored public key matches the plan's, signs
 * the plan's transcript and confirms the plan is still active. The companion remove is shared with
 * AndroidConfidentialContextKeys.forget.
 */
package app.zenberex.shell.security

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

internal class AndroidConfidentialContextRequestKeys(
    context: Context,
    private val requireStrongBox: Boolean,
) : ConfidentialContextRequestKeys {
    private val keyguard = context.getSystemService(KeyguardManager::class.java)

    init {
        require(
            Build.VERSION.SDK_INT >= 35 &&
                context.packageName == "app.zenberex.pearl.confidential",
        )
    }

    /**
     * Throws IllegalStateException on the main thread, when no secure lock screen is set up, or
     * while the device is locked.
     */
    private fun worker() {
        check(
            Looper.myLooper() != Looper.getMainLooper() &&
                keyguard.isDeviceSecure &&
                !keyguard.isDeviceLocked,
        )
    }

    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * A null encoding means the private key material cannot be exported. The origin check refuses
     * imported keys.
     */
    private fun verify(key: PrivateKey) {
        val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(
            key,
            KeyInfo::class.java,
        ) as KeyInfo
        val expectedLevel =
            if (requireStrongBox) info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            else info.securityLevel in
                listOf(KeyProperties.SECURITY_LEVEL_STRONGBOX, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT)
        check(
            key.encoded == null &&
                expectedLevel &&
                info.origin == KeyProperties.ORIGIN_GENERATED &&
                info.keySize == 256 &&
                info.purposes == KeyProperties.PURPOSE_SIGN &&
                info.digests.toSet() == setOf(KeyProperties.DIGEST_SHA256) &&
                info.isUnlockedDeviceRequired &&
                !info.isUserAuthenticationRequired &&
                !info.isUserAuthenticationValidWhileOnBody,
        )
    }

    /**
     * The encoded public key is returned without copying, and callers clone it when they expose
     * it.
     */
    private fun loadKeyPair(binding: ConfidentialWorkBinding, generation: String): Pair<PrivateKey, ByteArray> {
        worker()
        val store = store()
        val alias = alias(binding, generation)
        val key = store.getKey(alias, null) as? PrivateKey
            ?: throw ConfidentialContextVaultClosed()
        verify(key)
        val publicKey = store.getCertificate(alias)?.publicKey?.encoded
            ?: throw ConfidentialContextVaultClosed()
        // 91 bytes is the X.509 SubjectPublicKeyInfo length of an uncompressed P-256 key: a
        // 26-byte header plus a 65-byte point.
        require(publicKey.size == 91)
        // Its return value is discarded, so only an exception thrown here changes the outcome.
        NativeP256.publicKey(publicKey)
        return key to publicKey
    }

    override fun create(binding: ConfidentialWorkBinding, generation: String): ByteArray {
        worker()
        val alias = alias(binding, generation)
        check(!store().containsAlias(alias))
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setKeySize(256)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUnlockedDeviceRequired(true)
            .setUserAuthenticationRequired(false)
            .setIsStrongBoxBacked(requireStrongBox)
            .build()
        // The generated pair is ignored, and the key is read back so it passes the same checks as
        // existing.
        KeyPairGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            .apply { initialize(spec) }
            .generateKeyPair()
        return existing(binding, generation)
    }

    override fun existing(binding: ConfidentialWorkBinding, generation: String): ByteArray =
        loadKeyPair(binding, generation).second.clone()

    /**
     * The plan must be active both before signing and after it.
     */
    override fun sign(plan: ConfidentialWorkSigningPlan): ByteArray {
        plan.requireActive()
        val (key, public) = loadKeyPair(plan.binding, plan.generation)
        // The third element's second item is decoded with an expected length of 91, matching the
        // stored encoding.
        val expected = ConfidentialWorkWire.base64(
            plan.publicKey.publicTuple().list(3)[1].text(),
            91,
        )
        // A mismatch throws IllegalArgumentException before any signing happens.
        require(public.contentEquals(expected))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(plan.transcript())
            sign()
        }
        // If the plan stopped being active while signing, the signature bytes are zeroed before
        // the error propagates.
        try {
            plan.requireActive()
            return signature
        } catch (error: Exception) {
            signature.fill(0)
            throw error
        }
    }

    /**
     * Only the thread is checked, so a key can be removed even while the device is locked.
     */
    override fun forget(binding: ConfidentialWorkBinding, generation: String) {
        check(Looper.myLooper() != Looper.getMainLooper())
        remove(binding, generation)
    }

    companion object {
        /**
         * The prefix differs from the root key alias, so the two kinds of entry never collide for
         * the same binding and generation.
         */
        private fun alias(binding: ConfidentialWorkBinding, generation: String): String {
            ConfidentialContextCipher.generation(generation)
            return "pearl.confidential.request.v1.${binding.storageId()}.$generation"
        }

        /**
         * This method does no thread check of its own, so callers check the thread first.
         */
        fun remove(binding: ConfidentialWorkBinding, generation: String) {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                deleteEntry(alias(binding, generation))
            }
        }
    }
}
