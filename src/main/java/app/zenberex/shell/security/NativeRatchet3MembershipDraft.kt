/*
 * Holds an unsigned group-membership header and its pages until a signature is supplied. Bytes are
 * copied on the way in and on the way out, so callers cannot alter the stored state. The proof
 * context and the digest both derive from the same header under different scope labels, and packet
 * joins the header with a signature.
 */
package app.zenberex.shell.security

class NativeRatchet3MembershipDraft internal constructor(
    val conversation: String,
    val epoch: Long,
    unsigned: ByteArray,
    pages: List<ByteArray>,
    private val scope: NativeRecoveryScope,
    val people: Int = 0,
    val devices: Int = 0
) {
    private val header = unsigned.copyOf()
    private val pageBytes = pages.map(ByteArray::copyOf)

    fun proofContext(): ByteArray = scope.context("pearl/group-membership/proof/draft1", header)
    fun packet(signature: ByteArray): ByteArray = NativeMessagingFanoutMembership.packet(header, signature)
    fun digest(): String = NativeRatchet3.hex(NativeRatchetCrypto.hash(scope.context("pearl/group-membership/id/draft1", header)))
    fun pages(): List<ByteArray> = pageBytes.map(ByteArray::copyOf)
}
