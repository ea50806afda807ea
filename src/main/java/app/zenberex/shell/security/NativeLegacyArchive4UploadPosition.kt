/*
 * Holds the next key, artifact and page counters, plus a completion flag.
 */
package app.zenberex.shell.security

data class NativeLegacyArchive4UploadPosition(
    val nextKey: Long,
    val nextArtifact: Long,
    val nextPage: Long,
    val completed: Boolean,
)
