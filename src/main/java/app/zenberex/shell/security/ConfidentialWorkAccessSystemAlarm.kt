/*
 * Schedules one expiry callback at a nanosecond deadline on a shared single-thread daemon
 * scheduler. Each arm first cancels the pending task, so at most one callback is queued per alarm.
 * A separate single-thread daemon executor runs cleanup work, so cleanup never waits behind expiry
 * callbacks.
 */
package app.zenberex.shell.security

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class ConfidentialWorkAccessSystemAlarm : ConfidentialWorkAccessAlarm {
    private var task: ScheduledFuture<*>? = null

    override fun arm(deadline: Long, fire: () -> Unit) {
        cancel()
        // Deadline and clock are both in nanoseconds; a past deadline fires immediately.
        val delay = (deadline - AndroidConfidentialContextClock.now()).coerceAtLeast(0L)
        task = executor.schedule({
            fire()
        }, delay, TimeUnit.NANOSECONDS)
    }

    override fun cancel() {
        // Passing false lets a callback that is already running finish instead of interrupting it.
        task?.cancel(false)
        task = null
    }

    companion object {
        private val executor = ScheduledThreadPoolExecutor(1) { work ->
            Thread(work, "Confidential authorization expiry").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
        private val cleanupExecutor: ExecutorService = Executors.newSingleThreadExecutor { work ->
            Thread(work, "Confidential authorization cleanup").apply { isDaemon = true }
        }

        fun cleanup(action: () -> Unit) {
            cleanupExecutor.execute { action() }
        }
    }
}
