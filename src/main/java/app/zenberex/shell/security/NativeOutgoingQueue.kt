/*
 * Keeps a durable queue of outgoing messages inside the messaging vault, each fanned out pairwise
 * to a set of peer devices. Three kinds of record hold the state: an index of jobs that still have
 * pending targets, one job record per context with a pin per target, and one envelope record per
 * target holding its ciphertext. enqueue writes all three in one messaging transaction. pending
 * and requireDeliverable reload a target's pin and re-verify its certificate and ciphertext before
 * use, and complete marks the target done, deletes its envelope and drops the job from the index
 * after the last target. prepareProtectedPublication freezes the job's ciphertexts into a manifest
 * under a barrier record, and can create that manifest only while no target is done.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Durable pairwise outgoing fan-out.
 *
 * A job binds the sender device, conversation, protocol, target order and each
 * recipient's certificate, checkpoint and ciphertext digest.  Pins advance
 * one target at a time.
 */
class NativeOutgoingQueue internal constructor(private val stores: NativeMessagingVaults) {
    /**
     * Captured once at construction. It is used for the own-device checks, as the account, device
     * and epoch written into every job record, and to register the prepare state ids.
     */
    private val local = stores.localMessagingScope()

    /**
     * The context id is inserted unchanged. When the index is decoded, ids are limited to 32 ASCII
     * bytes.
     */
    private fun jobId(context: NativeOutgoingContext) =
        "outgoing/job/${context.id}"

