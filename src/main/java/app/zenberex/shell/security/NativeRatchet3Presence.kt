package app.zenberex.shell.security

/**
 * A lightweight presence signal; it travels on the ephemeral channel and never enters history.
 */
class NativeRatchet3Presence(val sentAt: Long) {
    init {
        require(sentAt in 0..((1L shl 53) - 1))
    }

    fun encoded(): ByteArray = NativeRatchetCrypto.frame {
        writeInt(1347571795)
        writeInt(1)
        writeLong(sentAt)
    }
}
