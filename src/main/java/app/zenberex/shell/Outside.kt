package app.zenberex.shell

import java.net.URI
import java.util.Locale

/**
 * What a link coming out of the page is allowed to open. Only web, mail,
 * phone and map links are let through; everything else is refused.
 */
object Outside {
    private val SCHEMES = setOf("https", "http", "mailto", "tel", "geo")

    /** The link as something this program will open, or null to refuse it. */
    fun allowed(raw: String?): URI? {
        // Null, empty or longer than 8192 characters is refused before parsing.
        if (raw.isNullOrEmpty() || raw.length > 8192) return null
        // Malformed text makes the constructor throw, which counts as a refusal.
        val uri = try { URI(raw) } catch (e: Exception) { return null }
        // A relative link has no scheme and is refused. Schemes are compared lower-cased, so
        // "HTTPS:" passes.
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme !in SCHEMES) return null
        // A web link must name a usable host.
        if (web(uri) && host(uri).isNullOrBlank()) return null
        // Other links must carry something after the scheme.
        if (!web(uri) && uri.schemeSpecificPart.isNullOrBlank()) return null
        return uri
    }

    fun web(uri: URI): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        return scheme == "https" || scheme == "http"
    }

    /**
     * The host this link points at, read from the raw authority when the
     * parser found none. Bracketed addresses and hosts containing whitespace
     * or any of "/?#\%" are rejected.
     */
    private fun host(uri: URI): String? {
        // The parser leaves host null when the authority is not a plain server name, so the raw
        // authority is read instead.
        uri.host?.let { return it }
        val authority = uri.rawAuthority ?: return null
        val tail = authority.substringAfterLast('@')
        if (tail.startsWith("[")) return null
        // The port is dropped: "a.b:80" gives "a.b".
        val host = tail.substringBefore(':')
        if (host.any { it.isWhitespace() || it in "/?#\\%" }) return null
        return host
    }

    /**
     * What to show for a link: the lower-cased host of a web link, otherwise
     * the part after the scheme up to the first question mark.
     */
    fun label(uri: URI): String =
        if (web(uri)) (host(uri) ?: "").lowercase()
        else uri.schemeSpecificPart.substringBefore('?')
}
