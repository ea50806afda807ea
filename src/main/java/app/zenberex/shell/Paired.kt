/*
 * Holds one pairing record and, from the peer's time zone and notification window, answers whether
 * the peer is outside that window or muted right now. asleep builds on theirMinutes, and every
 * check takes an optional instant that defaults to now.
 */
package app.zenberex.shell

import java.util.Calendar
import java.util.TimeZone

// 一份配对记录：对方的标识、昵称、时区、提示时段、静音期限和钥匙。
class Paired(
    val conversationId: String,
    val selfId: String,
    val themId: String,
    val name: String,
    val zone: String?,
    val hoursFrom: Int,              // 允许被打扰的时段（当天分钟数）；负数表示没设
    val hoursTo: Int,
    val line: String,
    val muted: Long,                 // 静音到什么时候（毫秒时刻）；0 即未静音
    val keys: Map<Int, ByteArray>
) {
    // 对方本地时刻（当天分钟数），没有时区则无
    fun theirMinutes(at: Long = System.currentTimeMillis()): Int? {
        val z = zone ?: return null
        val cal = Calendar.getInstance(TimeZone.getTimeZone(z))
        cal.timeInMillis = at
        return cal.get(Calendar.HOUR_OF_DAY) * 60 +
                cal.get(Calendar.MINUTE)
    }

    // 对方现在是否不在提示时段；没设时段或没有时区时返回 null
    fun asleep(at: Long = System.currentTimeMillis()): Boolean? {
        if (hoursFrom < 0 || hoursTo < 0) return null
        val m = theirMinutes(at) ?: return null
        // A window where hoursFrom >= hoursTo wraps past midnight. With from 1320 and to 420,
        // minute 30 counts as inside because 30 < 420, so asleep returns false.
        val inWindow = if (hoursFrom < hoursTo) m in hoursFrom until hoursTo
        else m >= hoursFrom || m < hoursTo
        return !inWindow
    }

    fun mutedNow(at: Long = System.currentTimeMillis()) = muted > at
}
