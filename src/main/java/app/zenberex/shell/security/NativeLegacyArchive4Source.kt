/*
 * Lists artifact descriptors and reads up to a maximum number of bytes of one artifact from an
 * offset.
 */
package app.zenberex.shell.security

interface NativeLegacyArchive4Source : NativeLegacyChunkSource {
    fun artifacts(): Iterator<NativeLegacyArtifactDescriptor>

    fun readArtifact(
        descriptor: NativeLegacyArtifactDescriptor,
        offset: Long,
        maximum: Int,
    ): ByteArray
}
