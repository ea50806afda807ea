package app.zenberex.shell.confidential

/** A biometric seal over the root. */
interface Biometric {
    /** Seals [root], returning the sealed bytes, or null when the user declines. */
    fun seal(root: ByteArray, say: BioSay): ByteArray?

    /** Asks the user and opens [sealed]. */
    fun open(sealed: ByteArray, say: BioSay): BioAnswer

    fun release(sealed: ByteArray)

    /** Drops the seal's key. */
    fun forget()

    /** The concrete provider, or null when the device has none. */
    fun kind(): String?
}
