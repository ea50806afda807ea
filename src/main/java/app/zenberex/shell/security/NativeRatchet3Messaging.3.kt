package app.zenberex.shell.security

class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val local: NativeVaultScope,
    private val localScope: NativeRecoveryScope,
) {
    class Offer(
        signed: ByteArray,
        val oneTime: NativeRatchet3OneTimeOffer?,
    ) {
        /**
         * The signed bytes are copied on the way in and again on the way out, so callers can
         * neither change nor see the stored array.
         */
        private val bytes = signed.copyOf()

        fun signed(): ByteArray = bytes.copyOf()
    }

    class Sent(
        val items: List<NativeRatchet3Item>,
        val unavailable: List<NativeRatchetParty>,
    )

    private fun targetsGroup(
        membership: NativeVerifiedMembership,
    ): Pair<List<NativeRatchetParty>, Map<String, NativeDeviceRoster>> {
        val self = membership.targets.any { target ->
            target.scope == localScope && target.device == local.device
        }
        /**
         * The local device must be one of the membership targets, and the realm must match.
         * Otherwise the group cannot be planned from here.
         */
        require(membership.realm == local.realm && self)
        val rosters = rostersFor(membership.targets.map { it.scope.account }.toSet())
        /**
         * Targets are dropped without error when their device is missing from the current roster
         * or when the certificate or scope no longer matches the membership.
         */
        val targets = membership.targets
            .filterNot { it.scope == localScope && it.device == local.device }
            .mapNotNull { target ->
                val roster = rosters.getValue(target.scope.account)
                val certificate = roster.device(target.device)
                val current = certificate?.let { party(roster, it) }
                current?.takeIf {
                    it.certificate == target.certificate && it.scope == target.scope
                }
            }
        return targets to rosters
    }

    private fun directoryId(conversation: String, party: NativeRatchetParty): String =
        NativeRatchet3Directory.record(conversation, party.scope.account, party.device)

    private fun key(party: NativeRatchetParty): String =
        NativeRatchet3Policy.key(party.scope.account, party.device)

    private fun readAll(ids: Collection<String>): Map<String, ByteArray?> {
        val output = mutableMapOf<String, ByteArray?>()
        // Ids are deduplicated and read in batches of 256 per transaction. An id with no stored
        // value maps to null.
        ids.toSet().chunked(256).forEach { batch ->
            output += stores.messageState.transaction(batch.toSet()) { tx ->
                batch.associateWith { tx.get(it) }
            }
        }
        return output
    }

    fun plan(
        conversation: String,
        peer: String?,
        now: Long,
        membership: NativeVerifiedMembership? = null,
        only: Set<String>? = null,
        present: Set<String>? = null,
    ): Plan {
        stores.requireActive()
        // Group and direct sends are exclusive, so a peer may not be given together with a
        // membership.
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")) && (membership == null || peer == null))
        require(membership == null || membership.conversation == conversation)
        val (targets, rosters) = if (membership == null) targetsDirect(peer) else targetsGroup(membership)
        val selected = targets.filter { party ->
            (only == null || key(party) in only) && (present == null || party.scope.account in present)
        }
        // An explicit only filter must match at least one target. No plan may cover more than 4096
        // targets.
        require(selected.size >= (if (only == null) 0 else 1) && selected.size <= 4096)
        val cutoff = anchor().second
        val directories = selected.associate { key(it) to directoryId(conversation, it) }
        val stored = readAll(directories.values)
        val entries: Map<String, ByteArray?> = directories.mapValues { stored[it.value] }
        val stateIds = entries.values.filterNotNull()
            .flatMap { NativeRatchet3Directory.decode(it).sendable().take(1) }
            .map { stateId(it.binding) }
        val states = readAll(stateIds)

        // Parties without a usable session; they always need a fresh bundle.
        val blocked = mutableListOf<NativeRatchetParty>()
        // Marks the party as blocked and reports that it needs a bundle. Parties that only need a
        // rollover enter needBundles without being blocked.
        fun none(party: NativeRatchetParty): Boolean {
            blocked += party
            return true
        }

        val needBundles = selected.filter { party ->
            val record = entries.getValue(key(party))
            val entry = record?.let { NativeRatchet3Directory.decode(it).sendable().firstOrNull() }
            when {
                entry == null -> none(party)
                entry.established < cutoff -> none(party)
                // For direct sends membership is null, so the binding must carry no group
                // authority.
                entry.binding.groupAuthority != membership?.authority?.certificate -> none(party)
                !NativeRatchet3Policy.current(
                    entry.binding.party(!entry.initiator),
                    rosters.getValue(party.scope.account),
                ) || !NativeRatchet3Policy.current(
                    entry.binding.party(entry.initiator),
                    stores.localDeviceRoster(),
                ) -> none(party)
                else -> {
                    val state = states[stateId(entry.binding)]
                    if (state == null) {
                        none(party)
                    } else {
                        NativeRatchetState.decodeForNativeStorage(entry.binding, entry.initiator, state.copyOf())
                            .use { ratchet ->
                                if (ratchet.sentTotal < 4096 && ratchet.receivedTotal < 4096) {
                                    NativeRatchet3Policy.needsRollover(ratchet, entry.established, now)
                                } else {
                                    none(party)
                                }
                            }
                    }
                }
            }
        }
        // The raw states are wiped after decoding. Decoding was given copies, so this does not
        // disturb it.
        states.values.forEach { it?.fill(0) }
        return Plan(conversation, selected, needBundles, blocked, membership, entries)
    }

    private fun roster(target: NativeRatchetParty): NativeDeviceRoster =
        if (target.scope.account == local.account) stores.localDeviceRoster()
        else stores.peers.ordinary(target.scope.account)

    private fun context(
        binding: NativeRatchetBinding,
        membership: NativeVerifiedMembership?,
    ): NativeRatchetMessageContext =
        membership?.let { NativeRatchetMessageContext.ordinaryGroup(binding, it) }
            ?: NativeRatchetMessageContext.direct()

    private fun job(messageId: String): NativeRatchet3Job? =
        stores.messageState.transaction(
            setOf(NativeRatchet3Job.id(messageId)),
        ) { tx ->
            tx.get(NativeRatchet3Job.id(messageId))?.let {
                try {
                    NativeRatchet3Job.decode(it)
                } finally {
                    // Stored job bytes are wiped even when decoding throws.
                    it.fill(0)
                }
            }
        }

    fun send(
        plan: Plan,
        messageId: String,
        payload: NativeRatchet3Payload,
        offers: Map<String, Offer>,
        now: Long,
        lease: NativeVaultLease? = null,
        resend: Boolean = false,
    ): Sent {
        stores.requireActive()
        require(messageId.matches(Regex("[0-9a-f]{32}")))
        val encodedPayload = payload.encoded()
        try {
            val existing = job(messageId)
            // A repeated message id that is not a resend must carry the same payload as the stored
            // one.
            if (existing != null && !resend) {
                read(plan.conversation, messageId).use { current ->
                    require(NativeRatchetCrypto.same(current.payload(), encodedPayload))
                }
            }
            val unavailable = plan.needBundles.filter {
                // Only blocked parties lack a session. A rollover party without an offer is still
                // attempted.
                it in plan.blocked && offers[key(it)] == null
            }
            val attempted = plan.targets.filterNot { it in unavailable }
            val recipients = if (existing == null) {
                attempted
            } else if (resend) {
                // A resend is allowed only to targets whose recorded digest is not ZERO. A normal
                // retry goes only to targets still at ZERO.
                require(attempted.all { party -> existing.targets.any { it.key == key(party) && it.digest != ZERO } })
                attempted
            } else {
                attempted.filter { party ->
                    existing.targets.any { it.key == key(party) && it.digest == ZERO }
                }
            }
            if (recipients.isEmpty()) {
                // keep runs only for a new message with no targets at all. When every target is
                // unavailable, it does not run.
                if (existing == null && plan.targets.isEmpty()) {
                    keep(plan.conversation, messageId, encodedPayload, now)
                }
                return Sent(emptyList(), unavailable)
            }
            val encrypted = buildList {
                // Recipients are encrypted in chunks of 32. Each chunk also receives the full
                // attempted list.
                recipients.chunked(32).forEach { targets ->
                    addAll(
                        sendChunk(
                            plan,
                            messageId,
                            encodedPayload,
                            targets,
                            attempted,
                            offers,
                            now,
                            lease,
                            resend,
                        ),
                    )
                }
            }
            return Sent(encrypted, unavailable)
        } finally {
            // The encoded payload is wiped on every exit, including early returns and exceptions.
            encodedPayload.fill(0)
        }
    }

    private companion object {
        /**
         * 64 zero characters serve as the digest of a target that has not been sent to.
         */
        private val ZERO = "0".repeat(64)
    }
}
