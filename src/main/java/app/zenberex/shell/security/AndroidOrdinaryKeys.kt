/*
 * Keeps hardware-backed keys for one vault scope in the Android Keystore: an AES-256 GCM key for
 * the encrypt and decrypt ciphers, and a P-256 ECDSA key pair for signing. Both paths look up an
 * alias derived from the scope's storageId and generate a key only when the caller allows creation
 * and the alias is absent. Generation asks for StrongBox when the device advertises it and retries
 * without it if it is unavailable. Every lookup then checks through KeyInfo that the key lives in
 * secure hardware, needs no user authentication and is 256 bits, so a key that does not match this
 * policy is never handed out.
 */
package app.zenberex.shell.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

class AndroidOrdinaryKeys(private val context: Context) : NativeOrdinaryKeys {

    /**
     * A fresh instance is loaded on every call, so each lookup sees the current Keystore contents.
     */
    internal fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    /**
     * Lookups match this exact string, so changing it leaves keys stored under the old alias
     * unreachable.
     */
    private fun alias(scope: NativeVaultScope): String = "pearl.native-ordinary.v1.${scope.storageId()}"

    @Synchronized
    private fun key(scope: NativeVaultScope, create: Boolean): SecretKey {
        check(NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT))
        // Only the "ordinary-d1" vault may hold the cipher key, while the signer requires
        // "account-authority".
        require(scope.vault == "ordinary-d1")
        val keystore = store()
        val existing = keystore.getKey(alias(scope), null)
        val key = when {
            existing is SecretKey -> existing
            // An alias that exists but yields no SecretKey counts as locked, so generation never
            // overwrites an entry of another kind.
            existing != null || keystore.containsAlias(alias(scope)) -> throw NativeVaultLocked()
            !create -> throw NativeVaultLocked()
            else -> generate(scope)
        }
        // Existing keys are checked as well, so a key that breaks policy makes every later call
        // throw IllegalStateException.
        verify(key)
        return key
    }

    /**
     * No IV is passed because the key requires randomized encryption, so the Keystore picks one.
     * The caller must save cipher.iv to decrypt later.
     */
    override fun encrypt(scope: NativeVaultScope, create: Boolean): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key(scope, create)) }

    override fun decrypt(scope: NativeVaultScope, iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Decryption never creates a key, because a new key could not open old data.
        cipher.init(Cipher.DECRYPT_MODE, key(scope, false), GCMParameterSpec(128, iv))
        return cipher
    }

    private fun generate(scope: NativeVaultScope): SecretKey {
        val prefersStrongBox = context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        // Fall back to a TEE-backed key when StrongBox is advertised but unavailable.
        return try {
            generate(scope, prefersStrongBox)
        } catch (exception: StrongBoxUnavailableException) {
            // With StrongBox not advertised, the first attempt already asked for no StrongBox, so
            // retrying would not help.
            if (!prefersStrongBox) throw exception
            generate(scope, false)
        }
    }

    private fun generate(scope: NativeVaultScope, strongBoxBacked: Boolean): SecretKey {
        val specification = KeyGenParameterSpec.Builder(alias(scope), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .setIsStrongBoxBacked(strongBoxBacked)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(specification)
        return generator.generateKey()
    }

    private fun verify(key: SecretKey) {
        val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java) as KeyInfo
        check(hardware(info) && !info.isUserAuthenticationRequired && info.keySize == 256) { "ordinary custody key policy mismatch" }
    }

    internal fun hardware(info: KeyInfo): Boolean {
        // From API 31 securityLevel is used, and only TEE or StrongBox levels pass. Software or
        // unknown levels fail the check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        } else {
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        }
    }

    fun signer(scope: NativeVaultScope, create: Boolean, use: String = "ordinary-sign"): NativeOrdinarySigner = object : NativeOrdinarySigner {
        // The `use` value goes into the alias, so different uses get separate key pairs for the
        // same scope.
        private val alias = "pearl.native-$use.v1.${scope.copy(vault = "ordinary-d1").storageId()}"

        @Synchronized
        private fun pair(): Pair<PrivateKey, ByteArray> {
            check(NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT))
            require(scope.vault == "account-authority")
            val keystore = store()
            // A missing entry is generated only when creation is allowed and no other entry holds
            // the alias. The entry is then read again, because generateSigner returns nothing.
            val entry = keystore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
                ?: if (keystore.containsAlias(alias) || !create) throw NativeVaultLocked()
                else { generateSigner(alias); keystore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry ?: throw NativeVaultLocked() }
            val info = KeyFactory.getInstance(entry.privateKey.algorithm, "AndroidKeyStore").getKeySpec(entry.privateKey, KeyInfo::class.java) as KeyInfo
            check(hardware(info) && !info.isUserAuthenticationRequired && info.keySize == 256) { "ordinary signing key policy mismatch" }
            // The public key comes from the entry's certificate in its standard X.509 encoding.
            return entry.privateKey to entry.certificate.publicKey.encoded
        }

        override fun publicKey(): ByteArray = pair().second

        // Each signature reloads and rechecks the key, and it can create one when `create` is
        // true.
        override fun sign(context: ByteArray): ByteArray =
            Signature.getInstance("SHA256withECDSA").run { initSign(pair().first); update(context); sign() }
    }

    internal fun generateSigner(alias: String) {
        val prefersStrongBox = context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        try {
            makeSignerKeyPair(alias, prefersStrongBox)
        } catch (exception: StrongBoxUnavailableException) {
            if (!prefersStrongBox) throw exception
            makeSignerKeyPair(alias, false)
        }
    }

    /**
     * The only digest allowed is SHA-256, which matches the SHA256withECDSA signature used by the
     * signer.
     */
    private fun makeSignerKeyPair(alias: String, strongBoxBacked: Boolean): KeyPair {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .setIsStrongBoxBacked(strongBoxBacked)
                .build(),
        )
        return generator.generateKeyPair()
    }
}
