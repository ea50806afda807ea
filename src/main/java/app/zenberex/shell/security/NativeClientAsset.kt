/*
 * Holds a client asset's path, size in bytes, SHA-256 value and MIME type.
 */
package app.zenberex.shell.security

data class NativeClientAsset(
    val path: String,
    val bytes: Int,
    val sha256: String,
    val mime: String,
)
