package app.zenberex.shell.confidential

/**
 * Size-bucketed padding, so a padded body shows a bucket size rather than
 * its exact length.
 */
object Pad {
    const val SMALLEST = 256

    /** The bucket a plaintext of [length] lands in. */
    fun size(length: Int, floor: Int = SMALLEST): Int {
        // Above 64 KiB, round up to a whole multiple of 64 KiB that leaves room for the
        // terminator: length 70000 gives 131072.
        if (length + 1 > LARGEST_BUCKET) return ((length + LARGEST_BUCKET) / LARGEST_BUCKET) * LARGEST_BUCKET
        var bucket = floor
        // The plus one is the terminator byte written by [pad], so a plaintext
        // that exactly fills a bucket moves up to the next one instead of
        // leaving its own length visible.
        while (bucket < length + 1) bucket *= 2
        return bucket
    }

    fun pad(plaintext: ByteArray, floor: Int = SMALLEST): ByteArray {
        val out = ByteArray(size(plaintext.size, floor))
        plaintext.copyInto(out)
        out[plaintext.size] = 0x80.toByte()
        return out
    }

    fun unpad(padded: ByteArray): ByteArray {
        var end = padded.size
        // Trailing zeros are stripped before the 0x80 marker is checked, so zero bytes at the
        // plaintext's own end survive.
        while (end > 0 && padded[end - 1] == 0.toByte()) end--
        if (end == 0 || padded[end - 1] != 0x80.toByte()) throw Refused("bad padding")
        return padded.copyOfRange(0, end - 1)
    }

    private const val LARGEST_BUCKET = 64 * 1024
}
