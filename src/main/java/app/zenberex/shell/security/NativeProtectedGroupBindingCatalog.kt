/*
 * Stores and reads back, per group conversation, a verified set of session bindings in two phases.
 * prepare verifies the membership against every target account's current device roster, writes a
 * timed review stage and then the membership and binding pages keyed by the header digest, and
 * returns a review object. install consumes a receipt, confirms the stored stage matches it byte
 * for byte, re-reads and re-verifies every page, and then writes the head record and the bounded
 * conversation index in one peerTrust transaction. current and requireBinding re-verify a
 * committed entry the same way on every read. Peer trust revisions are compared throughout, and a
 * change during an operation raises NativeVaultConflict.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * The clocks default to System.nanoTime and System.currentTimeMillis, and process is passed to
 * every requireAt, create and consume call, so both clocks and the process value decide whether a
 * stage is still usable.
 */
class NativeProtectedGroupBindingCatalog internal constructor(
    private val stores: NativeMessagingVaults,
    private val clock: () -> Long = System::nanoTime,
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val process: String = NativeProtectedGroupReviewStage.PROCESS,
) {
    /**
     * The local scope is fetched once here, and headers and stages are required to match it, so
     * one instance only serves this local scope.
     */
    private val local = stores.localMessagingScope()

    private fun conversationId(conversation: String): String {
        // Names must be 1 to 128 ASCII letters, digits, underscores, colons or hyphens, or require
        // throws IllegalArgumentException before hashing; index parsing reuses this check.
        require(Regex("[A-Za-z0-9_:-]{1,128}").matches(conversation))
        return NativeWire.hex(NativeWire.hash(conversation.toByteArray(Charsets.US_ASCII)))
    }

    /**
     * The committed head record is read and written through peerTrust.
     */
    private fun headId(conversation: String): String =
        "group/session-catalog/${conversationId(conversation)}"

    /**
     * The stage key is written through peers.messagingTransaction and read back through
     * messageState.
     */
    private fun stageId(conversation: String): String =
        "group/session-review/${conversationId(conversation)}"

    /**
     * Keying pages by header digest keeps pages of different headers apart, e.g.
     * "group/session-page/<digest>/bindings/2".
     */
    private fun pageId(
        header: NativeProtectedGroupBindingHeader,
        kind: String,
        index: Int,
    ): String = "group/session-page/${header.digest}/$kind/$index"

    /**
     * Re-installs the membership under the given revision and checks that its targets are exactly
     * the devices on each target account's current roster, including this local device at its
     * epoch; returns the installed copy.
     */
    private fun exactMembership(
        membership: NativeVerifiedMembership,
        revision: NativePeerTrustRevision,
    ): NativeVerifiedMembership {
        val registry = NativeMessagingGroupRegistry(stores)
        // Membership that is not current under this revision is rejected before installation is
        // attempted.
        registry.requireCurrent(membership, revision)
        val header = membership.signedHeader()
        val pages = membership.targetPages()
        try {
            val installed = registry.verifyAndInstall(
                membership.conversation,
                header,
                pages,
                revision,
            )
            // Installation must not change the realm, target list or authority of the membership
            // it was given.
            require(installed.realm == local.realm &&
                installed.targets == membership.targets &&
                installed.authority == membership.authority)
            require(installed.targets.any {
                it.scope.account == local.account && it.device == local.device &&
                    it.scope.epoch == local.epoch
            })
            // Example: account A with two devices and account B with one give three expected
            // parties, so the union must have three keys, each mapping to an equal party; a
            // missing, extra or stale-revision device fails the check.
            val union = installed.targets.associateBy(NativeMessagingFanoutMembership::key)
            // Every device currently known for each target account must appear exactly once.
            val expected = installed.targets.map { it.scope.account }.distinct().flatMap { account ->
                val roster = if (account == local.account) {
                    // The local account's roster comes from the local device roster, and peers
                    // come from the current peer store.
                    stores.localDeviceRoster()
                } else {
                    stores.peers.current(account)
                }
                roster.devices().map { certificate ->
                    NativeRatchetParty(
                        roster.scope,
                        certificate.device,
                        NativeWire.hex(certificate.digest()),
                        roster.revision,
                        NativeWire.hex(roster.digest()),
                    )
                }
            }
            require(expected.size == union.size && expected.all {
                union[NativeMessagingFanoutMembership.key(it)] == it
            })
            // The revision is compared again after the roster reads, so a result checked against
            // trust that changed midway is not returned.
            if (revision.encoded() != stores.peers.snapshotRevision().encoded()) {
                throw NativeVaultConflict()
            }
            return installed
        } finally {
            // Header and page bytes are wiped whether verification passes or throws.
            header.fill(0)
            pages.forEach { it.fill(0) }
        }
    }

    /**
     * Returns null when no stage is stored; a stored stage must belong to this local scope and the
     * same conversation name.
     */
    private fun readStage(conversation: String): NativeProtectedGroupReviewStage? {
        val encoded = stores.messageState.transaction(
            setOf(stageId(conversation)),
        ) { it.get(stageId(conversation)) } ?: return null
        return try {
            NativeProtectedGroupReviewStage.decode(encoded).also {
                require(it.header.local == local && it.header.conversation == conversation)
            }
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * Enforces the stage's time window with both clocks, the local scope, and that the peer
     * revision recorded at stage creation still equals the current snapshot.
     */
    private fun checkStage(stage: NativeProtectedGroupReviewStage) {
        stage.requireAt(process, clock(), wallClock())
        require(stage.header.local == local)
        if (stage.peerRevision != stores.peers.snapshotRevision().encoded()) {
            throw NativeVaultConflict()
        }
    }

    /**
     * Each call to the returned lease re-checks stage expiry and throws
     * NativeProtectedGroupReviewExpired if either clock moved backwards since the last call (e.g.
     * wall time 1000, then 990); otherwise it records the new times and returns true.
     */
    private fun stageLease(stage: NativeProtectedGroupReviewStage): NativeVaultLease {
        val lock = Any()
        var nanos = clock()
        var wall = wallClock()
        stage.requireAt(process, nanos, wall)
        return NativeVaultLease {
            // The lock makes the read, compare and update of nanos and wall atomic across
            // concurrent lease checks.
            synchronized(lock) {
                val nextNanos = clock()
                val nextWall = wallClock()
                stage.requireAt(process, nextNanos, nextWall)
                if (nextNanos < nanos || nextWall < wall) {
                    throw NativeProtectedGroupReviewExpired()
                }
                nanos = nextNanos
                wall = nextWall
            }
            true
        }
    }

    fun prepare(
        membership: NativeVerifiedMembership,
        exactAllSessionBindings: List<NativeRatchetBinding>,
    ): NativeProtectedGroupBindingReview {
        // Any exception from the steps below calls stores.endSession before it is rethrown.
        try {
            val revision = stores.peers.snapshotRevision()
            val exactMembership = exactMembership(membership, revision)
            return NativeProtectedGroupBindingCodec.create(
                local,
                exactMembership,
                exactAllSessionBindings,
            ).use { staged ->
                stores.peerTrust.transaction(setOf(headId(staged.header.conversation))) {
                    it.get(headId(staged.header.conversation))
                }?.let {
                    it.fill(0)
                    throw NativeProtectedBindingTransitionRequired()
                }
                val stageKey = stageId(staged.header.conversation)
                // Stage creation can be retried: an existing stage with the same header digest is
                // reused after checkStage, while one with another digest fails require;
                // expectedPeerRevision ties the write to the revision taken at the start.
                val stage = stores.peers.messagingTransaction(
                    setOf(local.account),
                    setOf(stageKey),
                    expectedPeerRevision = revision,
                ) { _, state, _ ->
                    val existing = state.get(stageKey)
                    if (existing != null) {
                        return@messagingTransaction try {
                            NativeProtectedGroupReviewStage.decode(existing).also {
                                require(it.header.digest == staged.header.digest)
                                checkStage(it)
                            }
                        } finally {
                            existing.fill(0)
                        }
                    }
                    val record = NativeProtectedGroupReviewStage.create(
                        staged.header,
                        revision,
                        process,
                        clock(),
                        wallClock(),
                    )
                    val encoded = record.encoded()
                    try {
                        state.put(stageKey, encoded)
                    } finally {
                        encoded.fill(0)
                    }
                    record
                }
                // Example: 3 membership pages and 30 binding pages give 33 entries, written as
                // chunks of 16, 16 and 1 in three transactions.
                val entries = listOf(
                    "membership" to staged.membershipPages,
                    "bindings" to staged.bindingPages,
                ).flatMap { (kind, pages) ->
                    pages.mapIndexed { index, page -> pageId(staged.header, kind, index) to page }
                }
                val lease = stageLease(stage)
                try {
                    for (chunk in entries.chunked(16)) {
                        // The stage is checked before each chunk and again inside the transaction,
                        // so expiry or a trust change stops further writes.
                        checkStage(stage)
                        stores.peers.messagingTransaction(
                            setOf(local.account),
                            chunk.map { it.first }.toSet(),
                            operationLease = lease,
                            expectedPeerRevision = revision,
                        ) { _, state, _ ->
                            checkStage(stage)
                            // A page already present must be byte-identical to the new one, so a
                            // retried prepare skips pages it wrote before, and a differing page
                            // fails require.
                            for ((id, page) in chunk) {
                                val current = state.get(id)
                                if (current == null) {
                                    state.put(id, page)
                                    continue
                                }
                                try {
                                    require(NativeRatchetCrypto.same(current, page))
                                } finally {
                                    current.fill(0)
                                }
                            }
                        }
                    }
                } finally {
                    // The lease is closed even when a chunk write throws.
                    lease.close()
                }
                checkStage(stage)
                NativeProtectedGroupBindingReview.detach(
                    stores,
                    stage,
                    staged.bindingPages,
                    clock,
                    wallClock,
                )
            }
        } catch (failure: Exception) {
            stores.endSession()
            throw failure
        }
    }

    /**
     * Reads pages in chunks of 16 ids per transaction; a missing page throws NativePeerUnverified,
     * and each page must hash to the header's hash at the same index. On success the caller
     * receives the bytes and must wipe them.
     */
    private fun readPages(
        header: NativeProtectedGroupBindingHeader,
        kind: String,
    ): List<ByteArray> {
        val hashes = if (kind == "membership") header.membershipPages else header.bindingPages
        val pages = mutableListOf<ByteArray>()
        try {
            for (chunk in hashes.indices.toList().chunked(16)) {
                val ids = chunk.map { pageId(header, kind, it) }
                stores.messageState.transaction(ids.toSet()) { state ->
                    for (index in chunk) {
                        val page = state.get(pageId(header, kind, index)) ?: throw NativePeerUnverified()
                        // The page is added before its hash check, so a mismatching page is still
                        // wiped by the catch block.
                        pages += page
                        require(NativeProtectedGroupBindingCodec.pageHash(kind, index, page) == hashes[index])
                    }
                }
            }
            return pages
        } catch (failure: Exception) {
            pages.forEach { it.fill(0) }
            throw failure
        }
    }

    /**
     * Rebuilds the bindings from stored pages and re-verifies them: the header reference is
     * current, the membership re-installs with matching fields, exactMembership passes, and
     * re-encoding reproduces the header digest.
     */
    private fun readback(
        header: NativeProtectedGroupBindingHeader,
        revision: NativePeerTrustRevision,
    ): NativeProtectedGroupBindings {
        require(header.local == local)
        NativeMessagingGroupRegistry(stores).requireCurrentReference(
            header.conversation,
            header.epoch,
            header.membership,
            revision,
        )
        val headerBytes = header.signedHeader()
        // These start empty so the finally block can wipe whatever was read before a failure.
        var membership: List<ByteArray> = emptyList()
        var bindingPages: List<ByteArray> = emptyList()
        return try {
            membership = readPages(header, "membership")
            val installed = NativeMessagingGroupRegistry(stores).verifyAndInstall(
                header.conversation,
                headerBytes,
                membership,
                revision,
            )
            require(installed.epoch == header.epoch &&
                installed.digest == header.membership &&
                installed.authority == header.authority &&
                installed.targets.size == header.targetCount)
            val exact = exactMembership(installed, revision)
            bindingPages = readPages(header, "bindings")
            val values = bindingPages.flatMapIndexed { index, page ->
                NativeProtectedGroupBindingCodec.page(header, index, page)
            }
            // Re-encoding the decoded bindings with the exact membership must reproduce the header
            // digest, which ties the binding contents to the header as a whole, beyond the
            // per-page hashes.
            NativeProtectedGroupBindingCodec.create(local, exact, values).use {
                require(it.header.digest == header.digest)
            }
            if (revision.encoded() != stores.peers.snapshotRevision().encoded()) {
                throw NativeVaultConflict()
            }
            NativeProtectedGroupBindings(header, exact, values)
        } finally {
            bindingPages.forEach { it.fill(0) }
            headerBytes.fill(0)
            membership.forEach { it.fill(0) }
        }
    }

    fun install(receipt: NativeProtectedGroupReviewReceipt): NativeProtectedGroupBindings =
        receipt.consume(process, clock(), wallClock()) {
            val stage = requireNotNull(readStage(receipt.stage.header.conversation))
            checkStage(stage)
            val left = receipt.stage.encoded()
            val right = stage.encoded()
            try {
                require(NativeRatchetCrypto.same(left, right))
            } finally {
                left.fill(0)
                right.fill(0)
            }
            // The revision recorded at prepare is used instead of a fresh snapshot, so readback
            // and commit check the same trust state the stage was built under.
            val revision = NativePeerTrustRevision.decode(stage.peerRevision)
            val visible = readback(stage.header, revision)
            checkStage(stage)
            val head = headId(stage.header.conversation)
            val encoded = stage.header.encoded()
            val lease = stageLease(stage)
            try {
                stores.peerTrust.transaction(setOf(head, INDEX), lease) { state ->
                    if (!revision.matches(state.revision)) {
                        throw NativeVaultConflict()
                    }
                    stage.requireAt(process, clock(), wallClock())
                    state.get(head)?.let {
                        it.fill(0)
                        throw NativeProtectedBindingTransitionRequired()
                    }
                    // The conversation must not already be indexed, and the index holds at most
                    // MAX_GROUPS entries; with 1023 stored, this adds the last allowed one.
                    val conversations = index(state)
                    val conversation = stage.header.conversation
                    require(!conversations.contains(conversation))
                    require(conversations.size < MAX_GROUPS)
                    // Index record: magic "PGSI", version, count, then the conversation names.
                    val updated = NativeRatchetCrypto.frame {
                        writeInt(0x50475349)
                        writeInt(1)
                        writeInt(conversations.size + 1)
                        (conversations + conversation).forEach {
                            NativeRatchetCrypto.text(this, it)
                        }
                    }
                    try {
                        // The head and the index are written in the same transaction, so a head is
                        // never stored without its index entry.
                        state.put(head, encoded)
                        state.put(INDEX, updated)
                    } finally {
                        updated.fill(0)
                    }
                }
            } finally {
                lease.close()
                encoded.fill(0)
            }
            visible
        }

    /**
     * Parses the stored index; an absent record means no conversations, and any malformed record
     * fails require.
     */
    private fun index(state: NativeVaultTransaction): List<String> {
        val value = state.get(INDEX) ?: return emptyList()
        return try {
            val input = ByteBuffer.wrap(value)
            require(input.int == 0x50475349 && input.int == 1)
            val count = input.int
            // The count is bounded before the list is allocated, e.g. 23 remaining bytes allow at
            // most 4 entries.
            require(count in 0..MAX_GROUPS &&
                count <= input.remaining() / 5)
            List(count) {
                val encoded = with(NativeRatchetCrypto) { input.bytes(128) }
                val conversation: String
                try {
                    conversation = String(encoded, Charsets.US_ASCII)
                    // The bytes must re-encode to identical US-ASCII, and conversationId enforces
                    // the naming rule on each stored name.
                    require(NativeRatchetCrypto.same(encoded, conversation.toByteArray(Charsets.US_ASCII)))
                    conversationId(conversation)
                } finally {
                    encoded.fill(0)
                }
                conversation
            }.also {
                // Duplicate names and trailing bytes make the whole index invalid.
                require(it.distinct().size == it.size)
                require(!input.hasRemaining())
            }
        } finally {
            value.fill(0)
        }
    }

    /**
     * The conversation must be listed in the index and have a head whose conversation field
     * matches, and then the entry is fully re-verified under the revision taken at the start.
     */
    fun current(conversation: String): NativeProtectedGroupBindings {
        val revision = stores.peers.snapshotRevision()
        val head = headId(conversation)
        val header = stores.peerTrust.transaction(
            setOf(head, INDEX),
        ) { state ->
            if (!revision.matches(state.revision)) {
                throw NativeVaultConflict()
            }
            require(conversation in index(state))
            val encoded = state.get(head) ?: throw NativePeerUnverified()
            try {
                NativeProtectedGroupBindingCodec.header(encoded).also {
                    require(it.conversation == conversation)
                }
            } finally {
                encoded.fill(0)
            }
        }
        return readback(header, revision)
    }

    /**
     * Passes only if the binding is among the current bindings and the caller's membership has the
     * same epoch, digest and targets, plus a byte-identical signed header.
     */
    fun requireBinding(
        binding: NativeRatchetBinding,
        membership: NativeVerifiedMembership,
    ): NativeProtectedGroupBindings {
        val current = current(binding.conversation)
        require(binding in current.bindings &&
            membership.epoch == current.membership.epoch &&
            membership.digest == current.membership.digest &&
            membership.targets == current.membership.targets)
        val left = membership.signedHeader()
        val right = current.membership.signedHeader()
        try {
            require(NativeRatchetCrypto.same(left, right))
        } finally {
            left.fill(0)
            right.fill(0)
        }
        return current
    }

    companion object {
        private const val INDEX = "group/session-catalog-index"
        private const val MAX_GROUPS = 1024
    }
}
