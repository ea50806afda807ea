/*
 * Adapts an owner, envelope and code to the challenge the presenter drives. The display copy is
 * returned only while the lease stays active and the envelope is pending, and it is wiped if the
 * lease lapses. confirm hands the input and lease to the owner, then releases this setup, wiping
 * the input in every case. close shuts the lease and code and makes the owner forget this setup.
 */
package app.zenberex.shell.security

class NativeRecoverySetup(
    private val owner: NativeAccountRecovery,
    internal val envelope: NativeRecoveryEnvelope,
    private val code: NativeRecoveryCode,
) : NativeRecoveryChallenge {
    private val lease = NativeVaultLease { true }

    override fun forNativeDisplay(): CharArray {
        lease.requireActive()
        owner.requirePending(envelope)
        lease.requireActive()
        val copy = code.forNativeDisplay()
        try {
            lease.requireActive()
            return copy
        } catch (error: Exception) {
            copy.fill('\u0000')
            throw error
        }
    }

    override fun confirm(input: CharArray) {
        try {
            lease.requireActive()
            owner.confirm(envelope, input, lease)
            owner.release(this)
        } finally {
            input.fill('\u0000')
        }
    }

    override fun close() {
        lease.close()
        code.close()
        owner.forget(this)
    }
}
