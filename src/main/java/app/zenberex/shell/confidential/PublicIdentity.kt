package app.zenberex.shell.confidential

/** The public half of an identity. */
class PublicIdentity(
    val signPublic: ByteArray,
    val dhPublic: ByteArray,
    val dhSig: ByteArray,
) {
    /**
     * dhSig is left out, so sameAs compares only the two keys.
     */
    fun bytes(): ByteArray = join(signPublic, dhPublic)
    fun sameAs(other: PublicIdentity): Boolean = same(bytes(), other.bytes())
}
