/*
 * Seals 150,000 seeded random bytes through NativeRatchet3FileSealer for a fixed message id, then
 * reads the sealed blob back through NativeRatchet3FileReader. The reader's fetch lambda serves
 * byte ranges straight from the blob. The tests check whole and ranged reads, and that flipped,
 * reordered or shortened bytes or a different message id are refused.
 */
package app.zenberex.shell.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.ByteArrayOutputStream
import kotlin.random.Random

class NativeRatchet3FileTest {
    private val messageId = "0123456789abcdef0123456789abcdef"
    private val plain = Random(7).nextBytes(150_000)

    private fun seal(): Pair<ByteArray, NativeRatchet3Attachment> {
        val out = ByteArrayOutputStream()
        // The input goes in as two writes of 70,000 and 80,000 bytes, so the sealer receives data
        // over more than one call before finish().
        val sealed = NativeRatchet3FileSealer(messageId, 0, out).use { sealer ->
            sealer.write(plain, 0, 70_000)
            sealer.write(plain, 70_000, plain.size - 70_000)
            sealer.finish()
        }
        return out.toByteArray() to sealed.attachment("upload-1")
    }

    private fun reader(blob: ByteArray, attachment: NativeRatchet3Attachment, id: String = messageId) =
        NativeRatchet3FileReader(attachment, id, 0) { at, length ->
            blob.copyOfRange(at.toInt(), minOf(blob.size, at.toInt() + length))
        }

    /**
     * Passes only when NativeRatchet3Rejected is thrown; any other exception propagates, and a
     * normal return fails the test.
     */
    private fun refused(read: () -> Unit) {
        try {
            read()
            fail("read was not refused")
        } catch (_: NativeRatchet3Rejected) {
        }
    }

    @Test
    fun sealedFileOpensToTheSameBytes() {
        val (blob, attachment) = seal()
        val reader = reader(blob, attachment)
        assertTrue(reader.verify())
        assertArrayEquals(plain, reader.stream().use { it.readBytes() })
        // A range inside the second segment.
        assertArrayEquals(plain.copyOfRange(70_000, 70_100), reader.stream(70_000, 70_100).use { it.readBytes() })
    }

    @Test
    fun alteredSwappedTruncatedOrMisaddressedSegmentsAreRefused() {
        val (blob, attachment) = seal()
        // Flips the low bit of byte 70,000, which the test expects inside segment 1: verify()
        // turns false and segment(1) is refused.
        val tampered = blob.copyOf().also { it[70_000] = (it[70_000].toInt() xor 1).toByte() }
        assertFalse(reader(tampered, attachment).verify())
        refused { reader(tampered, attachment).segment(1) }
        // Exchanges the blob's first two 65,552-byte slices and keeps the rest, so segment 0 now
        // holds the bytes sealed for the next position.
        val swapped = blob.copyOfRange(65_552, 131_104) + blob.copyOfRange(0, 65_552) + blob.copyOfRange(131_104, blob.size)
        refused { reader(swapped, attachment).segment(0) }
        // Drops only the final byte, which is enough for verify() to fail and for segment(2) to be
        // refused.
        val truncated = blob.copyOf(blob.size - 1)
        assertFalse(reader(truncated, attachment).verify())
        refused { reader(truncated, attachment).segment(2) }
        // The segments are bound to their message: another message id cannot open them.
        refused { reader(blob, attachment, "fedcba9876543210fedcba9876543210").segment(0) }
    }
}
