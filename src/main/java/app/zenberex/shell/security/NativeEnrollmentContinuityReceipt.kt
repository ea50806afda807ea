/*
 * Holds an enrollment continuity receipt tied to a vault scope, without validating any field.
 */
package app.zenberex.shell.security

class NativeEnrollmentContinuityReceipt(
    val scope: NativeVaultScope,
    val receiptId: String,
    val publicationDigest: String,
    val legacyPublicDigest: String,
    val expiresAt: Long
)
