/*
 * Runs a block with the receipt file and returns the block's result.
 */
package app.zenberex.shell.security

interface NativeEnrollmentReceiptStore {
    fun <T> locked(run: (NativeEnrollmentReceiptFile) -> T): T
}
