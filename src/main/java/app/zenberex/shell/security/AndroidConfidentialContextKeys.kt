/*
 * Wraps a 32-byte root secret with an AES-256-GCM key held in the Android keystore. Each binding
 * and generation gets its own key, and each use of that key needs user authentication. wrap always
 * creates a fresh key and encrypts the root, binding the result to its context through additional
 * authenticated data. unwrap loads that same key, checks its properties again and reverses the
 * encryption. forget deletes this key and the matching request signing key together. All three
 * methods must run off the main thread.
 */
package app.zenberex.shell.security

import android.content.Context
import android.os.Build
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

internal class AndroidConfidentialContextKeys(
    context: Context,
    private val requireStrongBox: Boolean,
    private val authentication: ConfidentialContextCipherAuthentication,
) : ConfidentialContextRootWrapping {
    /**
     * Construction throws IllegalArgumentException below API level 35 or when the package name
     * differs from the fixed value.
     */
    init {
        require(
            Build.VERSION.SDK_INT >= 35 &&
                context.packageName == "app.zenberex.pearl.confidential",
        )
    }

    /**
     * Each call returns a freshly loaded handle, and this provider needs load(null) before any
     * use.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The generation call's result is discarded. The alias joins a fixed prefix,
     * binding.storageId() and generation, so each pair maps to its own entry.
     */
    private fun alias(binding: ConfidentialWorkBinding, generation: String): String {
        ConfidentialContextCipher.generation(generation)
        return "pearl.confidential.root.v1.${binding.storageId()}.$generation"
    }

    /**
     * Throws IllegalStateException if the key differs from what generate requests. It is run after
     * generation and before every unwrap, so any other key found under the alias is refused.
     */
    private fun verify(key: SecretKey) {
        val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(
            key,
            KeyInfo::class.java,
        ) as KeyInfo
        // With requireStrongBox false, either StrongBox or TEE backing is accepted.
        val expectedLevel =
            if (requireStrongBox) info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            else info.securityLevel in
                listOf(KeyProperties.SECURITY_LEVEL_STRONGBOX, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT)
        check(
            expectedLevel &&
                info.isUserAuthenticationRequired &&
                info.isUserAuthenticationRequirementEnforcedBySecureHardware &&
                info.userAuthenticationValidityDurationSeconds == 0 &&
                info.isUnlockedDeviceRequired &&
                !info.isUserAuthenticationValidWhileOnBody &&
                !info.isInvalidatedByBiometricEnrollment &&
                info.keySize == 256 &&
                info.purposes == KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT &&
                info.blockModes.toSet() == setOf(KeyProperties.BLOCK_MODE_GCM) &&
                info.encryptionPaddings.toSet() == setOf(KeyProperties.ENCRYPTION_PADDING_NONE) &&
                info.userAuthenticationType == KeyProperties.AUTH_BIOMETRIC_STRONG or
                KeyProperties.AUTH_DEVICE_CREDENTIAL,
        )
    }

    /**
     * A second wrap for the same binding and generation fails here rather than overwriting the
     * existing key.
     */
    private fun generate(binding: ConfidentialWorkBinding, generation: String): SecretKey {
        val alias = alias(binding, generation)
        check(!store().containsAlias(alias))
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
            )
            .setInvalidatedByBiometricEnrollment(false)
            .setUnlockedDeviceRequired(true)
            .setIsStrongBoxBacked(requireStrongBox)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
            .also(::verify)
    }

    /**
     * The callback must hand back the very same Cipher instance (===), so the caller finishes with
     * the object that was authenticated.
     */
    private fun authenticated(
        binding: ConfidentialWorkBinding,
        generation: String,
        cipher: Cipher,
    ): Cipher {
        check(authentication.authenticate(binding, generation, cipher) === cipher)
        return cipher
    }

    override fun wrap(
        binding: ConfidentialWorkBinding,
        generation: String,
        root: ByteArray,
    ): ByteArray {
        check(Looper.myLooper() != Looper.getMainLooper())
        require(root.size == 32)
        val key = generate(binding, generation)
        // No IV is passed, so the provider generates a 12-byte one.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // unwrap must supply identical additional data, or the GCM tag check fails.
        cipher.updateAAD(ConfidentialContextCipher.context(binding, generation, "root"))
        val encrypted = authenticated(binding, generation, cipher).doFinal(root)
        // 32 plaintext bytes plus a 16-byte tag give 48, so the whole blob is 1 + 12 + 48 = 61
        // bytes.
        check(
            cipher.iv.size == 12 &&
                encrypted.size == 48,
        )
        // Version byte, then the 12-byte IV, then ciphertext with tag.
        return byteArrayOf(1) + cipher.iv + encrypted
    }

    override fun unwrap(
        binding: ConfidentialWorkBinding,
        generation: String,
        wrapped: ByteArray,
    ): ByteArray {
        check(Looper.myLooper() != Looper.getMainLooper())
        // Any blob that is not 61 bytes or lacks version byte 1 is refused before the keystore is
        // touched.
        require(wrapped.size == 1 + 12 + 48 && wrapped[0] == 1.toByte())
        // A missing entry, or one that is not a secret key, is reported as
        // ConfidentialContextVaultClosed.
        val key = store().getKey(alias(binding, generation), null)
            as? SecretKey ?: throw ConfidentialContextVaultClosed()
        verify(key)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // copyOfRange(1, 13) takes bytes 1 to 12 as the IV, and 128 is the tag length in bits.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, wrapped.copyOfRange(1, 13)))
        cipher.updateAAD(ConfidentialContextCipher.context(binding, generation, "root"))
        // Decrypts the 48 bytes that start at offset 13.
        val root = authenticated(binding, generation, cipher).doFinal(wrapped, 13, 48)
        // The recovered root is zeroed before the error is raised.
        if (root.size != 32) {
            root.fill(0)
            error("invalid confidential root")
        }
        return root
    }

    /**
     * Both deletions are attempted even if the first one throws, and the first failure is rethrown
     * afterwards.
     */
    override fun forget(binding: ConfidentialWorkBinding, generation: String) {
        check(Looper.myLooper() != Looper.getMainLooper())
        var failure: Exception? = null
        try {
            store().deleteEntry(alias(binding, generation))
        } catch (error: Exception) {
            failure = error
        }
        try {
            AndroidConfidentialContextRequestKeys.remove(binding, generation)
        } catch (error: Exception) {
            if (failure == null) failure = error
        }
        failure?.let { throw it }
    }
}
