/*
 * Keeps at most one outstanding vault request and ensures each request or access it receives is
 * either handed on once or closed. Both hold and start claim the single current slot under the
 * mutex. A rejected caller gets null or false, and its request is closed. cancel empties the slot
 * and closes the installed request. close marks the owner closed so no later claim succeeds.
 */
package app.zenberex.shell.security

class NativeVaultRequestOwner : AutoCloseable {
    private class Attempt {
        var request: NativeVaultRequest? = null
        var access: NativeVaultAccess? = null
        var delivered = false
    }

    private val mutex = Any()
    private var current: Attempt? = null
    private var closed = false

    /**
     * The returned wrapper cancels only this attempt, so closing a stale wrapper never cancels a
     * later attempt that took the slot.
     */
    fun hold(request: NativeVaultRequest): NativeVaultRequest? {
        val attempt = synchronized(mutex) {
            if (closed || current != null) null else Attempt().also {
                it.request = request
                current = it
            }
        } ?: run {
            request.close()
            return null
        }
        return NativeVaultRequest { cancel(attempt) }
    }

    /**
     * The slot is claimed before make runs, so the callback may fire even inside make. The request
     * make returns is installed only if this attempt is still current.
     */
    fun start(
        make: ((NativeVaultAccess?) -> Unit) -> NativeVaultRequest?,
        complete: (NativeVaultAccess?) -> Unit,
    ): Boolean {
        val attempt = Attempt()
        synchronized(mutex) {
            if (closed || current != null) return false
            current = attempt
        }
        val callback: (NativeVaultAccess?) -> Unit = callback@{ result ->
            // Only the first result for the still-current attempt is handed on; anything else is closed.
            val deliver = synchronized(mutex) {
                if (current === attempt && !attempt.delivered && !closed) {
                    attempt.delivered = true
                    attempt.access = result
                    true
                } else false
            }
            if (!deliver) {
                // A repeat delivery of the access already handed to complete is not closed here.
                if (result !== attempt.access) result?.close()
                return@callback
            }
            try { complete(result) } catch (failure: Exception) {
                result?.close(); cancel(attempt); throw failure
            }
        }
        val request = try { make(callback) } catch (failure: Exception) {
            cancel(attempt); throw failure
        }
        if (request == null) {
            cancel(attempt)
            return false
        }
        val installed = synchronized(mutex) {
            if (current === attempt && !closed) { attempt.request = request; true } else false
        }
        if (!installed) request.close()
        return installed
    }

    private fun cancel(expected: Attempt?) {
        val request = synchronized(mutex) {
            // A stale attempt leaves a newer one untouched; null means cancel whatever is current.
            if (expected != null && current !== expected) return
            current?.request.also { current = null }
        }
        request?.close()
    }

    fun cancel() = cancel(null)

    /**
     * closed is set first so no new attempt can claim the slot once the current one is cancelled.
     */
    override fun close() { synchronized(mutex) { closed = true }; cancel() }
}
