/*
 * Implements the peer comparison challenge over a roster and an optional revision, and reports
 * back to its NativePeerTrust owner. forNativeDisplay and confirm each recompute the checkpoint
 * from the roster, and the lease stays valid only until close. confirm zeroes the caller's buffer
 * on every path. Once the entry matches, it consumes the challenge and closes it, even when the
 * owner rejects the confirmation.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot challenge that shows a roster checkpoint for comparison and
 * confirms the pending peer when the same checkpoint is entered back.
 */
class NativePeerVerification internal constructor(
    private val owner: NativePeerTrust,
    internal val roster: NativeDeviceRoster,
    internal val revision: NativeVaultRevision?,
) : NativePeerComparisonChallenge {
    override val scope: NativeRecoveryScope get() = roster.scope
    override val deviceCount: Int get() = roster.devices().size
    private val closed = AtomicBoolean(false)
    private val consumed = AtomicBoolean(false)
    internal val lease = NativeVaultLease { !closed.get() }
    internal fun requireOpen() {
        // The lambda throws NativeVaultLocked itself, so callers get that exception instead of the
        // IllegalStateException that check would build.
        check(!closed.get()) { throw NativeVaultLocked() }
    }

    override fun forNativeDisplay(): CharArray {
        requireOpen()
        check(!consumed.get()) { throw NativeVaultLocked() }
        owner.requirePending(this)
        val encoded = NativePeerTrust.checkpoint(roster)
            .joinToString("") { "%02x".format(it) }.toCharArray()
        // Openness and consumption are checked again after computing, and the hex copy is wiped if
        // either check now fails.
        return try {
            requireOpen()
            check(!consumed.get()) { throw NativeVaultLocked() }
            encoded
        } catch (error: Exception) {
            encoded.fill('\u0000')
            throw error
        }
    }

    override fun confirm(reference: CharArray): NativePeerApprovalReceipt {
        try {
            requireOpen()
            // The range 64 to 95 allows the 64 hex digits plus up to 31 spaces, which are removed
            // on the next line.
            if (reference.size !in 64..95) throw NativePeerReferenceMismatch()
            val encoded = String(reference).replace(" ", "").lowercase()
            if (!Regex("[0-9a-f]{64}").matches(encoded)) throw NativePeerReferenceMismatch()
            val candidate = encoded.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            if (!MessageDigest.isEqual(candidate, NativePeerTrust.checkpoint(roster))) {
                throw NativePeerReferenceMismatch()
            }
            check(consumed.compareAndSet(false, true)) { throw NativeVaultLocked() }
            return try {
                owner.confirm(this)
                NativePeerApprovalReceipt(roster.scope, NativePeerTrust.checkpoint(roster))
            } finally {
                close()
            }
        } finally {
            reference.fill('\u0000')
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            lease.close()
            owner.forget(this)
        }
    }
}
