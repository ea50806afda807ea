package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val local: NativeVaultScope
) {
    /**
     * Two nulls count as equal. A null never equals a non-null array.
     */
    private fun sameBytes(a: ByteArray?, b: ByteArray?): Boolean {
        if (a != null && b != null) return NativeRatchetCrypto.same(a, b)
        return a == null && b == null
    }

    // Outbox layout: magic, version, count, then one 16-byte message id per entry.
    private fun readOutbox(transaction: NativeVaultTransaction): List<String> {
        val bytes = transaction.get("ratchet3/outbox") ?: return emptyList()
        try {
            val input = ByteBuffer.wrap(bytes)
            // A wrong magic or version throws rather than reading as an empty outbox.
            require(input.int == 1347571522 && input.int == 1)
            val count = input.int
            // The count must be below 512 and the remaining bytes must hold exactly that many ids.
            // For example, a count of 3 needs exactly 48 bytes after the 12-byte header.
            require(count in 0 until 512 && input.remaining() == count * 16)
            return List(count) {
                val id = ByteArray(16).also(input::get)
                hex(id)
            }
        } finally {
            // The raw record is zeroed once the ids are hex-encoded, whether parsing succeeded or
            // threw.
            bytes.fill(0)
        }
    }

    private fun writeOutbox(transaction: NativeVaultTransaction, ids: List<String>) {
        // At most 511 unique ids are allowed, so every written outbox passes the count check in
        // readOutbox.
        require(ids.size <= 511 && ids.distinct().size == ids.size)
        transaction.put("ratchet3/outbox", NativeRatchetCrypto.frame {
            writeInt(1347571522)
            writeInt(1)
            writeInt(ids.size)
            ids.forEach { write(NativeProtectedMessageId.bytes(it)) }
        })
    }

    fun pending(): List<String> = stores.messageState.transaction(
        setOf("ratchet3/outbox")
    ) { readOutbox(it) }

    /**
     * Ids whose job record is missing are left out.
     */
    fun pendingConversations(): List<Pair<String, String>> = pending().mapNotNull { id ->
        job(id)?.let { id to it.conversation }
    }

    fun items(messageId: String): List<NativeRatchet3Item> {
        val job = stores.messageState.transaction(
            setOf(NativeRatchet3Job.id(messageId))
        ) { transaction ->
            transaction.get(NativeRatchet3Job.id(messageId))?.let { bytes ->
                try {
                    NativeRatchet3Job.decode(bytes)
                } finally {
                    bytes.fill(0)
                }
            }
        } ?: return emptyList()
        val targets = job.targets.filterNot(NativeRatchet3Job.Target::done)
        if (targets.isEmpty()) return emptyList()
        // A zero digest marks a job whose items must not be sent.
        if (job.targets.any { it.digest == ZERO }) return emptyList()
        // Targets are read in groups of 128, each in its own peers transaction, so one call may
        // span several transactions.
        return targets.chunked(128).flatMap { group ->
            val retained = group.associateWithTo(mutableMapOf(), { target ->
                NativeRatchet3Job.item(messageId, target.account, target.device)
            })
            stores.peers.ordinaryTransaction(
                group.map(NativeRatchet3Job.Target::account).toSet() + local.account,
                retained.values.toSet()
            ) { peers, transaction, _ ->
                group.mapNotNull { target ->
                    val roster = peers.getValue(target.account)
                    val bytes = transaction.get(retained.getValue(target))
                        ?: throw NativeOutgoingRejected()
                    try {
                        // The stored bytes must hash to the job's digest before they are decoded.
                        require(hex(NativeRatchetCrypto.hash(bytes)) == target.digest)
                        val item = NativeRatchet3Item.decode(bytes)
                        val binding = NativeMessagingFanoutCodec.binding(item.binding())
                        val peer = if (isLocal(binding.initiator)) binding.responder
                            else binding.initiator
                        // Items whose peer is no longer current under the policy are dropped
                        // without error.
                        if (NativeRatchet3Policy.current(peer, roster)) item else null
                    } finally {
                        bytes.fill(0)
                    }
                }
            }
        }
    }

    fun complete(messageId: String, account: String, device: String): Boolean {
        val key = NativeRatchet3Policy.key(account, device)
        val item = NativeRatchet3Job.item(messageId, account, device)
        return stores.messageState.transaction(
            setOf(NativeRatchet3Job.id(messageId), item, "ratchet3/outbox")
        ) { transaction ->
            val bytes = transaction.get(NativeRatchet3Job.id(messageId)) ?: return@transaction false
            val job = try {
                NativeRatchet3Job.decode(bytes)
            } finally {
                bytes.fill(0)
            }
            // An unknown or already completed target returns false and writes nothing, so repeated
            // completions are harmless.
            val target = job.targets.find { it.key == key } ?: return@transaction false
            if (target.done) return@transaction false
            val next = job.replace(target.with(true))
            transaction.remove(item)
            transaction.put(NativeRatchet3Job.id(messageId), next.encoded())
            // The message leaves the outbox only after every target is done.
            if (next.finished) {
                writeOutbox(transaction, readOutbox(transaction).filterNot { it == messageId })
            }
            true
        }
    }

    private fun requireIncoming(
        binding: NativeRatchetBinding,
        conversation: String,
        account: String,
        device: String
    ): Pair<NativeRatchetParty, Boolean> {
        require(binding.conversation == conversation &&
            binding.pqInterval == 8)
        val initiatorLocal = isLocal(binding.initiator)
        val responderLocal = isLocal(binding.responder)
        // Exactly one side of the binding must be local.
        require(initiatorLocal != responderLocal)
        val peer = if (initiatorLocal) binding.responder else binding.initiator
        require(peer.scope.account == account && peer.device == device &&
            peer.scope.realm == local.realm)
        return peer to initiatorLocal
    }

    fun receive(
        conversation: String,
        account: String,
        device: String,
        messageId: String,
        bindingBytes: ByteArray,
        start: ByteArray?,
        envelope: ByteArray,
        now: Long,
        membership: NativeVerifiedMembership? = null,
        lease: NativeVaultLease? = null
    ): Received = receiveChecked(
        conversation,
        account,
        device,
        messageId,
        bindingBytes,
        start,
        envelope,
        now,
        membership,
        lease
    ).let { result ->
        when {
            // Only opened receipts are acknowledged. All other results pass through unchanged.
            result !is Received.Opened || result.payload !is NativeRatchet3Payload.Receipt -> result
            else -> Received.Opened(
                result.record,
                result.payload,
                acknowledge(account, device, result.payload)
            )
        }
    }

    companion object {
        /**
         * A 64-character all-zero hex digest.
         */
        private val ZERO = "0".repeat(64)
    }
}
