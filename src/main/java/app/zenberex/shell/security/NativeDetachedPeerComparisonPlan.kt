/*
 * Stages a comparison of a peer's checkpoint string against a reference the user supplies, and
 * hands a matched stage over to a proof. prepare verifies the peer's device roster and confirms
 * that no trust entry exists for the peer. It then writes the encoded stage and a pending
 * reference to message state in one transaction, ends the vault session, and returns a plan that
 * only works while the vault is locked. Every public read passes through current(), which enforces
 * the stage's time window and rejects clocks that move backwards; pending and cancelPending read
 * or retire the stored pending reference.
 */
package app.zenberex.shell.security

import java.util.Locale

class NativeDetachedPeerComparisonPlan private constructor(
    private val stage: NativeDetachedPeerStage,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val detached: Boolean,
) : AutoCloseable {
    /**
     * Set by close() or when a successful match hands the stage to a proof; once true, every
     * guarded call throws NativeVaultLocked.
     */
    private var closed = false
    /**
     * Set only by forNativeDisplay; matching is refused until the checkpoint has been shown.
     */
    private var presented = false
    /**
     * The last accepted readings start at the stage's creation times, so a clock reading earlier
     * than creation is rejected.
     */
    private var lastNanos = stage.createdNanos
    private var lastWall = stage.createdWall
    val scope get() = stage.peer
    val stageId get() = stage.id
    val stageDigest get() = stage.digest()

    fun pendingReference() =
        NativeDetachedPeerPendingReference(stage.id, stage.digest())

    @Synchronized
    fun requireDetached() {
        // The lambda throws NativeVaultLocked itself, so callers get that exception rather than
        // IllegalStateException.
        check(detached && !closed) { throw NativeVaultLocked() }
    }

    @Synchronized
    private fun current(): Pair<Long, Long> {
        requireDetached()
        return try {
            val now = clock()
            val wall = wallClock()
            stage.requireAt(now, wall)
            // Both clocks must be non-decreasing across calls: with lastNanos at 500, a reading of
            // 499 expires the comparison even inside the stage's window.
            if (now < lastNanos || wall < lastWall) {
                throw NativeDetachedPeerComparisonExpired()
            }
            lastNanos = now
            lastWall = wall
            now to wall
        } catch (error: Exception) {
            // Any failure closes the plan and its stage, so later calls throw NativeVaultLocked.
            close()
            throw error
        }
    }

    @Synchronized
    fun monotonicDeadlineNanos(): Long {
        current()
        return stage.deadlineNanos
    }

    @Synchronized
    fun forNativeDisplay(): CharArray {
        current()
        presented = true
        return stage.checkpoint.toCharArray()
    }

    @Synchronized
    fun publicRoster(): NativeDeviceRoster {
        current()
        return stage.roster()
    }

    @Synchronized
    fun matchIndependentReference(reference: CharArray): NativePeerMatchedProof {
        try {
            val (now, wall) = current()
            require(presented)
            // Lengths outside 64 to 95 become null, which never equals the checkpoint and so ends
            // in a mismatch. Inside that range, spaces are dropped and letters lowercased, so "AB
            // 12" compares as "ab12".
            val material = if (reference.size in 64..95) {
                String(reference).replace(" ", "").lowercase(Locale.ROOT)
            } else {
                null
            }
            if (material != stage.checkpoint) {
                throw NativePeerReferenceMismatch()
            }
            // On success the proof owns the stage: the plan is marked closed so it cannot be used
            // again, and stage.close() is not called.
            val proof = NativePeerMatchedProof.matched(stage, now, wall, clock, wallClock)
            // The stage now belongs to the proof, so it is not closed here.
            closed = true
            return proof
        } finally {
            reference.fill(0.toChar())
        }
    }

    @Synchronized
    override fun close() {
        // After a successful match closed is already true, so the proof's stage is left open.
        if (!closed) {
            closed = true
            stage.close()
        }
    }

    companion object {
        /**
         * The inputs are copied so that the copies can be wiped on every exit path.
         */
        fun prepare(
            stores: NativeMessagingVaults,
            peer: NativeRecoveryScope,
            authority: ByteArray,
            packet: ByteArray,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDetachedPeerComparisonPlan {
            var stage: NativeDetachedPeerStage? = null
            var authorityCopy: ByteArray? = null
            var packetCopy: ByteArray? = null
            return try {
                stores.requireActive()
                val local = stores.localMessagingScope()
                // Keeps the first two components of the local scope and replaces the third with
                // "account-authority".
                val scope = local.copy(local.component1(), local.component2(), "account-authority")
                require(peer.realm == scope.realm && peer.account != scope.account)
                require(authority.size == 32 && packet.size <= 65536)
                authorityCopy = authority.copyOf()
                packetCopy = packet.copyOf()
                val roster = NativeDeviceRoster.verify(
                    peer,
                    authorityCopy,
                    packetCopy,
                )
                val trustKey = "peer/" + NativeWire.hex(
                    NativeRatchetCrypto.hash(peer.account.toByteArray(Charsets.US_ASCII))
                )
                // An existing trust entry means the peer is already trusted, so it is wiped and
                // rejected; the revision read here is stored in the stage.
                val revision = stores.peerTrust.transaction(
                    setOf(trustKey),
                ) { peerTrust ->
                    val existing = peerTrust.get(trustKey)
                    if (existing != null) {
                        existing.fill(0)
                        throw NativePeerIdentityChanged()
                    }
                    peerTrust.revision
                }
                stage = NativeDetachedPeerStage.create(
                    scope,
                    roster,
                    authorityCopy,
                    revision,
                    clock(),
                    wallClock(),
                )
                val createdStage = stage
                val pendingKey = NativeDetachedPeerPendingReference.record(peer)
                // The checks are repeated atomically with the writes, and the trust revision must
                // still match the one captured above. A trust change made between the two
                // transactions therefore fails with NativeVaultConflict.
                stores.transaction(
                    setOf(trustKey),
                    setOf(createdStage.id, pendingKey),
                    emptySet(),
                    null,
                ) { peerTrust, messageState, _ ->
                    val trustVault = requireNotNull(peerTrust)
                    require(
                        NativePeerTrustRevision.decode(createdStage.peerRevision)
                            .matches(trustVault.revision)
                    ) { throw NativeVaultConflict() }
                    val trusted = trustVault.get(trustKey)
                    if (trusted != null) {
                        trusted.fill(0)
                        throw NativePeerIdentityChanged()
                    }
                    // Only one pending comparison may exist per peer account.
                    val pendingRecord = messageState.get(pendingKey)
                    if (pendingRecord != null) {
                        pendingRecord.fill(0)
                        throw NativeDetachedPeerComparisonPending()
                    }
                    val stageRecord = messageState.get(createdStage.id)
                    if (stageRecord != null) {
                        stageRecord.fill(0)
                        throw NativeVaultConflict()
                    }
                    val encodedStage = createdStage.encoded()
                    var encodedReference: ByteArray? = null
                    try {
                        // The pending reference carries the stage id and a hash of the stage's
                        // exact encoded bytes.
                        encodedReference = NativeDetachedPeerPendingReference(
                            createdStage.id,
                            NativeWire.hex(NativeRatchetCrypto.hash(encodedStage)),
                        ).encoded()
                        messageState.put(createdStage.id, encodedStage)
                        messageState.put(pendingKey, encodedReference)
                    } finally {
                        encodedStage.fill(0)
                        encodedReference?.fill(0)
                    }
                }
                // Ending the session must leave the vault locked. If requireActive still succeeds,
                // detached becomes false and check throws, which the catch below turns into
                // cleanup.
                stores.endSession()
                // The vault must be locked once the session ends, so the plan runs detached.
                var detached = true
                try {
                    stores.requireActive()
                    detached = false
                } catch (_: NativeVaultLocked) {
                }
                check(detached)
                val plan = NativeDetachedPeerComparisonPlan(
                    createdStage,
                    clock,
                    wallClock,
                    detached,
                )
                // Runs the time checks once before returning, so a stage already outside its
                // window is closed and the error rethrown.
                plan.current()
                authorityCopy.fill(0)
                packetCopy.fill(0)
                stores.endSession()
                plan
            } catch (error: Throwable) {
                // stage is null if the failure came before it was created. Otherwise it is closed,
                // and in both cases the copies are wiped and the session is ended.
                stage?.close()
                authorityCopy?.fill(0)
                packetCopy?.fill(0)
                stores.endSession()
                throw error
            }
        }

        /**
         * Returns null when no pending record exists; the raw bytes are wiped after decoding.
         */
        fun pending(
            stores: NativeMessagingVaults,
            peer: NativeRecoveryScope,
        ): NativeDetachedPeerPendingReference? {
            val scope = stores.localMessagingScope()
            require(scope.realm == peer.realm && scope.account != peer.account)
            val key = NativeDetachedPeerPendingReference.record(peer)
            return stores.messageState.transaction(setOf(key)) { messages ->
                val bytes = messages.get(key) ?: return@transaction null
                try {
                    NativeDetachedPeerPendingReference.decode(bytes)
                } finally {
                    bytes.fill(0)
                }
            }
        }

        /**
         * Retires a pending comparison only if the stored pending record decodes equal to original
         * and the stored stage carries the same local scope, peer and digest. Any difference or
         * missing record throws NativeVaultConflict.
         */
        fun cancelPending(
            stores: NativeMessagingVaults,
            peer: NativeRecoveryScope,
            original: NativeDetachedPeerPendingReference,
        ) {
            try {
                val local = stores.localMessagingScope()
                val scope = local.copy(local.component1(), local.component2(), "account-authority")
                require(scope.realm == peer.realm && scope.account != peer.account)
                val pendingKey = NativeDetachedPeerPendingReference.record(peer)
                // The cancelled marker is keyed on the stage id, so a given stage can be cancelled
                // only once.
                val cancelledKey = "${original.stageId}/cancelled"
                stores.messageState.transaction(
                    setOf(pendingKey, original.stageId, cancelledKey),
                ) { messages ->
                    val current = messages.get(pendingKey) ?: throw NativeVaultConflict()
                    try {
                        if (NativeDetachedPeerPendingReference.decode(current) != original) {
                            throw NativeVaultConflict()
                        }
                    } finally {
                        current.fill(0)
                    }
                    val encodedStage = messages.get(original.stageId) ?: throw NativeVaultConflict()
                    try {
                        NativeDetachedPeerStage.decode(encodedStage).use { stage ->
                            if (stage.local != scope || stage.peer != peer || stage.digest() != original.digest) {
                                throw NativeVaultConflict()
                            }
                        }
                        val cancelled = messages.get(cancelledKey)
                        if (cancelled != null) {
                            cancelled.fill(0)
                            throw NativeVaultConflict()
                        }
                        // The marker holds the 32 raw digest bytes. The pending record is removed,
                        // while the stage record stays in place.
                        val digest = NativeMessagingFanoutCodec.unhex(original.digest)
                        try {
                            messages.put(cancelledKey, digest)
                            messages.remove(pendingKey)
                        } finally {
                            digest.fill(0)
                        }
                    } finally {
                        encodedStage.fill(0)
                    }
                }
            } finally {
                // The session ends whether or not cancellation succeeded.
                stores.endSession()
            }
        }
    }
}
