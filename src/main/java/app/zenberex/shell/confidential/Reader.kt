/*
 * Reads checked slices from a byte array by advancing a cursor; any overrun throws Refused.
 */
package app.zenberex.shell.confidential

/** Strict byte reader: never reads past the end. */
class Reader(private val bytes: ByteArray) {
    private var at = 0
    val left: Int get() = bytes.size - at

    fun take(size: Int): ByteArray {
        // The check runs before copying, so a failed read leaves at unchanged.
        if (size < 0 || size > left) throw Refused("message too short")
        val value = bytes.copyOfRange(at, at + size)
        at += size
        return value
    }

    fun u8(): Int = take(1)[0].toInt() and 0xff
    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    fun u32(): Long = take(4).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
    fun rest(): ByteArray = take(left)
}
