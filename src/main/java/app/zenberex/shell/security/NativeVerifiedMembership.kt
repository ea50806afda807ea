/*
 * Immutable view of a membership change that has already been checked, created only through
 * verified(). The factory copies the target list, header packet and page arrays, and the accessors
 * hand out fresh copies, so stored bytes cannot be changed from outside. The digest is computed
 * once, at construction.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.util.Collections

class NativeVerifiedMembership private constructor(
    val realm: String,
    val conversation: String,
    val epoch: Long,
    val previous: String,
    val authority: NativeRatchetParty,
    val targets: List<NativeRatchetParty>,
    private val packet: ByteArray,
    private val pages: List<ByteArray>
) {
    // Hex of the hash over the authority-scoped context of the signed header
    val digest: String = NativeRatchetCrypto.hash(
        authority.scope.context(
            "pearl/group-membership/id/draft1",
            with(NativeRatchetCrypto) { ByteBuffer.wrap(packet).bytes(2048) }
        )
    ).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Together with the private constructor, this internal factory is the only way to create
         * an instance.
         */
        internal fun verified(
            realm: String,
            conversation: String,
            epoch: Long,
            previous: String,
            authority: NativeRatchetParty,
            targets: List<NativeRatchetParty>,
            packet: ByteArray,
            pages: List<ByteArray>
        ): NativeVerifiedMembership = NativeVerifiedMembership(
            realm,
            conversation,
            epoch,
            previous,
            authority,
            ArrayList(targets).let(Collections::unmodifiableList),
            packet.copyOf(),
            pages.map { it.copyOf() }
        )
    }

    fun signedHeader(): ByteArray = packet.copyOf()
    fun targetPages(): List<ByteArray> = pages.map { it.copyOf() }
}
