/*
 * Raw byte access to the receipt catalog, which treats null reads as empty.
 */
package app.zenberex.shell.security

interface NativeEnrollmentReceiptFile {
    fun read(): ByteArray?
    fun write(bytes: ByteArray)
}
