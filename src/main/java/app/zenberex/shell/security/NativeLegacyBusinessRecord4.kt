/*
 * Holds a decoded record of the latest epoch, two public points and two cipher blobs. decode
 * splits the input into five parts and checks both points with NativeLegacyIdentity.requirePoint
 * before building, and the getters hand out copies so the stored arrays cannot be changed from
 * outside.
 */
package app.zenberex.shell.security

class NativeLegacyBusinessRecord4 private constructor(
    val latestEpoch: Long,
    private val latest: ByteArray,
    private val desired: ByteArray,
    val latestChain: NativeLegacyCipherBlob,
    val rowChain: NativeLegacyCipherBlob
) {
    fun latestPublic(): ByteArray = latest.copyOf()
    fun desiredPublic(): ByteArray = desired.copyOf()

    companion object {
        fun decode(bytes: ByteArray): NativeLegacyBusinessRecord4 {
            val parts = NativeLegacyArchiveChunks.parts(bytes, 5, 512)
            NativeLegacyIdentity.requirePoint(parts[1]); NativeLegacyIdentity.requirePoint(parts[2])
            return NativeLegacyBusinessRecord4(NativeLegacyArchiveChunks.readNumber(parts[0]), parts[1], parts[2], NativeLegacyCipherBlob.decode(parts[3]), NativeLegacyCipherBlob.decode(parts[4]))
        }
    }
}
