package app.zenberex.shell.security

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Software AES-GCM in place of the AndroidKeyStore key of AndroidVaultWrappingKeys, which refuses software keys. */
internal class SoftKeys(val key: SecretKeySpec = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")) :
    NativeVaultWrappingKeys {
    override fun prepare(scope: NativeVaultScope, enroll: Boolean) = NativeVaultAuthenticationMode.CREDENTIAL_WINDOW
    override fun encrypt(scope: NativeVaultScope): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
    override fun decrypt(scope: NativeVaultScope, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
}
