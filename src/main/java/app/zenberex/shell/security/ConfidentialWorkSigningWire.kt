package app.zenberex.shell.security

object ConfidentialWorkSigningWire {
    const val MAX_PAYLOAD = 512 * 1024
    const val MAX_CONTAINER = 800 * 1024

    fun quote(value: String): String {
        // Only printable ASCII is accepted. Backslashes are escaped before quotes so the added
        // escapes are not doubled.
        require(value.all { it.code in 0x20..0x7e })
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
