/*
 * Represents a time-limited delegation in which a device certificate's signing key vouches for a
 * separate P-256 key that signs bundles for that scope, device and certificate. The constructor
 * validates the fields. context() builds the bytes that are signed, and signed() frames the key,
 * the validity window and the signature for transport. verify() parses that frame, takes the
 * scope, device and certificate digest from the certificate, and checks the signature over
 * context(). covers() then decides whether a bundle falls inside the delegation.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3Delegation(
    val scope: NativeRecoveryScope,
    val device: String,
    val certificate: String,
    delegate: ByteArray,
    val issued: Long,
    val notAfter: Long,
) {
    /**
     * A defensive copy: later changes to the caller's array do not affect this key, and delegate()
     * hands out copies.
     */
    private val key = delegate.copyOf()

    init {
        require(Regex("[0-9a-f]{64}").matches(certificate) && key.size == 91)
        // The result is discarded, so this call only acts as a check that throws on an unusable
        // key.
        NativeP256.publicKey(key)
        // The upper bound is 2^53 − 1, the largest integer a double holds exactly. An issued value
        // of 1000 with notAfter of 1000 fails because the window must be non-empty.
        require(issued >= 1 && notAfter > issued &&
            notAfter - issued <= 7_776_000_000L &&
            notAfter <= 9_007_199_254_740_991L)
    }

    fun delegate(): ByteArray = key.copyOf()

    /**
     * Scope, device and certificate digest appear only in this signed context, not in the wire
     * frame, so a delegation cannot be reused for another device.
     */
    fun context(): ByteArray = scope.context(
        DOMAIN,
        NativeRatchetCrypto.frame { output ->
            NativeRatchetCrypto.text(output, device)
            output.write(NativeRatchet3.unhex(certificate, 32))
            output.writeInt(key.size); output.write(key)
            output.writeLong(issued); output.writeLong(notAfter)
        },
    )

    fun signed(signature: ByteArray): ByteArray {
        require(signature.size in 8..144)
        return NativeRatchetCrypto.frame { output ->
            output.writeInt(MAGIC); output.writeInt(1)
            output.writeInt(key.size); output.write(key); output.writeLong(issued)
            output.writeLong(notAfter); output.writeInt(signature.size); output.write(signature)
        }
    }

    /**
     * The bundle's whole lifetime must lie inside the delegation window.
     */
    fun covers(bundle: NativeRatchet3Bundle): Boolean =
        bundle.scope == scope && bundle.device == device && bundle.certificate == certificate &&
            bundle.created >= issued && bundle.expires <= notAfter

    companion object {
        const val DOMAIN = "pearl/ratchet3/bundle-delegate/1"
        const val MAGIC = 0x50524244 // PRBD
        /**
         * The limit is 4+4 header, 4+91 key, 8+8 times and 4+144 signature, which totals 267.
         */
        const val MAX_BYTES = 267

        fun verify(signed: ByteArray, certificate: NativeDeviceCertificate): NativeRatchet3Delegation {
            return try {
                require(signed.size <= MAX_BYTES)
                val input = ByteBuffer.wrap(signed)
                require(input.int == MAGIC && input.int == 1)
                val key = NativeRatchetCrypto.bytes(input, 91)
                val issued = input.long; val expires = input.long
                val signature = NativeRatchetCrypto.bytes(input, 144)
                require(!input.hasRemaining() && signature.size >= 8 &&
                    !NativeRatchetCrypto.same(key, certificate.signingPublic()))
                val delegation = NativeRatchet3Delegation(
                    certificate.scope, certificate.device, NativeRatchet3.hex(certificate.digest()),
                    key, issued, expires,
                )
                require(NativeP256.verify(certificate.signingPublic(), delegation.context(), signature))
                delegation
            } catch (e: Exception) {
                // This also catches constructor failures such as a bad time window.
                throw NativeRatchet3Rejected()
            }
        }
    }
}
