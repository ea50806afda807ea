/*
 * Holds and validates one ratchet start packet: two 32-byte digests, a one-time index, a
 * generation, a point, a KEM value and a 1568-byte sealed value. The private constructor is
 * reached only through create and decode, and both run check on the result before returning it.
 * The three array properties are copied on the way in and on every read, so later changes to
 * caller arrays do not reach the packet. encoded writes the magic, the version 1 and then the
 * fields in the order decode reads them, and sessionId hashes a subset of the fields into a hex
 * string.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3StartPacket private constructor(
    val bindingId: ByteArray,

    val bundleDigest: ByteArray,

    val oneTime: Int,

    val generation: Int,

    ephemeral: ByteArray,

    kem: ByteArray,

    ciphertext: ByteArray,
) {
    private val point = ephemeral.copyOf()

    private val ratchetKem = kem.copyOf()

    private val sealed = ciphertext.copyOf()

    fun ephemeral(): ByteArray = point.copyOf()

    fun kem(): ByteArray = ratchetKem.copyOf()

    fun ciphertext(): ByteArray = sealed.copyOf()

    fun encoded(): ByteArray = NativeRatchetCrypto.frame { out ->
        out.writeInt(MAGIC)
        out.writeInt(1)
        out.write(bindingId)
        out.write(bundleDigest)
        out.writeInt(oneTime)
        out.writeInt(generation)
        out.write(point)
        out.write(ratchetKem)
        out.write(sealed)
    }

    /**
     * Arguments are passed positionally, so sealed lands in session's ciphertext parameter and
     * ratchetKem in kem.
     */
    fun sessionId(): String = session(bundleDigest, oneTime, generation, point, sealed, ratchetKem)

    private fun check() {
        // Only constructor output reaches this, so it is the sole guard on the field sizes and
        // ranges.
        require(bindingId.size == 32 && bundleDigest.size == 32)
        require(oneTime in 0..100)
        require(generation in 1..MAX_GENERATION)
        NativeRatchetCrypto.point(point)
        NativeRatchet3.requireKem(ratchetKem)
        require(sealed.size == 1568)
    }

    companion object {
        const val MAGIC = 0x50525354

        const val MAX_GENERATION = 0x7fffffff

        fun create(
            bindingId: ByteArray,
            bundleDigest: ByteArray,
            oneTime: Int,
            generation: Int,
            ephemeral: ByteArray,
            kem: ByteArray,
            ciphertext: ByteArray,
        ): NativeRatchet3StartPacket {
            val packet = NativeRatchet3StartPacket(
                bindingId,
                bundleDigest,
                oneTime,
                generation,
                ephemeral,
                kem,
                ciphertext,
            )
            packet.check()
            return packet
        }

        fun decode(bytes: ByteArray): NativeRatchet3StartPacket = try {
            // The layout totals 3281 bytes: 32+32+4+4+65+1568+1568, plus 4+4 for the magic and
            // version that open the buffer.
            require(bytes.size == 32 + 32 + 4 + 4 + 65 + 1568 + 1568 + 4 + 4)
            val buffer = ByteBuffer.wrap(bytes)
            // The two reads run in order, and a wrong magic short-circuits before the version is
            // read.
            require(buffer.int == MAGIC && buffer.int == 1)
            fun take(size: Int): ByteArray = ByteArray(size).also(buffer::get)
            val packet = NativeRatchet3StartPacket(
                take(32),
                take(32),
                buffer.int,
                buffer.int,
                take(65),
                take(1568),
                take(1568),
            )
            // The length check above already fixes the size, so a failure here would mean the
            // reads above consumed fewer bytes than expected.
            require(!buffer.hasRemaining())
            packet.check()
            packet
        } catch (error: Exception) {
            // Any failure, whether a require, a buffer underflow or a failure in check, becomes
            // the same rejection with no cause attached.
            throw NativeRatchet3Rejected()
        }

        fun session(
            bundleDigest: ByteArray,
            oneTime: Int,
            generation: Int,
            ephemeral: ByteArray,
            ciphertext: ByteArray,
            kem: ByteArray,
        ): String = NativeRatchet3.hex(
            NativeRatchetCrypto.hash(
                NativeRatchetCrypto.frame { out ->
                    NativeRatchetCrypto.text(out, "pearl/ratchet3/session/1")
                    out.write(bundleDigest)
                    out.writeInt(oneTime)
                    out.writeInt(generation)
                    out.write(ephemeral)
                    // The ciphertext and KEM go in as digests, while the ephemeral value is
                    // written raw.
                    out.write(NativeRatchetCrypto.hash(ciphertext))
                    out.write(NativeRatchetCrypto.hash(kem))
                },
            ),
        )
    }
}
