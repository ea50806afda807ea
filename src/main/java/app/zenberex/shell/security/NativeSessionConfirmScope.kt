package app.zenberex.shell.security

/**
 * Proof scope carried by one confirmation candidate. Every digest field is 64 lowercase hex
 * characters; the non-membership digests must not be all zeros.
 */
class NativeSessionConfirmScope(
    val binding: String,
    val prekey: String,
    val initiator: String,
    val approvedCatalog: String,
    val peerRevision: String,
    val group: Boolean,
    val epoch: Long,
    val membership: String
) {
    init {
        // All five digests must be exactly 64 lowercase hex characters, so uppercase hex fails
        // construction.
        require(listOf(binding, prekey, initiator, approvedCatalog, membership).all { Regex("[0-9a-f]{64}").matches(it) })
        // Membership is left out here because one-to-one scopes carry an all-zero membership.
        require(listOf(binding, prekey, initiator, approvedCatalog).all { value -> value.any { it != '0' } })
        // The decoded value is discarded; the call is made only to check the revision when the
        // scope is built.
        NativePeerTrustRevision.decode(peerRevision)
        val hasMembership = membership.any { it != '0' }
        // Group epochs stay below 2^53; one-to-one sessions have epoch 0 and an all-zero membership.
        require(if (group) epoch in 1 until (1L shl 53) && hasMembership else epoch == 0L && !hasMembership)
    }

    /** Requires the ratchet binding and message context to match this scope. */
    fun requireAuthenticatedContext(
        binding: NativeRatchetBinding,
        context: NativeRatchetMessageContext
    ) {
        // The binding digest is compared as lowercase hex. A group scope needs a group authority,
        // and a one-to-one scope must have none.
        require(this.binding == NativeWire.hex(binding.digest()) && group == (binding.groupAuthority != null))
        context.requireBinding(binding)
        // Epoch and membership digest must match exactly, so a context from another group epoch is
        // rejected.
        require(context.epoch == epoch && context.digest == membership)
    }

    /** Rejects a frame whose binding, prekey, or initiator differs from this scope. */
    internal fun requireFrame(frame: NativeSessionConfirmFrame) {
        require(frame.binding == binding && frame.prekey == prekey && frame.initiator == initiator)
    }
}
