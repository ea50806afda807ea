/*
 * Schedules reminder alarms through AlarmManager and keeps enough state in three SharedPreferences
 * files to restore them. schedule and scheduleNote build a JSON description, and place stores it
 * in KEPT before arming it exactly, or inexactly with its time written to LATE when exact alarms
 * are not allowed. rearm replays KEPT, re-registering future entries and broadcasting overdue ones
 * at once, and upgrade moves LATE entries to exact registration once permission is granted. A
 * separate ACTS list queues alarm actions that are read by peekActs or takeActs, with all access
 * guarded by a lock on this object.
 */
package app.zenberex.shell

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import org.json.JSONArray
import org.json.JSONObject

// 闹钟：注册、重启后回温、错过即补发。
//
// 精确闹钟放行时走精确注册；未放行或 OEM 抛 SecurityException 时降级为
// setAndAllowWhileIdle，并把 at 记入 LATE，待拿到权限后由 upgrade() 升级。
// KEPT 保存每个闹钟的描述，供 rearm() 在回温时重新注册或补发。

object Reminders {
    private const val LATE = "pearl.reminders.late" // id → 降级为非精确注册时的 at
    private const val KEPT = "pearl.reminders.kept" // id → 重启续命用的闹钟描述
    private const val ACTS = "pearl.reminders.acts" // 待同步的本机闹钟动作
    private const val ACTS_KEY = "acts"

    // 贪睡间隔：10 分钟。
    const val SNOOZE_MS = 10 * 60_000L

    /**
     * True on releases before Android 12 (S), where exact alarms need no grant; otherwise it asks
     * AlarmManager, and a missing service counts as not allowed.
     */
    fun exact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    // 返回本闹钟是否精确。
    fun schedule(context: Context, id: String, at: Long, label: String, conversationId: String): Boolean {
        // No note flag is set, so place routes this entry to arm and setAlarmClock.
        val entry = JSONObject().put("at", at).put("label", label).put("conversationId", conversationId)
        return place(context, id, entry)
    }

    fun scheduleNote(context: Context, json: String): Boolean {
        val obj = JSONObject(json)
        val id = obj.optString("id")
        // at is read as a double and truncated, so 1700000000000.9 becomes 1700000000000; a
        // missing at gives 0, which the past-time check below rejects.
        val at = obj.optDouble("at", 0.0).toLong()
        if (id.isEmpty() || at <= System.currentTimeMillis()) return false
        // actions 过滤：原生端只保留自己认识的动作键。
        val known = setOf("snooze", "done")
        val actions = obj.optJSONArray("actions") ?: JSONArray()
        // Unknown keys are dropped and order is kept, so ["snooze","share","done"] becomes
        // "snooze,done".
        val acts = (0 until actions.length()).map { actions.optString(it) }
            .filter { it in known }.joinToString(",")
        // Title and body are cut to 200 and 400 characters before being stored in KEPT and passed
        // to the receiver.
        val entry = JSONObject().put("at", at)
            .put("label", obj.optString("title").take(200))
            .put("body", obj.optString("body").take(400))
            .put("conversationId", obj.optString("conversationId"))
            .put("actions", acts)
            .put("note", true)
        return place(context, id, entry)
    }

