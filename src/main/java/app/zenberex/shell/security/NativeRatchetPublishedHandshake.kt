/*
 * Keeps private copies of a signed prekey and initiator and returns fresh copies until close
 * zeroes both, after which reads throw NativeVaultLocked; all three methods share one lock.
 */
package app.zenberex.shell.security

class NativeRatchetPublishedHandshake(
    prekey: ByteArray,
    initiator: ByteArray
) : AutoCloseable {
    private val prekey=prekey.copyOf()
    private val initiator=initiator.copyOf()
    private var closed=false
    @Synchronized fun signedPrekey(): ByteArray =
        if(closed)throw NativeVaultLocked() else prekey.copyOf()
    @Synchronized fun signedInitiator(): ByteArray =
        if(closed)throw NativeVaultLocked() else initiator.copyOf()
    @Synchronized override fun close(){closed=true;prekey.fill(0);initiator.fill(0)}
}
