package app.zenberex.shell.security

// This file shows part 4 of 8 of the NativeRatchet3Messaging class. It covers keeping
// a sent message record in the history vault and sending a chunk of ratchet
// messages to the parties, writing the related job, directory and state entries.
// Members used here but declared in other parts of the class:
//   private fun hex(bytes: ByteArray): String
//   private fun party(roster: NativeDeviceRoster, certificate: NativeDeviceCertificate): NativeRatchetParty
//   private fun localParty(): NativeRatchetParty
//   private fun stateId(binding: NativeRatchetBinding): String
//   private fun startId(binding: NativeRatchetBinding): String
//   private fun directoryId(conversation: String, party: NativeRatchetParty): String
//   private fun key(party: NativeRatchetParty): String
//   private fun roster(target: NativeRatchetParty): NativeDeviceRoster
//   private fun context(binding: NativeRatchetBinding, membership: NativeVerifiedMembership?): NativeRatchetMessageContext
//   private fun sameBytes(a: ByteArray?, b: ByteArray?): Boolean
//   private fun readOutbox(transaction: NativeVaultTransaction): List<String>
//   private fun writeOutbox(transaction: NativeVaultTransaction, ids: List<String>)
//   fun current(conversation: String, messageId: String): NativeRatchet3Record
//   class Plan
class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val identity: (ByteArray) -> ByteArray,
    private val local: NativeVaultScope,
) {
    companion object {
        private const val MAX_BATCH: Int = 511
        private const val MAX_RESENDS: Int = 2
        private const val OUTBOX = "ratchet3/outbox"
        /**
         * This is the placeholder for the entry id and digest of a target slot that has not been
         * sent yet.
         */
        private val ZERO = "0".repeat(64)
    }

    class Offer(
        signed: ByteArray,
        val oneTime: NativeRatchet3OneTimeOffer?,
    ) {
        /**
         * The signed bytes are copied in and out, so callers cannot change or wipe the held
         * bundle.
         */
        private val bytes = signed.copyOf()

        fun signed(): ByteArray = bytes.copyOf()
    }

    private fun keep(conversation: String, messageId: String, content: ByteArray, now: Long) {
        val id = NativeRatchet3Record.id(conversation, messageId)
        // Keeping the same message again is allowed only if the conversation and payload match. A
        // different record under the same id fails the require.
        stores.messageHistory.transaction(setOf(id)) { archive ->
            archive.get(id)?.let {
                try {
                    NativeRatchet3Record.decode(it).use { existing ->
                        require(
                            existing.conversation == conversation &&
                                NativeRatchetCrypto.same(existing.payload(), content),
                        )
                    }
                } finally {
                    // The decoded copy is wiped whether or not the check passes.
                    it.fill(0)
                }
            } ?: NativeRatchet3Record(
                conversation,
                messageId,
                local.account,
                local.device,
                now,
                content,
            ).use { record ->
                val encoded = record.encoded()
                try {
                    archive.put(id, encoded)
                } finally {
                    encoded.fill(0)
                }
            }
        }
    }

    private fun sendChunk(
        plan: Plan,
        messageId: String,
        content: ByteArray,
        targets: List<NativeRatchetParty>,
        originalTargets: List<NativeRatchetParty>,
        oneTime: Map<String, Offer>,
        now: Long,
        lease: NativeVaultLease,
        allowExpired: Boolean,
    ): List<NativeRatchet3Item> {
        val self = localParty()
        val initiations = LinkedHashMap<String, NativeRatchet3Start.Initiated>()
        try {
            for (target in targets.filter { it in plan.needBundles }) {
                val offer = oneTime[key(target)] ?: continue
                val targetDevice = roster(target).device(target.device)
                    ?: throw NativeOutgoingUnavailable()
                val bundle = NativeRatchet3SignedBundle.verify(offer.signed(), targetDevice, now)
                // A null directory means none exists yet, so the first generation is 0 + 1 = 1.
                // Otherwise it is one above the highest generation seen.
                val directory = plan.directories.getValue(key(target))?.let(NativeRatchet3Directory::decode)
                initiations[key(target)] = NativeRatchet3Start.initiate(
                    plan.conversation,
                    self,
                    target,
                    plan.membership?.authority?.certificate,
                    (directory?.highestGeneration() ?: 0) + 1,
                    bundle,
                    offer.oneTime,
                    NativeRatchet3Start.identityPoint(targetDevice),
                    identity,
                )
            }
            val directories = targets.associate {
                key(it) to plan.directories.getValue(key(it))?.let(NativeRatchet3Directory::decode)
            }
            val lockIds = buildSet {
                add(NativeRatchet3Job.id(messageId))
                add(OUTBOX)
                targets.forEach { target ->
                    val directory = directories.getValue(key(target))
                    add(directoryId(plan.conversation, target))
                    add(NativeRatchet3Job.item(messageId, target.scope.account, target.device))
                    initiations[key(target)]?.let { initiation ->
                        val entries = directory?.entries.orEmpty()
                        entries.forEach { entry ->
                            add(stateId(entry.binding))
                            add(startId(entry.binding))
                        }
                        add(stateId(initiation.binding))
                        add(startId(initiation.binding))
                    } ?: run {
                        // Without an initiation, the first sendable entry is the one used, so its
                        // state and start ids must be locked.
                        val entry = requireNotNull(directory).sendable().first()
                        add(stateId(entry.binding))
                        add(startId(entry.binding))
                    }
                }
            }
            val historyId = NativeRatchet3Record.id(plan.conversation, messageId)
            val recipientAccounts = targets.map { it.scope.account }
            // Rosters for every recipient account and the local account are loaded, so both ends
            // can be checked against current policy inside the transaction.
            return stores.peers.ordinaryTransaction(
                recipientAccounts.toSet() + local.account,
                lockIds,
                setOf(historyId),
                lease,
            ) { rosters, transaction, history ->
                val itemId = NativeRatchet3Job.id(messageId)
                val stored = transaction.get(itemId)
                val existing = stored?.let { encoded ->
                    try {
                        NativeRatchet3Job.decode(encoded)
                    } finally {
                        encoded.fill(0)
                    }
                }
                val outbox = readOutbox(transaction)
                val checked = if (existing == null) {
                    // Only a new job takes an outbox slot. Once 511 ids are queued, new messages
                    // fail with a capacity error.
                    if (outbox.size >= MAX_BATCH) throw NativeOutgoingCapacity()
                    writeOutbox(transaction, outbox + messageId)
                    NativeRatchet3Record(
                        plan.conversation,
                        messageId,
                        local.account,
                        local.device,
                        now,
                        content,
                    ).use { record ->
                        val encoded = record.encoded()
                        try {
                            requireNotNull(history).put(
                                historyId,
                                encoded,
                            )
                        } finally {
                            encoded.fill(0)
                        }
                    }
                    NativeRatchet3Job(
                        messageId,
                        plan.conversation,
                        now,
                        originalTargets.map {
                            NativeRatchet3Job.Target(
                                it.scope.account,
                                it.device,
                                ZERO,
                                ZERO,
                                false,
                                0,
                            )
                        },
                    )
                } else existing
                // A finished job that is being resent is put back on the outbox.
                if (existing?.finished == true && allowExpired) writeOutbox(transaction, outbox + messageId)
                val items = mutableListOf<NativeRatchet3Item>()
                var job = checked
                for (target in targets) {
                    val key = key(target)
                    val slot = job.targets.find { it.key == key } ?: throw NativeRatchet3Rejected()
                    // A first send needs a slot still holding the ZERO digest, and a resend
                    // (allowExpired) needs one that has already been sent. Any other mix means
                    // another call got here first, so it fails with a conflict.
                    if (allowExpired == (slot.digest == ZERO)) throw NativeVaultConflict()
                    val retries = if (allowExpired) slot.retries + 1 else 0
                    // retries counts resends per target. With MAX_RESENDS = 2, resends take it 0
                    // to 1 to 2, and a third resend throws.
                    if (retries > MAX_RESENDS) throw NativeOutgoingCapacity()
                    val targetRoster = rosters.getValue(target.scope.account)
                    require(
                        NativeRatchet3Policy.current(target, targetRoster) &&
                            NativeRatchet3Policy.current(self, rosters.getValue(local.account)),
                    )
                    val directoryVaultId = directoryId(plan.conversation, target)
                    val storedDirectory = transaction.get(directoryVaultId)
                    try {
                        // The plan's directory snapshot was read outside this transaction. If the
                        // stored bytes differ, or one side is missing, the plan is stale and the
                        // send is refused.
                        if (!sameBytes(storedDirectory, plan.directories.getValue(key))) throw NativeVaultConflict()
                    } finally {
                        storedDirectory?.fill(0)
                    }
                    var directory = directories.getValue(key)
                        ?: NativeRatchet3Directory.empty(plan.conversation, target.scope.account, target.device)
                    val initiation = initiations[key]
                    val initialEntry: NativeRatchet3Entry
                    val ratchetState: NativeRatchetState
                    if (initiation == null) {
                        initialEntry = directory.sendable().first()
                        require(
                            NativeRatchet3Policy.current(
                                initialEntry.binding.party(!initialEntry.initiator),
                                targetRoster,
                            ) &&
                                NativeRatchet3Policy.current(
                                    initialEntry.binding.party(initialEntry.initiator),
                                    rosters.getValue(local.account),
                                ),
                        ) { throw NativeVaultConflict() }
                        val stateBytes = transaction.get(stateId(initialEntry.binding))
                            ?: throw NativeRatchet3Rejected()
                        ratchetState = try {
                            NativeRatchetState.decodeForNativeStorage(
                                initialEntry.binding,
                                initialEntry.initiator,
                                stateBytes,
                            )
                        } finally {
                            stateBytes.fill(0)
                        }
                    } else {
                        // A state already stored under the new binding means this initiation was
                        // applied before, so it is not overwritten.
                        transaction.get(stateId(initiation.binding))?.let {
                            it.fill(0)
                            throw NativeVaultConflict()
                        }
                        // Every entry that could still send is marked RETIRING before the new
                        // entry is added, so only the new session stays ACTIVE for sending.
                        directory.sendable().forEach {
                            directory = directory.replace(
                                it.with(
                                    NativeRatchet3Status.RETIRING,
                                    now,
                                ),
                            )
                        }
                        val entry = NativeRatchet3Entry(
                            initiation.binding,
                            NativeRatchet3StartPacket.decode(initiation.start).generation,
                            true,
                            now,
                            NativeRatchet3Status.ACTIVE,
                            now,
                            false,
                        )
                        // Entries pushed out by add lose their stored state and start packet in
                        // this same transaction, which keeps the directory and those records in
                        // step.
                        directory.add(entry).also { (updated, removed) ->
                            directory = updated
                            removed.forEach {
                                transaction.remove(stateId(it.binding))
                                transaction.remove(startId(it.binding))
                            }
                        }
                        transaction.put(startId(initiation.binding), initiation.start)
                        initialEntry = entry
                        // The state is copied because every initiation is closed in the finally
                        // block at the end, even on success.
                        ratchetState = initiation.state.copy()
                    }
                    ratchetState.use {
                        val encrypted = NativeRatchet.encrypt(
                            it,
                            messageId,
                            content,
                            now,
                            context(initialEntry.binding, plan.membership),
                        )
                        encrypted.state.use { sentState ->
                            val encodedState = sentState.encodeForNativeStorage()
                            try {
                                // The advanced ratchet state is written in the same transaction as
                                // the item, so a committed send never reuses a message key.
                                transaction.put(stateId(initialEntry.binding), encodedState)
                            } finally {
                                encodedState.fill(0)
                            }
                        }
                        // The start packet goes out only while this device is the initiator and
                        // the entry is not yet marked received. For a fresh initiation it is the
                        // packet stored just above.
                        val start = if (initialEntry.initiator && !initialEntry.received) {
                            transaction.get(startId(initialEntry.binding))
                        } else null
                        val item = NativeRatchet3Item(
                            target.scope.account,
                            target.device,
                            initialEntry.binding.encoded(),
                            start,
                            encrypted.envelope,
                        )
                        transaction.put(
                            NativeRatchet3Job.item(messageId, target.scope.account, target.device),
                            item.encoded(),
                        )
                        items += item
                        job = job.replace(
                            NativeRatchet3Job.Target(
                                target.scope.account,
                                target.device,
                                initialEntry.id,
                                hex(NativeRatchetCrypto.hash(item.encoded())),
                                false,
                                retries,
                            ),
                        )
                    }
                    transaction.put(directoryVaultId, directory.encoded())
                }
                transaction.put(itemId, job.encoded())
                items
            }
        } finally {
            // Initiations are closed whether the transaction commits, throws or is never reached.
            initiations.values.forEach { it.close() }
        }
    }

    class Sent(val items: List<NativeRatchet3Item>, val unavailable: List<NativeRatchetParty>)
}
