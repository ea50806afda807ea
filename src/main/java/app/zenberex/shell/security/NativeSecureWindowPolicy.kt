/*
 * Decides whether the window must be kept secure and passes that flag to apply: on while baseline,
 * confidential mode or any lease holds, and forced on for good once closed or after an apply
 * throws.
 */
package app.zenberex.shell.security

internal class NativeSecureWindowPolicy(
    private val baseline: Boolean,
    private val requireThread: () -> Unit,
    private val apply: (Boolean) -> Unit,
) : AutoCloseable {

    private var confidential = false
    private var leases = 0
    private var closed = false

    fun confidential(on: Boolean) {
        requireThread()
        check(!closed)
        confidential = on
        update()
    }

    fun acquire(): AutoCloseable {
        requireThread()
        // The Int.MAX_VALUE check keeps leases from overflowing.
        check(!closed && leases < Int.MAX_VALUE)
        leases += 1
        update()
        var live = true
        // Each closer releases its lease only once; calling it again, or after the policy itself
        // closed, does nothing.
        return AutoCloseable {
            requireThread()
            if (!live) return@AutoCloseable
            live = false
            if (closed) return@AutoCloseable
            check(leases > 0)
            leases -= 1
            update()
        }
    }

    private fun update() {
        try {
            apply(baseline || confidential || leases > 0)
        } catch (error: Exception) {
            closed = true
            try {
                apply(true)
            } catch (ignored: Exception) {
            }
            throw error
        }
    }

    override fun close() {
        requireThread()
        if (closed) return
        closed = true
        apply(true)
    }
}
