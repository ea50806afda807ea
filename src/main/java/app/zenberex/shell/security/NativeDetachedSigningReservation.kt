/*
 * Wraps six caller-supplied callbacks, and each method only invokes its matching function, so
 * state and call-order rules belong to whoever built the lambdas.
 */
package app.zenberex.shell.security

internal class NativeDetachedSigningReservation(
    private val current: () -> Unit,
    private val started: () -> Boolean,
    private val ended: () -> Unit,
    private val credential: () -> NativeVaultCredentialFlight?,
    private val deliver: (() -> Unit) -> Unit,
    private val cancel: () -> Unit,
) : AutoCloseable {
    fun requireActive() = current()

    fun systemPromptStarted(): Boolean = started()

    fun systemPromptFinished() = ended()

    fun credentialFlight(): NativeVaultCredentialFlight? = credential()

    /**
     * run is handed to the deliver callback, which decides when or whether it runs.
     */
    fun deliverCurrent(run: () -> Unit) = deliver(run)

    override fun close() = cancel()
}
