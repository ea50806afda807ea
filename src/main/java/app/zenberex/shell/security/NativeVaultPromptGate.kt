/*
 * Turns one prompt result plus foreground and background changes into at most one call of
 * complete. result() records only the first outcome. A rejection completes with null at once,
 * while an approval completes only in the foreground, either immediately or on the next resume().
 * close() completes with null if nothing has finished yet. complete and the approval operation run
 * outside the mutex.
 */
package app.zenberex.shell.security

import javax.crypto.Cipher

class NativeVaultPromptGate(
    private val complete: (Cipher?) -> Unit,
) : AutoCloseable {
    private val mutex = Any()
    private var finished = false
    private var foreground = true
    private var approval: (() -> Cipher?)? = null
    private var received = false

    fun pause() = synchronized(mutex) { foreground = false }

    fun result(approved: Boolean, operation: () -> Cipher?) {
        val reject = synchronized(mutex) {
            // Later results are ignored, whether they are approvals or rejections.
            if (received || finished) return
            received = true
            if (!approved) {
                finished = true
                true
            } else {
                approval = operation
                // While in the background the approval waits for resume().
                if (!foreground) return
                false
            }
        }
        if (reject) return complete(null)
        drain(ready = true)
    }

    fun resume(ready: Boolean) {
        synchronized(mutex) { foreground = true }
        drain(ready)
    }

    private fun drain(ready: Boolean) {
        val operation = synchronized(mutex) {
            if (finished || !foreground || !received) return
            finished = true
            approval.also { approval = null }
        }
        // If resume reports not ready, or building the cipher throws, the approval completes with
        // null.
        val cipher = if (ready) {
            try {
                operation?.invoke()
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        complete(cipher)
    }

    override fun close() {
        synchronized(mutex) {
            if (finished) return
            finished = true
            approval = null
        }
        complete(null)
    }
}
