/*
 * Holds an optional vault revision as raw bytes and compares or serialises it. A missing revision
 * encodes as "none" and matches only null; otherwise the bytes are compared with
 * NativeRatchetCrypto.same. decode accepts "none" or exactly 32 lowercase hex digits, which is 16
 * bytes.
 */
package app.zenberex.shell.security

class NativePeerTrustRevision(revision: NativeVaultRevision?) {
    private val token: ByteArray? = revision?.bytes()

    fun matches(revision: NativeVaultRevision?): Boolean = token?.let {
        val candidate = revision?.bytes() ?: return false
        NativeRatchetCrypto.same(it, candidate)
    } ?: (revision == null)

    fun encoded(): String = token?.joinToString("") { "%02x".format(it) } ?: "none"

    companion object {
        fun decode(value: String): NativePeerTrustRevision {
            require(value == "none" || Regex("[0-9a-f]{32}").matches(value))
            return NativePeerTrustRevision(
                if (value == "none") null else NativeVaultRevision(
                    value.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
                ),
            )
        }
    }
}
