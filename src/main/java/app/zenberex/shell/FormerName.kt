/*
 * Moves settings stored under the old "magpie" names into the "pearl" preference files, cancels
 * the old watchdog work, and unregisters the old phone account. This happens once per process, on
 * the first call to prefs, so callers always read values that have already been moved.
 * dropReminder cancels an alarm that uses the old reminder scheme, if one exists.
 */
package app.zenberex.shell

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.work.WorkManager

object FormerName {
    const val NAME = "magpie"

    @Volatile private var settled = false

    fun prefs(context: Context, name: String): SharedPreferences {
        settle(context)
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun dropReminder(context: Context, id: String) {
        try {
            // FLAG_NO_CREATE makes this return null when no matching intent exists, so nothing is
            // created just to be cancelled.
            val pending = PendingIntent.getBroadcast(
                context, 0,
                AlarmReceiver.intentFor(context, id, "", scheme = "$NAME-reminder"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
            ) ?: return
            (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pending)
            pending.cancel()
        } catch (_: Exception) { }
    }

    @Synchronized
    private fun settle(context: Context) {
        if (settled) return
        // The flag is set before any work, so a step that fails is not retried until the next
        // process.
        settled = true
        val app = context.applicationContext
        move(app, NAME, "pearl")
        move(app, "$NAME.devicekeys", "pearl.devicekeys")
        try {
            WorkManager.getInstance(app).cancelUniqueWork("$NAME-watchdog")
        } catch (_: Exception) { }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The class name is built from this object's package plus
                // "MagpieConnectionService".
                val service = javaClass.name.substringBeforeLast('.') + "." +
                    NAME.replaceFirstChar { it.titlecase() } + "ConnectionService"
                (app.getSystemService(TelecomManager::class.java) ?: return)
                    .unregisterPhoneAccount(
                        PhoneAccountHandle(ComponentName(app, service), NAME)
                    )
            } catch (_: Exception) { }
        }
    }

    private fun move(app: Context, from: String, to: String) {
        val old = app.getSharedPreferences(from, Context.MODE_PRIVATE)
        val stored = old.all
        // If the old file holds nothing, nothing is written and nothing is deleted.
        if (stored.isEmpty()) return
        val fresh = app.getSharedPreferences(to, Context.MODE_PRIVATE)
        val edit = fresh.edit()
        for ((key, value) in stored) {
            // A key already present in the new file keeps its value. Types not matched below are
            // dropped, and sets keep only their String elements.
            if (fresh.contains(key)) continue
            when (value) {
                is String -> edit.putString(key, value)
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is Float -> edit.putFloat(key, value)
                is Set<*> -> edit.putStringSet(key, value.filterIsInstance<String>().toSet())
            }
        }
        // The old file is cleared and deleted only after the new values commit.
        if (edit.commit()) {
            old.edit().clear().commit()
            app.deleteSharedPreferences(from)
        }
    }
}
