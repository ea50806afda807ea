/*
 * Runs one time-limited attempt to use a matched detached peer stage, guarded by a scheduled
 * deadline and by checks on the monotonic and wall clocks. start builds the attempt, attaches a
 * NativeTransportDeadlineOwner that is given the attempt itself, then runs requireActive once.
 * Every failed check closes the attempt, which closes the deadline and then the stage, so after
 * any error the attempt is unusable. requireExactPrivateStage checks the stage against the vault
 * transaction's records and can succeed at most once per attempt.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativePeerMatchedFreshAttempt private constructor(
    private val stage: NativeDetachedPeerStage,
    val deadlineNanos: Long,
    startedNanos: Long,
    private val startedWall: Long,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) : AutoCloseable {
    val stageId: String get() = stage.id
    val stageDigest: String get() = stage.digest()
    private lateinit var deadline: NativeTransportDeadlineOwner
    private var lastNanos = startedNanos
    private var lastWall = startedWall
    private val closed = AtomicBoolean(false)
    private val used = AtomicBoolean(false)
    /**
     * Keys that requireExactPrivateStage reads: the stage record, the peer's pending-reference
     * record and the stage's cancellation marker.
     */
    fun stateRecords(): Set<String> = setOf(
        stage.id,
        NativeDetachedPeerPendingReference.record(stage.peer),
        "${stage.id}/cancelled",
    )

    /**
     * Synchronized so the last-seen clock values update together. Fails if either clock moved
     * backwards since the last check, or if the wall clock is 60_000 or more past the start; for
     * example, an attempt started at wall 1_000 expires at a check at 61_000.
     */
    @Synchronized fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        try {
            deadline.requireActive()
            val now = clock()
            val wall = wallClock()
            stage.requireAt(now, wall)
            if (
                now < lastNanos ||
                wall < lastWall ||
                wall - startedWall >= 60_000L
            ) throw NativeDetachedPeerComparisonExpired()
            lastNanos = now
            lastWall = wall
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    fun requireExactPrivateStage(
        local: NativeVaultScope,
        state: NativeVaultTransaction,
        currentPeerRevision: NativeVaultRevision?,
    ) {
        try {
            requireActive()
            if (
                local != stage.local ||
                !NativePeerTrustRevision.decode(stage.peerRevision)
                    .matches(currentPeerRevision)
            ) throw NativeVaultConflict()
            val pending = state.get(NativeDetachedPeerPendingReference.record(stage.peer))
                ?: throw NativeVaultConflict()
            try {
                if (
                    NativeDetachedPeerPendingReference.decode(pending) !=
                    NativeDetachedPeerPendingReference(
                        stage.id,
                        stage.digest(),
                    )
                ) throw NativeVaultConflict()
            } finally {
                // The pending bytes are zeroed whether or not the reference matched.
                pending.fill(0)
            }
            // A cancellation marker for this stage rejects the attempt even when everything else
            // matches.
            state.get("${stage.id}/cancelled")?.let {
                it.fill(0)
                throw NativeVaultConflict()
            }
            val existing = state.get(stage.id) ?: throw NativeVaultConflict()
            var encoded: ByteArray? = null
            try {
                encoded = stage.encoded()
                require(NativeRatchetCrypto.same(encoded, existing))
                // The attempt is marked used only after the encoding matches, so a second
                // successful comparison on the same attempt fails with NativeVaultLocked.
                if (!used.compareAndSet(false, true)) throw NativeVaultLocked()
            } finally {
                encoded?.fill(0)
                existing.fill(0)
            }
            // Time is checked again after the vault reads, so a deadline that passed during them
            // still fails.
            requireActive()
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            try {
                // This guard covers close being reached before start has assigned deadline.
                if (::deadline.isInitialized) deadline.close()
            } finally {
                stage.close()
            }
        }
    }

    companion object {
        internal fun start(
            stage: NativeDetachedPeerStage,
            deadlineNanos: Long,
            nanos: Long,
            wall: Long,
            clock: () -> Long,
            wallClock: () -> Long,
            schedule: (Long, () -> Unit) -> AutoCloseable,
        ): NativePeerMatchedFreshAttempt {
            val attempt = NativePeerMatchedFreshAttempt(
                stage,
                deadlineNanos,
                nanos,
                wall,
                clock,
                wallClock,
            )
            // The deadline owner is created after construction because it takes the attempt
            // itself. It must be set before requireActive, which uses it.
            attempt.deadline = NativeTransportDeadlineOwner.startUntil(
                attempt,
                deadlineNanos,
                clock,
                schedule,
            )
            try {
                attempt.requireActive()
            } catch (error: Exception) {
                attempt.close()
                throw error
            }
            return attempt
        }
    }
}
