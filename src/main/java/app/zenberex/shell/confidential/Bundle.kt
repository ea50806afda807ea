package app.zenberex.shell.confidential

/** * A user's prekey bundle: identity, signed prekey, signed KEM key, and an * optional one-time prekey. */
class Bundle(
    val identity: PublicIdentity,
    val signedId: Long,
    val signedPublic: ByteArray,
    val signedSig: ByteArray,
    val kemId: Long,
    val kemPublic: ByteArray,
    val kemSig: ByteArray,
    val oneTimeId: Long?,
    val oneTimePublic: ByteArray?,
)
