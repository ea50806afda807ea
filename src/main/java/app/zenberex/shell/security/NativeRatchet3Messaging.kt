/*
 * Implements an end-to-end messaging layer over encrypted vault stores. It publishes signed prekey
 * bundles, decides which peer devices need a new session, encrypts outgoing messages into
 * per-device items tracked by an outbox of jobs, and decrypts incoming envelopes into history
 * records with edits and deletions. Outgoing control flows plan → send → sendChunk, then items and
 * complete; incoming flows receive → receiveChecked → commitKnown or commitStart. Every step keeps
 * its state under "ratchet3/..." keys in messageState and its records in messageHistory. Methods
 * read a snapshot first, then re-read inside a locked transaction and throw NativeVaultConflict
 * when it changed. Raw vault bytes are zero-filled once decoded.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * [identity] is passed to session start and accept to compute an agreement from a peer identity
 * point; by default it delegates to the vault store's identity agreement.
 */
class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val identity: (ByteArray) -> ByteArray = stores::identityAgreement,
) {
    /**
     * Read once at construction, so every method works with this snapshot of the local account,
     * device, epoch and realm.
     */
    private val local = stores.localMessagingScope()
    /**
     * Built from the account, epoch and realm only; isLocal and targetsGroup compare party scopes
     * against it, with the device checked separately.
     */
    private val localScope = NativeRecoveryScope(local.account, local.epoch, local.realm)

    private fun hex(bytes: ByteArray): String = NativeRatchet3.hex(bytes)

    /**
     * A party carries the roster scope, the device, the hex digest of its certificate, and the
     * roster revision and hex digest. targetsGroup and receive compare the certificate digest
     * against what a binding or membership claims.
     */
    private fun party(roster: NativeDeviceRoster, certificate: NativeDeviceCertificate) =
        NativeRatchetParty(
            roster.scope,
            certificate.device,
            hex(certificate.digest()),
            roster.revision,
            hex(roster.digest()),
        )

    /**
     * Throws NativeVaultLocked when the local roster no longer lists this device, which stops any
     * send before a transaction opens.
     */
    private fun localParty(): NativeRatchetParty {
        val roster = stores.localDeviceRoster()
        val certificate = roster.device(local.device) ?: throw NativeVaultLocked()
        return party(roster, certificate)
    }

    /**
     * Only scope and device are compared; certificate, revision and roster digest are ignored, so
     * a party with a rotated certificate still counts as local.
     */
    private fun isLocal(party: NativeRatchetParty): Boolean =
        party.scope == localScope && party.device == local.device

    /**
     * State, start and replay keys all derive from the hex digest of the binding, so each session
     * binding owns exactly one state slot and one start slot.
     */
    private fun stateId(binding: NativeRatchetBinding): String =
        "ratchet3/state/${hex(binding.digest())}"

    private fun startId(binding: NativeRatchetBinding): String =
        "ratchet3/start/${hex(binding.digest())}"

    /**
     * Adding the message id gives one replay slot per message per session; receiveChecked stores
     * the envelope digest there to spot duplicates.
     */
    private fun replayId(binding: NativeRatchetBinding, messageId: String): String =
        "ratchet3/replay/${hex(binding.digest())}/$messageId"

    /**
     * Bundle, one-time and reserve keys share the bundle id, so a bundle with id X and count 3
     * owns ratchet3/bundle/X, ratchet3/reserve/X and ratchet3/one-time/X/0 to /2.
     */
    private fun bundleId(id: String): String = "ratchet3/bundle/$id"

    private fun oneTimeId(id: String, index: Int): String = "ratchet3/one-time/$id/$index"

    private fun reserveId(id: String): String = "ratchet3/reserve/$id"

    /** Every vault key owned by a bundle entry. */
    private fun held(entry: BundleIndex): List<String> =
        listOf(bundleId(entry.id), reserveId(entry.id)) +
            (0 until entry.count).map { oneTimeId(entry.id, it) }

    /**
     * [published] counts how many one-time prekeys have been handed out as offers. [leaves] are
     * the retained 32-byte values that each offer is built from. readReserve enforces 0 ≤
     * published ≤ leaves.size ≤ 100.
     */
    private class Reserve(val published: Int, val leaves: List<ByteArray>)

    /**
     * Parses a magic value, version 1, published, retained count and then retained leaves of 32
     * bytes each. Any mismatch throws from require, or from ByteBuffer when bytes run short. The
     * input is zero-filled even on success, so callers that still need the bytes pass a copy.
     */
    private fun readReserve(bytes: ByteArray): Reserve = try {
        val input = ByteBuffer.wrap(bytes)
        /**
         * The && short-circuits, so the version is read only when the magic matches; either
         * failure throws.
         */
        require(input.int == 1347572306 && input.int == 1)
        val published = input.int
        val retained = input.int
        /**
         * For example, retained 100 with published 50 is accepted, while published 101 or retained
         * 101 is rejected.
         */
        require(retained in 0..100 && published in 0..retained)
        val leaves = ArrayList<ByteArray>(retained)
        /**
         * Each leaf needs exactly 32 bytes from the buffer, so a body of retained × 32 bytes must
         * follow the 16-byte header.
         */
        repeat(retained) { leaves += ByteArray(32).also(input::get) }
        /**
         * Trailing bytes after the last leaf make the whole reserve invalid.
         */
        Reserve(published, leaves).also { require(!input.hasRemaining()) }
    } finally {
        bytes.fill(0)
    }

    /**
     * Writes the same layout readReserve parses. No bound is checked here; the 100-leaf limit
     * applies when the reserve is read back.
     */
    private fun reserve(published: Int, leaves: List<ByteArray>): ByteArray =
        NativeRatchetCrypto.frame {
            writeInt(1347572306)
            writeInt(1)
            writeInt(published)
            writeInt(leaves.size)
            for (leaf in leaves) write(leaf)
        }

    /**
     * A missing index means no bundles. Each entry takes 76 bytes after the 12-byte header: a
     * 32-byte id, a 32-byte digest, a long keepUntil and an int count. Two entries therefore need
     * exactly 164 bytes. The encoded bytes are zero-filled once parsed.
     */
    private fun readBundles(transaction: NativeVaultTransaction): List<BundleIndex> {
        val encoded = transaction.get(BUNDLES) ?: return emptyList()
        return try {
            val input = ByteBuffer.wrap(encoded)
            require(input.int == 1347568201 && input.int == 1)
            val count = input.int
            // At most four entries, matching three retained bundles plus the one installBundle
            // adds.
            require(count in 0..4)
            (0 until count).map {
                val id = ByteArray(32).also(input::get).let(::hex)
                val digest = ByteArray(32).also(input::get).let(::hex)
                // Kotlin evaluates arguments left to right, so the long keepUntil is read before
                // the int count, matching the write order.
                BundleIndex(id, digest, input.long, input.int)
            }.also { require(!input.hasRemaining()) }
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * Mirrors readBundles, converting each hex id and digest back to 32 bytes. Entry order is kept
     * as given, so the bundle installed last stays last, which freshness relies on.
     */
    private fun writeBundles(
        transaction: NativeVaultTransaction,
        entries: List<BundleIndex>,
    ) {
        // Rejects a list that readBundles would refuse to parse later.
        require(entries.size <= 4)
        transaction.put(
            BUNDLES,
            NativeRatchetCrypto.frame {
                writeInt(1347568201)
                writeInt(1)
                writeInt(entries.size)
                for (entry in entries) {
                    write(NativeRatchet3.unhex(entry.id, 32))
                    write(NativeRatchet3.unhex(entry.digest, 32))
                    writeLong(entry.keepUntil)
                    writeInt(entry.count)
                }
            },
        )
    }

    /**
     * Needs an active store and a local certificate, otherwise it throws NativeVaultLocked. The
     * draft is valid from now until now plus lifetime; the default 1_209_600_000 ms is 14 days. It
     * carries oneTime prekeys, 100 by default. The draft still has to be signed and handed to
     * installBundle.
     */
    fun prepareBundle(
        now: Long,
        oneTime: Int = 100,
        lifetime: Long = DEFAULT_LIFETIME,
    ): NativeRatchet3BundleDraft {
        stores.requireActive()
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        return NativeRatchet3BundleDraft.generate(
            localScope,
            local.device,
            hex(certificate.digest()),
            now,
            now + lifetime,
            oneTime,
        )
    }

    /**
     * [signed] is the signed bundle to publish and [offers] are the one-time prekeys released with
     * it; later releases come from topUp.
     */
    class Publication(
        val signed: ByteArray,
        val offers: List<NativeRatchet3OneTimeOffer>,
    )

    /**
     * Completes the draft with its signature and stores the bundle secrets, every one-time prekey
     * and a reserve. It appends an index entry and evicts stale bundles. The index is read first
     * and re-read in the write transaction; any change throws NativeVaultConflict. Unlike other
     * entry points, it does not call requireActive.
     */
    fun installBundle(
        draft: NativeRatchet3BundleDraft,
        signature: ByteArray,
        now: Long,
        delegation: ByteArray? = null,
        publish: Int = DEFAULT_ONE_TIME,
    ): Publication {
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        draft.complete(
            signature,
            certificate,
            now,
            delegation,
        ).use { secrets ->
            val bundle = secrets.signed.bundle
            val previous = stores.messageState.transaction(setOf(BUNDLES)) { readBundles(it) }
            // Installing a bundle whose id is already indexed fails with IllegalArgumentException
            // before anything is written.
            require(previous.none { it.id == bundle.id })
            // Keep the newest unexpired bundles; the rest are evicted with all their keys.
            val retained = previous.filter { now < it.keepUntil }
                .sortedBy { it.keepUntil }
                .takeLast(3)
            // Evicted entries include every expired one and, when more than three are live, the
            // oldest. With keepUntil 10, 20, 30, 40 and now = 15, only the entry at 10 is dropped.
            // With four live entries, the one with the earliest keepUntil goes, along with all
            // keys held() lists for it.
            val evicted = previous.filter { old -> retained.none { it.id == old.id } }
            val evictedIds = evicted.flatMap(::held)
            // The lock set must name every key the transaction writes or removes: the index, the
            // new bundle's keys and the evicted keys.
            val ownedIds = setOf(bundleId(bundle.id), reserveId(bundle.id)) +
                draft.oneTime.map { oneTimeId(bundle.id, it.index) }
            // With publish 50 and 100 prekeys, 50 offers go out now and the other 50 stay for
            // topUp. A negative publish fails the require below.
            val published = minOf(publish, draft.oneTime.size)
            require(published >= 0)
            stores.messageState.transaction(
                setOf(BUNDLES) + ownedIds + evictedIds,
            ) { transaction ->
                if (readBundles(transaction) != previous) throw NativeVaultConflict()
                // The serialized secrets are zero-filled whether or not the put succeeds.
                secrets.encoded().let { encoded ->
                    try {
                        transaction.put(bundleId(bundle.id), encoded)
                    } finally {
                        encoded.fill(0)
                    }
                }
                // Each one-time prekey is stored under its own index, the same index a start
                // packet names as its oneTime value minus one.
                draft.oneTime.forEach { prekey ->
                    prekey.encoded().let { encoded ->
                        try {
                            transaction.put(oneTimeId(bundle.id, prekey.index), encoded)
                        } finally {
                            encoded.fill(0)
                        }
                    }
                }
                // The reserve records how many offers are already public, so topUp continues from
                // there and freshness reports it.
                transaction.put(reserveId(bundle.id), reserve(published, draft.leaves()))
                // Evicted keys are removed in the same commit that writes the new index.
                evictedIds.forEach(transaction::remove)
                // keepUntil is the bundle expiry plus 604,800,000 ms (seven days). receiveChecked
                // accepts start packets for the bundle only while now < keepUntil, so the bundle
                // stays usable a week past its advertised expiry.
                writeBundles(
                    transaction,
                    retained + BundleIndex(
                        bundle.id,
                        hex(secrets.signed.digest),
                        bundle.expires + (7L * 24L * 60L * 60L * 1_000L),
                        bundle.oneTimeCount,
                    ),
                )
            }
            // Only the first [published] offers leave this method; the rest stay in the vault.
            return Publication(secrets.signed.signed(), draft.offers().take(published))
        }
    }

    /**
     * Builds an unsigned delegation for the [delegate] bytes under the local certificate. It is
     * valid from now for 90 days (7,776,000,000 ms). The caller signs it and passes the result to
     * installDelegation.
     */
    fun prepareDelegation(
        delegate: ByteArray,
        now: Long,
    ): NativeRatchet3Delegation {
        stores.requireActive()
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        return NativeRatchet3Delegation(
            certificate.scope,
            local.device,
            hex(certificate.digest()),
            delegate,
            now,
            now + (90L * 24L * 60L * 60L * 1_000L),
        )
    }

    /**
     * The signature is verified against the current local certificate, and now must lie in
     * [issued, notAfter). A stored delegation is overwritten.
     */
    fun installDelegation(signed: ByteArray, now: Long): NativeRatchet3Delegation {
        stores.requireActive()
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        val verified = NativeRatchet3Delegation.verify(signed, certificate)
        require(now in verified.issued until verified.notAfter)
        stores.messageState.transaction(setOf(DELEGATION)) {
            it.put(DELEGATION, signed)
        }
        return verified
    }

    /**
     * Returns null when nothing is stored, when the local device is missing from its roster, when
     * verification throws NativeRatchet3Rejected, or when now has reached notAfter. The issued
     * bound is checked only at install time.
     */
    fun delegation(now: Long): Pair<NativeRatchet3Delegation, ByteArray>? {
        val signed = stores.messageState.transaction(setOf(DELEGATION)) {
            it.get(DELEGATION)
        } ?: return null
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: return null
        return try {
            val delegation = NativeRatchet3Delegation.verify(signed, certificate)
            if (now < delegation.notAfter) delegation to signed else null
        } catch (_: NativeRatchet3Rejected) {
            null
        }
    }

    /**
     * [published] comes from the reserve and [count] is the bundle's one-time prekey total; count
     * − published prekeys can still be released through topUp.
     */
    class Freshness(
        val digest: String,
        val expires: Long,
        val published: Int,
        val count: Int,
    )

    // The expiry lies seven days (in milliseconds) before the newest bundle's keep-until time.
    fun freshness(): Freshness? = stores.messageState.transaction(setOf("ratchet3/bundles")) { readBundles(it) }
        .lastOrNull()?.let { entry ->
            val reserve = stores.messageState.transaction(setOf(reserveId(entry.id))) {
                // Reads the reserve of the last index entry, the one installed most recently;
                // readReserve zero-fills the fetched bytes. Without a stored reserve, published
                // falls back to entry.count, so nothing looks releasable.
                it.get(reserveId(entry.id))
            }?.let(::readReserve)?.published ?: entry.count
            // For example, keepUntil 1_000_604_800_000 gives expires 1_000_000_000_000.
            Freshness(entry.digest, entry.keepUntil - 604_800_000L, reserve, entry.count)
        }

    /**
     * Releases up to [take] more one-time offers for the bundle whose digest matches. It returns
     * an empty list when no bundle matches, no reserve is stored, or nothing is left to release.
     */
    fun topUp(digest: String, take: Int): List<NativeRatchet3OneTimeOffer> {
        stores.requireActive()
        // Requires take in 0..100; take 0 always ends in the early empty return below.
        require(take in 0..100)
        val entry = stores.messageState.transaction(setOf("ratchet3/bundles")) { readBundles(it) }
            .firstOrNull { it.digest == digest } ?: return emptyList()
        // The reserve bytes are read outside the write transaction and then compared byte for byte
        // inside it, so two concurrent top-ups cannot both advance from the same count.
        val reserveName = reserveId(entry.id)
        val reserve = stores.messageState.transaction(setOf(reserveName)) { it.get(reserveName) } ?: return emptyList()
        // A copy is parsed because readReserve wipes its input, while the original bytes are still
        // needed for the comparison inside the transaction.
        val before = readReserve(reserve.copyOf())
        // With count 100, before.published 50 and take 30, published becomes 80 and prekeys 50
        // through 79 are released. With before.published already 100, nothing changes.
        val published = minOf(entry.count, before.published + take)
        if (published <= before.published) {
            // Zero-filled here because this return happens before the try whose finally would wipe
            // it.
            reserve.fill(0)
            return emptyList()
        }
        // One vault key per prekey index in [before.published, published), all locked with the
        // reserve.
        val names = (before.published until published).map { oneTimeId(entry.id, it) }
        return try {
            stores.messageState.transaction(setOf(reserveName) + names) { vault ->
                val current = vault.get(reserveName)
                try {
                    // Any change to the reserve since the first read throws NativeVaultConflict;
                    // the freshly read bytes are wiped either way.
                    if (!sameBytes(current, reserve)) throw NativeVaultConflict()
                } finally {
                    current?.fill(0)
                }
                // The check above confirmed the bytes are unchanged, so this parse yields the same
                // leaves as before.
                val reserved = readReserve(reserve.copyOf())
                names.mapNotNull { name ->
                    vault.get(name)?.let { bytes ->
                        try {
                            // Prekeys already consumed by an incoming start are gone from the
                            // vault and skipped by mapNotNull, so fewer than take offers can come
                            // back. The published count still advances past them.
                            NativeRatchet3OneTimeSecret.decode(bytes).use { secret -> secret.offer(reserved.leaves) }
                        } finally {
                            bytes.fill(0)
                        }
                    }
                }.also { vault.put(reserveName, reserve(published, reserved.leaves)) }
            }
        } finally {
            reserve.fill(0)
        }
    }

    /**
     * Returns (generation, era); with nothing stored both are 0. rollback sets era to its now, and
     * plan and receiveChecked treat sessions established before era as unusable.
     */
    private fun anchor(): Pair<Long, Long> = stores.messageState.transaction(setOf("ratchet3/anchor")) {
        readAnchor(it)
    }

    // Layout: magic, format version 1, generation, era.
    private fun readAnchor(transaction: NativeVaultTransaction): Pair<Long, Long> {
        // Requires exactly 24 bytes, made of a magic value, version 1 and two longs, with a
        // non-negative generation. The era is not range-checked. The stored bytes are zero-filled
        // after parsing.
        val packed = transaction.get("ratchet3/anchor") ?: return 0L to 0L
        return try {
            val input = ByteBuffer.wrap(packed)
            require(input.int == 1347567937 && input.int == 1)
            (input.long to input.long).also {
                require(!input.hasRemaining() && it.first >= 0L)
            }
        } finally {
            packed.fill(0)
        }
    }

    /**
     * Writes the 24-byte layout readAnchor expects.
     */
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
        // Both the read and the write happen inside one transaction on the anchor key, and the era
        // is carried over unchanged.
        stores.requireActive()
        return stores.messageState.transaction(setOf("ratchet3/anchor")) { vault ->
            val (generation, era) = readAnchor(vault)
            // 2^53 - 1
            require(generation < 9_007_199_254_740_991L)
            // With no anchor stored, the first call reads generation 0, writes 1 and returns 1.
            val next = generation + 1
            writeAnchor(vault, next, era)
            next
        }
    }

    /** Drops all bundles and queued jobs and moves the anchor to at least [anchor]. */
    fun rollback(anchor: Long, now: Long) {
        // Clears every bundle and every queued outgoing job, and raises the anchor. Keys are
        // gathered from a snapshot; the index, outbox and anchor change in one checked
        // transaction, and the gathered keys and history records are deleted afterwards in
        // batches.
        stores.requireActive()
        // Requires anchor in [0, 2^53), the same ceiling advance keeps the generation below.
        require(anchor >= 0 && anchor < 1L shl 53)
        // Snapshot of the bundle index and outbox; the commit below throws NativeVaultConflict
        // unless both are unchanged.
        val (bundles, outbox) = stores.messageState.transaction(setOf("ratchet3/bundles", "ratchet3/outbox")) {
            readBundles(it) to readOutbox(it)
        }
        // Each queued id's job is loaded in its own transaction; ids without a stored job add no
        // keys.
        val jobs = outbox.mapNotNull(::job)
        // Collects every bundle key plus, per job, its job key and one item key per target.
        val ids = bundles.flatMap(::held) + jobs.flatMap {
            listOf(NativeRatchet3Job.id(it.messageId)) + it.targets.map { target -> NativeRatchet3Job.item(it.messageId, target.account, target.device) }
        }
        // Queued messages also lose their history records, which live in the separate
        // messageHistory store.
        val history = jobs.map { NativeRatchet3Record.id(it.conversation, it.messageId) }.toSet()
        stores.messageState.transaction(setOf("ratchet3/anchor", "ratchet3/bundles", "ratchet3/outbox")) { vault ->
            if (readBundles(vault) != bundles || readOutbox(vault) != outbox) throw NativeVaultConflict()
            val current = readAnchor(vault).first
            writeBundles(vault, emptyList())
            writeOutbox(vault, emptyList())
            // The generation never moves backwards: current 7 with anchor 5 stays 7, and anchor 9
            // raises it to 9. Setting era to now cuts off every session established before this
            // call.
            writeAnchor(vault, maxOf(current, anchor), now)
        }
        // Entries are removed in transactions of at most 256 identifiers.
        ids.chunked(256).forEach { group ->
            stores.messageState.transaction(group.toSet()) { vault -> group.forEach(vault::remove) }
        }
        // History ids are deleted from messageHistory in batches of 256, after the state commit
        // above.
        history.chunked(256).forEach { group ->
            stores.messageHistory.transaction(group.toSet()) { vault -> group.forEach(vault::remove) }
        }
    }

    /** Digests of the retained bundles. */
    fun retainedBundles(): List<String> = stores.messageState.transaction(setOf("ratchet3/bundles")) { readBundles(it) }
        .map { it.digest }

    /**
     * Sorted accounts are read in batches of 128 (ROSTER_CHUNK), so 300 accounts take three
     * transactions of 128, 128 and 44. Each also locks the bundle index key. Sorting keeps the
     * batches and map order deterministic.
     */
    private fun rostersFor(accounts: Set<String>): Map<String, NativeDeviceRoster> {
        val rosters = LinkedHashMap<String, NativeDeviceRoster>()
        accounts.sorted().chunked(ROSTER_CHUNK).forEach { chunk ->
            rosters += stores.peers.ordinaryTransaction(
                chunk.toSet(), setOf("ratchet3/bundles"),
            ) { peers, _, _ -> peers }
        }
        return rosters
    }

    /**
     * Targets every device of the local account and, when given, the peer account. A null peer
     * leaves only the local account's other devices. The local device itself is removed, and both
     * rosters are returned for plan's policy checks.
     */
    private fun targetsDirect(peer: String?): Pair<List<NativeRatchetParty>, Map<String, NativeDeviceRoster>> {
        val accounts = setOfNotNull(local.account, peer)
        val rosters = rostersFor(accounts)
        return accounts.sorted().flatMap { account ->
            val roster = rosters.getValue(account)
            roster.devices().map { device -> party(roster, device) }
        }.filterNot(::isLocal) to rosters
    }
    /**
     * Holds a signed bundle and an optional one-time prekey offered by the recipient. The bytes
     * are copied in and copied out, so changes to the caller's array do not reach sendChunk.
     */
    class Offer(
        signed: ByteArray,
        val oneTime: NativeRatchet3OneTimeOffer?,
    ) {
        private val bytes = signed.copyOf()

        fun signed(): ByteArray = bytes.copyOf()
    }

    /**
     * [unavailable] lists parties that needed a fresh bundle but had no offer, so nothing was
     * encrypted for them.
     */
    class Sent(
        val items: List<NativeRatchet3Item>,
        val unavailable: List<NativeRatchetParty>,
    )

    /**
     * Requires the membership's realm to equal the local realm and the local device to be among
     * its targets, otherwise it throws IllegalArgumentException. The local device is dropped. Any
     * target whose device is absent from its roster, or whose current certificate digest or scope
     * differs from the membership, is silently left out.
     */
    private fun targetsGroup(
        membership: NativeVerifiedMembership,
    ): Pair<List<NativeRatchetParty>, Map<String, NativeDeviceRoster>> {
        val self = membership.targets.any { target ->
            target.scope == localScope && target.device == local.device
        }
        require(membership.realm == local.realm && self)
        val rosters = rostersFor(membership.targets.map { it.scope.account }.toSet())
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

    /**
     * One session directory per conversation and peer device.
     */
    private fun directoryId(conversation: String, party: NativeRatchetParty): String =
        NativeRatchet3Directory.record(conversation, party.scope.account, party.device)

    /**
     * The per-device key used for Plan.directories, offers, job slots and selection filters.
     */
    private fun key(party: NativeRatchetParty): String =
        NativeRatchet3Policy.key(party.scope.account, party.device)

    /**
     * Ids are deduplicated and read in batches of 256, one transaction per batch; absent ids map
     * to null.
     */
    private fun readAll(ids: Collection<String>): Map<String, ByteArray?> {
        val output = mutableMapOf<String, ByteArray?>()
        ids.toSet().chunked(READ_CHUNK).forEach { batch ->
            output += stores.messageState.transaction(batch.toSet()) { tx ->
                batch.associateWith { tx.get(it) }
            }
        }
        return output
    }

    /**
     * Decides, for each selected target device, whether its newest sendable session can be used or
     * a fresh bundle is needed. The returned Plan snapshots the raw directory bytes, and sendChunk
     * requires them unchanged.
     */
    fun plan(
        conversation: String,
        peer: String?,
        now: Long,
        membership: NativeVerifiedMembership? = null,
        only: Set<String>? = null,
        present: Set<String>? = null,
    ): Plan {
        stores.requireActive()
        // Conversation ids are 1–128 characters from letters, digits, underscore, colon and
        // hyphen. A group membership and a direct peer cannot both be given.
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")) && (membership == null || peer == null))
        require(membership == null || membership.conversation == conversation)
        val (targets, rosters) = if (membership == null) targetsDirect(peer) else targetsGroup(membership)
        // [only] filters by device key and [present] by account; null leaves that filter off.
        val selected = targets.filter { party ->
            (only == null || key(party) in only) && (present == null || party.scope.account in present)
        }
        // When [only] is given, at least one device must match. There can never be more than
        // MAX_FANOUT (4096) targets.
        require(selected.size >= (if (only == null) 0 else 1) && selected.size <= MAX_FANOUT)
        // The era from the anchor: sessions established before the last rollback are refused
        // below.
        val cutoff = anchor().second
        val directories = selected.associate { key(it) to directoryId(conversation, it) }
        val stored = readAll(directories.values)
        val entries: Map<String, ByteArray?> = directories.mapValues { stored[it.value] }
        // Only the first sendable entry of each directory is considered, so one state is read per
        // target at most.
        val stateIds = entries.values.filterNotNull()
            .flatMap { NativeRatchet3Directory.decode(it).sendable().take(1) }
            .map { stateId(it.binding) }
        val states = readAll(stateIds)

        // Parties without a usable session; they always need a fresh bundle.
        val blocked = mutableListOf<NativeRatchetParty>()
        fun none(party: NativeRatchetParty): Boolean {
            blocked += party
            return true
        }

        // Each branch that calls none() also records the party as blocked, so blocked is a subset
        // of needBundles. A party in needBundles but not in blocked still has a working session
        // and only wants a rollover.
        val needBundles = selected.filter { party ->
            val record = entries.getValue(key(party))
            val entry = record?.let { NativeRatchet3Directory.decode(it).sendable().firstOrNull() }
            when {
                entry == null -> none(party)
                // A session established before the era cutoff is refused even when its state still
                // exists.
                entry.established < cutoff -> none(party)
                // The binding's group authority must equal the membership authority's certificate.
                // For direct plans both must be null.
                entry.binding.groupAuthority != membership?.authority?.certificate -> none(party)
                // The peer side of the binding is checked against the peer's roster and the local
                // side against the local roster; either check failing blocks the party.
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
                        // Decodes a copy so the map's arrays stay intact until they are wiped
                        // after the loop.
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
        // Session state bytes are wiped here; the directory bytes live on in the Plan for
        // sendChunk's comparison.
        states.values.forEach { it?.fill(0) }
        return Plan(conversation, selected, needBundles, blocked, membership, entries)
    }

    /**
     * The local account's roster comes from the local store and any other account's from the peer
     * store.
     */
    private fun roster(target: NativeRatchetParty): NativeDeviceRoster =
        if (target.scope.account == local.account) stores.localDeviceRoster()
        else stores.peers.ordinary(target.scope.account)

    /**
     * Group messages bind the binding and membership into the context; direct messages use the
     * plain direct context.
     */
    private fun context(
        binding: NativeRatchetBinding,
        membership: NativeVerifiedMembership?,
    ): NativeRatchetMessageContext =
        membership?.let { NativeRatchetMessageContext.ordinaryGroup(binding, it) }
            ?: NativeRatchetMessageContext.direct()

    /**
     * Loads and decodes one job in its own transaction, wiping the raw bytes; returns null when no
     * job is stored.
     */
    private fun job(messageId: String): NativeRatchet3Job? =
        stores.messageState.transaction(
            setOf(NativeRatchet3Job.id(messageId)),
        ) { tx ->
            tx.get(NativeRatchet3Job.id(messageId))?.let {
                try {
                    NativeRatchet3Job.decode(it)
                } finally {
                    it.fill(0)
                }
            }
        }

    /**
     * Encrypts [payload] for the devices in [plan] and returns the items to deliver. Recipients
     * are encrypted in chunks of 32, each chunk in its own transaction. With [resend] false it
     * sends only to slots never sent. With [resend] true every attempted target must already have
     * been sent, and all of them are re-encrypted.
     */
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
        // Message ids are exactly 32 lowercase hex characters, which NativeProtectedMessageId
        // stores as 16 bytes in the outbox.
        require(messageId.matches(Regex("[0-9a-f]{32}")))
        val encodedPayload = payload.encoded()
        try {
            val existing = job(messageId)
            // Reusing a message id without [resend] requires the history record to hold identical
            // payload bytes. read throws NativeOutgoingUnavailable if that record is missing.
            if (existing != null && !resend) {
                read(plan.conversation, messageId).use { current ->
                    require(NativeRatchetCrypto.same(current.payload(), encodedPayload))
                }
            }
            // Only blocked parties without an offer are dropped. A party that merely wants a
            // rollover still gets its message on the existing session.
            val unavailable = plan.needBundles.filter {
                it in plan.blocked && offers[key(it)] == null
            }
            val attempted = plan.targets.filterNot { it in unavailable }
            // Take a job with slots A (already sent) and B (still ZERO). A plain call encrypts
            // only for B. A resend requires every attempted party to have a non-zero slot; here B
            // makes it fail.
            val recipients = if (existing == null) {
                attempted
            } else if (resend) {
                require(attempted.all { party -> existing.targets.any { it.key == key(party) && it.digest != ZERO } })
                attempted
            } else {
                attempted.filter { party ->
                    existing.targets.any { it.key == key(party) && it.digest == ZERO }
                }
            }
            if (recipients.isEmpty()) {
                // With no job and no target device at all, the payload is still archived in
                // history, so read can return it later.
                if (existing == null && plan.targets.isEmpty()) {
                    keep(plan.conversation, messageId, encodedPayload, now)
                }
                return Sent(emptyList(), unavailable)
            }
            val encrypted = buildList {
                // [attempted] goes along as originalTargets so the job created in the first chunk
                // has a slot for every party. Later chunks find that job and fill their own slots.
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
            encodedPayload.fill(0)
        }
    }

    /**
     * Writes the history record once. If one exists it must belong to the same conversation and
     * hold identical payload bytes, so repeating a call with the same content does nothing.
     */
    private fun keep(conversation: String, messageId: String, content: ByteArray, now: Long) {
        val id = NativeRatchet3Record.id(conversation, messageId)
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

    /**
     * Encrypts for one chunk of targets in a single transaction that locks their rosters,
     * directories, session keys, item keys, the job, the outbox and the history record. Offers are
     * verified and new sessions started before the transaction opens, and each started initiation
     * is closed on the way out.
     */
    private fun sendChunk(
        plan: Plan,
        messageId: String,
        content: ByteArray,
        targets: List<NativeRatchetParty>,
        originalTargets: List<NativeRatchetParty>,
        oneTime: Map<String, Offer>,
        now: Long,
        lease: NativeVaultLease?,
        allowExpired: Boolean,
    ): List<NativeRatchet3Item> {
        val self = localParty()
        val initiations = LinkedHashMap<String, NativeRatchet3Start.Initiated>()
        try {
            // Only targets in needBundles that came with an offer start a new session; the rest
            // continue on their existing session.
            for (target in targets.filter { it in plan.needBundles }) {
                val offer = oneTime[key(target)] ?: continue
                // The offer's bundle is verified against the target's current device certificate
                // at now; a missing device throws NativeOutgoingUnavailable.
                val targetDevice = roster(target).device(target.device)
                    ?: throw NativeOutgoingUnavailable()
                val bundle = NativeRatchet3SignedBundle.verify(offer.signed(), targetDevice, now)
                // The new session's generation is one above the directory's highest, so highest 3
                // gives 4 and no directory gives 1.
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
            // For a new session every existing entry's state and start keys are locked, because
            // adding an entry can evict old ones. Otherwise only the first sendable entry's keys
            // are needed.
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
                        // A target without an initiation must have a directory with a sendable
                        // entry; plan left out targets without one unless an offer was supplied.
                        val entry = requireNotNull(directory).sendable().first()
                        add(stateId(entry.binding))
                        add(startId(entry.binding))
                    }
                }
            }
            val historyId = NativeRatchet3Record.id(plan.conversation, messageId)
            val recipientAccounts = targets.map { it.scope.account }
            return stores.peers.ordinaryTransaction(
                recipientAccounts.toSet() + local.account,
                lockIds,
                setOf(historyId),
                lease,
            ) { rosters, transaction, history ->
                val itemId = NativeRatchet3Job.id(messageId)
                // The job is re-read under lock, so a concurrent sendChunk for the same message
                // sees the slots already written.
                val stored = transaction.get(itemId)
                val existing = stored?.let { encoded ->
                    try {
                        NativeRatchet3Job.decode(encoded)
                    } finally {
                        encoded.fill(0)
                    }
                }
                val outbox = readOutbox(transaction)
                // A new job is added to the outbox, which holds at most 511 ids, and fails with
                // NativeOutgoingCapacity when full. Its payload goes to history, and every
                // original target gets a slot with ZERO binding id and digest, not done and zero
                // retries.
                val checked = if (existing == null) {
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
                // A resend of a job that complete() already finished puts its id back into the
                // outbox so it is tracked again.
                if (existing?.finished == true && allowExpired) writeOutbox(transaction, outbox + messageId)
                val items = mutableListOf<NativeRatchet3Item>()
                var job = checked
                for (target in targets) {
                    val key = key(target)
                    val slot = job.targets.find { it.key == key } ?: throw NativeRatchet3Rejected()
                    // A fresh send needs a ZERO slot and a resend a non-zero one. The opposite
                    // means another send already changed this slot, so NativeVaultConflict is
                    // thrown.
                    if (allowExpired == (slot.digest == ZERO)) throw NativeVaultConflict()
                    // The third resend to the same device gives retries 3, which exceeds
                    // MAX_RESENDS (2) and throws NativeOutgoingCapacity.
                    val retries = if (allowExpired) slot.retries + 1 else 0
                    if (retries > MAX_RESENDS) throw NativeOutgoingCapacity()
                    val targetRoster = rosters.getValue(target.scope.account)
                    // Both ends are re-checked against the rosters locked by this transaction, not
                    // the ones plan saw.
                    require(
                        NativeRatchet3Policy.current(target, targetRoster) &&
                            NativeRatchet3Policy.current(self, rosters.getValue(local.account)),
                    )
                    val directoryVaultId = directoryId(plan.conversation, target)
                    val storedDirectory = transaction.get(directoryVaultId)
                    try {
                        // Any directory change since plan, including its creation or deletion,
                        // throws NativeVaultConflict; the caller must plan again.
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
                        // The lazy message block throws NativeVaultConflict itself, so a stale
                        // session fails with that exception rather than IllegalArgumentException.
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
                        // A sendable entry with no stored state throws NativeRatchet3Rejected.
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
                        // A state already stored for the new binding means another commit started
                        // the same session, so NativeVaultConflict is thrown.
                        transaction.get(stateId(initiation.binding))?.let {
                            it.fill(0)
                            throw NativeVaultConflict()
                        }
                        // Every currently sendable entry is marked RETIRING at now, so the new
                        // entry becomes the one sendable() returns first.
                        directory.sendable().forEach {
                            directory = directory.replace(
                                it.with(
                                    NativeRatchet3Status.RETIRING,
                                    now,
                                ),
                            )
                        }
                        // The new entry takes its generation from the start packet; it is
                        // local-initiated, ACTIVE, established and changed at now, and has no
                        // reply received yet.
                        val entry = NativeRatchet3Entry(
                            initiation.binding,
                            NativeRatchet3StartPacket.decode(initiation.start).generation,
                            true,
                            now,
                            NativeRatchet3Status.ACTIVE,
                            now,
                            false,
                        )
                        // Entries the directory evicts to make room lose their state and start
                        // keys in this same commit.
                        directory.add(entry).also { (updated, removed) ->
                            directory = updated
                            removed.forEach {
                                transaction.remove(stateId(it.binding))
                                transaction.remove(startId(it.binding))
                            }
                        }
                        // The start packet is stored so it can travel with each message on this
                        // session until the peer replies.
                        transaction.put(startId(initiation.binding), initiation.start)
                        initialEntry = entry
                        // A copy is used because the initiation is closed in the finally below.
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
                        // The advanced ratchet state replaces the stored one before the item is
                        // built, so the next message continues from it.
                        encrypted.state.use { sentState ->
                            val encodedState = sentState.encodeForNativeStorage()
                            try {
                                transaction.put(stateId(initialEntry.binding), encodedState)
                            } finally {
                                encodedState.fill(0)
                            }
                        }
                        // The start packet is attached while the local side is the initiator and
                        // has not yet received a reply. commitKnown deletes it when the first
                        // reply arrives.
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
                        // Each item is stored per message and device so items() can return it
                        // again for delivery.
                        transaction.put(
                            NativeRatchet3Job.item(messageId, target.scope.account, target.device),
                            item.encoded(),
                        )
                        items += item
                        // The slot records the session entry id and the hash of the encoded item;
                        // items() refuses an item whose bytes no longer match this digest.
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
            initiations.values.forEach { it.close() }
        }
    }

    /**
     * Two nulls count as equal, and a single null as different.
     */
    private fun sameBytes(a: ByteArray?, b: ByteArray?): Boolean {
        if (a != null && b != null) return NativeRatchetCrypto.same(a, b)
        return a == null && b == null
    }

    // Outbox layout: magic, version, count, then one 16-byte message id per entry.
    private fun readOutbox(transaction: NativeVaultTransaction): List<String> {
        // A missing outbox is empty. The count must be below 512 and exactly count × 16 bytes must
        // follow the header; each 16-byte id becomes 32 hex characters.
        val bytes = transaction.get("ratchet3/outbox") ?: return emptyList()
        try {
            val input = ByteBuffer.wrap(bytes)
            require(input.int == 1347571522 && input.int == 1)
            val count = input.int
            require(count in 0 until 512 && input.remaining() == count * 16)
            return List(count) {
                val id = ByteArray(16).also(input::get)
                hex(id)
            }
        } finally {
            bytes.fill(0)
        }
    }

    private fun writeOutbox(transaction: NativeVaultTransaction, ids: List<String>) {
        // Refuses more than MAX_OUTBOX ids and any duplicate, so an id can be queued only once.
        require(ids.size <= MAX_OUTBOX && ids.distinct().size == ids.size)
        transaction.put("ratchet3/outbox", NativeRatchetCrypto.frame {
            writeInt(1347571522)
            writeInt(1)
            writeInt(ids.size)
            ids.forEach { write(NativeProtectedMessageId.bytes(it)) }
        })
    }

    /**
     * Returns message ids in the order they were appended.
     */
    fun pending(): List<String> = stores.messageState.transaction(
        setOf("ratchet3/outbox")
    ) { readOutbox(it) }

    /**
     * Each id's job is loaded in a separate transaction; ids whose job is gone are left out.
     */
    fun pendingConversations(): List<Pair<String, String>> = pending().mapNotNull { id ->
        job(id)?.let { id to it.conversation }
    }

    /**
     * Returns the stored items for every device not yet marked done, for delivery or redelivery.
     * It returns an empty list when there is no job or every target is done.
     */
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
        // Targets are handled in groups of 128, each in a transaction that locks their rosters and
        // item keys.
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
                        // The item's hash must match the digest recorded when it was sent,
                        // otherwise IllegalArgumentException is thrown.
                        require(hex(NativeRatchetCrypto.hash(bytes)) == target.digest)
                        val item = NativeRatchet3Item.decode(bytes)
                        val binding = NativeMessagingFanoutCodec.binding(item.binding())
                        // The peer is whichever side of the binding is not local; an item whose
                        // peer is no longer current is dropped, not returned.
                        val peer = if (isLocal(binding.initiator)) binding.responder
                            else binding.initiator
                        if (NativeRatchet3Policy.current(peer, roster)) item else null
                    } finally {
                        bytes.fill(0)
                    }
                }
            }
        }
    }

    /**
     * Marks one device's slot done and deletes its item. When the whole job is finished, the
     * message id leaves the outbox. Returns false when the job or slot is missing or already done,
     * so repeated acknowledgements count once.
     */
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
            val target = job.targets.find { it.key == key } ?: return@transaction false
            if (target.done) return@transaction false
            val next = job.replace(target.with(true))
            transaction.remove(item)
            transaction.put(NativeRatchet3Job.id(messageId), next.encoded())
            if (next.finished) {
                writeOutbox(transaction, readOutbox(transaction).filterNot { it == messageId })
            }
            true
        }
    }

    /**
     * The binding must name this conversation and carry a pqInterval of 8. Exactly one side must
     * be the local device, and the other must be the claimed account and device in the local
     * realm. Returns that peer and whether the local side initiated.
     */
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
        require(initiatorLocal != responderLocal)
        val peer = if (initiatorLocal) binding.responder else binding.initiator
        require(peer.scope.account == account && peer.device == device &&
            peer.scope.realm == local.realm)
        return peer to initiatorLocal
    }

    /**
     * An opened receipt also completes the receipted jobs for the sending device. A receipt naming
     * three ids, two still pending for that device, yields completed = 2.
     */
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
            result !is Received.Opened || result.payload !is NativeRatchet3Payload.Receipt -> result
            else -> Received.Opened(
                result.record,
                result.payload,
                acknowledge(account, device, result.payload)
            )
        }
    }
    private fun receiveChecked(
        conversation: String,
        account: String,
        device: String,
        messageId: String,
        bindingBytes: ByteArray,
        start: ByteArray?,
        envelope: ByteArray,
        now: Long,
        membership: NativeVerifiedMembership?,
        lease: NativeVaultLease?
    ): Received {
        stores.requireActive()
        // Envelopes above 36120 bytes are refused before any vault access.
        require(messageId.matches(Regex("[0-9a-f]{32}")) && envelope.size <= 36120)
        val binding = NativeMessagingFanoutCodec.binding(bindingBytes.copyOf())
        val (party, first) = requireIncoming(binding, conversation, account, device)
        // A group authority must be present exactly when a membership is given.
        require((binding.groupAuthority == null) == (membership == null))
        val context = context(binding, membership)
        val sealed = envelope.copyOf()
        // The hash of the envelope is what the replay slot stores, so an identical redelivery can
        // be told apart from a different envelope reusing the id.
        val digest = NativeRatchetCrypto.hash(sealed)
        val recordId = NativeRatchet3Directory.record(conversation, account, device)
        val replayId = replayId(binding, messageId)
        val artifactId = NativeRatchet3Record.id(conversation, messageId)
        // The envelope copy is wiped on every exit path.
        try {
            // Directory, replay slot and bundle index are read together; the write transactions
            // below re-check the directory and bundle bytes.
            val decision = stores.messageState.transaction(setOf(recordId, replayId, "ratchet3/bundles")) { state ->
                Triple(
                    state.get(recordId),
                    state.get(replayId),
                    readBundles(state)
                )
            }
            decision.second?.let { previous ->
                try {
                    // A replay slot holding the same digest means this envelope was already
                    // opened. A different digest under the same binding and message id fails with
                    // generation 0.
                    return if (NativeRatchetCrypto.same(previous, digest)) Received.Duplicate else receiveCheckedFailed(now, binding, messageId, 0)
                } finally {
                    previous.fill(0)
                }
            }
            val record = decision.first?.let(NativeRatchet3Directory::decode)
                ?: NativeRatchet3Directory.empty(conversation, account, device)
            val current = record.find(hex(binding.digest()))
            if (current != null) {
                val boundary = anchor().second
                // A session marked FAILED, or established before the last rollback era, is refused
                // with a retry naming the directory's highest generation.
                if (current.status == NativeRatchet3Status.FAILED || current.established < boundary) {
                    return receiveCheckedFailed(now, binding, messageId, record.highestGeneration())
                }
                return commitKnown(binding, current, party, first, decision.first, context, messageId, sealed, digest, now, conversation, account, device, lease)
            }
            // An unknown binding can only come from a peer-initiated start; without a start
            // packet, or when the local side claims to be initiator, it fails.
            if (start == null || first) return receiveCheckedFailed(now, binding, messageId, record.highestGeneration())
            val packet = NativeRatchet3StartPacket.decode(start.copyOf())
            // The start must name a bundle still in the index and within its keepUntil.
            val bundle = decision.third.firstOrNull { it.digest == hex(packet.bundleDigest) && now < it.keepUntil }
                ?: return receiveCheckedFailed(now, binding, messageId, packet.generation)
            // The packet's oneTime is 1-based with 0 meaning none, so oneTime 5 refers to the
            // prekey stored at index 4.
            val oneTimeId = if (packet.oneTime == 0) null else oneTimeId(bundle.id, packet.oneTime - 1)
            val material = stores.messageState.transaction(setOfNotNull(bundleId(bundle.id), oneTimeId)) { state ->
                state.get(bundleId(bundle.id)) to oneTimeId?.let(state::get)
            }
            val (signedBytes, oneTimeBytes) = material
            try {
                // Missing bundle secrets, or a named one-time prekey already consumed, fail the
                // start.
                if (signedBytes == null || oneTimeId != null && oneTimeBytes == null) {
                    return receiveCheckedFailed(now, binding, messageId, packet.generation)
                }
                val signed = try {
                    NativeRatchet3BundleSecrets.decode(signedBytes)
                } catch (_: NativeRatchet3Rejected) {
                    return receiveCheckedFailed(now, binding, messageId, packet.generation)
                }
                val state = try {
                    signed.use { secrets ->
                        val oneTime = oneTimeBytes?.let { NativeRatchet3OneTimeSecret.decode(it) }
                        try {
                            // The peer's current certificate digest must equal the one in the
                            // binding; a missing device throws NativePeerUnverified out of this
                            // method.
                            val roster = roster(party)
                            val peer = roster.device(party.device) ?: throw NativePeerUnverified()
                            if (hex(peer.digest()) != party.certificate) throw NativeRatchet3Rejected()
                            NativeRatchet3Start.accept(
                                binding,
                                start.copyOf(),
                                secrets,
                                oneTime,
                                NativeRatchet3Start.identityPoint(peer),
                                identity
                            )
                        } finally {
                            oneTime?.close()
                        }
                    }
                } catch (_: NativeRatchet3Rejected) {
                    return receiveCheckedFailed(now, binding, messageId, packet.generation)
                }
                // The commit locks the directory, replay slot, new state, bundle and one-time
                // keys, plus every existing entry's state and start keys because adding an entry
                // can evict them.
                return state.use {
                    // Keys retired together with the new session.
                    val burn = setOfNotNull(recordId, replayId, stateId(binding), bundleId(bundle.id), oneTimeId) +
                        record.entries.flatMap { listOf(stateId(it.binding), startId(it.binding)) }
                    try {
                        stores.peers.ordinaryTransaction(setOf(account, local.account), burn, setOf(artifactId), lease) {
                                peers,
                                transaction,
                                artifacts
                            ->
                            commitStart(
                                party, account, binding, first, recordId, decision.first, bundle, material, oneTimeId,
                                state, sealed, now, context, messageId, record, packet, replayId, digest,
                                conversation, device, artifactId, peers, transaction, artifacts,
                            )
                        }
                    } catch (_: NativeRatchetTurnRequired) {
                        // NativeRatchetTurnRequired maps to Wait, NativeRatchetRejected to a
                        // retry, and NativeRatchet3Rejected to Refused.
                        Received.Wait
                    } catch (_: NativeRatchetRejected) {
                        receiveCheckedFailed(now, binding, messageId, packet.generation)
                    } catch (_: NativeRatchet3Rejected) {
                        Received.Refused
                    }
                }
            } finally {
                // The bundle and one-time bytes are wiped only here, after commitStart has
                // compared them with the stored values.
                signedBytes?.fill(0)
                oneTimeBytes?.fill(0)
            }
        } finally {
            sealed.fill(0)
        }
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
            if (plaintext contentEquals encoded) Unit else throw NativeRatchetRejected()
        } finally {
            encoded.fill(0)
        }
        NativeRatchet3Send.Ephemeral(
            NativeRatchet3Record.ephemeralId(conversation),
            NativeRatchet3Record(conversation, stableId("presence", account, device), local.account, local.device, presence.sentAt, bytes).encoded(),
            directory,
        )
    }

    /**
     * When a job already exists for this receipt or retry operation it is returned as is: Queued
     * while a target is pending, Uncertain once all are done. A job recorded under another
     * conversation or operation id is rejected.
     */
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
                stableId("receipt", payload.ids.joinToString(""), account, device)

            is NativeRatchet3Payload.Retry ->
                stableId("retry", hex(payload.binding()), account, device)

            else -> throw NativeRatchetRejected()
        }
        // The operation id comes from stableId, so the same receipt or retry toward the same peer
        // device always maps to the same job key.
        val jobId = NativeRatchet3Job.id(binding)
        // Lock key joining the local and peer account and device with the U+001F separator; it is
        // locked together with the job key when the existing job is read.
        val top = "messaging.receipt-jobs.v1" + '\u001F'.toString() + local.account + '\u001F'.toString() + local.device + '\u001F'.toString() + account + '\u001F'.toString() + device
        val existing = stores.messageState.transaction(setOf(top, jobId), lease) { state ->
            state.get(jobId)
        }
        if (existing != null) {
            try {
                val job = NativeRatchet3Job.decode(existing)
                if (
                    job.conversation != conversation ||
                    job.messageId != binding
                ) {
                    throw NativeRatchetRejected()
                }
                val active = job.targets.any { !it.done }
                return if (active) {
                    NativeRatchet3Send.Queued(job)
                } else {
                    NativeRatchet3Send.Uncertain(job)
                }
            } finally {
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
            val create = stores.messageState.transaction(setOf(top, jobId), lease) { state ->
                val bs = state.get(jobId)
                try {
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
                    event.table?.clear()
                }
                state.put(jobId, created.encoded())
                NativeRatchet3Send.Sent(
                    NativeRatchet3Record(conversation, binding, local.account, local.device, event.startedAt, payload.encoded()),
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
                val stored = stores.messageState.transaction(setOf(top), lease) { state ->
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
                val stored = stores.messageState.transaction(setOf(top), lease) { state ->
                    state.get(jobId)
                }
                try {
                    val bytes = requireNotNull(stored)
                    NativeRatchet3Send.Uncertain(NativeRatchet3Job.decode(bytes))
                } finally {
                    stored?.fill(0)
                }
            }

            NativeRatchet3Send.Depleted,
            NativeRatchet3Send.Wait,
            -> result

            else -> throw NativeRatchetRejected()
        }
    }

    /** A deterministic 32-hex operation id for [kind] and its parts; each part is length-prefixed. */
    private fun stableId(kind: String, vararg parts: String): String =
        hex(NativeRatchetCrypto.hash(NativeRatchetCrypto.frame { NativeRatchetCrypto.text(this, kind); parts.forEach { NativeRatchetCrypto.text(this, it) } })).take(32)

    /** The session an addressed payload went out on, when, and the envelopes sealed per target. */
    private class Addressed(val binding: NativeRatchetBinding, val startedAt: Long, val table: MutableMap<String, ByteArray>?)

    /**
     * Seals one payload for a single device outside any conversation. Sessions live in a
     * conversation's directory, and none is addressable by account and device alone, so every
     * call is refused as unavailable.
     */
    private fun <T> addressablePayload(
        account: String,
        device: String,
        payload: Any,
        role: Role,
        lease: NativeVaultLease,
        sealed: (NativeRatchet3Directory?, ByteArray, ByteArray, Addressed) -> T,
    ): T {
        stores.requireActive()
        lease.requireActive()
        throw NativeOutgoingUnavailable()
    }

    /**
     * The Retry names this binding's digest and the failed message id, stamped with now;
     * [generation] tells the peer which generation to exceed.
     */
    private fun receiveCheckedFailed(now: Long, binding: NativeRatchetBinding, messageId: String, generation: Int): Received.Failed =
        Received.Failed(NativeRatchet3Payload.Retry(now, binding.digest(), listOf(messageId)), generation)

    private fun readStart(
        directoryId: String,
        replayKey: String,
        state: NativeVaultTransaction,
    ): Triple<ByteArray?, ByteArray?, List<BundleIndex>> =
        Triple(state.get(directoryId), state.get(replayKey), readBundles(state))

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
        // Both the remote party and the local side of the binding must be current in the rosters
        // locked by this transaction.
        require(
            NativeRatchet3Policy.current(remote, rosters.getValue(account)) &&
                NativeRatchet3Policy.current(binding.party(initiator), rosters.getValue(local.account)),
        )
        // The directory must still equal the bytes read before the transaction, or
        // NativeVaultConflict is thrown.
        val current = state.get(directoryId)
        try {
            if (!sameBytes(current, directoryBytes)) throw NativeVaultConflict()
        } finally {
            current?.fill(0)
        }
        // Any stored state for this binding means the start was already committed, so
        // NativeVaultConflict is thrown.
        val existing = state.get(stateId(binding))
        if (existing != null) {
            existing.fill(0)
            throw NativeVaultConflict()
        }
        // Bundle and one-time bytes must still equal what accept used, so two starts that consume
        // the same one-time prekey cannot both commit.
        for ((id, expected) in listOfNotNull(bundleId(index.id) to bundles.first, oneTimeId?.let { it to bundles.second })) {
            val stored = state.get(id)
            try {
                if (!sameBytes(stored, expected)) throw NativeVaultConflict()
            } finally {
                stored?.fill(0)
            }
        }
        // The first message of a new session must carry the announced message id and be the first
        // receive step with nr 1.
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
            // The one-time prekey is removed so no later start can use it; the bundle itself stays
            // for other starts.
            if (oneTimeId != null) {
                state.remove(oneTimeId)
            }
            // The new entry is peer-initiated, ACTIVE and already received. Entries evicted to
            // make room lose their state and start keys.
            val (updated, evicted) = directory.add(
                NativeRatchet3Entry(binding, start.generation, false, now, NativeRatchet3Status.ACTIVE, now, true),
            )
            for (entry in evicted) {
                state.remove(stateId(entry.binding))
                state.remove(startId(entry.binding))
            }
            state.put(directoryId, updated.encoded())
            state.put(replay, digest)
            val record = NativeRatchet3Record(conversation, messageId, account, device, now, received.plaintext)
            val encodedRecord = record.encoded()
            // [recordId] here is the history key passed in by receiveChecked, written through the
            // history transaction.
            try {
                requireNotNull(transaction).put(recordId, encodedRecord)
            } finally {
                encodedRecord.fill(0)
            }
            Received.Opened(record, payload, 0)
        }
    }

    // Drafts are only accepted from the local account's own devices.
    private fun requireAllowed(payload: NativeRatchet3Payload, account: String) {
        // A Draft payload from any other account throws NativeRatchet3Rejected, which callers turn
        // into Refused.
        if (payload is NativeRatchet3Payload.Draft && account != local.account) {
            throw NativeRatchet3Rejected()
        }
    }

    /**
     * Decrypts on an existing session inside one transaction that also prunes the directory's
     * expired entries. A session whose parties are no longer current is dropped and answered with
     * a retry. Ratchet failures and exhaustion are answered with a retry as well.
     */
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
        lease: NativeVaultLease?,
    ): Received {
        val directoryId = NativeRatchet3Directory.record(conversation, account, device)
        val replay = replayId(binding, messageId)
        val recordId = NativeRatchet3Record.id(conversation, messageId)
        // The entry was found in this directory, so its bytes are non-null here.
        val directory = NativeRatchet3Directory.decode(requireNotNull(directoryBytes))
        // The session being used is never pruned, even when it is itself expired.
        val expired = directory.expired(now).filter { it.id != entry.id }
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
                // Both sides are checked against the rosters locked by this transaction before the
                // stored state is touched.
                if (
                    NativeRatchet3Policy.current(remote, rosters.getValue(account)) &&
                    NativeRatchet3Policy.current(binding.party(initiator), rosters.getValue(local.account))
                ) {
                    // A directory entry without stored state throws NativeRatchet3Rejected, which
                    // becomes Refused below.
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
                            // The first reply to a local-initiated session deletes the stored
                            // start packet, so later sends no longer attach it.
                            if (initiator && !entry.received) {
                                state.remove(startId(binding))
                            }
                            for (old in expired) {
                                state.remove(stateId(old.binding))
                                state.remove(startId(old.binding))
                            }
                            // Marking the entry received changes the start-packet condition in
                            // sendChunk for this session.
                            val updated = directory.replace(entry.with(received = true))
                            state.put(directoryId, updated.without(expired.map { it.id }.toSet()).encoded())
                            // The replay slot records the envelope digest so a redelivery is
                            // reported as Duplicate.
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
                    // The stale session's state, start packet and directory entry are removed in
                    // this commit, and a retry is returned.
                    state.remove(startId(binding))
                    state.put(directoryId, directory.without(setOf(entry.id)).encoded())
                    Received.Failed(
                        NativeRatchet3Payload.Retry(now, binding.digest(), listOf(messageId)),
                        directory.highestGeneration(),
                    )
                }
            }
        } catch (e: NativeRatchetTurnRequired) {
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
     * Counts only completions that changed a slot, so ids already done or unknown add nothing.
     */
    fun acknowledge(account: String, device: String, payload: NativeRatchet3Payload.Receipt): Int =
        payload.ids.count { complete(it, account, device) }

    /**
     * Handles a peer's retry request. The named session is marked FAILED, and the method returns
     * the message ids the local side may resend. The directory is updated even when no id
     * qualifies, and nothing happens if the directory or entry is missing.
     */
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
            if (entry.status != NativeRatchet3Status.FAILED) {
                state.put(directoryId, directory.replace(entry.with(NativeRatchet3Status.FAILED, now)).encoded())
            }
            payload.ids.filter { id ->
                val bytes = state.get(NativeRatchet3Job.id(id)) ?: return@filter false
                val job = try {
                    NativeRatchet3Job.decode(bytes)
                } finally {
                    bytes.fill(0)
                }
                // A qualifying job is in this conversation and has a slot for this device sent on
                // the named binding.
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

    /**
     * The history record is closed after its payload is decoded.
     */
    fun sentPayload(conversation: String, messageId: String): NativeRatchet3Payload =
        read(conversation, messageId).use { record ->
            NativeRatchet3Payload.decode(record.payload())
        }

    /**
     * Throws NativeOutgoingUnavailable when no record is stored. The stored record must match both
     * conversation and message id. The caller owns the returned record and must close it.
     */
    fun read(conversation: String, messageId: String): NativeRatchet3Record {
        stores.requireActive()
        require(Regex("[0-9a-f]{32}").matches(messageId))
        val id = NativeRatchet3Record.id(conversation, messageId)
        val bytes = stores.messageHistory.transaction(setOf(id)) { it.get(id) }
            ?: throw NativeOutgoingUnavailable()
        try {
            val record = NativeRatchet3Record.decode(bytes)
            require(record.conversation == conversation && record.messageId == messageId)
            return record
        } finally {
            // Stored record bytes are wiped as soon as they are decoded.
            bytes.fill(0)
        }
    }

    /**
     * Returns null when no amendment is stored.
     */
    private fun amendment(id: String): NativeRatchet3Amendment? {
        val bytes = stores.messageHistory.transaction(setOf(id)) { it.get(id) } ?: return null
        try {
            return NativeRatchet3Amendment.decode(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Returns false when an earlier amendment forbids this one or the record belongs to another
     * account. A deletion also removes the target record and the record of any earlier edit. The
     * amendment read outside is re-read under lock, which relies on encoded() reproducing its
     * stored bytes.
     */
    fun amend(conversation: String, target: String, change: NativeRatchet3Amendment): Boolean {
        stores.requireActive()
        val amendmentId = NativeRatchet3Amendment.id(conversation, target)
        val recordId = NativeRatchet3Record.id(conversation, target)
        val existing = amendment(amendmentId)
        // Only the same account may amend, a deletion is final, and an edit must be newer.
        if (existing != null &&
            (existing.account != change.account ||
                existing.delete ||
                !change.delete && !change.newer(existing))
        ) {
            return false
        }
        // After an edit stored as message X, a later deletion removes both the target record and
        // X's record.
        val removed = if (change.delete) {
            setOfNotNull(
                recordId,
                existing?.let { NativeRatchet3Record.id(conversation, it.messageId) },
            )
        } else {
            emptySet()
        }
        return stores.messageHistory.transaction(setOf(amendmentId, recordId) + removed) { history ->
            val stored = history.get(amendmentId)
            try {
                // The amendment must not have changed since it was read outside the transaction.
                if (!sameBytes(stored, existing?.encoded())) {
                    throw NativeVaultConflict()
                }
            } finally {
                stored?.fill(0)
            }
            val recordBytes = history.get(recordId)
            var owner: String? = null
            if (recordBytes != null) {
                try {
                    owner = NativeRatchet3Record.decode(recordBytes).use { it.account }
                } finally {
                    recordBytes.fill(0)
                }
            }
            // A missing record has no owner, so the amendment is still stored.
            if (owner != null && owner != change.account) {
                return@transaction false
            }
            history.put(amendmentId, change.encoded())
            for (key in removed) {
                history.remove(key)
            }
            true
        }
    }

    /**
     * Returns the record as currently shown. A deletion by the record's own account erases the
     * record and throws NativeOutgoingUnavailable; an edit returns the edit's record instead. The
     * caller closes whichever record comes back.
     */
    fun current(conversation: String, messageId: String): NativeRatchet3Record {
        val record = read(conversation, messageId)
        val amendment = try {
            amendment(NativeRatchet3Amendment.id(conversation, messageId))
        } catch (e: Exception) {
            record.close()
            throw e
        }
        // Amendments from an account other than the record's are ignored.
        if (amendment != null && amendment.account == record.account) {
            if (amendment.delete) {
                record.close()
                val id = NativeRatchet3Record.id(conversation, messageId)
                stores.messageHistory.transaction(setOf(id)) { it.remove(id) }
                throw NativeOutgoingUnavailable()
            }
            // An edit replaces the record only if its own record can be read and belongs to the same account.
            val replacement = runCatching { read(conversation, amendment.messageId) }.getOrNull()
            if (replacement != null) {
                val edited = if (replacement.account != amendment.account) {
                    replacement.close()
                    null
                } else {
                    replacement
                }
                if (edited != null) {
                    record.close()
                    return edited
                }
            }
        }
        return record
    }

    /**
     * Returns null when the conversation has no directory for that device.
     */
    fun sessions(conversation: String, account: String, device: String): NativeRatchet3Directory? {
        val id = NativeRatchet3Directory.record(conversation, account, device)
        val bytes = stores.messageState.transaction(setOf(id)) { it.get(id) } ?: return null
        try {
            return NativeRatchet3Directory.decode(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * [id] and [digest] are 64 hex characters, [keepUntil] is in milliseconds, and [count] is the
     * number of one-time prekeys. Data-class equality lets installBundle and rollback compare
     * whole snapshots.
     */
    internal data class BundleIndex(
        val id: String,
        val digest: String,
        val keepUntil: Long,
        val count: Int,
    )


    /**
     * [needBundles] includes every party in [blocked] plus those that only want a rollover.
     * [directories] holds, per device key, the raw bytes or null that sendChunk must find
     * unchanged.
     */
    class Plan(
        val conversation: String,
        val targets: List<NativeRatchetParty>,
        val needBundles: List<NativeRatchetParty>,
        val blocked: List<NativeRatchetParty>,
        val membership: NativeVerifiedMembership?,
        internal val directories: Map<String, ByteArray?>,
    )

    /**
     * Duplicate means an identical envelope was already opened. Failed carries a retry to send
     * back with the generation to exceed. Refused is a rejection that needs no retry. Wait means
     * the session needs its turn first.
     */
    sealed class Received {

        object Duplicate : Received()

        class Failed(
            val retry: NativeRatchet3Payload.Retry,
            val generation: Int,
        ) : Received()

        class Opened(
            val record: NativeRatchet3Record,
            val payload: NativeRatchet3Payload,
            val completed: Int,
        ) : Received()

        object Refused : Received()

        object Wait : Received()
    }
    /**
     * MAX_BATCH and MAX_OUTBOX (511) agree with readOutbox's limit of fewer than 512 ids.
     * READ_CHUNK and ROSTER_CHUNK size the batched reads.
     */
    companion object {
        private const val ANCHOR = "ratchet3/anchor"
        private const val BUNDLES = "ratchet3/bundles"
        const val CHUNK = 32
        const val DEFAULT_LIFETIME = 1_209_600_000L
        const val DEFAULT_ONE_TIME = 50
        private const val DELEGATION = "ratchet3/delegation"
        const val MAX_FANOUT = 4096
        const val MAX_OUTBOX = 511
        private const val MAX_BATCH: Int = 511
        private const val MAX_RESENDS: Int = 2
        private const val OUTBOX = "ratchet3/outbox"
        private const val READ_CHUNK = 256
        private const val ROSTER_CHUNK = 128
        /**
         * Sixty-four '0' characters mark a job slot that has never been encrypted; items() returns
         * nothing while any slot still holds it.
         */
        private val ZERO = "0".repeat(64)
    }
}
