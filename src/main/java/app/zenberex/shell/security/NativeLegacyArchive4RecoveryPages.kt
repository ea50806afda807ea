/*
 * A closable source of key pages fetched by index, with active and closed checks.
 */
package app.zenberex.shell.security

internal interface NativeLegacyArchive4RecoveryPages : AutoCloseable {
    fun requireActive()
    fun requireClosed()
    fun keyPage(index: Long): ByteArray
}
