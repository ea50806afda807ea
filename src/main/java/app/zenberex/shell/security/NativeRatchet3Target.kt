package app.zenberex.shell.security

/**
 * A job target as created: the encoded session binding, the device, and when it was attempted and
 * last changed.
 */
class NativeRatchet3Target(
    val binding: ByteArray,
    val account: String,
    val device: String,
    val status: NativeRatchet3Status,
    val attempted: Long,
    val changed: Long,
)
