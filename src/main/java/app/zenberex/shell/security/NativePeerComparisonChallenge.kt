/*
 * Closeable comparison step: forNativeDisplay supplies characters, and confirm takes a reference
 * and returns a NativePeerApprovalReceipt.
 */
package app.zenberex.shell.security

interface NativePeerComparisonChallenge : AutoCloseable {
    val scope: NativeRecoveryScope
    val deviceCount: Int
    fun forNativeDisplay(): CharArray
    fun confirm(reference: CharArray): NativePeerApprovalReceipt
}
