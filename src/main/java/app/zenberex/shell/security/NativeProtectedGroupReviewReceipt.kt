package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

/** One-use capability carrying the reviewed stage and the observed clocks forward. */
public class NativeProtectedGroupReviewReceipt private constructor(
    internal val stage: NativeProtectedGroupReviewStage,
    private val observedNanos: Long,
    private val observedWall: Long
) {
    private val consumed = AtomicBoolean(false)
    /** Consumes the capability once, running [action] while the stage is current and no clock went backwards. */
    internal fun <T> consume(
        process: String,
        nanos: Long,
        wall: Long,
        action: () -> T
    ): T {
        // A stale stage throws here, before the receipt is marked as used.
        stage.requireAt(process, nanos, wall)
        // The clock checks short-circuit first, so a rollback rejects without consuming.
        // compareAndSet then lets only one caller through.
        if (nanos < observedNanos || wall < observedWall || !consumed.compareAndSet(false, true)) {
            throw NativeProtectedGroupReviewExpired()
        }
        // The receipt is already spent, even if action throws.
        return action()
    }
    public companion object {
        internal fun reviewed(
            stage: NativeProtectedGroupReviewStage,
            nanos: Long,
            wall: Long
        ) = NativeProtectedGroupReviewReceipt(stage, nanos, wall)
    }
}
