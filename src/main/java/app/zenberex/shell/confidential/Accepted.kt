package app.zenberex.shell.confidential

/** An accepted incoming message: the [session] to carry on with, the [plaintext], and [used]. */
class Accepted(
    val session: Session,
    val plaintext: ByteArray,
    val used: Used,
)
