/*
 * Keeps one AES-256 GCM key per vault scope in the Android keystore, tied to user authentication.
 * prepare must run first: it loads the scope's key or, when enroll is true, generates one, and
 * returns the authentication mode read back from that key. encrypt and decrypt look up the same
 * alias and return an initialised cipher, but never create a key and throw NativeVaultLocked if it
 * is missing. Every path checks the key's KeyInfo through verify before using it.
 */
package app.zenberex.shell.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

internal class AndroidVaultWrappingKeys(private val context: Context) :
    NativeVaultWrappingKeys {
    private fun store(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun alias(scope: NativeVaultScope) =
        "pearl.native-vault.v1.${scope.storageId()}"

    @Synchronized
    override fun prepare(
        scope: NativeVaultScope,
        enroll: Boolean
    ): NativeVaultAuthenticationMode {
        check(NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT))
        val directory = File(context.noBackupFilesDir, "native-vault-v1")
        // mkdirs returns false if the directory appeared in the meantime, so isDirectory is
        // checked again before failing.
        check(directory.isDirectory || directory.mkdirs() || directory.isDirectory)
        // Lookup and creation run inside ProcessFileLock.locked, on one lock file per scope under
        // the no-backup directory.
        return ProcessFileLock.locked(File(directory, "${scope.storageId()}.key.lock")) {
            val store = store()
            val key = when (val current = store.getKey(alias(scope), null)) {
                is SecretKey -> current
                null -> {
                    // A null key while the alias still exists means the entry cannot be read as a
                    // key, so this fails instead of generating over it.
                    check(!store.containsAlias(alias(scope))) { "native vault alias unreadable" }
                    // Without enroll, a missing key is reported as locked instead of being
                    // created.
                    if (!enroll) throw NativeVaultLocked()
                    generate(scope)
                }

                else -> error("native vault key type mismatch")
            }
            // The returned mode comes from the stored key's own properties, so an existing key
            // reports the policy it was created with.
            verify(key)
        }
    }

    @Synchronized
    override fun encrypt(scope: NativeVaultScope): Cipher {
        check(NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT)) {
            "native vault authentication unsupported"
        }
        // No IV is given, so the keystore picks one; the caller must read cipher.iv from the
        // returned cipher and pass it to decrypt.
        val key = store().getKey(alias(scope), null) as? SecretKey
            ?: throw NativeVaultLocked()
        verify(key)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key)
        }
    }

    override fun decrypt(scope: NativeVaultScope, iv: ByteArray): Cipher {
        check(NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT)) {
            "native vault authentication unsupported"
        }
        val key = store().getKey(alias(scope), null) as? SecretKey
            ?: throw NativeVaultLocked()
        verify(key)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // 128 is the GCM tag length in bits, the default tag length for ciphers returned by
            // encrypt.
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        }
    }

    private fun generate(scope: NativeVaultScope): SecretKey {
        val wanted =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        return try {
            generate(scope, wanted)
        } catch (failure: StrongBoxUnavailableException) {
            // Only a StrongBox request is retried, once, without StrongBox; a failure on the plain
            // path is rethrown.
            if (!wanted) throw failure
            generate(scope, strongBox = false)
        }
    }

    private fun generate(scope: NativeVaultScope, strongBox: Boolean): SecretKey {
        val specification = KeyGenParameterSpec.Builder(
            alias(scope),
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .apply {
                // On API 30 and up, timeout 0 means each use needs fresh strong-biometric or
                // device-credential authentication; older releases instead allow a 5-second window
                // after authentication.
                if (Build.VERSION.SDK_INT >= 30) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG or
                            KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(5)
                }
            }
            .setInvalidatedByBiometricEnrollment(false)
            .setUnlockedDeviceRequired(true)
            .setIsStrongBoxBacked(strongBox)
            .build()
        val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(specification) }
            .generateKey()
        // The expected mode follows the branch above, so the check fails if the keystore did not
        // apply the requested authentication settings.
        val expected =
            if (Build.VERSION.SDK_INT >= 30)
                NativeVaultAuthenticationMode.COMBINED_PER_USE
            else NativeVaultAuthenticationMode.CREDENTIAL_WINDOW
        check(verify(key) == expected) {
            "native vault generated authentication policy mismatch"
        }
        return key
    }

    private fun verify(key: SecretKey): NativeVaultAuthenticationMode {
        val information = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
            .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // From API 31 the security level must be trusted environment or StrongBox; older releases
        // only offer isInsideSecureHardware.
        val hardware =
            if (Build.VERSION.SDK_INT >= 31) {
                information.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    information.securityLevel ==
                    KeyProperties.SECURITY_LEVEL_STRONGBOX
            } else {
                @Suppress("DEPRECATION")
                information.isInsideSecureHardware
            }
        // NativeVaultAuthenticationPolicy.verify's result is the returned mode;
        // userAuthenticationType exists only from API 30, so null is passed below that.
        return NativeVaultAuthenticationPolicy.verify(
            api = Build.VERSION.SDK_INT,
            hardware = hardware,
            required =
                information.isUserAuthenticationRequired,
            enforced =
                information.isUserAuthenticationRequirementEnforcedBySecureHardware,
            seconds =
                information.userAuthenticationValidityDurationSeconds,
            biometricInvalidation =
                information.isInvalidatedByBiometricEnrollment,
            type =
                if (Build.VERSION.SDK_INT >= 30) information.userAuthenticationType else null
        )
    }
}
