/*
 * Seals and opens attachment data in 64 KiB segments with AES-GCM, each adding a 16-byte tag. Each
 * segment's associated data binds the message id, an index below 16, the segment number and
 * whether it is last. Opening therefore fails if any of these differ from what was used at
 * sealing. The size helpers convert between plain and sealed lengths and reject sealed lengths
 * that no plain size produces.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object NativeRatchet3Segments {
    const val ALGORITHM = 2
    const val SEGMENT = 64 * 1024
    const val TAG = 16
    const val SEALED = SEGMENT + TAG
    const val MAX_BLOB = 100L * 1024 * 1024

    fun aad(
        messageId: String,
        index: Int,
        segment: Long,
        last: Boolean,
    ): ByteArray {
        require(index in 0 until 16 && segment >= 0)
        return NativeRatchetCrypto.frame { out ->
            NativeRatchetCrypto.text(out, "pearl/ratchet3/attachment/$ALGORITHM")
            out.write(NativeProtectedMessageId.bytes(messageId))
            out.writeInt(index)
            out.writeLong(segment)
            out.writeBoolean(last)
        }
    }

    private fun cipher(
        mode: Int,
        key: ByteArray,
        messageId: String,
        index: Int,
        segment: Long,
        last: Boolean,
    ): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 12-byte nonce is four zero bytes followed by the segment number, while the index and
        // the last flag travel only in the associated data.
        cipher.init(
            mode,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(
                TAG * Byte.SIZE_BITS,
                ByteBuffer.allocate(Long.SIZE_BYTES + Int.SIZE_BYTES)
                    .putInt(0)
                    .putLong(segment)
                    .array(),
            ),
        )
        cipher.updateAAD(aad(messageId, index, segment, last))
        return cipher
    }

    fun seal(
        key: ByteArray,
        messageId: String,
        index: Int,
        segment: Long,
        last: Boolean,
        plain: ByteArray,
        length: Int,
    ): ByteArray {
        // Only the last segment may be short, down to zero bytes, and every earlier one must hold
        // exactly SEGMENT bytes.
        require(length in 0..SEGMENT && (last || length == SEGMENT))
        return cipher(Cipher.ENCRYPT_MODE, key, messageId, index, segment, last).doFinal(plain, 0, length)
    }

    fun open(
        key: ByteArray,
        messageId: String,
        index: Int,
        segment: Long,
        last: Boolean,
        sealed: ByteArray,
    ): ByteArray =
        try {
            // The size checks mirror seal: a sealed segment holds at least the tag, and any
            // segment that is not last must be full.
            require(sealed.size in TAG..SEALED && (last || sealed.size == SEALED))
            cipher(Cipher.DECRYPT_MODE, key, messageId, index, segment, last).doFinal(sealed)
        } catch (_: Exception) {
            throw NativeRatchet3Rejected()
        }

    fun blobSize(plain: Long): Long {
        require(plain >= 0)
        // Empty input still gets one sealed segment. Example: 65537 plain bytes make two segments,
        // so the blob is 65537 + 32 = 65569.
        val segments = if (plain == 0L) 1L else (plain + SEGMENT - 1) / SEGMENT
        return plain + segments * TAG
    }

    fun plainSize(blob: Long): Long {
        val tail = blob % SEALED
        require(blob in TAG.toLong()..MAX_BLOB && (tail == 0L || tail >= TAG))
        // Example: blob 65569 leaves a tail of 17, giving 65536 + 1 = 65537. A tail of 1 to 15
        // can't hold a tag and is rejected.
        return blob / SEALED * SEGMENT + if (tail == 0L) 0L else tail - TAG
    }

    fun segments(blob: Long): Long {
        // This call only runs the checks. Blob 65569 then rounds up to two segments.
        plainSize(blob)
        return (blob + SEALED - 1) / SEALED
    }
}
