/*
 * Turns a 32-digit lowercase hex id into 16 bytes, rejecting anything else.
 */
package app.zenberex.shell.security

internal object NativeProtectedMessageId {
    fun bytes(value: String): ByteArray {
        require(value.matches(Regex("[0-9a-f]{32}")))
        return value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
