/*
 * Pairs a proof value with the deadline that governs it and forwards the activity, scope and
 * deadline checks to that deadline. close always closes the deadline, but an atomic flag ensures
 * the value goes to destroyNativeDeviceProofValue only on the first call.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeDeviceProofCompletion<T>(
    val value: T,
    private val deadline: NativeDeviceProofDeadline,
) : AutoCloseable {
    private val closed = AtomicBoolean()

    fun requireActive() = deadline.requireActive()

    fun requireScope(scope: NativeVaultScope, purpose: NativeDeviceSigningPurpose) =
        deadline.requireScope(scope, purpose)

    fun monotonicDeadlineNanos(): Long = deadline.monotonicDeadlineNanos()

    override fun close() {
        deadline.close()
        if (closed.compareAndSet(false, true)) destroyNativeDeviceProofValue(value)
    }
}
