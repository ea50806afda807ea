package app.zenberex.shell.confidential

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

import kotlin.text.Charsets

/** Sealed-sender inner envelope. */
object Envelope {
    private val INFO = utf8("PearlConfidential/2:Envelope")
    private val SENDER = Regex("^[A-Za-z0-9_-]{1,64}$")
    const val FLOOR = 8192
    const val VERSION = 4

    /**
     * Seals [inner] to [recipientDh] under a fresh ephemeral key, so only the recipient learns which
     * identity sent it. The sender id, confined to [A-Za-z0-9_-]{1,64}, travels inside the padded
     * plaintext behind a length prefix and is authenticated by the AEAD.
     */
    fun seal(recipientDh: ByteArray, senderId: String, inner: ByteArray): ByteArray {
        require(SENDER.matches(senderId)) { "confidential: sender" }
        val sender = utf8(senderId)
        val pair = Curve.pair()
        // The key material binds the shared secret to the ephemeral point and then the recipient
        // point. open rebuilds it in the same order from its own side.
        val ikm = Curve.dh(pair.secret, recipientDh) + pair.public + recipientDh
        // The header is the AEAD's associated data, so a changed version byte or ephemeral point
        // fails the tag.
        val header = byteArrayOf(VERSION.toByte()) + pair.public
        val clear = Pad.pad(u32(sender.size) + sender + inner, FLOOR)
        try {
            return header + Aead.seal(ikm, INFO, header, clear)
        } finally {
            // The key material and padded plaintext are zeroed even when sealing throws.
            wipe(ikm, clear)
            pair.wipe()
        }
    }

    /**
     * Opens an envelope, or refuses with no detail. [envelope] must hold exactly one Envelope: the
     * AEAD runs to the record's end, so any trailing bytes fail the tag rather than parsing.
     */
    fun open(me: Identity, envelope: ByteArray): Unsealed {
        val reader = Reader(envelope)
        if (reader.u8() != VERSION) throw Refused("unknown envelope")
        val peer = reader.take(Curve.POINT)
        val header = byteArrayOf(VERSION.toByte()) + peer
        val ikm = Curve.dh(me.dh.secret, peer) + peer + me.dh.public
        // ikm is zeroed whether the AEAD opens or refuses.
        val clear = try { Pad.unpad(Aead.open(ikm, INFO, header, reader.rest())) } finally { wipe(ikm) }
        val inner = Reader(clear)
        // The sender length is bounded before it is spent on a read.
        val length = inner.u32()
        // A sender matching the pattern is 1 to 64 ASCII bytes, so any other length is refused
        // before reading.
        if (length !in 1L..64L) throw Refused("sender")
        val sender = try {
            // Malformed UTF-8 is refused rather than replaced, so the string checked below matches
            // the bytes sent.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(inner.take(length.toInt()))).toString()
        } catch (_: CharacterCodingException) { throw Refused("sender") }
        // The pattern enforced by seal is checked again on the decoded sender.
        if (!SENDER.matches(sender)) throw Refused("sender")
        return Unsealed(sender, inner.rest())
    }
}
