package app.zenberex.shell.security

object ConfidentialWorkSigningWire {
    const val MAX_PAYLOAD = 512 * 1024
    const val MAX_CONTAINER = 800 * 1024

    fun quote(value: String): String {
        // Only printable ASCII is accepted; the escaping is the text value's own.
        require(value.all { it.code in 0x20..0x7e })
        return ConfidentialWorkValue.Text(value).encoded()
    }
}
