/*
 * Parses a signed handshake generation packet, checks its purpose and its P-256 signature against
 * a device certificate, and wraps the decoded packet together with its own copy of the signed
 * bytes. verify reads two length-prefixed fields, decodes the first and verifies the second as a
 * signature over a proof context built from the binding, certificate and packet. Temporary buffers
 * are zeroed on both success and failure, and a partly decoded packet is closed on failure. Once
 * this wrapper or its packet is closed, signed() and requireOpen() throw; close zeroes the stored
 * copy and closes the packet.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeHandshakeVerifiedGeneration private constructor(
    val packet: NativeHandshakeGenerationPacket, signed: ByteArray,
) : AutoCloseable {
    private val signed = signed.copyOf()
    /**
     * In this initializer, `signed` is the constructor parameter, so the digest is taken over the
     * bytes the caller passed in.
     */
    val digest = NativeWire.hex(NativeRatchetCrypto.hash(signed))
    private var closed = false
    @Synchronized fun signed(): ByteArray { requireOpen(); return signed.copyOf() }
    @Synchronized fun requireOpen() { if (closed) throw NativeVaultLocked(); packet.requireOpen() }
    @Synchronized override fun close() { closed = true; signed.fill(0); packet.close() }
    companion object {
        internal fun verify(
            binding: NativeRatchetBinding, certificate: NativeDeviceCertificate,
            expected: NativeRatchetHandshakePurpose, incoming: ByteArray,
        ): NativeHandshakeVerifiedGeneration {
            // Rejects input of 1858 bytes or fewer than that lower bound, and anything of 3563
            // bytes or more, before any parsing.
            require(incoming.size in 1858 until 3563)
            val signed = incoming.copyOf()
            var unsigned: ByteArray? = null
            var signature: ByteArray? = null
            var packet: NativeHandshakeGenerationPacket? = null
            try {
                // Length-prefixed unsigned packet followed by its length-prefixed signature.
                val buffer = ByteBuffer.wrap(signed)
                unsigned = NativeRatchetCrypto.bytes(buffer, 3410)
                signature = NativeRatchetCrypto.bytes(buffer, 144)
                // Rejects trailing bytes after the signature.
                require(signature.size >= 8 && !buffer.hasRemaining())
                packet = NativeHandshakeGenerationCodec.decode(unsigned)
                require(packet.purpose == expected)
                val context = NativeHandshakeGenerationCodec.proofContext(binding, certificate, packet)
                // The context is zeroed even when verification throws.
                try { require(NativeP256.verify(certificate.signingPublic(), context, signature)) } finally { context.fill(0) }
                return NativeHandshakeVerifiedGeneration(packet, signed).also {
                    // The constructor keeps its own copy, so the local buffers can be wiped right
                    // away.
                    signed.fill(0); unsigned.fill(0); signature.fill(0)
                }
            } catch (failure: Throwable) {
                signed.fill(0); unsigned?.fill(0); signature?.fill(0); packet?.close(); throw failure
            }
        }
    }
}
