/*
 * Represents a revoked device by its name plus three identifiers: the certificate digest and
 * SHA-256 hashes of the signing and agreement public keys. `from` derives these from a
 * certificate, and `encoded` writes them out in the layout that `read` parses and validates.
 * `matches` compares all four parts against a certificate in constant time.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeDeviceRevocation private constructor(
    val device: String,
    private val certificateId: ByteArray,
    private val signingId: ByteArray,
    private val agreementId: ByteArray
) {
    /**
     * Returns a copy, so callers cannot alter the stored identifier.
     */
    internal fun signingId(): ByteArray = signingId.copyOf()

    internal fun agreementId(): ByteArray = agreementId.copyOf()

    /**
     * Writes a 4-byte name length, the ASCII name, then 96 identifier bytes; for device "ab" the
     * buffer is 4 + 2 + 96 = 102 bytes.
     */
    internal fun encoded(): ByteArray {
        val deviceBytes = device.toByteArray(Charsets.US_ASCII)
        return ByteBuffer.allocate(4 + deviceBytes.size + 96)
            .putInt(deviceBytes.size)
            .put(deviceBytes)
            .put(certificateId)
            .put(signingId)
            .put(agreementId)
            .array()
    }

    internal fun matches(certificate: NativeDeviceCertificate): Boolean =
        device == certificate.device &&
            MessageDigest.isEqual(certificateId, certificate.digest()) &&
            MessageDigest.isEqual(signingId, hash(certificate.signingPublic())) &&
            MessageDigest.isEqual(agreementId, hash(certificate.agreementPublic()))

    companion object {
        private fun hash(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        fun from(certificate: NativeDeviceCertificate): NativeDeviceRevocation =
            NativeDeviceRevocation(
                device = certificate.device,
                certificateId = certificate.digest(),
                signingId = hash(certificate.signingPublic()),
                agreementId = hash(certificate.agreementPublic())
            )

        internal fun read(data: ByteBuffer): NativeDeviceRevocation {
            val deviceLength = data.int
            // The name must leave room for the 96 identifier bytes that follow; with 100 bytes
            // remaining after the length, at most 4 are allowed.
            require(deviceLength in 1..128 && deviceLength <= data.remaining() - 96)
            val deviceBytes = ByteArray(deviceLength)
            data.get(deviceBytes)
            val device = String(deviceBytes, Charsets.US_ASCII)
            require(Regex("[A-Za-z0-9_-]{1,128}").matches(device))
            // Re-encoding must reproduce the input bytes exactly, so no byte was altered by
            // decoding.
            require(MessageDigest.isEqual(deviceBytes, device.toByteArray(Charsets.US_ASCII)))
            val ids = buildList(3) {
                repeat(3) {
                    val id = ByteArray(32)
                    data.get(id)
                    // An all-zero identifier is rejected.
                    require(id.any { it.toInt() != 0 })
                    add(id)
                }
            }
            // The signing and agreement key hashes must differ.
            require(!MessageDigest.isEqual(ids[1], ids[2]))
            return NativeDeviceRevocation(device, ids[0], ids[1], ids[2])
        }
    }
}
