/*
 * Remembers, per network, which step of a heartbeat interval ladder has held up. keyOf hashes the
 * active network into a key, and rungFor loads that key's stored Rung or falls back to START.
 * seconds turns the rung into an interval. The caller passes each beat's outcome through won or
 * lost, then stores the result with record, which stamps the time and evicts the stalest entries.
 */
package app.zenberex.shell

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import java.net.Inet6Address
import java.security.MessageDigest

// 逐网记忆心跳步点（秒），存在本地。
// 连打 CLIMB_AFTER 拍全活才进一阶；任一拍断就退一阶，并把失败的这阶记为天花板。
object Beat {
    /** 封顶后过此时长解封，重探更高阶。 */
    const val RETRY_MS = 86_400_000L
    private const val PREFS = "pearl.beat"
    private const val KEPT = 32 // 记忆条数上限，超出按最近记录时间淘汰最旧的

    /** 阶梯（秒，单调递增）。 */
    val LADDER = intArrayOf(30, 60, 90, 120, 180, 240, 270)
    const val CLIMB_AFTER = 3 // 稳进：连打 3 拍全活才升一阶

    /** 一网的记忆。wins=当前阶连稳次数；ceiling=可达阶的上界（不含），LADDER.size 表示未封顶；
     * ceilingAt=封顶时刻，过 RETRY_MS 解封重探。 */
    data class Rung(val level: Int, val wins: Int, val ceiling: Int, val ceilingAt: Long)

    /**
     * Clamps the level so that an out-of-range index still yields a ladder value; for example,
     * level 9 gives 270.
     */
    fun seconds(rung: Rung): Int = LADDER[rung.level.coerceIn(0, LADDER.size - 1)]

    /** 活下来一拍：封顶已过 RETRY_MS 就解封；连打 CLIMB_AFTER 拍全活且未触天花板才进一阶，
     * 否则留在本阶，连稳次数最多记到 CLIMB_AFTER。 */
    fun won(rung: Rung, now: Long): Rung {
        // A cap expires once RETRY_MS has passed since ceilingAt, and resetting it to LADDER.size
        // lets the rung climb past its old failure point again.
        val ceiling = if (rung.ceiling < LADDER.size &&
            now - rung.ceilingAt >= RETRY_MS) LADDER.size else rung.ceiling
        val wins = rung.wins + 1
        // Example: level 1, wins 2, ceiling 7 becomes level 2 with wins 0. With ceiling 2 it stays
        // at level 1, and wins sticks at CLIMB_AFTER until the cap expires.
        return if (wins >= CLIMB_AFTER && rung.level + 1 < ceiling)
            Rung(rung.level + 1, 0, ceiling, rung.ceilingAt)
        else Rung(rung.level, minOf(wins, CLIMB_AFTER), ceiling, rung.ceilingAt)
    }

    /** 拍建连/发送失败：直接退一阶、清零稳进、把失败的这阶记为天花板（ceilingAt=now）。*/
    fun lost(rung: Rung, now: Long): Rung =
        Rung(maxOf(0, rung.level - 1), 0, maxOf(1, rung.level), now)

    /**
     * The trailing seen field is not part of Rung; record uses it only to rank entries for
     * eviction.
     */
    fun encode(rung: Rung, seen: Long): String =
        "${rung.level},${rung.wins},${rung.ceiling},${rung.ceilingAt},$seen"

    /** 解析记忆。只收 5 字段格式；字段数不对、非数字或越界都返回 null，从头学。*/
    fun decode(text: String?): Rung? {
        if (text == null) return null
        val parts = text.split(',')
        if (parts.size != 5) return null // 旧格式或损坏：从头学
        // The return inside the inline map lambda exits decode itself, so any non-numeric field
        // yields null.
        val nums = parts.map { it.toLongOrNull() ?: return null }
        val level = nums[0].toInt()
        val ceiling = nums[2].toInt()
        // Level must sit strictly below ceiling, matching what won and lost produce; for example,
        // ceiling 1 admits only level 0.
        if (level !in LADDER.indices || ceiling !in 1..LADDER.size || level >= ceiling) return null
        return Rung(level, nums[1].toInt().coerceIn(0, CLIMB_AFTER), ceiling, nums[3])
    }

    /** 这网记到的节奏（秒），没记过 = 起点 START。 */
    fun secondsFor(context: Context, key: String): Int = seconds(rungFor(context, key))

    fun rungFor(context: Context, key: String): Rung =
        decode(FormerName.prefs(context, PREFS).getString(key, null)) ?: START

    fun record(context: Context, key: String, rung: Rung) {
        val prefs = FormerName.prefs(context, PREFS)
        val now = System.currentTimeMillis()
        val editor = prefs.edit().putString(key, encode(rung, now))
        val others = prefs.all.filterKeys { it != key }
        // Only other keys are evicted, so the entry being written always survives. With 32 others,
        // one oldest is dropped and 32 keys remain after apply. Values without a numeric seen
        // field rank as 0 and are dropped first.
        if (others.size >= KEPT) {
            others.entries.sortedBy {
                (it.value as? String)?.substringAfterLast(',')?.toLongOrNull() ?: 0L
            }.take(others.size - KEPT + 1).forEach { editor.remove(it.key) }
        }
        editor.apply()
    }

    /** 网络指纹：蜂窝按运营商；其他按传输类型 + 网关 + DNS + 公网 v6 地址前 8 字节。
     * 取 SHA-256 前 8 字节的十六进制；无活动网络返回 "none"。 */
    fun keyOf(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "none"
        val net = cm.activeNetwork ?: return "none"
        val caps = cm.getNetworkCapabilities(net)
        val props = cm.getLinkProperties(net)
        val fingerprint = if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
            "cell:" + (context.getSystemService(TelephonyManager::class.java)?.networkOperator ?: "")
        } else {
            val transport = when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "eth"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
                else -> "other"
            }
            // Sorting gateways and DNS servers keeps the fingerprint stable when the system lists
            // them in a different order.
            val gw = props?.routes?.mapNotNull { it.gateway?.hostAddress }
                ?.filter { it != "0.0.0.0" && it != "::" }?.sorted()?.joinToString(",") ?: ""
            val dns = props?.dnsServers?.mapNotNull { it.hostAddress }?.sorted()?.joinToString(",") ?: ""
            val v6 = props?.linkAddresses?.map { it.address }
                ?.firstOrNull { it is Inet6Address && !it.isLinkLocalAddress && !it.isSiteLocalAddress }
                ?.address?.copyOf(8)?.joinToString("") { "%02x".format(it) } ?: ""
            "$transport:$gw|$dns|$v6"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(fingerprint.toByteArray())
        // The hex of the first 8 digest bytes gives a 16-character key.
        return digest.copyOf(8).joinToString("") { "%02x".format(it) }
    }

    val START = Rung(1, 0, LADDER.size, 0L)
}
