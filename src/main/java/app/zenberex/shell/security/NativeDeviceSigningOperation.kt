package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.Signature
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one signing pass over a plan, moving from OPEN to SIGNED or CANCELED. Construction claims
 * the plan. The `signature` getter builds a `Signature` and feeds it the plan context. `finish`
 * accepts only that same instance, signs, verifies the result, records its hash and moves to
 * SIGNED. `proofReceipt` then issues one receipt, only for those exact signature bytes. Any
 * failure closes the operation and its plan.
 */
class NativeDeviceSigningOperation internal constructor(
    private val plan: NativeDeviceSigningPlan,
    val mode: NativeVaultAuthenticationMode,
    private val initialize: () -> Signature
) : AutoCloseable {
    val scope: NativeVaultScope get() = plan.scope
    val purpose: NativeDeviceSigningPurpose get() = plan.purpose
    /**
     * Set by `finish`, so the getter also refuses once signing has started.
     */
    private var used = false
    private enum class Phase { OPEN, SIGNED, CANCELED }

    private val prepared = AtomicReference<Signature?>()
    private val signedDigest = AtomicReference<ByteArray?>()
    private val receiptIssued = AtomicBoolean(false)
    private val phase = AtomicReference(Phase.OPEN)

    init {
        plan.claim()
    }

    val signature: Signature
        @Synchronized get() {
        check(phase.get() == Phase.OPEN && !used)
        plan.requireActive()
        // Repeated reads return the same primed instance.
        prepared.get()?.let { return it }
        try {
            return initialize().also {
                it.update(plan.context())
                plan.requireActive()
                prepared.set(it)
                // `close` is not synchronized and may cancel while the instance is being prepared,
                // so the phase is checked again after storing it.
                if (phase.get() != Phase.OPEN) {
                    prepared.compareAndSet(it, null)
                    throw NativeVaultLocked()
                }
            }
        } catch (cause: Exception) {
            close()
            throw cause
        }
        }

    @Synchronized
    fun finish(authenticated: Signature): ByteArray {
        var signature: ByteArray? = null
        try {
            check(phase.get() == Phase.OPEN && !used)
            used = true
            plan.requireActive()
            // Identity, not equality: only the instance primed with this plan's context may be
            // signed.
            require(prepared.get() != null && authenticated === prepared.get())
            val context = plan.context()
            signature = authenticated.sign()
            // The signature must verify against the plan's key and context before it is recorded.
            require(NativeP256.verify(plan.signingPublic(), context, signature))
            signedDigest.set(NativeWire.hash(signature))
            plan.consumeForDelivery()
            // If `close` ran in the meantime, the transition fails and the lambda throws
            // `NativeVaultLocked`.
            check(phase.compareAndSet(Phase.OPEN, Phase.SIGNED)) {
                throw NativeVaultLocked()
            }
            requireDeliveryCurrent()
            return signature
        } catch (cause: Throwable) {
            signature?.fill(0)
            prepared.set(null)
            close()
            throw cause
        } finally {
            // Clears the prepared instance on every exit, so it cannot be signed a second time.
            prepared.set(null)
        }
    }

    fun requireDeliveryCurrent() = requireDelivery(currentAuthority = true)

    fun requireDeliveryAdmission() = requireDelivery(currentAuthority = false)

    /**
     * The phase is checked again after the plan check, in case `close` ran concurrently.
     */
    private fun requireDelivery(currentAuthority: Boolean) {
        check(phase.get() == Phase.SIGNED) { throw NativeVaultLocked() }
        try {
            if (currentAuthority) plan.requireDeliveryCurrent() else plan.requireDeliveryAdmission()
            check(phase.get() == Phase.SIGNED) { throw NativeVaultLocked() }
        } catch (cause: Exception) {
            close()
            throw cause
        }
    }

    fun proofReceipt(proof: ByteArray): NativeDeviceSignedProof {
        requireDeliveryAdmission()
        val digest = signedDigest.get() ?: throw NativeVaultLocked()
        require(MessageDigest.isEqual(digest, NativeWire.hash(proof)))
        // Only one receipt is ever issued, even for a repeated matching proof.
        check(receiptIssued.compareAndSet(false, true))
        val receipt = plan.proofReceipt(proof)
        try {
            requireDeliveryAdmission()
            return receipt
        } catch (cause: Exception) {
            // If admission lapsed while the receipt was being built, the receipt is closed rather
            // than returned.
            receipt.close()
            throw cause
        }
    }

    override fun close() {
        phase.set(Phase.CANCELED)
        prepared.set(null)
        signedDigest.set(null)
        plan.close()
    }
}
