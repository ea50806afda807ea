/*
 * Stages a group message as a plan whose recipients are split into chunks, encrypts and queues
 * each chunk once, and publishes the message only after every chunk is marked sent. Plans sit in
 * the message-state vault under a plan record, and their identifiers sit in a bounded index that
 * pendingPlans reads. Chunk receipts, history entries and a barrier record sit beside the plan.
 * Callers go stage, then prepareChunk for each index below chunkCount, then publish, and each step
 * re-reads the plan and matches it to the handle's id and digest.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * budget is used only when stage hands the sorted recipient accounts to the planner that cuts them
 * into chunks.
 */
internal class NativeMessagingFanout(
    private val stores: NativeMessagingVaults,
    private val budget: NativeMessagingFanoutBudget = NativeMessagingFanoutBudget(),
) {
    /**
     * Confirms that a membership is still current against a given peer trust revision, both at
     * staging time and before each later step.
     */
    private val registry = NativeMessagingGroupRegistry(stores)
    /**
     * Gives the realm, account, epoch and device that stage, checkMembership and prepareChunk
     * compare against.
     */
    private val local = stores.localMessagingScope()

    /**
     * Returns an empty list when no index record exists. Otherwise a bad header, a count outside
     * 0..MAX_PLANS, a length other than 32 bytes per identifier, an identifier that is not 32
     * lowercase hex characters, or a duplicate makes it throw instead of returning a partial list.
     */
    private fun index(transaction: NativeVaultTransaction): List<String> {
        val bytes = transaction.get(INDEX) ?: return emptyList()
        return try {
            val reader = ByteBuffer.wrap(bytes)
            // "PFI1" header followed by format version 1.
            require(reader.int == 0x50464931 && reader.int == 1)
            val count = reader.int
            // Example: three plans need exactly 12 header bytes plus 96 identifier bytes, so any
            // trailing or missing byte fails here.
            require(count in 0..MAX_PLANS && reader.remaining() == count * 32)
            val identifiers = List(count) {
                ByteArray(32)
                    .also(reader::get)
                    .let { String(it, Charsets.US_ASCII) }
                    .also { require(it.matches(Regex("[0-9a-f]{32}"))) }
            }
            require(identifiers.distinct().size == identifiers.size)
            identifiers
        } finally {
            // Runs whether parsing succeeds or throws, so the fetched record bytes are zeroed in
            // both cases.
            bytes.fill(0)
        }
    }

    private fun saveIndex(transaction: NativeVaultTransaction, identifiers: List<String>) {
        // Checks the same limits that index enforces on reading, so anything written here can be
        // parsed back.
        require(identifiers.size <= MAX_PLANS && identifiers.distinct().size == identifiers.size)
        transaction.put(
            INDEX,
            NativeRatchetCrypto.frame {
                writeInt(0x50464931)
                writeInt(1)
                writeInt(identifiers.size)
                identifiers.forEach { write(it.toByteArray(Charsets.US_ASCII)) }
            },
        )
    }

    /**
     * Only planRecord is taken from the constructed publication, so the plan key depends on the
     * identifier alone and read, savePlan and stage all reach the same record.
     */
    private fun planId(identifier: String) =
        NativeOutgoingPublication(
            identifier,
            0,
            "0".repeat(64),
            "none",
        ).planRecord

    /**
     * Names the history payload that prepareChunk writes for one chunk.
     */
    private fun historyChunk(identifier: String, chunk: Int) = "fanout/manifest/$identifier/$chunk"

    /**
     * Names the history payload that publish writes with the full message content.
     */
    private fun historyMessage(identifier: String) = "fanout/message/$identifier"

    /**
     * An absent record throws NativeOutgoingUnavailable. A stored plan whose id or digest differs
     * from the handle throws NativeOutgoingRejected, so a stale or foreign handle cannot act on
     * another plan.
     */
    private fun read(
        transaction: NativeVaultTransaction,
        handle: NativeMessagingFanoutHandle,
    ): NativeMessagingFanoutCodec.Plan {
        val bytes = transaction.get(planId(handle.id)) ?: throw NativeOutgoingUnavailable()
        return try {
            NativeMessagingFanoutCodec.plan(bytes).also {
                if (it.id != handle.id || it.digest != handle.digest) {
                    // The decoded plan is closed before throwing, because the caller never
                    // receives it to close.
                    it.close()
                    throw NativeOutgoingRejected()
                }
            }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * The encoded copy is zeroed after the put, even when the put throws.
     */
    private fun savePlan(transaction: NativeVaultTransaction, plan: NativeMessagingFanoutCodec.Plan) {
        val bytes = plan.encode()
        try {
            transaction.put(planId(plan.id), bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun checkMembership(
        plan: NativeMessagingFanoutCodec.Plan,
        membership: NativeVerifiedMembership,
    ) {
        // Every field the plan pinned when it was staged must still match the supplied membership.
        require(
            membership.realm == local.realm &&
                membership.conversation == plan.conversation &&
                membership.epoch == plan.epoch &&
                membership.digest == plan.membership,
        )
        // Currency is checked against the peer revision stored in the plan, not a fresh snapshot.
        registry.requireCurrent(membership, NativePeerTrustRevision.decode(plan.peerRevision))
    }

    /**
     * Each chunk gets its own context id from its publication, while the conversation and protocol
     * label stay the same for all chunks.
     */
    private fun context(plan: NativeMessagingFanoutCodec.Plan, chunk: Int) = NativeOutgoingContext(
        plan.publication(chunk).contextId(),
        plan.conversation,
        "pearl-shared-native-ratchet-draft2",
    )

    /**
     * Every call opens a peers messaging transaction for the local account at the peer revision
     * recorded in the plan. The operation receives the vault transaction and the history
     * transaction, which may be null.
     */
    private fun <T> guarded(
        plan: NativeMessagingFanoutCodec.Plan,
        scopes: Set<String>,
        payloads: Set<String> = emptySet(),
        lease: NativeVaultLease? = null,
        operation: (NativeVaultTransaction, NativeVaultTransaction?) -> T,
    ): T =
        stores.peers.messagingTransaction(
            setOf(local.account),
            scopes,
            payloads,
            lease,
            NativePeerTrustRevision.decode(plan.peerRevision),
        ) { _, transaction, history -> operation(transaction, history) }

    /**
     * Reads the index in one transaction, then each plan in a separate transaction. A listed
     * identifier without a plan record throws rather than being skipped.
     */
    fun pendingPlans(): List<NativeMessagingFanoutHandle> {
        val identifiers = stores.messageState.transaction(setOf(INDEX)) {
            index(it)
        }
        return identifiers.map { identifier ->
            stores.messageState.transaction(setOf(planId(identifier))) {
                val bytes = it.get(planId(identifier)) ?: throw NativeOutgoingRejected()
                try {
                    NativeMessagingFanoutCodec.plan(bytes).use { plan -> plan.handle }
                } finally {
                    bytes.fill(0)
                }
            }
        }
    }

    fun stage(
        membership: NativeVerifiedMembership,
        messageId: String,
        bindings: List<NativeRatchetBinding>,
        plaintext: ByteArray,
        lease: NativeVaultLease? = null,
    ): NativeMessagingFanoutHandle {
        // messageId must be 32 lowercase hex characters, and the plaintext is capped at 32 KiB.
        require(messageId.matches(Regex("[0-9a-f]{32}")) && plaintext.size <= 32 * 1024)
        require(bindings.size in 1..32 * 1024)
        // singleOrNull yields null when zero or several targets match the local account, epoch and
        // device, so both cases are refused.
        val local = membership.targets.singleOrNull {
            it.scope.account == local.account &&
                it.scope.epoch == local.epoch &&
                it.device == local.device
        } ?: throw NativeGroupAuthorityUnapproved()
        require(local.scope.realm == this.local.realm)
        // Every target except the single local one counts as a remote that needs exactly one
        // binding.
        val remoteTargets = membership.targets.filter { it != local }
        val remotes = remoteTargets.associateBy { NativeMessagingFanoutMembership.key(it) }
        // Each binding must belong to this conversation and authority and have the local target on
        // exactly one side. Its other side must be the very target registered under the same key.
        val newBindings = bindings.map { binding ->
            require(
                binding.conversation == membership.conversation &&
                    binding.groupAuthority == membership.authority.certificate &&
                    listOf(binding.initiator, binding.responder).count { it == local } == 1,
            )
            val remote = if (binding.initiator == local) binding.responder else binding.initiator
            require(remotes[NativeMessagingFanoutMembership.key(remote)] == remote)
            remote to binding
        }.sortedBy { NativeMessagingFanoutMembership.key(it.first) }
        // Together with the distinct-key check, this means one binding per remote: with three
        // remotes, four bindings or two bindings for one remote fail.
        require(newBindings.size == remotes.size)
        require(newBindings.map { NativeMessagingFanoutMembership.key(it.first) }.distinct().size == remotes.size)
        // The revision snapshotted here is stored in the plan, and every later guarded transaction
        // runs against it.
        val revision = stores.peers.snapshotRevision()
        registry.requireCurrent(membership, revision)
        val chunks = NativeMessagingFanoutPlanner.partition(
            newBindings.map { it.first.scope.account },
            this.local.account,
            budget,
        )
        // Each chunk holds the bindings in positions from up to, but not including, until of the
        // sorted list.
        val chunkPlaintexts = chunks.map { chunk ->
            NativeMessagingFanoutCodec.chunk(newBindings.subList(chunk.from, chunk.until).map { it.second })
        }
        val plan = NativeMessagingFanoutCodec.Plan(
            id = messageId,
            conversation = membership.conversation,
            membership = membership.digest,
            epoch = membership.epoch,
            peerRevision = revision.encoded(),
            contentDigest = NativeMessagingFanoutCodec.hex(NativeRatchetCrypto.hash(plaintext)),
            contentSize = plaintext.size,
            chunkDigests = chunkPlaintexts.map { NativeMessagingFanoutCodec.hex(NativeRatchetCrypto.hash(it)) },
            staged = false,
            plaintext = plaintext,
        )
        return plan.use { created ->
            val handle = created.handle
            // Chunk records are written before the plan record, so a saved plan implies that every
            // chunk record was written or matched.
            created.chunkDigests.indices.forEach { chunkIndex ->
                val publication = created.publication(chunkIndex)
                val scopes = setOf(publication.planRecord, publication.chunkRecord)
                guarded(created, scopes, lease = lease) { transaction, _ ->
                    transaction.get(planId(messageId))?.let {
                        try {
                            NativeMessagingFanoutCodec.plan(it).use { saved ->
                                require(saved.digest == created.digest)
                            }
                        } finally {
                            it.fill(0)
                        }
                    }
                    // A new chunk is stored unsent. An existing receipt is only checked, never
                    // rewritten.
                    val record = transaction.get(publication.chunkRecord)
                    if (record == null) {
                        transaction.put(publication.chunkRecord, NativeMessagingFanoutCodec.receipt(chunkPlaintexts[chunkIndex], false))
                    } else {
                        try {
                            val saved = NativeMessagingFanoutCodec.receipt(record)
                            try {
                                // A receipt marked sent is compared as a digest, while an unsent
                                // one is hashed from its stored chunk first.
                                val digest = if (saved.first) saved.second else NativeRatchetCrypto.hash(saved.second)
                                require(NativeMessagingFanoutCodec.hex(digest) == created.chunkDigests[chunkIndex])
                            } finally {
                                saved.second.fill(0)
                            }
                        } finally {
                            record.fill(0)
                        }
                    }
                }
            }
            // The plan record and the index are updated together in one transaction.
            guarded(
                created,
                setOf(INDEX, planId(messageId)),
                lease = lease,
            ) { transaction, _ ->
                transaction.get(planId(messageId))?.let {
                    try {
                        NativeMessagingFanoutCodec.plan(it).use { saved ->
                            require(saved.digest == created.digest && saved.staged)
                        }
                    } finally {
                        it.fill(0)
                    }
                } ?: run {
                    // Capacity is checked only when the plan is new, so re-staging an indexed plan
                    // does not fail when the index is full.
                    val identifiers = index(transaction)
                    if (identifiers.size == MAX_PLANS) {
                        throw NativeMessagingFanoutCapacity()
                    }
                    // The plan is saved with staged set, which prepareChunk and publish both
                    // require.
                    created.updated(staged = true).use { savePlan(transaction, it) }
                    saveIndex(transaction, identifiers + messageId)
                }
            }
            handle
        }
    }

    /**
     * Opens its own transaction and checks the handle's id and digest through read.
     */
    fun chunkCount(handle: NativeMessagingFanoutHandle): Int =
        stores.messageState.transaction(
            setOf(planId(handle.id)),
        ) {
            read(it, handle).use { plan -> plan.chunkDigests.size }
        }

    /**
     * Returns false when the chunk was already sent, and true after the encrypted payloads were
     * handed to the outgoing queue.
     */
    fun prepareChunk(
        handle: NativeMessagingFanoutHandle,
        membership: NativeVerifiedMembership,
        chunk: Int,
        now: Long,
        lease: NativeVaultLease? = null,
    ): Boolean {
        // This copy of the plan is used only for membership checks and chunk lookup. The
        // encryption callback re-reads its own copy.
        val summary = stores.messageState.transaction(
            setOf(planId(handle.id)),
        ) { read(it, handle) }
        return summary.use { plan ->
            checkMembership(plan, membership)
            require(plan.staged && chunk in plan.chunkDigests.indices)
            val publication = plan.publication(chunk)
            val scopes = setOf(publication.planRecord, publication.chunkRecord)
            // The plan is re-read here to confirm it is still staged before the chunk receipt is
            // trusted.
            val receipt = guarded(plan, scopes, lease = lease) { transaction, _ ->
                read(transaction, handle).use { current -> require(current.staged) }
                val record = transaction.get(publication.chunkRecord) ?: throw NativeOutgoingRejected()
                try {
                    NativeMessagingFanoutCodec.receipt(record)
                } finally {
                    record.fill(0)
                }
            }
            try {
                val chunkDigest = if (receipt.first) receipt.second else NativeRatchetCrypto.hash(receipt.second)
                require(NativeMessagingFanoutCodec.hex(chunkDigest) == plan.chunkDigests[chunk])
                // A chunk already marked as sent has nothing left to prepare.
                if (receipt.first) {
                    return false
                }
                // An unsent receipt holds the chunk's encoded bindings, and each binding becomes
                // one ratchet.
                val chunkRatchets = NativeMessagingFanoutCodec.chunk(receipt.second)
                    .map { NativeMessagingRatchet(stores, it) }
                // Duplicate targets would overwrite each other in the state map passed to enqueue.
                require(chunkRatchets.map(NativeMessagingRatchet::target).distinct().size == chunkRatchets.size)
                val outgoing = stores.outgoing
                // The callback runs with the delivery devices and a transaction, and its returned
                // map supplies the payload for each target.
                outgoing.enqueue(
                    context(plan, chunk),
                    chunkRatchets.associate { it.target to it.stateId },
                    setOf(historyChunk(plan.id, chunk)),
                    lease,
                    publication,
                ) { devices, transaction, history ->
                    read(transaction, handle).use { current ->
                        require(current.staged && current.content.size == current.contentSize)
                        val currentChunk = transaction.get(publication.chunkRecord) ?: throw NativeOutgoingRejected()
                        try {
                            val review = NativeMessagingFanoutCodec.receipt(currentChunk)
                            try {
                                // The chunk must still be unsent and byte-identical to the receipt
                                // read earlier, so a concurrent prepare or change aborts instead
                                // of encrypting twice.
                                require(!review.first && NativeRatchetCrypto.same(review.second, receipt.second))
                            } finally {
                                review.second.fill(0)
                            }
                        } finally {
                            currentChunk.fill(0)
                        }
                        val payloads = linkedMapOf<NativeOutgoingTarget, ByteArray>()
                        try {
                            // The remote side is whichever binding party is not the local account
                            // and device.
                            chunkRatchets.forEach { ratchet ->
                                val remote = if (
                                    ratchet.binding.initiator.scope.account == local.account &&
                                    ratchet.binding.initiator.device == local.device
                                ) {
                                    ratchet.binding.responder
                                } else {
                                    ratchet.binding.initiator
                                }
                                // The device delivered for this target must hash to the
                                // certificate recorded in the binding.
                                require(
                                    NativeMessagingFanoutCodec.hex(devices.getValue(ratchet.target).digest()) ==
                                        remote.certificate,
                                )
                                // A remote on the local account is checked against the local
                                // device roster, and any other account against the current peer
                                // roster.
                                val roster = if (remote.scope.account == local.account) {
                                    stores.localDeviceRoster()
                                } else {
                                    stores.peers.current(remote.scope.account)
                                }
                                ratchet.verify(mapOf(remote.scope.account to roster))
                                payloads[ratchet.target] = ratchet.encrypt(
                                    transaction,
                                    plan.id,
                                    current.content,
                                    now,
                                    NativeRatchetMessageContext.group(ratchet.binding, membership),
                                )
                            }
                            // The chunk is marked sent and its history written in the same
                            // transaction as the encryptions, so a later call sees it as done.
                            transaction.put(
                                publication.chunkRecord,
                                NativeMessagingFanoutCodec.receipt(receipt.second, true),
                            )
                            requireNotNull(history).put(historyChunk(plan.id, chunk), receipt.second)
                        } catch (rejected: Throwable) {
                            payloads.values.forEach { it.fill(0) }
                            throw rejected
                        }
                        payloads
                    }
                }
                true
            } finally {
                // Zeroes the chunk bytes that came out of the receipt, on every exit including the
                // early false return.
                receipt.second.fill(0)
            }
        }
    }

    /**
     * Returns false when a barrier already exists, and true when this call wrote it.
     */
    fun publish(
        handle: NativeMessagingFanoutHandle,
        membership: NativeVerifiedMembership,
        lease: NativeVaultLease? = null,
    ): Boolean {
        val summary = stores.messageState.transaction(
            setOf(planId(handle.id)),
        ) { read(it, handle) }
        return summary.use { plan ->
            checkMembership(plan, membership)
            require(plan.staged)
            // Chunk 0's publication supplies the plan and barrier records for the whole message.
            val publication = plan.publication(0)
            val chunks = plan.chunkDigests.indices.map(plan::publication).map(NativeOutgoingPublication::chunkRecord)
            // Each chunk is checked in its own transaction first, so an unsent or missing chunk
            // fails before the wide final transaction opens.
            chunks.toSet().forEachIndexed { chunkIndex, chunkScope ->
                guarded(plan, setOf(chunkScope), lease = lease) { transaction, _ ->
                    val record = transaction.get(chunkScope) ?: throw NativeOutgoingUnavailable()
                    try {
                        val chunk = NativeMessagingFanoutCodec.receipt(record)
                        try {
                            require(
                                chunk.first &&
                                    NativeMessagingFanoutCodec.hex(chunk.second) == plan.chunkDigests[chunkIndex],
                            )
                        } finally {
                            chunk.second.fill(0)
                        }
                    } finally {
                        record.fill(0)
                    }
                }
            }
            // The final transaction covers every chunk record, the index, the plan and the
            // barrier, and adds the message history payload.
            guarded(
                plan,
                chunks.toSet() + setOf(INDEX, publication.planRecord, publication.barrierRecord),
                setOf(historyMessage(plan.id)),
                lease,
            ) { transaction, history ->
                read(transaction, handle).use { current ->
                    require(current.staged)
                    val barrier = transaction.get(publication.barrierRecord)
                    try {
                        // An existing barrier means the message was already published.
                        if (barrier != null) {
                            require(NativeMessagingFanoutCodec.hex(barrier) == plan.digest)
                            return@guarded false
                        }
                        // Chunks are checked again inside this transaction, because they could
                        // have changed since the earlier checks.
                        plan.chunkDigests.indices.forEach { index ->
                            val chunkScope = plan.publication(index).chunkRecord
                            val record = transaction.get(chunkScope) ?: throw NativeOutgoingUnavailable()
                            try {
                                val saved = NativeMessagingFanoutCodec.receipt(record)
                                try {
                                    require(
                                        saved.first &&
                                            NativeMessagingFanoutCodec.hex(saved.second) == plan.chunkDigests[index],
                                    )
                                } finally {
                                    saved.second.fill(0)
                                }
                            } finally {
                                record.fill(0)
                            }
                        }
                        require(current.content.size == current.contentSize)
                        // The full content goes to history before the plan's copy is replaced with
                        // an empty array.
                        requireNotNull(history).put(historyMessage(plan.id), current.content)
                        transaction.put(publication.barrierRecord, NativeMessagingFanoutCodec.unhex(plan.digest))
                        current.updated(content = ByteArray(0)).use { savePlan(transaction, it) }
                        // Removing the id from the index takes the plan out of pendingPlans. Its
                        // record stays behind with empty content.
                        saveIndex(transaction, index(transaction).filterNot { it == plan.id })
                        true
                    } finally {
                        barrier?.fill(0)
                    }
                }
            }
        }
    }

    companion object {
        private const val INDEX = "fanout/index"
        /**
         * Limits how many staged plans the index can hold. stage throws
         * NativeMessagingFanoutCapacity when a new plan would exceed it.
         */
        private const val MAX_PLANS = 128
    }
}
