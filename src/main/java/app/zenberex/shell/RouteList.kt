package app.zenberex.shell

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 网站下发的分流线路清单整理。每条线路是一个中转地址：host 或 host:port。
 */
object RouteList {
    /** The host of an http(s) [url], lowercased; null when [url] isn't one. */
    fun appHost(url: String): String? = url.trim().toHttpUrlOrNull()?.host

    /**
     * 清单整理：去掉首尾空白并转小写；空项、格式不对的项和应用自家域名本身不收；
     * 重复的只留第一次出现的，其余保持原顺序。
     */
    fun of(list: List<String>, appHost: String): List<String> = list.mapNotNull { entry ->
        val route = entry.trim().lowercase()
        route.takeIf { it.isNotEmpty() && it != appHost && address(it) != null }
    }.distinct()

    /** The host and port (-1 when none is written) of [route], or null when it is no bare host[:port]. */
    internal fun address(route: String): Pair<String, Int>? {
        if (route.endsWith(':') || route.any { it in "/?#@\\" || it.isWhitespace() }) return null
        val url = "https://$route".toHttpUrlOrNull() ?: return null
        // A port is written when something follows the host, e.g. "a.example:8443" or "[::1]:8443".
        val written = route.substringAfterLast(']').contains(':')
        return url.host to if (written) url.port else -1
    }
}
