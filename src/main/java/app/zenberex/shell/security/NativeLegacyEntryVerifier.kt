/*
 * Holds a P-256 key pair for ECDH, either created fresh or loaded from PKCS#8 bytes that are
 * checked against their point; once closed, every method except close fails with
 * IllegalStateException and the private bytes are zeroed.
 */
package app.zenberex.shell.security

import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

class NativeLegacyEntryVerifier private constructor(
    private val privateBytes: ByteArray,
    private val point: ByteArray,
) : AutoCloseable {
    private var closed = false

    @Synchronized
    fun publicPoint(): ByteArray {
        check(!closed)
        return point.copyOf()
    }

    @Synchronized
    fun agree(peer: ByteArray): ByteArray {
        check(!closed)
        NativeLegacyIdentity.requirePoint(peer)
        return NativeP256.agree(privateBytes, peer)
    }

    @Synchronized
    override fun close() {
        closed = true
        privateBytes.fill(0)
    }

    companion object {
        fun generate(): NativeLegacyEntryVerifier {
            val pair = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }
            val privateKey = pair.private.encoded
            return try {
                // The constructor gets a copy, so the encoded form can be zeroed and the key
                // destroyed whatever the outcome.
                NativeLegacyEntryVerifier(privateKey.copyOf(), NativeP256.agreementPoint(pair.public.encoded))
            } finally {
                privateKey.fill(0)
                try { pair.private.destroy() } catch (_: Exception) {}
            }
        }

        internal fun fromPkcs8(`private`: ByteArray, point: ByteArray): NativeLegacyEntryVerifier {
            // A temporary identity is built only to check that the private key matches the point,
            // then closed to zero its copy.
            NativeLegacyIdentity.fromArchive(`private`, point).close()
            return NativeLegacyEntryVerifier(`private`.copyOf(), point.copyOf())
        }
    }
}
