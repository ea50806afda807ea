package app.zenberex.shell.security

import okhttp3.Call

/** Owns one HTTP call and its request body; close() cancels the call and wipes the body. */
class NativeTransportHttpCall(
    val call: Call,
    private val body: NativeTransportHttpBody,
    private val current: () -> Unit
) : AutoCloseable {
    fun requireActive() {
        current()
        // A cancelled call fails even when the liveness check passes.
        if (call.isCanceled()) throw NativeVaultLocked()
    }

    override fun close() {
        try {
            // The body is wiped even if cancel throws.
            call.cancel()
        } finally {
            body.close()
        }
    }
}
