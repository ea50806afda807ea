/*
 * Reads back a sealed attachment through a caller-supplied (offset, length) read function. The
 * whole sealed file can be checked against the attachment's SHA-256 digest, and single segments
 * can be read and opened. A lazy InputStream maps plain positions onto those segments. Sealed
 * positions step by 65552 bytes and plain positions by 65536, so the reader converts between the
 * two.
 */
package app.zenberex.shell.security

import java.io.InputStream
import java.security.MessageDigest

class NativeRatchet3FileReader(
    private val attachment: NativeRatchet3Attachment,
    private val messageId: String,
    private val index: Int,
    private val read: (offset: Long, length: Int) -> ByteArray,
) {
    val length = NativeRatchet3Segments.plainSize(attachment.size)
    private val count = NativeRatchet3Segments.segments(attachment.size)

    /**
     * Only algorithm 2 is accepted. The aad result is discarded, so anything it throws for these
     * ids happens at construction rather than on the first read.
     */
    init {
        require(attachment.algorithm == 2)
        NativeRatchet3Segments.aad(messageId, index, 0, false)
    }

    // Each sealed segment holds 65536 plain bytes plus a 16-byte tag (65552 bytes).
    fun verify(): Boolean {
        var offset = 0L
        val digest = MessageDigest.getInstance("SHA-256")
        // For a size of 140000, the reads are 65552, 65552 and 8896 bytes. A short read ends
        // verification with false instead of hashing partial data.
        while (offset < attachment.size) {
            val wanted = minOf(65552L, attachment.size - offset).toInt()
            val value = read(offset, wanted)
            if (value.size != wanted) return false
            digest.update(value)
            offset += wanted
        }
        return NativeRatchetCrypto.same(digest.digest(), attachment.digest())
    }

    fun segment(number: Long): ByteArray {
        require(number in 0 until count)
        val tail = number == count - 1
        // The last segment takes whatever is left after the full 65552-byte sealed segments before
        // it, so it can be shorter.
        val wantedLength = if (tail) (attachment.size - number * 65552).toInt() else 65552
        val value = read(number * 65552, wantedLength)
        if (value.size != wantedLength) throw NativeRatchet3Rejected()
        // The array returned by key() is zeroed in the finally block, whether open succeeds or
        // throws.
        val key = attachment.key()
        return try {
            NativeRatchet3Segments.open(key, messageId, index, number, tail, value)
        } finally { key.fill(0) }
    }

    fun stream(from: Long = 0, until: Long = length): InputStream {
        require(from in 0..until && until <= length)
        var position = from
        var held: ByteArray? = null
        var heldNumber = -1L
        return object : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xff
            }
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                if (length == 0) return 0
                if (position >= until) return -1
                // The plain position picks the segment by dividing by 65536. For example, position
                // 70000 gives segment 1 at inner offset 4464. Only one opened segment is held at a
                // time, and the previous one is zeroed before it is replaced.
                val number = position / 65536
                if (number != heldNumber) {
                    held?.fill(0)
                    held = segment(number)
                    heldNumber = number
                }
                val bytes = held!!
                val innerOffset = (position - number * 65536).toInt()
                val count = minOf(length.toLong(), minOf((bytes.size - innerOffset).toLong(), until - position)).toInt()
                // This throws when an opened segment has fewer bytes than the position expects, so
                // the stream cannot loop while returning zero.
                if (count <= 0) throw NativeRatchet3Rejected()
                bytes.copyInto(buffer, offset, innerOffset, innerOffset + count)
                position += count
                return count
            }
            override fun close() { held?.fill(0); held = null }
        }
    }
}
