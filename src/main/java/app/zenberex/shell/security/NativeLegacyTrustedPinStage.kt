/*
 * Hashes the one sealed record of a legacy-pin role snapshot, framed with a fixed label and the
 * record context, into a digest tied to scope and revision. Two snapshots can then be compared
 * without decrypting.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

/**
 * Digest of the single sealed legacy pin record in a snapshot, bound to its
 * scope and revision.  It never decrypts the record.
 */
class NativeLegacyTrustedPinStage private constructor(
    val scope: NativeVaultScope,
    revision: NativeVaultRevision,
    digest: ByteArray,
) {
    /**
     * Copied in and out, so callers cannot alter the stored revision or digest.
     */
    private val revision = NativeVaultRevision(revision.bytes())
    private val digest = digest.copyOf()

    fun revision(): NativeVaultRevision = NativeVaultRevision(revision.bytes())
    fun sealedDigest(): ByteArray = digest.copyOf()

    /**
     * Scope, revision and digest must all agree, and the digest is compared in constant time.
     */
    fun matches(other: NativeLegacyTrustedPinStage): Boolean =
        scope == other.scope && revision.matches(other.revision) &&
            MessageDigest.isEqual(digest, other.digest)

    companion object {
        fun fromSnapshot(
            scope: NativeVaultScope,
            snapshot: NativeVaultSnapshot,
        ): NativeLegacyTrustedPinStage {
            // Needs exactly one record, under ID, in a ROLE scope; anything else throws
            // IllegalArgumentException.
            require(scope.vault == NativeLegacyTrustedPinVault.ROLE &&
                snapshot.records.keys == setOf(NativeLegacyTrustedPinVault.ID))
            val record = snapshot.records.getValue(NativeLegacyTrustedPinVault.ID)
            val iv = record.iv(); val body = record.body()
            try {
                require(body.size in 146 until 1041)
                val digest = NativeWire.hash(NativeWire.frame(listOf(
                    "pearl/legacy-source/sealed-pin-stage/v1".toByteArray(Charsets.US_ASCII),
                    scope.recordContext(NativeLegacyTrustedPinVault.ID), iv, body)))
                // A snapshot without a revision is rejected.
                return NativeLegacyTrustedPinStage(scope, snapshot.revision ?: throw NativeAccountJournalRejected(), digest!!)
            } finally {
                // iv and body are zeroed even when hashing or a check throws.
                iv.fill(0); body.fill(0)
            }
        }
    }
}
