package app.zenberex.shell.confidential

/** An opened session: the remote identity, the base key and the ratchet. */
class Session(
    val theirs: PublicIdentity,
    val base: ByteArray,
    val ratchet: RatchetState,
    val opening: ByteArray?,
)
