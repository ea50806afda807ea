/*
 * Holds the request and challenge media types, the allowed HTTP methods, and format checks for
 * targets and nonces. Each check returns its input unchanged or throws.
 */
package app.zenberex.shell.security

object ConfidentialWorkRequestWire {
    const val REQUEST_TYPE = "application/vnd.pearl.confidential.request.v1+json"
    const val CHALLENGE_TYPE = "application/vnd.pearl.confidential.challenge.v1+json"
    val methods = listOf("GET", "POST", "PUT", "PATCH", "DELETE")
    fun target(value: String): String {
        require(value.length <= 2048); val parts = value.split(*charArrayOf())
        require(parts.size <= 2 && Regex("").matches(parts[0]))
        if (parts.size == 2) {
            val params = parts[1].split(*charArrayOf())
            require(parts[1].isNotEmpty() && params.size <= 8)
            // parameter names must be non-empty and strictly ascending
            var previous = ""
            for (param in params) {
                require(Regex("").matches(param))
                val name = param.substringBefore('=')
                // Names are compared as strings, so a before b passes, but b before a, or a
                // repeated name, fails.
                require(name > previous)
                previous = name
            }
        }
        return value
    }
    fun nonce(value: String): String {
        // The base64url text is mapped to the standard alphabet and given one pad character. It
        // must then decode to exactly 32 bytes, as 43 characters plus "=" make 44, which decode to
        // 32 bytes.
        require(Regex("").matches(value) && ConfidentialWorkWire.base64(value.replace('-', '+').replace('_', '/') + "=", 32).size == 32)
        return value
    }
}
