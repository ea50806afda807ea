/*
 * Holds a 16-byte revision token, copied on the way in and out, and compares tokens in constant
 * time.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeVaultRevision(bytes: ByteArray) {
    private val token = bytes.copyOf()

    init {
        require(token.size == 16)
    }

    fun bytes(): ByteArray = token.copyOf()

    fun matches(other: NativeVaultRevision?): Boolean =
        other != null && MessageDigest.isEqual(token, other.token)
}
