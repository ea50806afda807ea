/*
 * Holds the secret half of a ratchet-3 bundle (the signed bundle, the prekey pair and the
 * last-resort ML-KEM keys) and turns it into a framed byte record and back. encoded() writes each
 * field as an int length followed by its bytes, in the same order that decode reads them. decode
 * checks that the stored secrets match the public keys in the signed bundle before it builds an
 * object. Closing the object closes the prekey pair and the ML-KEM keys.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3BundleSecrets(
    val signed: NativeRatchet3SignedBundle,
    val prekey: NativeRatchetCrypto.Pair,
    val lastResort: NativeMlKem.Keys,
) : AutoCloseable {
    fun encoded(): ByteArray {
        val signedWire = signed.signed()
        val kemSecret = lastResort.encodingForNativeStorage()
        return try {
            NativeRatchetCrypto.frame { output ->
                output.writeInt(0x50524253); output.writeInt(1) // PRBS, version 1
                for (field in listOf(signedWire, prekey.`public`, prekey.`private`, kemSecret)) {
                    output.writeInt(field.size); output.write(field)
                }
            }
        } finally {
            // The ML-KEM secret encoding is wiped whether framing succeeds or throws.
            kemSecret.fill(0)
        }
    }

    override fun close() {
        // The signed bundle is not closed here; only the two key holders are.
        prekey.close(); lastResort.close()
    }

    companion object {
        fun decode(bytes: ByteArray): NativeRatchet3BundleSecrets {
            var prekeyPrivate: ByteArray? = null
            var kemSecret: ByteArray? = null
            return try {
                val input = ByteBuffer.wrap(bytes)
                // The 10,000-byte cap limits the input before any field is parsed.
                require(bytes.size <= 10_000 && input.int == 0x50524253 && input.int == 1) // PRBS, version 1
                val signed = NativeRatchet3SignedBundle.ownStored(NativeRatchetCrypto.bytes(input, 4096))
                val prekeyPublic = NativeRatchetCrypto.bytes(input, 65)
                prekeyPrivate = NativeRatchetCrypto.bytes(input, 512)
                kemSecret = NativeRatchetCrypto.bytes(input, 3168)
                // The ML-KEM encapsulation key is embedded in the secret key at bytes 1536 until 3104.
                require(!input.hasRemaining() && NativeMlKem.secretKeyValid(kemSecret) &&
                    NativeRatchetCrypto.same(prekeyPublic, signed.bundle.signedPrekey()) &&
                    NativeRatchetCrypto.same(kemSecret.copyOfRange(1536, 3104), signed.bundle.lastResortKem()))
                // Checks that the private scalar belongs to the stored public point, not just that
                // each field is well formed.
                NativeP256.validatePair(prekeyPrivate, NativeRatchetCrypto.pointEncoding(prekeyPublic))
                // The private key is copied because the finally block wipes prekeyPrivate.
                NativeRatchet3BundleSecrets(signed, NativeRatchetCrypto.Pair(prekeyPublic, prekeyPrivate.copyOf()), NativeMlKem.Keys(kemSecret.copyOfRange(1536, 3104), kemSecret))
            } catch (e: Exception) {
                // Every failure becomes the same rejection, so callers cannot tell which check
                // failed.
                throw NativeRatchet3Rejected()
            } finally {
                prekeyPrivate?.fill(0); kemSecret?.fill(0)
            }
        }
    }
}
