/*
 * Validated identity of one outgoing message. The id must be 32 lowercase hex characters, the
 * conversation 1 to 128 token characters, and the protocol 1 to 64 identifier characters.
 */
package app.zenberex.shell.security

import java.security.SecureRandom

data class NativeOutgoingContext(
    val id: String,
    val conversation: String,
    val protocol: String,
) {
    init {
        require(ID.matches(id))
        require(TOKEN.matches(conversation))
        require(IDENTIFIER.matches(protocol))
    }

    companion object {
        private val ID = Regex("[0-9a-f]{32}")
        private val TOKEN = Regex("[A-Za-z0-9_:-]{1,128}")
        private val IDENTIFIER = Regex("[A-Za-z0-9_-]{1,64}")

        fun newId(): String = ByteArray(16).let { value ->
            SecureRandom().nextBytes(value)
            // Masking with 255 turns a signed byte into 0..255 so each byte gives exactly two hex
            // digits; 16 bytes then give 32 characters matching ID.
            value.joinToString("") { "%02x".format(it.toInt() and 255) }
        }
    }
}
