/*
 * Reads a legacy source by page offset or digest; keyRecord may return null.
 */
package app.zenberex.shell.security

interface NativeLegacySourcePages4 : AutoCloseable {
    fun artifactPage(offset: Long): ByteArray
    fun keyPage(offset: Long): ByteArray
    fun keyRecord(descriptor: ByteArray): ByteArray?
    fun readCiphertext(digest: ByteArray, offset: Long, maximum: Int): ByteArray
    fun requireCurrent(sourceId: ByteArray)
    fun requireClosed()
}
