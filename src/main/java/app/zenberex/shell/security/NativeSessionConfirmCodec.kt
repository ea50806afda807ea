/*
 * Parses a fixed-size session confirmation frame into NativeSessionConfirmFrame, rejecting a wrong
 * length, header, kind or round through require; the frame's own init then checks the field
 * contents.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

object NativeSessionConfirmCodec {
    /**
     * Two header ints, kind and round bytes, five 32-byte fields, a 16-byte parent message and a
     * 32-byte parent envelope, 218 bytes in all.
     */
    const val BYTES = 4 + 4 + 1 + 1 + 32 * 5 + 16 + 32

    fun decode(input: ByteArray): NativeSessionConfirmFrame {
        require(input.size == BYTES)
        val source = ByteBuffer.wrap(input)
        // Frame magic followed by format version.
        require(
            source.int == 1347633969 &&
                source.int == 1
        )
        val kind = source.get().toInt()
        require(kind in 1..2)
        val round = source.get().toInt()
        // Round is only 0 or 1, the same range the frame's init enforces.
        require(round in 0 until 2)
        val frame = NativeSessionConfirmFrame(
            kind = if (kind == 1) {
                NativeSessionConfirmKind.CHALLENGE
            } else {
                NativeSessionConfirmKind.REPLY
            },
            round = round,
            binding = source.readHex(32),
            prekey = source.readHex(32),
            initiator = source.readHex(32),
            challenge = source.readHex(32),
            responseChallenge = source.readHex(32),
            parentMessage = source.readHex(16),
            parentEnvelope = source.readHex(32),
        )
        require(!source.hasRemaining())
        return frame
    }

    private fun ByteBuffer.readHex(length: Int): String {
        val value = ByteArray(length)
        get(value)
        return NativeWire.hex(value)
    }
}
