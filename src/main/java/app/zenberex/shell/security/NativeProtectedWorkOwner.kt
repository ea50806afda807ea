/*
 * Tracks admitted work so closing the owner releases whatever is still pending. admit registers a
 * Work under the mutex, or releases it at once and throws once the owner is closed. Each Work runs
 * its action at most once and releases owned and calls finished exactly once, however it ends.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

internal class NativeProtectedWorkOwner : AutoCloseable {
    private val mutex = Any()
    private val work = linkedSetOf<Work>()
    private var closed = false

    fun admit(
        owned: AutoCloseable? = null,
        finished: () -> Unit = {},
        action: () -> Unit,
    ): Work {
        val item = Work(owned, finished, action)
        val admitted = synchronized(mutex) { !closed && work.add(item) }
        if (!admitted) {
            // Rejected work still closes owned and calls finished.
            item.close()
            throw NativeVaultLocked()
        }
        return item
    }

    override fun close() {
        val items =
            synchronized(mutex) {
                if (closed) return
                closed = true
                // The list is copied so the items close outside the lock while each one removes
                // itself.
                work.toList()
            }
        items.forEach {
            try {
                it.close()
            } catch (exception: Exception) {
            }
        }
    }

    inner class Work(
        private val owned: AutoCloseable?,
        private val finished: () -> Unit,
        private val action: () -> Unit,
    ) : Runnable, AutoCloseable {
        private val started = AtomicBoolean(false)
        private val released = AtomicBoolean(false)

        override fun run() {
            // A Work released before running never runs its action.
            if (!started.compareAndSet(false, true) || released.get()) return
            try {
                action()
            } finally {
                close()
            }
        }

        override fun close() {
            if (!released.compareAndSet(false, true)) return
            synchronized(mutex) { work.remove(this@Work) }
            try {
                owned?.close()
            } finally {
                // Runs even if closing owned throws.
                finished()
            }
        }
    }
}
