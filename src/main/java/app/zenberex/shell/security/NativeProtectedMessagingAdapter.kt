/*
 * Checks ratchet bindings and group memberships against the current device rosters, then passes
 * the work to handshake, ratchet, fanout and history helpers. Most public operations first run
 * requireBinding. It checks that this device is exactly one end of the binding and that each party
 * record still equals the one rebuilt from its roster. For group bindings it also confirms the
 * approved membership. Sending paths take ownership of the plaintext and wipe it. Receiving checks
 * the sender, the group header and the envelope digest, then either continues an existing ratchet
 * or accepts a first handshake.
 */
package app.zenberex.shell.security

class NativeProtectedMessagingAdapter(
    private val stores: NativeMessagingVaults,
    private val approvedMembership: NativeVerifiedMembership? = null,
) {
    /**
     * The local scope is read once, when the adapter is built. Every later comparison uses this
     * snapshot rather than a fresh read.
     */
    private val local = stores.localMessagingScope()

    /**
     * Rebuilds the expected party record from a roster: this account's devices come from the local
     * roster, and other accounts come from the peer store. Callers compare it with a supplied
     * party, so the certificate digest, roster revision and roster digest must all still match.
     */
    private fun party(
        scope: NativeRecoveryScope,
        device: String,
    ): NativeRatchetParty {
        val roster = if (scope.account == local.account) {
            stores.localDeviceRoster()
        } else {
            stores.peers.current(scope.account)
        }
        // The scope comparison includes the epoch, so a party recorded under an older epoch fails
        // here.
        require(roster.scope == scope)
        // A device missing from the roster is rejected as unverified instead of producing a
        // partial party.
        val certificate = roster.device(device) ?: throw NativePeerUnverified()
        return NativeRatchetParty(
            scope = scope,
            device = device,
            certificate = NativeWire.hex(certificate.digest()),
            rosterRevision = roster.revision,
            roster = NativeWire.hex(roster.digest()),
        )
    }

    /**
     * Throws on any mismatch and returns nothing. Callers run it before they touch the handshake,
     * ratchet or history state.
     */
    private fun requireBinding(binding: NativeRatchetBinding) {
        stores.requireActive()
        val local = local
        // Exactly one side of the binding must be this device in the current epoch.
        val localParties = listOf(binding.initiator, binding.responder)
            .count {
                it.scope.account == local.account &&
                    it.device == local.device &&
                    it.scope.epoch == local.epoch
            }
        require(localParties == 1)
        listOf(binding.initiator, binding.responder).forEach {
            require(it.scope.realm == local.realm)
            require(party(it.scope, it.device) == it)
        }
        // A group binding can only pass when the adapter was built with an approved membership.
        // Otherwise requireNotNull throws.
        binding.groupAuthority?.let {
            val membership = requireNotNull(approvedMembership)
            // The registry confirms that the membership is still current against the peer snapshot
            // revision.
            NativeMessagingGroupRegistry(stores).requireCurrent(
                membership,
                stores.peers.snapshotRevision(),
            )
            require(
                membership.authority.certificate == it &&
                    membership.conversation == binding.conversation &&
                    membership.targets.contains(binding.initiator) &&
                    membership.targets.contains(binding.responder),
            )
            val authority = membership.authority
            // The authority and every target are rebuilt from the rosters, so any roster change
            // since the membership was approved makes this check fail.
            require(party(authority.scope, authority.device) == authority)
            membership.targets.forEach { target ->
                require(party(target.scope, target.device) == target)
            }
        }
    }

    fun requireCurrentBinding(binding: NativeRatchetBinding) {
        requireBinding(binding)
    }

    /**
     * Only the responder side of a binding may publish a prekey proof.
     */
    fun preparePrekey(
        binding: NativeRatchetBinding,
        now: Long,
    ): NativeRatchetHandshakeProofPlan {
        requireBinding(binding)
        require(
            binding.responder.scope.account == local.account &&
                binding.responder.device == local.device,
        )
        return NativeMessagingHandshake(stores, binding).preparePrekeyProof(now)
    }

    /**
     * Only the initiator side may build an initiator proof from the peer's signed prekey.
     */
    fun prepareInitiator(
        binding: NativeRatchetBinding,
        signedPrekey: ByteArray,
        now: Long,
    ): NativeRatchetHandshakeProofPlan {
        requireBinding(binding)
        require(
            binding.initiator.scope.account == local.account &&
                binding.initiator.device == local.device,
        )
        return NativeMessagingHandshake(stores, binding)
            .prepareInitiatorProof(signedPrekey, now)
    }

    fun attachHandshake(
        plan: NativeRatchetHandshakeProofPlan,
        receipt: NativeDeviceSignedProof,
        now: Long,
    ): NativeDeviceProofCompletion<ByteArray> {
        // The plan's time window is checked first. The binding is then checked again because
        // rosters may have changed since the plan was prepared.
        plan.requireAt(now)
        requireBinding(plan.binding)
        // The receipt's signature is released only for the plan's scope, the HANDSHAKE purpose and
        // the matching proof context.
        return receipt.consume(
            plan.scope,
            NativeDeviceSigningPurpose.HANDSHAKE,
            plan.proofContext(),
        ) { signature ->
            NativeMessagingHandshake(stores, plan.binding)
                .attachProof(plan, signature, now)
        }
    }

    /**
     * Resumes an initiator handshake that was already published. The result may be null.
     */
    fun publishedHandshake(
        binding: NativeRatchetBinding,
        now: Long,
    ): NativeRatchetPublishedHandshake? {
        requireBinding(binding)
        return NativeMessagingHandshake(stores, binding)
            .resumePublishedInitiator(now)
    }

    /**
     * The caller gives up ownership of the plaintext. The outer finally wipes it even when a
     * validation step throws.
     */
    fun stageDirect(
        context: NativeOutgoingContext,
        peer: NativeRecoveryScope,
        bindings: List<NativeRatchetBinding>,
        ownedPlaintext: ByteArray,
        now: Long,
    ) {
        try {
            // Accepts 1 to 16384 bytes. Empty messages are rejected.
            require(ownedPlaintext.size in 1..MAX_COMPOSER_BYTES)
            require(bindings.size in 1..63)
            require(context.protocol == "pearl-shared-native-ratchet-draft2")
            require(peer.realm == local.realm)
            // Messages to another account also fan out to this account's other devices, so the
            // local roster is always included.
            val rosters = if (peer.account == local.account) {
                listOf(stores.localDeviceRoster())
            } else {
                listOf(stores.localDeviceRoster(), stores.peers.current(peer.account))
            }
            // The peer scope must equal one roster's scope, epoch included.
            require(rosters.any { it.scope == peer })
            val parties = rosters.flatMap { roster ->
                roster.devices().map { party(roster.scope, it.device) }
            }
            // Example: 2 local devices and 3 peer devices give 5 parties. Removing this device
            // leaves 4, so exactly 4 bindings are needed.
            val others = parties.filterNot {
                it.scope.account == local.account && it.device == local.device
            }
            val expected = others.associateBy(NativeMessagingFanoutMembership::key)
            // Each binding must be direct and belong to this conversation. The remote end is taken
            // as the target.
            val supplied = bindings.map { binding ->
                requireBinding(binding)
                require(binding.groupAuthority == null)
                require(binding.conversation == context.conversation)
                if (
                    binding.initiator.scope.account == local.account &&
                    binding.initiator.device == local.device
                ) {
                    binding.responder
                } else {
                    binding.initiator
                }
            }
            // The bindings must cover every other current device exactly once.
            require(supplied.size == expected.size)
            // With equal sizes, distinct keys and a matching lookup for each, the bindings map
            // one-to-one onto the expected devices.
            require(supplied.map(NativeMessagingFanoutMembership::key).distinct().size == supplied.size)
            supplied.forEach {
                require(expected[NativeMessagingFanoutMembership.key(it)] == it)
            }
            val payload = NativeProtectedPayload.text(ownedPlaintext)
            try {
                NativeMessagingRatchet.enqueueFanout(
                    context,
                    bindings.map { NativeMessagingRatchet(stores, it) },
                    payload,
                    now,
                )
            } finally {
                // The payload copy is wiped separately from the caller's plaintext.
                payload.fill(0)
            }
        } finally {
            ownedPlaintext.fill(0)
        }
    }

    fun stageGroup(
        membership: NativeVerifiedMembership,
        messageId: String,
        bindings: List<NativeRatchetBinding>,
        ownedPlaintext: ByteArray,
    ): NativeMessagingFanoutHandle {
        try {
            // Only the membership approved when the adapter was built can be used for staging.
            require(approvedMembership?.digest == membership.digest)
            require(ownedPlaintext.size in 1..MAX_COMPOSER_BYTES)
            val payload = NativeProtectedPayload.text(ownedPlaintext)
            try {
                return NativeMessagingFanout(stores).stage(
                    membership,
                    messageId,
                    bindings,
                    payload,
                )
            } finally {
                payload.fill(0)
            }
        } finally {
            ownedPlaintext.fill(0)
        }
    }

    /**
     * Chunk preparation and publishing go straight to the fanout helper, which receives the handle
     * and membership.
     */
    fun prepareGroupChunk(
        handle: NativeMessagingFanoutHandle,
        membership: NativeVerifiedMembership,
        index: Int,
        now: Long,
    ) = NativeMessagingFanout(stores).prepareChunk(handle, membership, index, now)

    fun publishGroupLocally(
        handle: NativeMessagingFanoutHandle,
        membership: NativeVerifiedMembership,
    ) = NativeMessagingFanout(stores).publish(handle, membership)

    /**
     * Reads the outgoing queue: the targets still pending for a context, or one target's pending
     * delivery.
     */
    fun pending(context: NativeOutgoingContext) =
        stores.outgoing.pendingTargets(context)

    fun delivery(
        context: NativeOutgoingContext,
        target: NativeOutgoingTarget,
    ) = stores.outgoing.pending(context, target)

    /**
     * Passing null for the expected peer revision selects the helper calls that omit it.
     */
    fun receive(
        incoming: NativeProtectedIncoming,
        now: Long,
        membership: NativeVerifiedMembership? = null,
        firstHandshake: NativeRatchetPublishedHandshake? = null,
    ) = receiveChecked(incoming, now, membership, firstHandshake, null)

    fun receive(
        incoming: NativeProtectedIncoming,
        now: Long,
        membership: NativeVerifiedMembership? = null,
        firstHandshake: NativeRatchetPublishedHandshake? = null,
        expectedPeerRevision: NativePeerTrustRevision,
    ) = receiveChecked(
        incoming,
        now,
        membership,
        firstHandshake,
        expectedPeerRevision,
    )

    private fun receiveChecked(
        incoming: NativeProtectedIncoming,
        now: Long,
        membership: NativeVerifiedMembership?,
        firstHandshake: NativeRatchetPublishedHandshake?,
        expectedPeerRevision: NativePeerTrustRevision?,
    ): Boolean {
        val binding = incoming.binding
        requireBinding(binding)
        // The sender is whichever end of the binding is not this device.
        val sender = if (
            binding.initiator.scope.account == local.account &&
            binding.initiator.device == local.device
        ) {
            binding.responder
        } else {
            binding.initiator
        }
        // The incoming message's claimed account and device must match that end.
        require(
            incoming.sender == sender.scope.account &&
                incoming.device == sender.device,
        )
        // A direct message carries no membership and must use epoch 0.
        if (binding.groupAuthority == null) {
            require(membership == null && incoming.epoch == 0L)
        } else {
            val served = requireNotNull(membership)
            NativeMessagingGroupRegistry(stores).requireCurrent(
                served,
                stores.peers.snapshotRevision(),
            )
            // The served membership must match the incoming digest and epoch, the conversation and
            // the authority, and it must contain both ends.
            require(
                served.digest == incoming.membership &&
                    served.epoch == incoming.epoch &&
                    served.conversation == binding.conversation &&
                    served.authority.certificate == binding.groupAuthority &&
                    served.targets.contains(sender) &&
                    served.targets.contains(
                        if (sender == binding.initiator) binding.responder else binding.initiator,
                    ),
            )
            val signed = requireNotNull(incoming.signedMembershipHeader())
            val expected = served.signedHeader()
            try {
                // The signed header is compared with NativeRatchetCrypto.same. Both copies are
                // wiped afterward whatever the result.
                require(NativeRatchetCrypto.same(signed, expected))
            } finally {
                signed.fill(0)
                expected.fill(0)
            }
        }
        val envelope = incoming.envelope()
        try {
            // The envelope's hash must equal the declared digest before any ratchet or handshake
            // code sees it.
            require(NativeWire.hex(NativeWire.hash(envelope)) == incoming.digest)
            val firstHandshake = firstHandshake
            // Without a first handshake the message continues an existing ratchet session.
            if (firstHandshake == null) {
                val ratchet = NativeMessagingRatchet(stores, binding)
                // Two calls are used so that, when there is no expected revision, the parameter is
                // left out entirely rather than passed as null.
                return if (expectedPeerRevision == null) {
                    ratchet.receive(
                        incoming.messageId,
                        envelope,
                        now,
                        membership = membership,
                    )
                } else {
                    ratchet.receive(
                        incoming.messageId,
                        envelope,
                        now,
                        membership = membership,
                        expectedPeerRevision = expectedPeerRevision,
                    )
                }
            }
            // The prekey and initiator copies are wiped in nested finally blocks, innermost first.
            val prekey = firstHandshake.signedPrekey()
            try {
                val initiator = firstHandshake.signedInitiator()
                try {
                    val handshake = NativeMessagingHandshake(stores, binding)
                    return if (expectedPeerRevision == null) {
                        handshake.acceptFirst(
                            prekey,
                            initiator,
                            incoming.messageId,
                            envelope,
                            now,
                            membership,
                        )
                    } else {
                        handshake.acceptFirst(
                            prekey,
                            initiator,
                            incoming.messageId,
                            envelope,
                            now,
                            membership,
                            expectedPeerRevision,
                        )
                    }
                } finally {
                    initiator.fill(0)
                }
            } finally {
                prekey.fill(0)
            }
        } finally {
            envelope.fill(0)
        }
    }

    fun read(
        binding: NativeRatchetBinding,
        messageId: String,
    ): NativeProtectedMessage {
        requireBinding(binding)
        // The id must be exactly 32 lowercase hex characters before it is placed into the storage
        // key.
        require(messageId.matches(Regex("[0-9a-f]{32}")))
        val key = "ratchet/history/${NativeWire.hex(binding.digest())}/$messageId"
        val blob = stores.messageHistory.transaction(setOf(key)) {
            // A missing history entry throws NativeOutgoingUnavailable.
            it.get(key) ?: throw NativeOutgoingUnavailable()
        }
        try {
            // The decoded payload is closed by use. A non-text kind or missing text is rejected.
            return NativeProtectedPayload.decode(blob).use {
                require(it.kind == NativeProtectedPayload.Kind.TEXT)
                val text = it.text ?: throw NativeRatchetRejected()
                // The vault is checked again after decoding, so a vault that is no longer active
                // yields no message.
                stores.requireActive()
                NativeProtectedMessage(
                    binding = binding,
                    id = messageId,
                    bytes = text,
                )
            }
        } finally {
            // The stored blob is wiped whether or not decoding succeeds.
            blob.fill(0)
        }
    }

    companion object {
        /**
         * The limit is 16 KiB, or 16384 bytes, and it applies to both direct and group staging.
         */
        const val MAX_COMPOSER_BYTES = 16 * 1024
    }
}
