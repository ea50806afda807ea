package app.zenberex.shell

import java.net.URI

class WebOrigin(base: String, private val allowWww: Boolean = false) {
    private val origin = parse(base)

    fun contains(raw: String?): Boolean {
        val expected = origin ?: return false
        val candidate = raw?.let(::parse) ?: return false
        if (candidate.scheme != expected.scheme || candidate.port != expected.port) return false
        return candidate.host == expected.host || (allowWww && candidate.host == "www.${expected.host}")
    }

    private fun parse(raw: String): Origin? = try {
        val uri = URI(raw)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        val defaultPort = when (scheme) { "https" -> 443; "http" -> 80; else -> null }
        // Only http and https URLs with a host and no user info parse; anything else makes
        // contains() return false.
        if (defaultPort == null || host.isNullOrBlank() || uri.rawUserInfo != null) null
        else if (uri.port != -1 && uri.port !in 1..65535) null
        else Origin(scheme!!, host, if (uri.port == -1) defaultPort else uri.port)
    } catch (_: Exception) {
        null
    }

    private data class Origin(val scheme: String, val host: String, val port: Int)
}
