package app.zenberex.shell.security

class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val local: NativeVaultScope,
) {
    sealed class Received {
        data class Opened(val record: NativeRatchet3Record, val payload: NativeRatchet3Payload, val retries: Int) : Received()

        data class Failed(val retry: NativeRatchet3Payload.Retry, val generation: Int) : Received()

        data object Duplicate : Received()

        data object Refused : Received()

        data object Wait : Received()
    }

    private data class OutgoingStart(
        val packet: ByteArray,
        val directoryBytes: ByteArray?,
        val entry: NativeRatchet3Entry,
        val jobId: String,
        val state: NativeVaultTransaction,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OutgoingStart) return false
            // Array properties are compared and hashed by content, because the generated data
            // class members would compare ByteArray by identity. Two null directoryBytes count as
            // equal and hash to 0.
            return packet.contentEquals(other.packet) && directoryBytes.contentEquals(other.directoryBytes) && entry == other.entry && jobId == other.jobId && state == other.state
        }

        override fun hashCode(): Int {
            var result = packet.contentHashCode()
            result = 31 * result + (directoryBytes?.contentHashCode() ?: 0)
            result = 31 * result + entry.hashCode()
            result = 31 * result + jobId.hashCode()
            result = 31 * result + state.hashCode()
            return result
        }
    }

    /**
     * Lightweight presence is signed inside the same ratchet envelope but uses
     * the ephemeral channel, so it does not become part of durable history.
     */
    fun sendPresence(
        conversation: String,
        account: String,
        device: String,
        presence: NativeRatchet3Presence,
        lease: NativeVaultLease,
    ): NativeRatchet3Send.Ephemeral = addressablePayload(account, device, presence, Role.EPHEMERAL, lease) { directory, bytes, plaintext, _ ->
        val encoded = presence.encoded()
        try {
            // The closure refuses to send unless the plaintext it is given equals the presence
            // encoding. The encoded copy is zeroed even when the check throws.
            if (plaintext contentEquals encoded) Unit else throw NativeRatchetRejected()
        } finally {
            encoded.fill(0)
        }
        // The record id is built from account and device only, not from the presence content.
        NativeRatchet3Send.Ephemeral(
            NativeRatchet3Record.ephemeralId(conversation),
            NativeRatchet3Record(conversation, stableId("presence", account, device), local.account, local.pseudonym, presence.sentAt, bytes).encoded(),
            directory,
        )
    }

    fun sendReceipt(
        conversation: String,
        account: String,
        device: String,
        payload: NativeRatchet3Payload,
        lease: NativeVaultLease,
    ): NativeRatchet3Send {
        // Unlike ordered application messages, receipts represent different
        // devices' independent receive events.  Carry their peer in the
        // deterministic operation id so one receipt can never be destroyed or
        // mistaken for another peer's receipt.
        val binding = when (payload) {
            is NativeRatchet3Payload.Receipt ->
                stableId("receipt", payload.binding().hex(), account, device)

            is NativeRatchet3Payload.Retry ->
                stableId("retry", payload.binding().hex(), account, device)

            else -> throw NativeRatchetRejected()
        }
        val jobId = NativeRatchet3Job.id(binding)
        // U+001F separates the four fields so neighbouring values cannot run together; for
        // example, accounts "ab" + "c" and "a" + "bc" give different keys. The same key is rebuilt
        // in the creating transaction, so both transactions cover the same pair of keys.
        val top = "messaging.receipt-jobs.v1" + '\u001F'.toString() + local.account + '\u001F'.toString() + local.device + '\u001F'.toString() + account + '\u001F'.toString() + device
        val existing = stores.messageState.transaction(setOf(top, jobId), emptySet(), lease) { state ->
            state.get(jobId)
        }
        if (existing != null) {
            try {
                val job = NativeRatchet3Job.decode(existing)
                // A job found under this id must belong to the same conversation and binding, or
                // the request is rejected.
                if (
                    job.conversation != conversation ||
                    !job.binding.sameBytes(binding)
                ) {
                    throw NativeRatchetRejected()
                }
                // An existing job is never sent again here. It is reported as Queued while any
                // target is still ACTIVE, and as Uncertain otherwise.
                val active = job.targets.any { it.status == NativeRatchet3Status.ACTIVE }
                return if (active) {
                    NativeRatchet3Send.Queued(job)
                } else {
                    NativeRatchet3Send.Uncertain(job)
                }
            } finally {
                // The stored bytes are zeroed on every path, including a rejection.
                existing.fill(0)
            }
        }
        val result = addressablePayload(account, device, payload, Role.DURABLE, lease) { directory, bytes, plaintext, event ->
            val encoded = payload.encoded()
            try {
                if (plaintext contentEquals encoded) Unit else throw NativeRatchetRejected()
            } finally {
                encoded.fill(0)
            }
            val top = "messaging.receipt-jobs.v1" + '\u001F'.toString() + local.account + '\u001F'.toString() + local.device + '\u001F'.toString() + account + '\u001F'.toString() + device
            val create = stores.messageState.transaction(setOf(top, jobId), emptySet(), lease) { state ->
                val bs = state.get(jobId)
                try {
                    // existing is always null here, because a stored job returns early above. So
                    // this check passes only while the job id is still unused. A job created by
                    // another writer since the first read raises NativeVaultConflict instead of
                    // being overwritten.
                    if (bs contentEquals existing) Unit else throw NativeVaultConflict()
                } finally {
                    bs?.fill(0)
                }
                val created = try {
                    NativeRatchet3Job.create(
                        conversation,
                        local.account,
                        local.device,
                        binding,
                        NativeRatchet3Program.features(NativeRatchet3Dialect.ORDERED_DOUBLE_RATCHET_V1),
                        listOf(
                            NativeRatchet3Target(
                                binding = event.binding.encoded(),
                                account = account,
                                device = device,
                                status = NativeRatchet3Status.ACTIVE,
                                attempted = event.startedAt,
                                changed = event.startedAt,
                            ),
                        ),
                        event.startedAt,
                        table = event.table,
                    )
                } finally {
                    // The table is cleared whether or not create throws.
                    event.table?.clear()
                }
                state.put(jobId, created.encoded())
                NativeRatchet3Send.Sent(
                    NativeRatchet3Record(conversation, binding, local.account, local.pseudonym, event.startedAt, payload.encoded()),
                    listOf(NativeRatchet3PeerEnvelope(account, device, event.binding.encoded(), bytes, event.startedAt)),
                    0,
                    created,
                    event.startedAt,
                )
            }
            create
        }
        return when (result) {
            is NativeRatchet3Send.Sent -> result

            is NativeRatchet3Send.Queued -> {
                // For Queued or Uncertain, the stored job is read again so the caller gets the
                // persisted copy. A missing job makes requireNotNull throw.
                val stored = stores.messageState.ordinaryRead(setOf(top), lease) { state ->
                    state.get(jobId)
                }
                try {
                    val bytes = requireNotNull(stored)
                    NativeRatchet3Send.Queued(NativeRatchet3Job.decode(bytes))
                } finally {
                    stored?.fill(0)
                }
            }

            is NativeRatchet3Send.Uncertain -> {
                val stored = stores.messageState.ordinaryRead(setOf(top), lease) { state ->
                    state.get(jobId)
                }
                try {
                    val bytes = requireNotNull(stored)
                    NativeRatchet3Send.Uncertain(NativeRatchet3Job.decode(bytes))
                } finally {
                    stored?.fill(0)
                }
            }

            // Depleted and Wait pass through unchanged. Any other variant, such as Ephemeral, is
            // rejected.
            NativeRatchet3Send.Depleted,
            NativeRatchet3Send.Wait,
            -> result

            else -> throw NativeRatchetRejected()
        }
    }

    private fun receiveFailed(now: Long, binding: NativeRatchetBinding, messageId: String, generation: Int): Received.Failed =
        Received.Failed(NativeRatchet3Payload.Retry(now, binding.digest(), listOf(messageId)), generation)

    private fun readStart(
        directoryId: String,
        replayKey: String,
        state: NativeVaultTransaction,
    ): Triple<ByteArray?, ByteArray?, List<BundleIndex>> =
        Triple(state.get(directoryId), state.get(replayKey), readBundles(state))

    /**
     * The one-time lookup runs only when oneTimeId is given; otherwise the second value is null.
     */
    private fun readBundle(
        index: BundleIndex,
        oneTimeId: String?,
        state: NativeVaultTransaction,
    ): Pair<ByteArray?, ByteArray?> =
        state.get(bundleId(index.id)) to oneTimeId?.let { state.get(it) }

    /**
     * Commits the first message of a session started by the peer: the
     * directory and the consumed bundles must be unchanged, and no state may
     * exist yet for the binding.
     */
    private fun commitStart(
        remote: NativeRatchetParty,
        account: String,
        binding: NativeRatchetBinding,
        initiator: Boolean,
        directoryId: String,
        directoryBytes: ByteArray?,
        index: BundleIndex,
        bundles: Pair<ByteArray?, ByteArray?>,
        oneTimeId: String?,
        ratchetState: NativeRatchetState,
        packet: ByteArray,
        now: Long,
        context: NativeRatchetMessageContext,
        messageId: String,
        directory: NativeRatchet3Directory,
        start: NativeRatchet3StartPacket,
        replay: String,
        digest: ByteArray,
        conversation: String,
        device: String,
        recordId: String,
        rosters: Map<String, NativeDeviceRoster>,
        state: NativeVaultTransaction,
        transaction: NativeVaultTransaction?,
    ): Received.Opened {
        // require throws IllegalArgumentException when either party is no longer current, before
        // anything is read or written.
        require(
            NativeRatchet3Policy.current(remote, rosters.getValue(account)) &&
                NativeRatchet3Policy.current(binding.party(initiator), rosters.getValue(local.account)),
        )
        val current = state.get(directoryId)
        try {
            if (!sameBytes(current, directoryBytes)) throw NativeVaultConflict()
        } finally {
            current?.fill(0)
        }
        // A session can start only once per binding. Existing state is zeroed and treated as a
        // conflict.
        val existing = state.get(stateId(binding))
        if (existing != null) {
            existing.fill(0)
            throw NativeVaultConflict()
        }
        // Each consumed bundle entry must still hold the bytes read earlier, and so must the
        // one-time entry when oneTimeId is given. Any change is a conflict rather than a silent
        // reuse.
        for ((id, expected) in listOfNotNull(bundleId(index.id) to bundles.first, oneTimeId?.let { it to bundles.second })) {
            val stored = state.get(id)
            try {
                if (!sameBytes(stored, expected)) throw NativeVaultConflict()
            } finally {
                stored?.fill(0)
            }
        }
        // Decryption runs before any write, so a rejected packet leaves the transaction untouched.
        // A first message must be exactly receive step 1 with nr 1.
        return NativeRatchet.decrypt(ratchetState, packet, now, context).use { received ->
            if (received.messageId != messageId || received.state.receiveStep != 1L || received.state.nr != 1L) {
                throw NativeRatchetRejected()
            }
            val payload = NativeRatchet3Payload.decode(received.plaintext)
            requireAllowed(payload, account)
            val encodedState = received.state.encodeForNativeStorage()
            try {
                state.put(stateId(binding), encodedState)
            } finally {
                encodedState.fill(0)
            }
            // The one-time entry is consumed so it cannot start a second session.
            if (oneTimeId != null) {
                state.remove(oneTimeId)
            }
            val (updated, evicted) = directory.add(
                NativeRatchet3Entry(binding, start.generation, false, now, NativeRatchet3Status.ACTIVE, now, true),
            )
            // Entries evicted by add lose their ratchet state and start record in the same
            // transaction.
            for (entry in evicted) {
                state.remove(stateId(entry.binding))
                state.remove(startId(entry.binding))
            }
            state.put(directoryId, updated.encoded())
            // The digest under the replay key records that this message was accepted.
            state.put(replay, digest)
            val record = NativeRatchet3Record(conversation, messageId, account, device, now, received.plaintext)
            val encodedRecord = record.encoded()
            try {
                // The record goes to the separate transaction, which must be present or
                // requireNotNull throws.
                requireNotNull(transaction).put(recordId, encodedRecord)
            } finally {
                encodedRecord.fill(0)
            }
            Received.Opened(record, payload, 0)
        }
    }

    // Drafts are only accepted from the local account's own devices.
    private fun requireAllowed(payload: NativeRatchet3Payload, account: String) {
        if (payload is NativeRatchet3Payload.Draft && account != local.account) {
            throw NativeRatchet3Rejected()
        }
    }

    private fun commitKnown(
        binding: NativeRatchetBinding,
        entry: NativeRatchet3Entry,
        remote: NativeRatchetParty,
        initiator: Boolean,
        directoryBytes: ByteArray?,
        context: NativeRatchetMessageContext,
        messageId: String,
        packet: ByteArray,
        digest: ByteArray,
        now: Long,
        conversation: String,
        account: String,
        device: String,
        lease: NativeVaultLease,
    ): Received {
        val directoryId = NativeRatchet3Directory.record(conversation, account, device)
        val replay = replayId(binding, messageId)
        val recordId = NativeRatchet3Record.id(conversation, messageId)
        val directory = NativeRatchet3Directory.decode(requireNotNull(directoryBytes))
        // The entry in use is kept even if it has expired.
        val expired = directory.expired(now).filter { it.id != entry.id }
        // The state and start keys of expired entries are declared up front so they can be removed
        // inside the same transaction.
        val keys = setOf(directoryId, replay, stateId(binding), startId(binding)) +
            expired.flatMap { listOf(stateId(it.binding), startId(it.binding)) }
        return try {
            stores.peers.ordinaryTransaction(setOf(account, local.account), keys, setOf(recordId), lease) { rosters, state, transaction ->
                val current = state.get(directoryId)
                try {
                    if (!sameBytes(current, directoryBytes)) throw NativeVaultConflict()
                } finally {
                    current?.fill(0)
                }
                // Both parties are rechecked against the rosters inside the transaction. getValue
                // throws if either roster is absent.
                if (
                    NativeRatchet3Policy.current(remote, rosters.getValue(account)) &&
                    NativeRatchet3Policy.current(binding.party(initiator), rosters.getValue(local.account))
                ) {
                    // A known entry without stored state is refused, not answered with a retry
                    // request.
                    val stored = state.get(stateId(binding)) ?: throw NativeRatchet3Rejected()
                    val ratchetState = try {
                        NativeRatchetState.decodeForNativeStorage(binding, initiator, stored)
                    } finally {
                        stored.fill(0)
                    }
                    ratchetState.use { opened ->
                        NativeRatchet.decrypt(opened, packet, now, context).use { received ->
                            if (received.messageId != messageId) throw NativeRatchetRejected()
                            val payload = NativeRatchet3Payload.decode(received.plaintext)
                            requireAllowed(payload, account)
                            val encodedState = received.state.encodeForNativeStorage()
                            try {
                                state.put(stateId(binding), encodedState)
                            } finally {
                                encodedState.fill(0)
                            }
                            // An initiator's start record is needed only until the first reply
                            // arrives. The entry is marked received below, so this removal happens
                            // once.
                            if (initiator && !entry.received) {
                                state.remove(startId(binding))
                            }
                            for (old in expired) {
                                state.remove(stateId(old.binding))
                                state.remove(startId(old.binding))
                            }
                            val updated = directory.replace(entry.with(received = true))
                            state.put(directoryId, updated.without(expired.map { it.id }.toSet()).encoded())
                            state.put(replay, digest)
                            val record = NativeRatchet3Record(conversation, messageId, account, device, now, received.plaintext)
                            val encodedRecord = record.encoded()
                            try {
                                requireNotNull(transaction).put(recordId, encodedRecord)
                            } finally {
                                encodedRecord.fill(0)
                            }
                            Received.Opened(record, payload, 0)
                        }
                    }
                } else {
                    // A party that is no longer current loses its session.
                    state.remove(stateId(binding))
                    state.remove(startId(binding))
                    state.put(directoryId, directory.without(setOf(entry.id)).encoded())
                    // After the stale entry is dropped, the peer is asked to retry, and the
                    // directory's highest generation is reported with the request.
                    Received.Failed(
                        NativeRatchet3Payload.Retry(now, binding.digest(), listOf(messageId)),
                        directory.highestGeneration(),
                    )
                }
            }
        } catch (e: NativeRatchetTurnRequired) {
            // Only these ratchet errors become results. NativeVaultConflict and every other
            // exception propagate to the caller.
            Received.Wait
        } catch (e: NativeRatchet3Rejected) {
            Received.Refused
        } catch (e: NativeRatchetRejected) {
            Received.Failed(
                NativeRatchet3Payload.Retry(now, binding.digest(), listOf(messageId)),
                directory.highestGeneration(),
            )
        } catch (e: NativeRatchetSessionExhausted) {
            Received.Failed(
                NativeRatchet3Payload.Retry(now, binding.digest(), listOf(messageId)),
                directory.highestGeneration(),
            )
        }
    }

    /**
     * count calls complete for every id without stopping early. The result is how many of those
     * calls returned true.
     */
    fun acknowledge(account: String, device: String, payload: NativeRatchet3Payload.Receipt): Int =
        payload.ids.count { complete(it, account, device) }

    fun retry(
        conversation: String,
        account: String,
        device: String,
        payload: NativeRatchet3Payload.Retry,
        now: Long,
    ): List<String> {
        val directoryId = NativeRatchet3Directory.record(conversation, account, device)
        val binding = hex(payload.binding())
        val jobIds = payload.ids.map { NativeRatchet3Job.id(it) }.toSet()
        return stores.messageState.transaction(setOf(directoryId) + jobIds) { state ->
            val stored = state.get(directoryId) ?: return@transaction emptyList()
            val directory = try {
                NativeRatchet3Directory.decode(stored)
            } finally {
                stored.fill(0)
            }
            val entry = directory.find(binding) ?: return@transaction emptyList()
            // The entry is marked FAILED even if no id passes the filter below. An entry that has
            // already failed keeps its earlier timestamp.
            if (entry.status != NativeRatchet3Status.FAILED) {
                state.put(directoryId, directory.replace(entry.with(NativeRatchet3Status.FAILED, now)).encoded())
            }
            // Returns only the ids still eligible for another attempt. The age limit of 604800000
            // ms is 7 × 86400000, one week.
            payload.ids.filter { id ->
                val bytes = state.get(NativeRatchet3Job.id(id)) ?: return@filter false
                val job = try {
                    NativeRatchet3Job.decode(bytes)
                } finally {
                    bytes.fill(0)
                }
                val target = job.targets.firstOrNull { it.key == NativeRatchet3Policy.key(account, device) }
                // At most two retries, and only for jobs younger than one week.
                job.conversation == conversation &&
                    target != null &&
                    target.binding == binding &&
                    target.retries < 2 &&
                    now - job.created < 604800000L
            }
        }
    }

    private enum class Role { DURABLE, EPHEMERAL }

    companion object
}
