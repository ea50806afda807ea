package app.zenberex.shell.security

/**
 * One device's sealed envelope, with the encoded binding of the session it was sealed under.
 */
class NativeRatchet3PeerEnvelope(
    val account: String,
    val device: String,
    val binding: ByteArray,
    val envelope: ByteArray,
    val at: Long,
)