    // 注册 + 记 KEPT
    private fun place(context: Context, id: String, entry: JSONObject): Boolean {
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        // Request code 0 is shared by every alarm, and FLAG_UPDATE_CURRENT refreshes the extras of
        // a PendingIntent that matches an existing one.
        val pi = PendingIntent.getBroadcast(context, 0, intentOf(context, id, entry), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // KEPT is written before arming, so rearm can still find the entry if registration throws.
        kept(context).edit().putString(id, entry.toString()).apply()
        val at = entry.optLong("at")
        return if (entry.optBoolean("note")) armNote(context, am, id, at, pi)
        else arm(context, am, id, at, pi)
    }

    private fun intentOf(context: Context, id: String, entry: JSONObject): Intent =
        // 无 note 标记 = 普通闹钟。
        if (entry.optBoolean("note")) AlarmReceiver.noteFor(
            context, id,
            title = entry.optString("label"), body = entry.optString("body"),
            conversationId = entry.optString("conversationId"), actions = entry.optString("actions"),
        ) else AlarmReceiver.intentFor(context, id, label = entry.optString("label"), conversationId = entry.optString("conversationId"))

    // 记录待同步的本机闹钟动作。上限 50 条，防无人消费时膨胀。
    fun record(context: Context, id: String, action: String, until: Long?) {
        synchronized(this) {
            val prefs = acts(context)
            // A stored value that cannot be parsed is replaced by an empty array rather than
            // failing the record.
            val arr = try { JSONArray(prefs.getString(ACTS_KEY, "[]")) } catch (_: Exception) { JSONArray() }
            val o = JSONObject().put("id", id).put("action", action).put("at", System.currentTimeMillis())
            if (until != null) o.put("until", until)
            arr.put(o)
            // Oldest entries go first: with 50 stored, adding one gives 51 and index 0 is removed.
            while (arr.length() > 50) arr.remove(0)
            // commit：同步落盘
            prefs.edit().putString(ACTS_KEY, arr.toString()).commit()
        }
    }

    // 只读，不清空。
    fun peekActs(context: Context): String = synchronized(this) {
        acts(context).getString(ACTS_KEY, "[]") ?: "[]"
    }

    // 取走整批并清空。
    fun takeActs(context: Context): String = synchronized(this) {
        val prefs = acts(context)
        val taken = prefs.getString(ACTS_KEY, "[]") ?: "[]"
        // Removal happens under the same lock as record, so no action can be appended between this
        // read and the clear.
        prefs.edit().remove(ACTS_KEY).commit()
        taken
    }

    // 撤销闹钟：清掉本地记录并撤 AlarmManager 注册。
    fun cancel(context: Context, id: String) {
        done(context, id) // 同时清 LATE 与 KEPT
        FormerName.dropReminder(context, id)
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // PendingIntent matching ignores extras, so the empty label does not affect which
        // registration is cancelled.
        val pi = PendingIntent.getBroadcast(context, 0, AlarmReceiver.intentFor(context, id, label = ""), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        am.cancel(pi)
        pi.cancel()
    }

    // 只动 LATE 表，KEPT 由 done() 清掉。
    fun forget(context: Context, id: String) {
        late(context).edit().remove(id).apply()
    }

    fun done(context: Context, id: String) {
        forget(context, id)
        kept(context).edit().remove(id).apply()
    }

    // 清空本机全部闹钟注册与记录。
    fun clearAll(context: Context) {
        // Keys are copied to a list first because cancel removes entries from KEPT during the
        // loop.
        kept(context).all.keys.toList().forEach { cancel(context, it) }
        kept(context).edit().clear().apply()
        late(context).edit().clear().apply()
        acts(context).edit().clear().apply()
    }

    // 回温：未到点的按 at 重新注册，已错过（at≤now）的立即补发。
    // 逐条隔离：任一闹钟重建抛错都不阻断其余。
    // null/损坏 entry 无从重铺：视作死数据清掉。
    fun rearm(context: Context) {
        val now = System.currentTimeMillis()
        for ((id, json) in kept(context).all) {
            // A non-string or null value fails the cast inside the try and is treated the same as
            // invalid JSON.
            val entry = try { JSONObject(json as String) } catch (_: Exception) { null }
            if (entry == null) { done(context, id); continue }
            val at = entry.optLong("at")
            try {
                // Future entries go back through place, which rewrites KEPT and reselects exact or
                // inexact arming. Overdue entries are sent straight to the receiver with their
                // original at as an extra.
                if (at > now) place(context, id, entry)
                else context.sendBroadcast(intentOf(context, id, entry).putExtra("at", at))
            } catch (_: Exception) { /* 单条放弃，不影响整体回温 */ }
        }
    }

    // 拿到精确闹钟权限后：LATE 中未到点且注册仍在的闹钟改为精确注册，其余从 LATE 划去。
    fun upgrade(context: Context) {
        if (!exact(context)) return
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        for ((id, atValue) in late(context).all) {
            val at = atValue as? Long
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which marks an
            // alarm that has already fired or been cancelled.
            val pi = if (at != null && at > now) PendingIntent.getBroadcast(context, 0, AlarmReceiver.intentFor(context, id, label = ""), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) else null
            // KEPT 缺失或解析失败时按普通闹钟处理。
            val snoozable = try {
                JSONObject(kept(context).getString(id, null) ?: "{}").optBoolean("note")
            } catch (_: Exception) { false }
            if (at != null && pi != null) {
                // On success both arm and armNote remove the id from LATE. If exact registration
                // is refused again, they write it back.
                if (snoozable) armNote(context, am, id, at, pi) else arm(context, am, id, at, pi)
            }
            else forget(context, id) // 已过点或注册已不在：从 LATE 划去
        }
    }

    // 任务提醒：精确放行时用 setExactAndAllowWhileIdle，否则降级并记入 LATE。
    // 返回本次是否精确注册。
    private fun armNote(context: Context, am: AlarmManager, id: String, at: Long, pi: PendingIntent): Boolean {
        // Here exact registration only skips the user-visible alarm clock entry that arm creates.
        if (exact(context)) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                // Clears any earlier inexact record so that upgrade does not arm this id again.
                forget(context, id)
                return true
            } catch (e: SecurityException) {
                // 精确注册被拒：降级
            }
        }
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        late(context).edit().putLong(id, at).apply()
        return false
    }

    // 普通闹钟：精确放行时用 setAlarmClock，否则降级并记入 LATE。
    private fun arm(context: Context, am: AlarmManager, id: String, at: Long, pi: PendingIntent): Boolean {
        if (exact(context)) {
            try {
                // setAlarmClock needs a PendingIntent for the alarm clock entry, and this one
                // opens MainActivity in a new task.
                val show = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), pi)
                forget(context, id)
                return true
            } catch (e: SecurityException) { /* 精确注册被拒：降级 */ }
        }
        // setAndAllowWhileIdle can fire late. The stored at lets upgrade re-arm the alarm exactly
        // at its planned time.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        late(context).edit().putLong(id, at).apply()
        return false
    }

    private fun late(context: Context): SharedPreferences = context.getSharedPreferences(LATE, Context.MODE_PRIVATE)
    private fun kept(context: Context): SharedPreferences = context.getSharedPreferences(KEPT, Context.MODE_PRIVATE) // id → 注册描述，rearm 重铺用
    private fun acts(context: Context): SharedPreferences = context.getSharedPreferences(ACTS, Context.MODE_PRIVATE)
}
