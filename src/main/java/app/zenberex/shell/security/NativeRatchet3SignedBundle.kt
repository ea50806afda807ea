/*
 * Pairs a ratchet bundle with the exact signed bytes it came from. The companion signed() frames
 * the unsigned bundle, the signature and an optional delegation, each behind an int length.
 * verify() parses those fields back and accepts the result only if all of the following hold: the
 * bundle is canonical, it is bound to the given certificate, its signature checks under the
 * delegate's key or else the certificate's, and it has not expired. ownStored() rebuilds one from
 * stored bytes without any of those checks.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3SignedBundle private constructor(
    val bundle: NativeRatchet3Bundle,
    signed: ByteArray,
) {
    /**
     * Private copy, so outside changes to the input array never alter what is held.
     */
    private val bytes = signed.copyOf()

    fun signed(): ByteArray = bytes.copyOf()

    /**
     * Recomputed from the held bytes on every read.
     */
    val digest: ByteArray
        get() = NativeRatchetCrypto.hash(bytes)

    // `verify()` checks the signed bytes against a certificate, not that they
    // belong to this party; callers run both checks.
    fun requireFor(party: NativeRatchetParty) {
        // A mismatch throws IllegalArgumentException rather than the typed rejection.
        require(
            bundle.scope == party.scope &&
                bundle.device == party.device &&
                bundle.certificate == party.certificate,
        )
    }

    companion object {
        fun signed(
            bundle: NativeRatchet3Bundle,
            signature: ByteArray,
            delegation: ByteArray? = null,
        ): ByteArray {
            // The signature and delegation bounds match the ones verify() enforces on the way back
            // in.
            require(signature.size in 8..144 && (delegation == null || delegation.size in 1..267))
            val unsigned = bundle.unsigned()
            return NativeRatchetCrypto.frame { out ->
                out.writeInt(unsigned.size)
                out.write(unsigned)
                out.writeInt(signature.size)
                out.write(signature)
                // When delegation is null the field is simply left out, and verify() detects it
                // from leftover bytes.
                if (delegation != null) {
                    out.writeInt(delegation.size)
                    out.write(delegation)
                }
            }
        }

        // Every decode failure is turned into the typed rejection.
        fun verify(
            signed: ByteArray,
            certificate: NativeDeviceCertificate,
            now: Long,
        ): NativeRatchet3SignedBundle =
            try {
                require(signed.size <= 4096)
                // Parses a private copy, which the result then keeps.
                val bytes = signed.copyOf()
                val input = ByteBuffer.wrap(bytes)
                val unsigned = NativeRatchetCrypto.bytes(input, 2400)
                val signature = NativeRatchetCrypto.bytes(input, 144)
                val delegation =
                    if (input.hasRemaining()) {
                        NativeRatchetCrypto.bytes(input, 267)
                    } else {
                        null
                    }
                require(!input.hasRemaining() && signature.size >= 8)
                val bundle = NativeRatchet3Bundle.decode(unsigned)
                // Decoded bytes must be canonical: re-encoding has to give the same wire.
                require(NativeRatchetCrypto.same(bundle.unsigned(), unsigned))
                // The bundle must name the certificate's scope and device and carry the
                // certificate digest as hex.
                require(
                    certificate.scope == bundle.scope &&
                        certificate.device == bundle.device &&
                        NativeRatchet3.hex(certificate.digest()) == bundle.certificate,
                )
                // A delegation must verify under the certificate and cover this bundle before its
                // key stands in for the certificate's signing key.
                val delegate =
                    delegation?.let {
                        NativeRatchet3Delegation.verify(it, certificate).also { delegate ->
                            require(delegate.covers(bundle))
                        }
                    }
                require(
                    NativeP256.verify(
                        delegate?.delegate() ?: certificate.signingPublic(),
                        bundle.proofContext(),
                        signature,
                    ),
                )
                // The bundle is valid from 1 up to but excluding `expires`, so a `now` equal to
                // `expires` is rejected.
                require(now in 1..<bundle.expires)
                NativeRatchet3SignedBundle(bundle, bytes)
            } catch (_: Exception) {
                throw NativeRatchet3Rejected()
            }

        // Decodes a stored bundle of our own; the signature is not checked again.
        internal fun ownStored(signed: ByteArray): NativeRatchet3SignedBundle {
            // Reads past the signature and delegation only to confirm that nothing trails them.
            // Failures here throw plain exceptions, not the rejection.
            val input = ByteBuffer.wrap(signed)
            val unsigned = NativeRatchetCrypto.bytes(input, 2400)
            NativeRatchetCrypto.bytes(input, 144)
            if (input.hasRemaining()) {
                NativeRatchetCrypto.bytes(input, 267)
            }
            require(!input.hasRemaining())
            return NativeRatchet3SignedBundle(NativeRatchet3Bundle.decode(unsigned), signed)
        }
    }
}
