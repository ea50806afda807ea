/*
 * Wraps a detached peer stage that has passed comparison, together with the monotonic and wall
 * times at which it was observed. beginFreshAttempt and close share the consumed flag, so
 * whichever runs first owns the stage. The new attempt's deadline is the earlier of the stage
 * deadline and now plus 60_000_000_000; for example, now 1_000 with a larger stage deadline gives
 * 60_000_001_000. A now large enough for that addition to overflow is refused. If any check fails,
 * the stage is closed here; on success the attempt takes ownership of it.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativePeerMatchedProof private constructor(
    private val stage: NativeDetachedPeerStage,
    private val observedNanos: Long,
    private val observedWall: Long,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) : AutoCloseable {
    private val consumed = AtomicBoolean(false)
    fun beginFreshAttempt(
        schedule: (Long, () -> Unit) -> AutoCloseable,
    ): NativePeerMatchedFreshAttempt {
        if (!consumed.compareAndSet(false, true)) throw NativeVaultLocked()
        return try {
            val now = clock()
            val wall = wallClock()
            stage.requireAt(now, wall)
            if (
                now < observedNanos ||
                wall < observedWall ||
                now > Long.MAX_VALUE - 60_000_000_000L
            ) throw NativeDetachedPeerComparisonExpired()
            NativePeerMatchedFreshAttempt.start(
                stage,
                minOf(stage.deadlineNanos, now + 60_000_000_000L),
                now,
                wall,
                clock,
                wallClock,
                schedule,
            )
        } catch (error: Exception) {
            stage.close()
            throw error
        }
    }

    override fun close() {
        if (consumed.compareAndSet(false, true)) stage.close()
    }

    companion object {
        internal fun matched(
            stage: NativeDetachedPeerStage,
            nanos: Long,
            wall: Long,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativePeerMatchedProof = NativePeerMatchedProof(
            stage,
            nanos,
            wall,
            clock,
            wallClock,
        )
    }
}
