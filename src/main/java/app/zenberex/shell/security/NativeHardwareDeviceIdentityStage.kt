/*
 * Captures a staged hardware device identity as its vault scope, the snapshot revision and a
 * SHA-256 digest over the sealed identity record, keeping private copies and handing out fresh
 * ones.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeHardwareDeviceIdentityStage private constructor(
    val scope: NativeVaultScope,
    revision: NativeVaultRevision,
    sealedDigest: ByteArray,
) {
    private val revision = NativeVaultRevision(revision.bytes())
    private val sealedDigest = sealedDigest.copyOf()

    companion object {
        fun fromSnapshot(scope: NativeVaultScope, snapshot: NativeVaultSnapshot): NativeHardwareDeviceIdentityStage {
            require(scope.vault == "account-authority")
            NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
            val box = snapshot.records["account/device-identity"] ?: throw NativeRecoveryRejected()
            val body = box.body()
            val iv = box.iv()
            try {
                // Accepts bodies of 60 to 1552 bytes inclusive; any other size fails with
                // IllegalArgumentException.
                require(body.size in 60..<1553)
                val context =
                    NativeRecoveryScope(scope.account, scope.epoch, scope.realm).context(
                        "pearl/hardware-device-identity/sealed-stage/draft1",
                        scope.recordContext("account/device-identity"),
                    )
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update(context)
                // The iv and the body are each preceded by their length as a four-byte big-endian
                // integer, so a 12-byte iv hashes as 00 00 00 0C and then its bytes, and the split
                // between iv and body cannot move without changing the digest.
                digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(iv.size).array())
                digest.update(iv)
                digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(body.size).array())
                digest.update(body)
                return NativeHardwareDeviceIdentityStage(scope, snapshot.revision ?: throw NativeRecoveryRejected(), digest.digest())
            } finally {
                body.fill(0)
                iv.fill(0)
            }
        }
    }

    fun revision(): NativeVaultRevision = NativeVaultRevision(revision.bytes())

    fun sealedDigest(): ByteArray = sealedDigest.copyOf()
}
