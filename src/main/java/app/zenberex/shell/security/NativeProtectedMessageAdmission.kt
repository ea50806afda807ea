/*
 * Approves an incoming protected message against stored binding and group-membership records, then
 * sends it to the established-session receiver or the first-message handshake inbox. receive
 * snapshots the peer revision before approval, compares it afterwards, and passes it downstream.
 * readText runs the same approval before reading a stored message.
 */
package app.zenberex.shell.security

internal class NativeProtectedMessageAdmission(private val stores: NativeMessagingVaults) {
    fun receive(incoming: NativeProtectedIncoming, now: Long, membership: NativeVerifiedMembership? = null): Boolean {
        // Taken before approval so that any peer change during approval is detected; the same
        // snapshot is later passed on as the expected revision.
        val membershipSnapshot = stores.peers.snapshotRevision()
        requireApproved(incoming, membership)
        // Peer trust must not change while the message is being approved.
        if (membershipSnapshot.encoded() != stores.peers.snapshotRevision().encoded()) throw NativeVaultConflict()
        val ratchet = NativeMessagingRatchet(stores, incoming.binding)
        // Reads the ratchet state and seen records in one transaction, and yields true only when a
        // session already exists.
        val messageState = stores.messageState.transaction(setOf(ratchet.stateId, ratchet.seenId)) { records ->
            val state = records[ratchet.stateId]
            val seen = records[ratchet.seenId]
            try {
                // State and seen must both exist or both be absent; one without the other fails
                // the require.
                require((state == null) == (seen == null))
                seen?.let { require(NativeRatchetCrypto.same(it, incoming.binding.digest())) }
                state != null
            } finally {
                // Both record buffers are wiped even when a check above throws.
                state?.fill(0)
                seen?.fill(0)
            }
        }
        // An existing session goes to the messaging adapter; with no records, the message is
        // treated as a first handshake.
        return if (messageState) {
            NativeProtectedMessagingAdapter(stores, membership).receive(incoming, now, membership, expectedPeerRevision = membershipSnapshot)
        } else NativeProtectedHandshakeInbox(stores).acceptFirst(incoming, now, membership, membershipSnapshot)
    }

    fun readText(incoming: NativeProtectedIncoming, membership: NativeVerifiedMembership? = null): NativeProtectedMessage {
        requireApproved(incoming, membership)
        return NativeProtectedMessagingAdapter(stores, membership).read(incoming.binding, incoming.messageId)
    }

    private fun requireApproved(incoming: NativeProtectedIncoming, membership: NativeVerifiedMembership?) {
        // Pairwise bindings have no group authority and must arrive without membership.
        if (incoming.binding.groupAuthority == null) {
            NativeProtectedBindingCatalog(stores).requireBinding(incoming.binding)
            require(membership == null)
            return
        }
        val catalog = NativeProtectedGroupBindingCatalog(stores)
        val current = catalog.requireBinding(incoming.binding, requireNotNull(membership))
        // The message must carry the catalog's current epoch and membership digest, so an older
        // epoch is refused.
        require(incoming.epoch == current.membership.epoch && incoming.membership == current.membership.digest)
        val first = incoming.signedMembershipHeader()
        val second = current.membership.signedHeader()
        try {
            // A message without a signed header fails here; both header copies are zeroed
            // afterwards.
            require(NativeRatchetCrypto.same(requireNotNull(first), second))
        } finally {
            first?.fill(0)
            second.fill(0)
        }
    }
}
