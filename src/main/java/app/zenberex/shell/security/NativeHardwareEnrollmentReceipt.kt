package app.zenberex.shell.security

/**
 * 硬件注册的完整收据。
 */
class NativeHardwareEnrollmentReceipt internal constructor(
    val scope: NativeVaultScope,
    val receiptId: String,
    val certificateId: String,
    val rosterId: String,
    val rosterRevision: Long,
    val capsuleDigest: String,
    val approvalId: String
)
