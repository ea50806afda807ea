/*
 * Holds the handoff fields and a statement copy that proofContext() returns freshly copied.
 */
package app.zenberex.shell.security

class NativeRatchet3HandoffDraft(
    val conversation: String,
    val epoch: Long,
    val previous: String,
    val account: String,
    statement: ByteArray,
) {
    private val bytes = statement.copyOf()
    fun proofContext(): ByteArray = bytes.copyOf()
}
