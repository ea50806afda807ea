/*
 * Holds one pending recovery envelope and its code; callers show the code, confirm the typed
 * entry, then close to forget this setup in the owner.
 */
package app.zenberex.shell.security

/** setup challenge that shows and confirms a recovery code. */
class NativeHardwareRecoverySetup internal constructor(
    private val owner: NativeHardwareAccountRecovery,
    internal val envelope: NativeRecoveryEnvelope,
    private val code: NativeRecoveryCode
) : NativeRecoveryChallenge {
    private val lease = NativeVaultLease { true }
    override fun forNativeDisplay(): CharArray {
        lease.requireActive()
        owner.requirePending(envelope)
        lease.requireActive()
        val out = code.forNativeDisplay()
        return try {
            lease.requireActive()
            out
        } catch (e: Exception) {
            // Wipes the returned code when the final lease check throws.
            out.fill('\u0000'); throw e
        }
    }

    override fun confirm(input: CharArray) {
        try {
            lease.requireActive()
            owner.confirm(envelope, input, lease)
            owner.release(this)
        } finally {
            // Input is zeroed even when confirmation throws; release follows only success.
            input.fill('\u0000')
        }
    }

    override fun close() {
        lease.close()
        code.close()
        owner.forget(this)
    }
}
