/*
 * Holds one device signature, bound to a scope, a purpose and a hash of its context, and releases
 * it at most once through `consume`. `consume` checks the caller's scope, purpose and context,
 * hands a copy of the signature to `complete`, and wraps the result with the deadline in a
 * `NativeDeviceProofCompletion`. Once the completion is built, the deadline belongs to it and
 * `close` leaves it open. On any failure, or on close before then, the signature is zeroed and the
 * deadline closed.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class NativeDeviceSignedProof(
    val scope: NativeVaultScope,
    val purpose: NativeDeviceSigningPurpose,
    context: ByteArray,
    signature: ByteArray,
    private val deadline: NativeDeviceProofDeadline
) : AutoCloseable {
    private val contextDigest = NativeWire.hash(context)
    private val signature = signature.copyOf()
    private val used = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private var transferred = false
    private val mutex = Any()

    fun <T> consume(
        scope: NativeVaultScope,
        purpose: NativeDeviceSigningPurpose,
        context: ByteArray,
        complete: (ByteArray) -> T
    ): NativeDeviceProofCompletion<T> {
        // Marks the proof as used before any check, so a second call fails even if the first one
        // threw.
        check(used.compareAndSet(false, true))
        var takenSignature: ByteArray? = null
        var value: Any? = null
        var transferredToCompletion = false
        val completion = try {
            synchronized(mutex) {
                if (closed.get()) throw NativeVaultLocked()
                deadline.requireScope(scope, purpose)
                require(
                    this.scope == scope &&
                        this.purpose == purpose &&
                        MessageDigest.isEqual(contextDigest, NativeWire.hash(context))
                )
                // The stored signature is zeroed inside the lock, so a concurrent `close` cannot
                // observe it half-taken.
                takenSignature = signature.copyOf().also { signature.fill(0) }
            }
            val result = complete(requireNotNull(takenSignature))
            value = result
            // `complete` ran outside the lock, so closure and the deadline are checked again
            // before ownership moves.
            synchronized(mutex) {
                if (closed.get()) throw NativeVaultLocked()
                deadline.requireActive()
                transferred = true
                transferredToCompletion = true
                NativeDeviceProofCompletion(result, deadline)
            }
        } catch (cause: Throwable) {
            takenSignature?.fill(0)
            close()
            // A result that never reached a completion is wiped or closed here.
            if (!transferredToCompletion) destroyNativeDeviceProofValue(value)
            throw cause
        }
        takenSignature?.fill(0)
        close()
        return completion
    }

    override fun close() = synchronized(mutex) {
        closed.set(true)
        signature.fill(0)
        // Once `transferred` is set, the completion owns the deadline.
        if (!transferred) deadline.close()
    }
}
