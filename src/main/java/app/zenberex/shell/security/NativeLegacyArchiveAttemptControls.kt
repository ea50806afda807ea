/*
 * Builds the five storage ids of one migration attempt from its version and digest; for example,
 * version 3 gives "migration/attempts/v1/3/<hex digest>/manifest", and ids collects all five.
 */
package app.zenberex.shell.security

class NativeLegacyArchiveAttemptControls(
    val version: Long,
    digest: ByteArray,
) {
    private val prefix = "migration/attempts/v1/$version/${NativeWire.hex(digest)}"
    val manifest = "$prefix/manifest"
    val master = "$prefix/master"
    val progress = "$prefix/progress"
    val receipt = "$prefix/receipt"
    val metadata = "$prefix/metadata"

    internal val ids: Set<String> get() = setOf(manifest, master, progress, receipt, metadata)
}
