/*
 * Carries a scope, a device certificate, a roster and defensive copies of a public key and a
 * capsule. publicId returns the roster's authority id only when the stored key equals the roster's
 * authority key; otherwise require throws.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeRecoveryConfirmation(
    val scope: NativeRecoveryScope,
    publicKey: ByteArray,
    capsule: ByteArray,
    val deviceCertificate: NativeDeviceCertificate,
    val deviceRoster: NativeDeviceRoster,
) {
    /**
     * Copies on the way in and on the way out, so no caller shares these arrays.
     */
    private val publicKeyBytes = publicKey.copyOf()
    private val encrypted = capsule.copyOf()

    fun publicKey(): ByteArray = publicKeyBytes.copyOf()

    fun capsule(): ByteArray = encrypted.copyOf()

    fun publicId(): ByteArray {
        require(MessageDigest.isEqual(publicKeyBytes, deviceRoster.authorityPublic()))
        return deviceRoster.authorityId()
    }
}
