/*
 * Verifies a bounded chain of device rosters that leads from an already trusted original roster to
 * a new head roster, then commits the chain to the peer store. The constructor checks that the
 * head matches the candidate's conversation and snapshot, has the same scope and authority, and is
 * at most 16 revisions ahead. Callers alternate request and append until complete returns true;
 * each response continues from the last verified roster. Then they call one of the accept methods,
 * and once one returns, every later call fails its check. All methods synchronize on the instance
 * because they share the entries list and both flags.
 */
package app.zenberex.shell.security

class NativeDiscoveryChainCollector(
    private val original: NativeDeviceRoster,
    private val originalRevision: NativePeerTrustRevision,
    val candidate: NativeDiscoveryConversation,
    headCandidate: NativeDiscoveryRosterCandidate,
) {
    /**
     * A candidate without a roster throws NativeRosterUnavailable before any other check runs.
     */
    private val head = headCandidate.roster ?: throw NativeRosterUnavailable()
    private val authorityId = original.authorityId()
    private val entries = ArrayList<NativeDeviceRoster>()
    private var finished = false
    private var accepted = false

    init {
        // The head must stay within 16 revisions of the original: from original revision 5, a head
        // at 21 passes and one at 22 fails.
        require(
            headCandidate.conversation == candidate.conversation &&
                headCandidate.snapshot == candidate.snapshot &&
                head.scope == original.scope &&
                NativeRatchetCrypto.same(head.authorityId(), authorityId) &&
                head.revision >= original.revision &&
                head.revision - original.revision <= 16L,
        )
        // An equal revision leaves nothing to fetch, so the head must be byte-identical to the
        // original and the collector starts finished.
        if (head.revision == original.revision) {
            require(NativeRatchetCrypto.same(head.encoded(), original.encoded()))
            finished = true
        }
    }

    @Synchronized
    fun complete() = finished

    /** Build the next chain request, starting from the last verified roster. */
    @Synchronized
    fun request(limit: Int = 16): ByteArray {
        check(!finished && !accepted)
        require(limit in 1..16)
        // The request continues from the tail of the verified chain, or from the original if
        // nothing has been appended yet.
        val from = entries.lastOrNull() ?: original
        return NativeProtectedJson.encode(linkedMapOf(
            "conversation" to candidate.conversation,
            "snapshot" to candidate.snapshot,
            "account" to original.scope.account,
            "epoch" to original.scope.epoch,
            "authorityId" to NativeWire.hex(authorityId),
            "fromRevision" to from.revision,
            "fromDigest" to NativeWire.hex(from.digest()),
            "headDigest" to NativeWire.hex(head.digest()),
            "limit" to limit.toLong(),
        ))
    }

    /** Verify one bounded response and append its rosters to the chain. */
    @Synchronized
    fun append(input: ByteArray, limit: Int = 16) {
        check(!finished && !accepted)
        require(limit in 1..16)
        val document = NativeProtectedJson.fields(
            NativeDiscoveryWire.decode(input),
            setOf(
                "conversation", "snapshot", "account", "realm", "epoch", "authorityId",
                "fromRevision", "fromDigest", "headDigest", "entries",
                "nextRevision", "nextDigest", "complete",
            ),
        )
        // previous is reassigned inside the map below, so it always tracks the tail of the chain
        // checked so far.
        var previous = entries.lastOrNull() ?: original
        require(
            document["conversation"] == candidate.conversation &&
                document["snapshot"] == candidate.snapshot &&
                document["account"] == original.scope.account &&
                document["realm"] == original.scope.realm &&
                document["epoch"] == original.scope.epoch &&
                document["authorityId"] == NativeWire.hex(authorityId) &&
                document["fromRevision"] == previous.revision &&
                document["fromDigest"] == NativeWire.hex(previous.digest()) &&
                document["headDigest"] == NativeWire.hex(head.digest()),
        )
        val values = document["entries"] as? List<*> ?: throw NativeRatchetRejected()
        // The whole chain is capped at 16 rosters: with 12 already held, a response can add at
        // most 4, whatever limit says.
        require(values.size <= limit && entries.size + values.size <= 16)
        val received = values.map { value ->
            val bytes = NativeWire.bytes(value as? String ?: throw NativeRatchetRejected(), 100, 64 * 1024)
            NativeDeviceRoster.verify(original.scope, authorityId, bytes).also { roster ->
                roster.requireSuccessor(previous)
                require(roster.revision <= head.revision)
                previous = roster
            }
        }
        // The next fields must echo the last verified roster, or the starting roster if the
        // response had no entries.
        require(
            document["nextRevision"] == previous.revision &&
                document["nextDigest"] == NativeWire.hex(previous.digest()),
        )
        val complete = NativeDiscoveryWire.boolean(document["complete"])
        // A complete response must end exactly at the head; an incomplete one
        // must make progress and stay below it. An empty incomplete response must not spin.
        require(
            if (complete) previous.revision == head.revision &&
                NativeRatchetCrypto.same(previous.encoded(), head.encoded())
            else received.isNotEmpty() && previous.revision < head.revision,
        )
        // Entries are added only after every check passes, so a rejected response leaves the
        // collector unchanged and it can be retried.
        entries.addAll(received)
        finished = complete
    }

    /** Commit the verified chain to the peer store; the encoded rosters are wiped afterwards. */
    @Synchronized
    fun acceptOrdinary(stores: NativeMessagingVaults): Boolean {
        check(finished && !accepted)
        // With no entries, the head equalled the original, so the original's encoding is committed
        // by itself.
        val encoded = if (entries.isEmpty()) listOf(original.encoded()) else entries.map(NativeDeviceRoster::encoded)
        try {
            return stores.peers.acceptOrdinary(original.scope.account, encoded).also { accepted = true }
        } finally {
            // The buffers are zeroed even when the store throws, and accepted then stays false.
            encoded.forEach { it.fill(0) }
        }
    }

    /** Commit the verified chain together with the original roster and its trust revision. */
    @Synchronized
    fun acceptFresh(stores: NativeMessagingVaults): Boolean {
        check(finished && !accepted)
        val encoded = if (entries.isEmpty()) listOf(original.encoded()) else entries.map(NativeDeviceRoster::encoded)
        try {
            // Unlike acceptOrdinary, this also passes the original roster and its trust revision
            // to the store.
            return stores.peers.accept(original.scope.account, encoded, original, originalRevision)
                .also { accepted = true }
        } finally {
            encoded.forEach { it.fill(0) }
        }
    }
}
