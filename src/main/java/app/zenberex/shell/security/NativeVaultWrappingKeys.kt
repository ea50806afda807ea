/*
 * Supplies per-scope ciphers for wrapping vault keys; prepare defaults to biometric authentication
 * on each use.
 */
package app.zenberex.shell.security

import javax.crypto.Cipher

interface NativeVaultWrappingKeys {
    fun prepare(scope: NativeVaultScope, enroll: Boolean): NativeVaultAuthenticationMode =
        NativeVaultAuthenticationMode.BIOMETRIC_PER_USE
    fun encrypt(scope: NativeVaultScope): Cipher
    fun decrypt(scope: NativeVaultScope, iv: ByteArray): Cipher
}
