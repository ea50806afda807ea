/*
 * Converts bytes to and from URL-safe base64 text without '=' padding.
 */
package app.zenberex.shell.confidential

import java.util.Base64

/** Unpadded base64url; decoding tolerates trailing padding. */
object B64 {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    /**
     * Stripping '=' first lets padded input decode too.
     */
    fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text.trimEnd('='))
}
