/*
 * Builds, stores and settles encrypted receipt control messages that acknowledge a protected
 * message over a two-party ratchet binding. prepare checks an incoming message, derives a control
 * id from its binding, message id and digest, and encrypts a receipt into the outgoing queue, with
 * the sealed record written under a per-id metadata key. load decodes that record back into a
 * handle, and body and requireCurrent recheck peer trust before the handle is used. accepted
 * settles the receipt once the server response matches it, and receive settles the original send
 * when a peer's receipt arrives. Each trust check runs against one peer revision snapshot, and
 * that revision is passed on to the queue so that later trust changes are refused.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

internal class NativeProtectedMessageControl(
    private val stores: NativeMessagingVaults
) {
    /**
     * Local account, device, epoch and realm, read once at construction and used to tell which
     * side of a binding is this device.
     */
    private val local = stores.localMessagingScope()

    private fun metadata(context: NativeOutgoingContext): String =
        "protected/control/${context.id}"

    /**
     * Returns the party that is not this device. Exactly one side must match the local scope on
     * all four fields. A binding where neither side is local fails, and so does one where both
     * sides match. For example, if the responder matches, the initiator is returned.
     */
    private fun remote(binding: NativeRatchetBinding): NativeRatchetParty {
        val parties = listOf(binding.initiator, binding.responder).filter {
            it.scope.account == local.account && it.device == local.device &&
                it.scope.epoch == local.epoch && it.scope.realm == local.realm
        }
        require(parties.size == 1)
        return if (binding.initiator == parties.single()) binding.responder else binding.initiator
    }

    /**
     * Checks both parties, and for group bindings the membership, against the peer store, then
     * returns the trust revision that was in force. Direct bindings must carry epoch 0, ZERO as
     * the digest, and no header or membership. Group bindings need a membership that the group
     * registry holds current at this revision. That membership must name this conversation, the
     * binding's authority, the same epoch and digest, and both parties as targets. Its signed
     * header must also equal the supplied one.
     */
    private fun current(
        binding: NativeRatchetBinding,
        epoch: Long,
        digest: String,
        header: ByteArray?,
        membership: NativeVerifiedMembership?
    ): NativePeerTrustRevision {
        stores.requireActive()
        val revision = stores.peers.snapshotRevision()
        listOf(binding.initiator, binding.responder).forEach(::requireParty)
        if (binding.groupAuthority == null) {
            require(epoch == 0L && digest == ZERO && header == null && membership == null)
        } else {
            requireNotNull(membership)
            NativeMessagingGroupRegistry(stores).requireCurrent(membership, revision)
            requireParty(membership.authority)
            membership.targets.forEach(::requireParty)
            require(
                membership.conversation == binding.conversation &&
                    membership.authority.certificate == binding.groupAuthority &&
                    membership.epoch == epoch &&
                    membership.digest == digest &&
                    membership.targets.contains(binding.initiator) &&
                    membership.targets.contains(binding.responder)
            )
            val signed = membership.signedHeader()
            try {
                require(NativeRatchetCrypto.same(signed, requireNotNull(header)))
            } finally {
                // The signed header copy is wiped even when the comparison fails.
                signed.fill(0)
            }
        }
        // The revision is read again and must be unchanged, so every check above applies to one
        // consistent peer state and never to a store that changed mid-check.
        require(revision.encoded() == stores.peers.snapshotRevision().encoded())
        return revision
    }

    /**
     * Party fields must match the current roster exactly: scope, roster revision, roster digest
     * and device certificate digest. The local device roster is used for our own account, and the
     * peer store for any other account. An unknown device throws NativePeerUnverified.
     */
    private fun requireParty(party: NativeRatchetParty) {
        val roster = if (party.scope.account == local.account) stores.localDeviceRoster()
        else stores.peers.current(party.scope.account)
        val certificate = roster.device(party.device) ?: throw NativePeerUnverified()
        require(
            roster.scope == party.scope &&
                roster.revision == party.rosterRevision &&
                NativeWire.hex(roster.digest()) == party.roster &&
                NativeWire.hex(certificate.digest()) == party.certificate
        )
    }

    fun prepare(
        incoming: NativeProtectedIncoming,
        now: Long,
        membership: NativeVerifiedMembership? = null
    ): NativeProtectedControlHandle {
        val binding = incoming.binding
        val party = remote(binding)
        // The incoming message must come from the remote side of its own binding, so a message
        // from the local device or from a third party is refused.
        require(incoming.sender == party.scope.account && incoming.device == party.device)
        // The handle is closed straight away; the call is made only so that the adapter's read
        // checks run on this message.
        NativeProtectedMessagingAdapter(stores, membership)
            .read(binding, incoming.messageId).close()
        val signed = incoming.signedMembershipHeader()
        try {
            val revision = current(binding, incoming.epoch, incoming.membership, signed, membership)
            // The replay slot records the digest accepted for this message, and that digest must
            // match the one the incoming message claims.
            val slot = "ratchet/replay/${NativeWire.hex(binding.digest())}/${incoming.messageId}"
            val digest = stores.messageState.transaction(setOf(slot)) {
                it[slot] ?: throw NativeOutgoingUnavailable()
            }
            try {
                require(NativeWire.hex(digest) == incoming.digest)
            } finally {
                digest.fill(0)
            }
            // The control id is the first 16 bytes of a hash over binding, message id and digest.
            // Repeating prepare for the same message therefore reaches the same context and the
            // same stored record.
            val id = NativeWire.hash(
                NativeRatchetCrypto.frame {
                    writeUTF("pearl/native-protected/control-id/draft1")
                    write(binding.digest())
                    write(NativeProtectedMessageId.bytes(incoming.messageId))
                    write(NativeMessagingFanoutCodec.unhex(incoming.digest))
                }
            ).copyOf(16)
            val context = NativeOutgoingContext(
                NativeWire.hex(id),
                binding.conversation,
                "pearl-shared-native-ratchet-draft2"
            )
            // An already prepared receipt is returned as is, after checking that it belongs to
            // this exact message, epoch and membership. On a mismatch the handle is closed before
            // rethrowing.
            load(context)?.let { existing ->
                try {
                    require(
                        existing.binding == binding &&
                            existing.parent == incoming.messageId &&
                            existing.parentDigest == incoming.digest &&
                            existing.epoch == incoming.epoch &&
                            existing.membership == incoming.membership
                    )
                    return existing
                } catch (error: Exception) {
                    existing.close()
                    throw error
                }
            }
            val ratchet = NativeMessagingRatchet(stores, binding)
            val payload = NativeProtectedPayload.receipt(incoming.messageId, incoming.digest)
            try {
                val conflict = try {
                    // The enqueue call reserves the ratchet state for the remote target and the
                    // metadata slot, and it refuses to run if the peer revision has moved since
                    // current. The block runs inside that reservation: it encrypts with the
                    // reserved state and returns the envelope to queue for the target.
                    stores.outgoing.enqueue(
                        context,
                        mapOf(ratchet.target to ratchet.stateId),
                        setOf(metadata(context)),
                        expectedPeerRevision = revision
                    ) { certificates, state, transaction ->
                        require(
                            NativeWire.hex(certificates.getValue(ratchet.target).digest()) ==
                                party.certificate
                        )
                        val roster = if (party.scope.account == local.account) {
                            stores.localDeviceRoster()
                        } else {
                            stores.peers.current(party.scope.account)
                        }
                        ratchet.verify(mapOf(party.scope.account to roster))
                        val bound = if (binding.groupAuthority == null) {
                            NativeRatchetMessageContext.direct()
                        } else {
                            requireNotNull(membership)
                            NativeRatchetMessageContext.group(binding, membership)
                        }
                        // The receipt payload is encrypted under this context id, so the envelope
                        // is tied to this control message.
                        val envelope = ratchet.encrypt(
                            state,
                            context.id,
                            payload,
                            now,
                            bound
                        )
                        try {
                            val record = encoded(
                                context,
                                binding,
                                incoming.messageId,
                                incoming.digest,
                                incoming.epoch,
                                incoming.membership,
                                signed,
                                envelope
                            )
                            try {
                                // The sealed record is written in the same transaction as the
                                // ratchet step, so the queued envelope and the stored record
                                // commit together or not at all.
                                requireNotNull(transaction).put(metadata(context), record)
                            } finally {
                                record.fill(0)
                            }
                            // A copy is returned because the local envelope is wiped in the
                            // finally block below.
                            mapOf(ratchet.target to envelope.copyOf())
                        } finally {
                            envelope.fill(0)
                        }
                    }
                    false
                } catch (conflict: NativeVaultConflict) {
                    true
                }
                return if (conflict) {
                    // After a conflict, only binding, parent and parent digest are rechecked
                    // before the concurrent writer's record is returned.
                    load(context)?.also {
                        try {
                            require(
                                it.binding == binding &&
                                    it.parent == incoming.messageId &&
                                    it.parentDigest == incoming.digest
                            )
                        } catch (error: Exception) {
                            it.close()
                            throw error
                        }
                    } ?: throw NativeVaultConflict()
                } else {
                    load(context) ?: throw NativeOutgoingRejected()
                }
            } finally {
                payload.fill(0)
            }
        } finally {
            signed?.fill(0)
        }
    }

    /**
     * Layout: magic and version ints, 16-byte id, binding with an int length, 16-byte parent,
     * 32-byte digest, long epoch, 32-byte membership, then the signed header (empty if null) and
     * the envelope, each with an int length. load reads the same fields in this order.
     */
    private fun encoded(
        context: NativeOutgoingContext,
        binding: NativeRatchetBinding,
        parent: String,
        digest: String,
        epoch: Long,
        membership: String,
        signed: ByteArray?,
        envelope: ByteArray
    ): ByteArray = NativeRatchetCrypto.frame {
        // record magic and version
        writeInt(1347240753)
        writeInt(1)
        write(NativeProtectedMessageId.bytes(context.id))
        val bound = binding.encoded()
        writeInt(bound.size)
        write(bound)
        write(NativeProtectedMessageId.bytes(parent))
        write(NativeMessagingFanoutCodec.unhex(digest))
        writeLong(epoch)
        write(NativeMessagingFanoutCodec.unhex(membership))
        listOf(signed ?: ByteArray(0), envelope).forEach { value ->
            writeInt(value.size)
            write(value)
        }
    }

    fun load(context: NativeOutgoingContext): NativeProtectedControlHandle? {
        // Returns null when nothing was stored for this context, which prepare treats as "not yet
        // prepared".
        val record = stores.messageHistory.transaction(
            setOf(metadata(context))
        ) { it[metadata(context)] } ?: return null
        try {
            // Record size is bounded before any parsing.
            require(record.size in 350 until 42001)
            val input = ByteBuffer.wrap(record)
            require(
                input.int == 1347240753 &&
                    input.int == 1
            )
            val id = ByteArray(16).also(input::get)
            require(NativeWire.hex(id) == context.id)
            val bound = NativeMessagingFanoutCodec.binding(
                with(NativeRatchetCrypto) { input.bytes(2048) }
            )
            // The stored binding must belong to the context's conversation, and the context must
            // use the ratchet protocol that prepare assigns.
            require(
                bound.conversation == context.conversation &&
                    context.protocol == "pearl-shared-native-ratchet-draft2"
            )
            val parent = ByteArray(16).also(input::get)
            val digest = ByteArray(32).also(input::get)
            val epoch = input.long
            val membership = ByteArray(32).also(input::get)
            // An empty header is turned back into null, matching the empty array written for a
            // direct binding.
            val signed = with(NativeRatchetCrypto) { input.bytes(2200, true) }
                .takeIf(ByteArray::isNotEmpty)
            val envelope = with(NativeRatchetCrypto) { input.bytes(36120) }
            try {
                // Trailing bytes reject the record. remote(bound) also fails unless the stored
                // binding still has exactly one local side.
                require(!input.hasRemaining())
                remote(bound)
                // The local signed and envelope arrays are wiped once this call returns.
                return NativeProtectedControlHandle(
                    context,
                    bound,
                    NativeWire.hex(parent),
                    NativeWire.hex(digest),
                    epoch,
                    NativeWire.hex(membership),
                    signed,
                    envelope
                )
            } finally {
                signed?.fill(0)
                envelope.fill(0)
            }
        } finally {
            record.fill(0)
        }
    }

    /**
     * Produces the JSON body that carries the receipt to the server, but only after current
     * confirms that peer trust and membership still hold.
     */
    fun body(
        handle: NativeProtectedControlHandle,
        membership: NativeVerifiedMembership? = null
    ): ByteArray {
        val signed = handle.header()
        try {
            current(handle.binding, handle.epoch, handle.membership, signed, membership)
        } finally {
            signed?.fill(0)
        }
        val envelope = handle.envelope()
        try {
            return NativeProtectedJson.encode(
                linkedMapOf(
                    "message" to handle.context.id,
                    "parent" to handle.parent,
                    "parentDigest" to handle.parentDigest,
                    "binding" to NativeWire.encoded(handle.binding.encoded()),
                    "envelope" to NativeWire.encoded(envelope)
                )
            )
        } finally {
            envelope.fill(0)
        }
    }

    fun requireCurrent(
        handle: NativeProtectedControlHandle,
        membership: NativeVerifiedMembership? = null
    ): NativePeerTrustRevision {
        val signed = handle.header()
        try {
            return current(handle.binding, handle.epoch, handle.membership, signed, membership)
        } finally {
            signed?.fill(0)
        }
    }

    /**
     * Settles the queued receipt for the remote target once the server response echoes this
     * message, the hash of its envelope, the parent and the parent digest. The response must also
     * carry a positive sequence and a 64-hex-character publication.
     */
    fun accepted(
        handle: NativeProtectedControlHandle,
        response: ByteArray,
        membership: NativeVerifiedMembership? = null,
        expectedPeerRevision: NativePeerTrustRevision? = null
    ): Boolean {
        val revision = requireCurrent(handle, membership)
        // When a caller supplies a revision, the current revision must equal it, so a response
        // handled under older trust is refused.
        if (expectedPeerRevision != null) {
            require(
                revision.encoded() == expectedPeerRevision.encoded()
            )
        }
        // Only the listed fields are read from the response. The casts throw if sequence or
        // publication have other types.
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(response),
            setOf("sequence", "message", "digest", "parent", "parentDigest", "publication", "accepted")
        )
        val envelope = handle.envelope()
        val digest = try {
            NativeWire.hash(envelope)
        } finally {
            envelope.fill(0)
        }
        require(
            (value["sequence"] as Long) > 0L &&
                value["message"] == handle.context.id &&
                value["digest"] == NativeWire.hex(digest) &&
                value["parent"] == handle.parent &&
                value["parentDigest"] == handle.parentDigest &&
                value["accepted"] == true &&
                (value["publication"] as String).matches(Regex("[0-9a-f]{64}"))
        )
        val remote = remote(handle.binding)
        return stores.outgoing.complete(
            handle.context,
            NativeOutgoingTarget(remote.scope, remote.device),
            digest,
            expectedPeerRevision = revision
        )
    }

    /**
     * Handles a receipt from the peer. The adapter decrypts and records the message, and the
     * stored history must decode as a receipt naming the parent message and digest. The send it
     * acknowledges is then marked complete for the sender.
     */
    fun receive(
        control: NativeProtectedIncomingControl,
        now: Long,
        membership: NativeVerifiedMembership? = null
    ): Boolean {
        val incoming = control.incoming
        val signed = incoming.signedMembershipHeader()
        val revision = try {
            current(incoming.binding, incoming.epoch, incoming.membership, signed, membership)
        } finally {
            signed?.fill(0)
        }
        NativeProtectedMessagingAdapter(stores, membership).receive(
            incoming,
            now,
            membership,
            expectedPeerRevision = revision
        )
        // The adapter is expected to have written the decrypted payload to this history slot. A
        // missing slot throws NativeOutgoingUnavailable.
        val historySlot = "ratchet/history/${NativeWire.hex(incoming.binding.digest())}/${incoming.messageId}"
        val payload = stores.messageHistory.transaction(setOf(historySlot)) {
            it[historySlot] ?: throw NativeOutgoingUnavailable()
        }
        try {
            NativeProtectedPayload.decode(payload).use { decoded ->
                require(
                    decoded.kind == NativeProtectedPayload.Kind.RECEIPT &&
                        decoded.messageId == control.parent &&
                        decoded.digest == control.parentDigest
                )
            }
        } finally {
            payload.fill(0)
        }
        val remote = remote(incoming.binding)
        val target = NativeOutgoingTarget(remote.scope, remote.device)
        val predecessor = NativeMessagingFanoutCodec.unhex(control.parentDigest)
        // A direct send used the parent id itself as its outgoing context, so that context is
        // completed.
        if (incoming.binding.groupAuthority == null) {
            return stores.outgoing.complete(
                NativeOutgoingContext(
                    control.parent,
                    incoming.binding.conversation,
                    "pearl-shared-native-ratchet-draft2"
                ),
                target,
                predecessor,
                expectedPeerRevision = revision
            )
        }
        // A group send was split into chunks under a fanout plan. The plan must match the parent,
        // the conversation, the membership and the epoch.
        val planSlot = "fanout/plan/${control.parent}"
        val encodedPlan = stores.messageState.transaction(setOf(planSlot)) {
            it[planSlot] ?: throw NativeOutgoingUnavailable()
        }
        try {
            NativeMessagingFanoutCodec.plan(encodedPlan).use { plan ->
                require(
                    plan.id == control.parent &&
                        plan.conversation == incoming.binding.conversation &&
                        plan.membership == incoming.membership &&
                        plan.epoch == incoming.epoch
                )
                // Each chunk's context is tried in order, and the first one with pending work for
                // this target is completed. If no chunk has pending work,
                // NativeOutgoingUnavailable is thrown.
                repeat(plan.chunkDigests.size) { index ->
                    val context = NativeOutgoingContext(
                        plan.publication(index).contextId(),
                        plan.conversation,
                        "pearl-shared-native-ratchet-draft2"
                    )
                    try {
                        return stores.outgoing.complete(
                            context,
                            target,
                            predecessor,
                            expectedPeerRevision = revision
                        )
                    } catch (unavailable: NativeOutgoingUnavailable) {
                        // nothing pending for this chunk; try the next one
                    }
                }
                throw NativeOutgoingUnavailable()
            }
        } finally {
            encodedPlan.fill(0)
        }
    }

    /**
     * Declared last but read only in current, which runs after construction, so it is always set
     * by then.
     */
    private val ZERO = "0".repeat(64)
}
