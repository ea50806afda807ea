package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val local: NativeVaultScope,
) {
    companion object

    class Freshness(
        val digest: String,
        val expires: Long,
        val published: Int,
        val count: Int,
    )

    private class Reserve(
        val published: Int,
        val leaves: List<ByteArray>,
    )

    // The expiry lies seven days (in milliseconds) before the newest bundle's keep-until time.
    fun freshness(): Freshness? = stores.messageState.transaction(setOf("ratchet3/bundles")) { readBundles(it) }
        .lastOrNull()?.let { entry ->
            val reserve = stores.messageState.transaction(setOf(reserveId(entry.id))) {
                it.get(reserveId(entry.id))
            }?.let(::readReserve)?.published ?: entry.count
            Freshness(entry.digest, entry.keepUntil - 604_800_000L, reserve, entry.count)
        }

    fun topUp(digest: String, take: Int): List<NativeRatchet3OneTimeOffer> {
        stores.requireActive()
        // A take of 0 always yields an empty list.
        require(take in 0..100)
        val entry = stores.messageState.transaction(setOf("ratchet3/bundles")) { readBundles(it) }
            .firstOrNull { it.digest == digest } ?: return emptyList()
        val reserveName = reserveId(entry.id)
        val reserve = stores.messageState.transaction(setOf(reserveName)) { it.get(reserveName) } ?: return emptyList()
        // Parsing a copy keeps reserve unchanged for the byte comparison inside the write
        // transaction.
        val before = readReserve(reserve.copyOf())
        // The count never passes the bundle's total. For example, count 10, already published 8
        // and take 5 gives 10, so two offers. When nothing new remains, the read bytes are zeroed
        // and nothing is returned.
        val published = minOf(entry.count, before.published + take)
        if (published <= before.published) {
            reserve.fill(0)
            return emptyList()
        }
        val names = (before.published until published).map { oneTimeId(entry.id, it) }
        return try {
            stores.messageState.transaction(setOf(reserveName) + names) { vault ->
                val current = vault.get(reserveName)
                try {
                    // The reserve was read in an earlier transaction. A mismatch means another
                    // top-up changed it in between, so the published count is not advanced twice.
                    if (!sameBytes(current, reserve)) throw NativeVaultConflict()
                } finally {
                    current?.fill(0)
                }
                val reserved = readReserve(reserve.copyOf())
                names.mapNotNull { name ->
                    vault.get(name)?.let { bytes ->
                        try {
                            NativeRatchet3OneTimeSecret.decode(bytes).use { secret -> secret.offer(reserved.leaves) }
                        } finally {
                            // Secret bytes are zeroed even if decoding or offering throws.
                            bytes.fill(0)
                        }
                    }
                }.also { vault.put(reserveName, reserve(published, reserved.leaves)) }
            }
        } finally {
            reserve.fill(0)
        }
    }

    private fun anchor(): Pair<Long, Long> = stores.messageState.transaction(setOf("ratchet3/anchor")) {
        readAnchor(it)
    }

    // Layout: magic, format version 1, generation, era.
    private fun readAnchor(transaction: NativeVaultTransaction): Pair<Long, Long> {
        // A missing anchor reads as generation 0 and era 0.
        val packed = transaction.get("ratchet3/anchor") ?: return 0L to 0L
        return try {
            val input = ByteBuffer.wrap(packed)
            require(input.int == 1347567937 && input.int == 1)
            (input.long to input.long).also {
                // Trailing bytes or a negative generation are rejected.
                require(!input.hasRemaining() && it.first >= 0L)
            }
        } finally {
            // The stored bytes are zeroed whether or not parsing succeeds.
            packed.fill(0)
        }
    }

    private fun writeAnchor(transaction: NativeVaultTransaction, generation: Long, era: Long) {
        transaction.put(
            "ratchet3/anchor",
            NativeRatchetCrypto.frame { writeInt(1347567937); writeInt(1); writeLong(generation); writeLong(era) },
        )
    }

    /** This installation's committed direct-session generation. */
    fun generation(): Long = anchor().first

    /** Increments the stored generation and returns the new value. */
    fun advance(): Long {
        stores.requireActive()
        return stores.messageState.transaction(setOf("ratchet3/anchor")) { vault ->
            val (generation, era) = readAnchor(vault)
            // 2^53 - 1
            require(generation < 9_007_199_254_740_991L)
            val next = generation + 1
            writeAnchor(vault, next, era)
            next
        }
    }

    /** Drops all bundles and queued jobs and moves the anchor to at least [anchor]. */
    fun rollback(anchor: Long, now: Long) {
        stores.requireActive()
        // This is the same bound that advance enforces.
        require(anchor >= 0 && anchor < 1L shl 53)
        val (bundles, outbox) = stores.messageState.transaction(setOf("ratchet3/bundles", "ratchet3/outbox")) {
            readBundles(it) to readOutbox(it)
        }
        val jobs = outbox.mapNotNull(::job)
        val ids = bundles.flatMap(::held) + jobs.flatMap {
            listOf(NativeRatchet3Job.id(it.messageId)) + it.targets.map { target -> NativeRatchet3Job.item(it.messageId, target.account, target.device) }
        }
        val history = jobs.map { NativeRatchet3Record.id(it.conversation, it.messageId) }.toSet()
        stores.messageState.transaction(setOf("ratchet3/anchor", "ratchet3/bundles", "ratchet3/outbox")) { vault ->
            if (readBundles(vault) != bundles || readOutbox(vault) != outbox) throw NativeVaultConflict()
            val current = readAnchor(vault).first
            writeBundles(vault, emptyList())
            writeOutbox(vault, emptyList())
            // The generation never moves backward, and the era becomes now.
            writeAnchor(vault, maxOf(current, anchor), now)
        }
        // Entries are removed in transactions of at most 256 identifiers.
        ids.chunked(256).forEach { group ->
            stores.messageState.transaction(group.toSet()) { vault -> group.forEach(vault::remove) }
        }
        // History records are in a separate vault and are removed only after the state lists are
        // cleared.
        history.chunked(256).forEach { group ->
            stores.messageHistory.transaction(group.toSet()) { vault -> group.forEach(vault::remove) }
        }
    }

    /** Digests of the retained bundles. */
    fun retainedBundles(): List<String> = stores.messageState.transaction(setOf("ratchet3/bundles")) { readBundles(it) }
        .map { it.digest }

    private fun rostersFor(accounts: Set<String>): Map<String, NativeDeviceRoster> {
        val rosters = LinkedHashMap<String, NativeDeviceRoster>()
        // Sorted chunks of 128 accounts give each transaction a fixed order.
        accounts.sorted().chunked(128).forEach { chunk ->
            rosters += stores.peers.ordinaryTransaction(
                chunk.toSet(), setOf("ratchet3/bundles"),
            ) { peers, _, _ -> peers }
        }
        return rosters
    }

    private fun targetsDirect(peer: String): Pair<List<NativeRatchetParty>, Map<String, NativeDeviceRoster>> {
        // A null local account is dropped, and a peer equal to it appears once.
        val accounts = setOfNotNull(local.account, peer)
        val rosters = rostersFor(accounts)
        return accounts.sorted().flatMap { account ->
            val roster = rosters.getValue(account)
            roster.devices().map { device -> party(roster, device) }
        }.filterNot(::isLocal) to rosters
    }
}
