/*
 * Wraps a queued archive completion together with the device-proof completion that signed it, and
 * hands out the proof body only while the two still agree. Every access reruns requireActive,
 * which checks that the object is still open, that the scope matches, that the completion is for
 * the ARCHIVE purpose, and that the pending record's original body equals the completion value
 * byte for byte. The first close closes the completion. If the first check in original fails, it
 * closes the completion and rethrows.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class NativeLegacyArchive4CompletionAuthorization private constructor(
    private val pending: NativeLegacyArchive4Pending,
    private val completion: NativeDeviceProofCompletion<ByteArray>,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    val scope: NativeVaultScope
        get() = pending.scope

    fun requireActive(expected: NativeVaultScope) {
        if (closed.get()) throw NativeVaultLocked()
        require(expected == scope)
        completion.requireScope(
            scope,
            NativeDeviceSigningPurpose.ARCHIVE,
        )
        // The copy of the body is zeroed in finally, so it is wiped whether the comparison passes
        // or throws.
        val body = pending.originalBody()
        try {
            require(
                MessageDigest.isEqual(
                    body,
                    completion.value,
                ),
            )
        } finally {
            body.fill(0)
        }
    }

    fun monotonicDeadlineNanos(): Long {
        requireActive(scope)
        return completion.monotonicDeadlineNanos()
    }

    fun body(): ByteArray {
        requireActive(scope)
        // A fresh copy of the original body goes to nativeDeviceProofBody along with a lambda that
        // repeats the activity check.
        return nativeDeviceProofBody(pending.originalBody()) { requireActive(scope) }
    }

    override fun close() {
        // compareAndSet lets only the first close call reach completion.close, so later calls do
        // nothing.
        if (closed.compareAndSet(false, true)) completion.close()
    }

    companion object {
        fun original(
            pending: NativeLegacyArchive4Pending,
            completion: NativeDeviceProofCompletion<ByteArray>,
        ): NativeLegacyArchive4CompletionAuthorization {
            try {
                val authorization = NativeLegacyArchive4CompletionAuthorization(pending, completion)
                authorization.requireActive(pending.scope)
                return authorization
            } catch (error: Exception) {
                completion.close()
                throw error
            }
        }
    }
}