    /**
     * Decodes the index layout: magic, version 1, a count, then that many id/conversation/protocol
     * triples. A missing record is an empty queue, and any malformed content becomes
     * NativeOutgoingRejected.
     */
    private fun index(state: NativeVaultTransaction): List<NativeOutgoingContext> {
        // Reads a length-prefixed field that must round-trip as ASCII.
        fun ByteBuffer.indexText(max: Int): String {
            val length = int
            // The length prefix must be 1..max and must fit in the bytes left, so a forged length
            // cannot over-read or allocate beyond the buffer.
            require(length in 1..max && length <= remaining())
            val raw = ByteArray(length)
            get(raw)
            val text = String(raw, Charsets.US_ASCII)
            // Bytes at or above 0x80 decode to a replacement character and re-encode as '?', so
            // this round-trip comparison fails for any non-ASCII field.
            require(MessageDigest.isEqual(raw, text.toByteArray(Charsets.US_ASCII)))
            return text
        }

        val bytes = state[INDEX] ?: return emptyList()
        return try {
            val input = ByteBuffer.wrap(bytes)
            // The 12-byte minimum is the three header ints. The record is capped at 1 MiB.
            require(bytes.size in 12..(1 shl 20) && input.int == INDEX_MAGIC && input.int == 1)
            val count = input.int
            // Bounding the count by the bytes left per entry stops a forged count from allocating
            // a large list before the reads fail. For example, 460 remaining bytes allow at most
            // 10 entries.
            require(count in 0..MAX_PENDING_JOBS && count <= input.remaining() / 46)
            List(count) {
                NativeOutgoingContext(
                    input.indexText(32),
                    input.indexText(128),
                    input.indexText(64)
                )
            }.also {
                // Ids must be unique, and every byte must be consumed, so trailing data is
                // rejected.
                require(it.map(NativeOutgoingContext::id).toSet().size == it.size &&
                    !input.hasRemaining())
            }
        } catch (e: Exception) {
            throw NativeOutgoingRejected()
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Re-encodes the whole index in the layout that index reads. Callers pass the complete new
     * list, so removing or adding a job rewrites the record.
     */
    private fun saveIndex(state: NativeVaultTransaction, contexts: List<NativeOutgoingContext>) {
        require(contexts.size <= MAX_PENDING_JOBS &&
            contexts.map(NativeOutgoingContext::id).toSet().size == contexts.size)
        val encoded = contexts.map {
            listOf(it.id, it.conversation, it.protocol)
        }
        val output = ByteBuffer.allocate(
            12 + encoded.sumOf { fields -> fields.sumOf { 4 + it.length } })
        output.putInt(INDEX_MAGIC)
        output.putInt(1)
        output.putInt(contexts.size)
        encoded.forEach { fields -> fields.forEach { output.putText(it) } }
        // The buffer was allocated to the exact size, so its backing array is the full encoding.
        // It is wiped once put returns or throws.
        val bytes = output.array()
        try {
            state.put(INDEX, bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun ByteBuffer.putText(value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        putInt(bytes.size)
        put(bytes)
    }

    /**
     * Read-only transaction over the index alone. It does not open any job record.
     */
    fun pendingContexts(): List<NativeOutgoingContext> {
        stores.requireActive()
        return stores.messageState.transaction(setOf(INDEX)) { index(it) }
    }

    /**
     * Returns targets whose pin is not done. job also checks that the index still lists this
     * context.
     */
    fun pendingTargets(context: NativeOutgoingContext): Set<NativeOutgoingTarget> {
        stores.requireActive()
        return stores.messageState.transaction(setOf(INDEX, jobId(context))) { state ->
            job(context, state).pins.filterNot(Pin::done).map(Pin::target).toSet()
        }
    }

    internal fun prepareProtectedPublication(
        context: NativeOutgoingContext,
        approved: NativeProtectedBindings
    ): NativeProtectedPublicationSnapshot {
        // Only this protocol is accepted here. The approved bindings must belong to this device's
        // scope and to the job's conversation.
        require(context.protocol == "pearl-shared-native-ratchet-draft2" &&
            approved.local == local &&
            approved.conversation == context.conversation)
        // The trust revision is sampled before the bindings are checked.
        val trustRevision = stores.peers.snapshotRevision()
        approved.requireCurrent(stores)
        require(NativeProtectedBindingCatalog(stores).current(
            context.conversation,
            approved.peer
        ).bindings == approved.bindings)
        // Maps each peer target to its binding. The insertion order follows the approved bindings.
        val targets = linkedMapOf<NativeOutgoingTarget, NativeRatchetBinding>()
        approved.bindings.forEach { binding ->
            val matches = listOf(binding.initiator, binding.responder)
                .filter {
                    it.scope.account == local.account &&
                        it.device == local.device &&
                        it.scope.epoch == local.epoch &&
                        it.scope.realm == local.realm
                }
            // Exactly one side of each binding must be this device, and group bindings are
            // refused, so every binding is a strict pair.
            require(matches.size == 1 && binding.groupAuthority == null)
            val other =
                if (binding.initiator == matches.single()) binding.responder
                else binding.initiator
            targets[NativeOutgoingTarget(other.scope, other.device)] = binding
        }
        // If two bindings named the same peer target, the map would collapse them and this size
        // check fails.
        require(targets.size == approved.bindings.size)
        val barrierId = NativeProtectedPublicationManifest.record(context)
        // Covers the index, the job, the barrier and every target envelope. The sent ratchet
        // record is read through the history set.
        val protectedIds = setOf(INDEX, jobId(context), barrierId) +
            targets.keys.map { envelopeId(context, it) }
        val sentId = "ratchet/sent/${context.id}"
        return stores.peers.messagingTransaction(
            targets.keys.map { it.scope.account }.toSet() + local.account,
            protectedIds,
            setOf(sentId),
            expectedPeerRevision = trustRevision
        ) { rosters, state, transaction ->
            val ratchet = requireNotNull(transaction)[sentId]
                ?: throw NativeProtectedBindingTransitionRequired()
            try {
                NativeProtectedPayload.decode(ratchet).use {
                    require(it.kind == NativeProtectedPayload.Kind.TEXT)
                }
            } finally {
                ratchet.fill(0)
            }
            val job = job(context, state)
            // A job may carry only one kind of publication. Its pinned targets must equal the
            // binding targets exactly.
            require(job.publication == null && job.pins.size == targets.size)
            require(job.pins.map { it.target }.toSet() == targets.keys)
            // Both sides of every binding must match the current roster scope, revision, roster
            // digest and certificate digest recorded in that binding.
            targets.values.forEach { binding ->
                listOf(binding.initiator, binding.responder).forEach { expected ->
                    val roster = rosters[expected.scope.account]
                        ?: throw NativePeerUnverified()
                    val certificate = roster.device(expected.device)
                        ?: throw NativePeerUnverified()
                    require(roster.scope == expected.scope &&
                        roster.revision == expected.rosterRevision &&
                        NativeWire.hex(roster.digest()) == expected.roster &&
                        NativeWire.hex(certificate.digest()) == expected.certificate)
                }
            }
            // Each pin's certificate and checkpoint digests must still match the current rosters.
            // The snapshots carry those digests as hex, together with size and done state.
            val targetSnapshots = job.pins.map {
                val roster = rosters.getValue(it.target.scope.account)
                require(NativeRatchetCrypto.same(certificate(rosters, it.target).digest(), it.certificate) &&
                    NativeRatchetCrypto.same(NativePeerTrust.checkpoint(roster), it.checkpoint))
                NativeProtectedPublicationTarget(
                    it.target,
                    NativeWire.hex(it.certificate),
                    NativeWire.hex(it.checkpoint),
                    NativeWire.hex(it.ciphertext),
                    it.size,
                    it.done
                )
            }
            val barrier = state[barrierId]
            // If a barrier exists, the stored manifest is reused, so repeating this call does not
            // rebuild it.
            val manifest = if (barrier != null) {
                try {
                    NativeProtectedPublicationManifest.decode(barrier)
                } finally {
                    barrier.fill(0)
                }
            } else {
                // complete deletes a target's envelope, so a manifest can be built only while no
                // pin is done. The lambda throws its own exception instead of
                // IllegalArgumentException, and the same idiom appears in later checks.
                require(job.pins.none(Pin::done)) {
                    throw NativeProtectedPublicationMissingCiphertext()
                }
                val ciphertexts = linkedMapOf<NativeOutgoingTarget, ByteArray>()
                try {
                    job.pins.forEach { pin ->
                        val ciphertext = state[envelopeId(context, pin.target)]
                            ?: throw NativeOutgoingRejected()
                        ciphertexts[pin.target] = ciphertext
                        // Each envelope must still match its pinned size and SHA-256 digest before
                        // it enters the manifest.
                        require(ciphertext.size == pin.size &&
                            NativeRatchetCrypto.same(digest(ciphertext), pin.ciphertext))
                    }
                    NativeProtectedPublicationManifest.create(
                        approved,
                        context,
                        ciphertexts,
                        targetSnapshots
                    ).also {
                        val encoded = it.encoded()
                        try {
                            state.put(barrierId, encoded)
                        } finally {
                            encoded.fill(0)
                        }
                    }
                } finally {
                    // Wipes every ciphertext read from state, including when creation or storage
                    // fails part-way.
                    ciphertexts.values.forEach { it.fill(0) }
                }
            }
            // Applies to both the stored and the new manifest. A barrier written for other
            // bindings or another context is refused.
            require(manifest.context == context)
            manifest.requireApproved(approved)
            NativeProtectedPublicationSnapshot(manifest, targetSnapshots)
        }
    }

    /**
     * The target's root context for a fixed scope label is hashed with SHA-256 and written as 64
     * lowercase hex characters. Formatter adds 256 to a negative Byte, so each byte becomes
     * exactly two digits.
     */
    private fun envelopeId(context: NativeOutgoingContext, target: NativeOutgoingTarget) =
        "outgoing/envelope/${context.id}/${digest(NativeVaultScope(
            target.scope.account,
            target.device,
            "message-state-d1",
            target.scope.epoch,
            target.scope.realm
        ).rootContext()).joinToString("") { "%02x".format(it) }}"

    private fun certificate(
        rosters: Map<String, NativeDeviceRoster>,
        target: NativeOutgoingTarget
    ): NativeDeviceCertificate {
        // A missing roster, a scope mismatch or an unknown device all raise
        // NativeOutgoingUnavailable.
        val roster = rosters[target.scope.account] ?: throw NativeOutgoingUnavailable()
        require(roster.scope == target.scope) { throw NativeOutgoingUnavailable() }
        return roster.device(target.device) ?: throw NativeOutgoingUnavailable()
    }

    /**
     * Atomically pins one text plus all final recipient devices and their
     * separately encoded ciphertexts.
     */
    fun enqueue(
        context: NativeOutgoingContext,
        stateIds: Map<NativeOutgoingTarget, String>,
        historyIds: Set<String> = emptySet(),
        operationLease: NativeVaultLease? = null,
        publication: NativeOutgoingPublication? = null,
        prepare: (
            Map<NativeOutgoingTarget, NativeDeviceCertificate>,
            NativeVaultTransaction,
            NativeVaultTransaction?
        ) -> Map<NativeOutgoingTarget, ByteArray>
    ) = enqueueChecked(
        context,
        stateIds,
        historyIds,
        operationLease,
        publication,
        expectedPeerRevision = null,
        prepare = prepare
    )

    /**
     * Additionally rejects an enqueue whose selected peer authority is not the
     * exact revision given in [expectedPeerRevision].
     */
    fun enqueue(
        context: NativeOutgoingContext,
        stateIds: Map<NativeOutgoingTarget, String>,
        historyIds: Set<String> = emptySet(),
        operationLease: NativeVaultLease? = null,
        publication: NativeOutgoingPublication? = null,
        expectedPeerRevision: NativePeerTrustRevision,
        prepare: (
            Map<NativeOutgoingTarget, NativeDeviceCertificate>,
            NativeVaultTransaction,
            NativeVaultTransaction?
        ) -> Map<NativeOutgoingTarget, ByteArray>
    ) = enqueueChecked(
        context,
        stateIds,
        historyIds,
        operationLease,
        publication,
        expectedPeerRevision,
        prepare
    )

    /**
     * Both enqueue overloads end here; the first passes a null revision. Keys of stateIds are the
     * targets, and values are the records that prepare must write for each target.
     */
    private fun enqueueChecked(
        context: NativeOutgoingContext,
        stateIds: Map<NativeOutgoingTarget, String>,
        historyIds: Set<String>,
        operationLease: NativeVaultLease?,
        publication: NativeOutgoingPublication?,
        expectedPeerRevision: NativePeerTrustRevision?,
        prepare: (
            Map<NativeOutgoingTarget, NativeDeviceCertificate>,
            NativeVaultTransaction,
            NativeVaultTransaction?
        ) -> Map<NativeOutgoingTarget, ByteArray>
    ) {
        val stateMap = stateIds.toMap()
        // Allows 1..512 targets. No two targets may share a state record.
        require(stateMap.size in 1..512 && stateMap.values.toSet().size == stateMap.size)
        stateMap.values.forEach {
            // Keeping prepare records out of the outgoing/ prefix stops them from colliding with
            // the index, job or envelope records.
            require(!it.startsWith("outgoing/"))
            local.recordContext(it)
        }
        val targets = stateMap.keys
        publication?.requireContext(context)
        // A publication supplies its own peer revision. If the caller also gives one, both must
        // encode identically, and the transaction uses the publication's revision first.
        val pairConfirmation = publication?.let {
            NativePeerTrustRevision.decode(
                it.peerRevision
            )
        }
        if (pairConfirmation != null && expectedPeerRevision != null) {
            require(pairConfirmation.encoded() == expectedPeerRevision.encoded())
        }
        // Targets must share this device's realm and must not be this device itself.
        require(
            targets.all {
                it.scope.realm == local.realm &&
                        !(it.scope.account == local.account && it.device == local.device)
            }
        )
        val ciphertextStates = stateMap.values.toSet()
        // Shadows the parameter: the transaction covers the prepare records, the index, the job,
        // every envelope and any publication preparation records.
        val stateIds = ciphertextStates + setOf(INDEX, jobId(context)) +
                targets.map { envelopeId(context, it) } +
                (publication?.preparationRecords() ?: emptySet())
        stores.peers.messagingTransaction(
            targets.map { it.scope.account }.toSet(),
            stateIds,
            historyIds,
            operationLease,
            pairConfirmation ?: expectedPeerRevision
        ) { rosters, state, transaction ->
            val contexts = index(state)
            val existing = state[jobId(context)]
            // An existing job record is decoded only to validate it, then always raises
            // NativeVaultConflict. If that record is malformed, decode raises
            // NativeOutgoingRejected first.
            if (existing != null) {
                try {
                    decode(context, existing)
                } finally {
                    existing.fill(0)
                }
                throw NativeVaultConflict()
            }
            // An index entry without a job record is inconsistent and raises
            // NativeOutgoingRejected.
            if (contexts.any { it.id == context.id }) throw NativeOutgoingRejected()
            // At most 511 jobs may be pending. With 510 indexed, one more is accepted, and the
            // next one raises NativeOutgoingCapacity.
            require(contexts.size < MAX_PENDING_JOBS) { throw NativeOutgoingCapacity() }
            // A leftover envelope for any target is wiped and refused, so an enqueue never
            // overwrites ciphertext.
            targets.forEach { target ->
                state[envelopeId(context, target)]?.let {
                    it.fill(0)
                    throw NativeOutgoingRejected()
                }
            }
            val certificates = targets.associateWith { certificate(rosters, it) }
            // prepare receives each target's current certificate plus both transactions, and must
            // return ciphertext for exactly the same targets.
            val ciphertexts = prepare(certificates, state, transaction)
            require(ciphertexts.keys == targets)
            var declared = 0L
            val pins = targets.map { target ->
                val stateId = stateMap.getValue(target)
                // prepare must have changed each target's state record in this transaction,
                // leaving it non-empty.
                require(state.changed(stateId))
                val prepared = state[stateId] ?: throw NativeOutgoingRejected()
                try {
                    require(prepared.isNotEmpty())
                } finally {
                    prepared.fill(0)
                }
                val ciphertext = requireNotNull(ciphertexts[target])
                // Each ciphertext is capped at 1 MiB and the whole job at 16 MiB. Sixteen 1 MiB
                // ciphertexts fill the limit, and a seventeenth fails.
                require(ciphertext.size in 1..MAX_VALUE)
                declared += ciphertext.size
                require(declared <= 16 shl 20)
                // The copy is stored and then wiped, so the caller's array is neither retained nor
                // cleared here.
                val owned = ciphertext.copyOf()
                try {
                    state.put(envelopeId(context, target), owned)
                    // The pin stores the certificate digest, the roster checkpoint, the SHA-256 of
                    // the stored ciphertext and its size. done starts false.
                    Pin(
                        target,
                        certificates.getValue(target).digest(),
                        NativePeerTrust.checkpoint(rosters.getValue(target.scope.account)),
                        digest(owned),
                        owned.size
                    )
                } finally {
                    owned.fill(0)
                }
            }
            val job = Job(context, System.currentTimeMillis(), pins, publication)
            val encoded = encode(job)
            try {
                state.put(jobId(context), encoded)
            } finally {
                encoded.fill(0)
            }
            // The index entry is written last, in the same transaction as the job and its
            // envelopes.
            saveIndex(state, contexts + context)
        }
    }

    /**
     * A missing job record raises NativeOutgoingRejected if the index still lists it, otherwise
     * NativeOutgoingUnavailable.
     */
    private fun job(context: NativeOutgoingContext, state: NativeVaultTransaction): Job {
        val bytes = state[jobId(context)]
            ?: return if (index(state).any { it.id == context.id }) {
                throw NativeOutgoingRejected()
            } else throw NativeOutgoingUnavailable()
        return try {
            decode(context, bytes).also {
                // A job stays indexed exactly while some target is still pending.
                val indexed = index(state).singleOrNull { item -> item.id == context.id }
                // A job with a pending pin must be indexed under an equal context. A finished job
                // must not be indexed at all.
                if (it.pins.any { pin -> !pin.done }) {
                    require(indexed == context)
                } else require(indexed == null)
            }
        } catch (error: NativeVaultLocked) {
            // A locked vault passes through unchanged. Every other failure becomes
            // NativeOutgoingRejected.
            throw error
        } catch (e: Exception) {
            throw NativeOutgoingRejected()
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Revalidates one target and returns its pin with a fresh copy of the ciphertext, which the
     * caller must wipe.
     */
    private fun current(
        context: NativeOutgoingContext,
        target: NativeOutgoingTarget,
        rosters: Map<String, NativeDeviceRoster>,
        state: NativeVaultTransaction,
        publication: NativeOutgoingPublication?
    ): Pair<Pin, ByteArray> {
        val job = job(context, state)
        // The caller reads the publication in an earlier transaction. If it changed since then,
        // this check refuses the target.
        require(job.publication == publication)
        publication?.requirePublished(state)
        val pin = job.pins.singleOrNull { it.target == target } ?: throw NativeOutgoingUnavailable()
        // Completed targets are no longer deliverable, and their envelope is gone.
        if (pin.done) throw NativeOutgoingUnavailable()
        require(MessageDigest.isEqual(certificate(rosters, target).digest(), pin.certificate)) {
            throw NativeOutgoingUnavailable()
        }
        val ciphertext = state[envelopeId(context, target)] ?: throw NativeOutgoingRejected()
        return try {
            require(ciphertext.size == pin.size && MessageDigest.isEqual(digest(ciphertext), pin.ciphertext))
            pin to ciphertext.copyOf()
        } catch (e: Exception) {
            // A stored ciphertext that no longer matches its pin is rejected.
            throw NativeOutgoingRejected()
        } finally {
            ciphertext.fill(0)
        }
    }

    fun pending(
        context: NativeOutgoingContext,
        target: NativeOutgoingTarget
    ): NativeOutgoingDelivery {
        // Read in its own transaction first, so its barrier record and peer revision can scope the
        // main transaction.
        val publication = publication(context)
        val (pin, ciphertext) = stores.peers.messagingTransaction(
            setOf(target.scope.account),
            setOf(INDEX, jobId(context), envelopeId(context, target)) +
                    setOfNotNull(publication?.barrierRecord),
            expectedPeerRevision =
                publication?.let { NativePeerTrustRevision.decode(it.peerRevision) }
        ) { rosters, state, _ ->
            current(context, target, rosters, state, publication)
        }
        return try {
            // Hands the ciphertext to a delivery owned by message state, then wipes the local
            // copy.
            stores.messageState.own(
                NativeOutgoingDelivery(
                    this,
                    context,
                    target,
                    pin.certificate,
                    pin.checkpoint,
                    ciphertext
                )
            )
        } finally {
            ciphertext.fill(0)
        }
    }

    /** Rechecks all authorities immediately before an irreversible socket write. */
    internal fun requireDeliverable(delivery: NativeOutgoingDelivery) {
        // requireOpen is checked before, inside and after the transaction, so a delivery closed
        // during the recheck is still refused.
        delivery.requireOpen()
        val publication = publication(delivery.context)
        stores.peers.messagingTransaction(
            setOf(delivery.target.scope.account),
            setOf(
                INDEX,
                jobId(delivery.context),
                envelopeId(delivery.context, delivery.target)
            ) + setOfNotNull(publication?.barrierRecord),
            expectedPeerRevision =
                publication?.let { NativePeerTrustRevision.decode(it.peerRevision) }
        ) { rosters, state, _ ->
            val (pin, ciphertext) =
                current(delivery.context, delivery.target, rosters, state, publication)
            try {
                delivery.requireOpen()
                // The delivery must carry the same certificate and ciphertext digests as the
                // current pin.
                require(
                    MessageDigest.isEqual(pin.certificate, delivery.certificateDigest()) &&
                        MessageDigest.isEqual(pin.ciphertext, delivery.ciphertextDigest())
                ) { throw NativeOutgoingUnavailable() }
            } finally {
                ciphertext.fill(0)
            }
        }
        delivery.requireOpen()
    }

    /** Marks one target as sent and removes its ciphertext; the job leaves the index once every target is done. */
    fun complete(
        context: NativeOutgoingContext,
        target: NativeOutgoingTarget,
        expectedCiphertext: ByteArray,
        historyIds: Set<String> = emptySet(),
        update: (NativeVaultTransaction?) -> Unit = {}
    ) = completeChecked(context, target, expectedCiphertext, historyIds, null, update)

    /**
     * Also binds completion to expectedPeerRevision. If the job has a publication, both revisions
     * must encode identically.
     */
    fun complete(
        context: NativeOutgoingContext,
        target: NativeOutgoingTarget,
        expectedCiphertext: ByteArray,
        historyIds: Set<String> = emptySet(),
        expectedPeerRevision: NativePeerTrustRevision,
        update: (NativeVaultTransaction?) -> Unit = {}
    ) = completeChecked(
        context,
        target,
        expectedCiphertext,
        historyIds,
        expectedPeerRevision,
        update
    )

    /**
     * expectedCiphertext is the 32-byte SHA-256 pinned for the target. It returns false when the
     * target was already done, and true when this call marked it.
     */
    private fun completeChecked(
        context: NativeOutgoingContext,
        target: NativeOutgoingTarget,
        expectedCiphertext: ByteArray,
        historyIds: Set<String>,
        expectedPeerRevision: NativePeerTrustRevision?,
        update: (NativeVaultTransaction?) -> Unit
    ): Boolean {
        require(expectedCiphertext.size == 32)
        val expected = expectedCiphertext.copyOf()
        val publication = publication(context)
        val publicationRevision =
            publication?.let { NativePeerTrustRevision.decode(it.peerRevision) }
        if (publicationRevision != null && expectedPeerRevision != null) {
            require(publicationRevision.encoded() == expectedPeerRevision.encoded())
        }
        return stores.peers.messagingTransaction(
            setOf(target.scope.account),
            setOf(INDEX, jobId(context), envelopeId(context, target)) +
                    setOfNotNull(publication?.barrierRecord),
            historyIds,
            expectedPeerRevision = publicationRevision ?: expectedPeerRevision
        ) { rosters, state, transaction ->
            val job = job(context, state)
            require(job.publication == publication)
            publication?.requirePublished(state)
            val pin = job.pins.singleOrNull { it.target == target }
                ?: throw NativeOutgoingUnavailable()
            // The digest is checked before the done flag, so a mismatched digest raises
            // NativeOutgoingUnavailable even for a finished target.
            require(MessageDigest.isEqual(expected, pin.ciphertext)) { throw NativeOutgoingUnavailable() }
            // A repeat call for a done target changes nothing and skips update.
            if (pin.done) return@messagingTransaction false
            // Revalidates the pinned authority and ciphertext before marking the target done.
            val pinnedCiphertext =
                current(context, target, rosters, state, publication).second
            pinnedCiphertext.fill(0)
            val advanced = job.copy(
                pins = job.pins.map { if (it.target == target) it.copy(done = true) else it }
            )
            val encoded = encode(advanced)
            try {
                state.put(jobId(context), encoded)
            } finally {
                encoded.fill(0)
            }
            // Removing the envelope after marking the pin is why prepareProtectedPublication
            // cannot later build a manifest.
            state.remove(envelopeId(context, target))
            // While any target is pending, the job stays indexed, which keeps the invariant that
            // job checks.
            if (advanced.pins.any { !it.done }) {
                update(transaction)
                return@messagingTransaction true
            }
            // The last completed target removes the job from the index. Its job record stays, with
            // every pin marked done.
            val remaining = index(state).filterNot { it.id == context.id }
            saveIndex(state, remaining)
            // update runs inside the same transaction, after the queue writes, in both branches.
            update(transaction)
            true
        }
    }

    /**
     * Delegates to message state, which owns deliveries created by pending.
     */
    internal fun forget(delivery: NativeOutgoingDelivery) {
        stores.messageState.forget(delivery)
    }

    /**
     * A standalone read of the job's publication. The later transaction rechecks it through
     * current or completeChecked.
     */
    private fun publication(context: NativeOutgoingContext) =
        stores.messageState.transaction(setOf(INDEX, jobId(context))) {
            job(context, it).publication
        }

    private fun encode(job: Job): ByteArray {
        // The sender's account and device are written with every job. decode rejects a record
        // written for another local identity.
        val strings = listOf(local.account, local.device, job.context.id, job.context.conversation, job.context.protocol)
        val targets = job.pins.map { listOf(it.target.scope.account, it.target.device) }
        val pairBytes = job.publication?.encoded()
        // Header: magic, version, epoch, timestamp and pin count.
        val size = 28 + strings.sumOf { 4 + it.length } + job.pins.indices.sumOf { index ->
            targets[index].sumOf { 4 + it.length } + 8 + 32 * 3 + 4 + 1
        } + 4 + (pairBytes?.size ?: 0)
        require(size <= MAX_VALUE && job.at >= 0)
        val output = ByteBuffer.allocate(size)
        output.putInt(JOB_MAGIC)
        // Always writes version 2, which carries the publication length field.
        output.putInt(2)
        output.putLong(local.epoch)
        output.putLong(job.at)
        strings.forEach { output.putText(it) }
        output.putInt(job.pins.size)
        job.pins.forEachIndexed { index, pin ->
            targets[index].forEach { output.putText(it) }
            output.putLong(pin.target.scope.epoch)
            output.put(pin.certificate)
            output.put(pin.checkpoint)
            output.put(pin.ciphertext)
            output.putInt(pin.size)
            output.put((if (pin.done) 1 else 0).toByte())
        }
        // A zero length stands for no publication.
        output.putInt(pairBytes?.size ?: 0)
        pairBytes?.let { output.put(it) }
        return output.array()
    }

    /**
     * Reads both versions. The epoch, account and device must match this device, and the stored
     * context must equal the requested one.
     */
    private fun decode(context: NativeOutgoingContext, bytes: ByteArray): Job {
        // Reads a length-prefixed field that must round-trip as ASCII.
        fun ByteBuffer.text(max: Int): String {
            val length = int
            require(length in 1..max && length <= remaining())
            val raw = ByteArray(length)
            get(raw)
            val text = String(raw, Charsets.US_ASCII)
            require(MessageDigest.isEqual(raw, text.toByteArray(Charsets.US_ASCII)))
            return text
        }

        return try {
            require(bytes.size in 180..MAX_VALUE)
            val input = ByteBuffer.wrap(bytes)
            require(input.int == JOB_MAGIC)
            val version = input.int
            require(version in 1..2 && input.long == local.epoch)
            val at = input.long
            require(at >= 0)
            require(input.text(128) == local.account && input.text(128) == local.device &&
                    NativeOutgoingContext(input.text(32), input.text(128), input.text(64)) == context)
            val count = input.int
            // 119 is the smallest pin: two one-byte texts at 5 bytes each, plus 8 + 96 + 4 + 1. A
            // forged count therefore cannot exceed what the bytes could hold.
            require(count in 1..512 && count <= input.remaining() / 119)
            val pins = List(count) {
                val account = input.text(128)
                val device = input.text(128)
                Pin(
                    NativeOutgoingTarget(
                        NativeRecoveryScope(
                            account,
                            input.long,
                            local.realm
                        ), device
                    ),
                    ByteArray(32).also(input::get),
                    ByteArray(32).also(input::get),
                    ByteArray(32).also(input::get),
                    input.int,
                    input.get().also { require(it in 0..1) } == 1.toByte()
                )
            }
            // Version 1 records carry no publication.
            val publication = if (version != 1) {
                val length = input.int
                if (length != 0) {
                    // A non-empty publication must be 116..144 bytes and must belong to this
                    // context.
                    require(length in 116..144 && length <= input.remaining())
                    ByteArray(length).also(input::get)
                        .let { NativeOutgoingPublication.decode(it) }
                        .also { it.requireContext(context) }
                } else null
            } else null
            // Targets must be unique, sizes must be in range and no bytes may trail.
            require(
                pins.map { it.target }.toSet().size == pins.size &&
                        pins.all { it.size in 1..MAX_VALUE } && !input.hasRemaining()
            )
            Job(context, at, pins, publication)
        } catch (e: Exception) {
            throw NativeOutgoingRejected()
        }
    }

    /**
     * Data-class equality compares the ByteArray fields by identity, so the code compares digests
     * with MessageDigest.isEqual or NativeRatchetCrypto.same. encode writes each digest as 32
     * bytes, and decode reads back 32.
     */
    private data class Pin(
        val target: NativeOutgoingTarget,
        val certificate: ByteArray,
        val checkpoint: ByteArray,
        val ciphertext: ByteArray,
        val size: Int,
        val done: Boolean = false
    )

    /**
     * at is the wall-clock time in milliseconds when the job was enqueued.
     */
    private data class Job(
        val context: NativeOutgoingContext,
        val at: Long,
        val pins: List<Pin>,
        val publication: NativeOutgoingPublication? = null
    )

    companion object {
        private const val INDEX = "outgoing/index"
        private const val INDEX_MAGIC = 0x504F4931
        private const val JOB_MAGIC = 0x504F5131
        /**
         * Caps pending jobs in both index encoding and enqueue.
         */
        private const val MAX_PENDING_JOBS = 511
        /**
         * Used both as the record size limit and as the per-ciphertext limit.
         */
        private const val MAX_VALUE = 1 shl 20

        /**
         * Creates a new SHA-256 instance per call, so there is no digest state shared between
         * calls.
         */
        private fun digest(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)
    }
}
