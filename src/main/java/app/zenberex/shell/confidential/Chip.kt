package app.zenberex.shell.confidential

/** A keyed-hash function whose key is held by the chip. */
interface Chip {
    fun mac(input: ByteArray, create: Boolean): ByteArray?

    /** Deletes the chip's key. */
    fun forget()
}
