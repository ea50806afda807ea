package app.zenberex.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/**
 * One notification channel per kind (plus a quiet variant), and a stored
 * mirror of each kind's level. Before Android 8 there are no channels, so
 * the builder applies the sound itself.
 */
object NotifyKinds {
    /** Stored levels per kind. */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pearl.notify.kinds", Context.MODE_PRIVATE)

    /** Stores each kind's level, normalised by the shared policy. */
    fun keep(context: Context, levels: JSONObject) {
        // Every known kind is written, even when missing from levels.
        val p = prefs(context).edit()
        for (kind in NotifyPolicy.kinds) {
            val lvl = NotifyPolicy.level(kind, levels.optString(kind))
            p.putString(kind, lvl)
        }
        p.apply()
    }

    /** Forgets the stored levels; existing channels are left as they are. */
    fun clear(context: Context) {
        // Channels keep their sound and importance, since these are fixed when a channel is
        // created.
        prefs(context).edit().clear().apply()
    }

    /** A kind's stored level, parsed through the shared policy. */
    fun level(context: Context, kind: String): String =
        NotifyPolicy.level(kind, prefs(context).getString(kind, "") ?: "")

    /**
     * The base builder, filed into the kind's channel. Silent when `quiet` is
     * set or the kind's level is "silent", except for safety notifications.
     * Before Android 8 the sound and vibration are set here instead.
     */
    fun builder(context: Context, kind: String, quiet: Boolean = false): NotificationCompat.Builder {
        // Safety notifications are never silenced.
        val silent = kind != "safety" && (quiet || level(context, kind) == "silent")
        val b = NotificationCompat.Builder(context, channel(context, kind, silent))
            .setSilent(silent)
        // Without channels, alarms play on the alarm stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !silent) {
            b.setSound(
                Uri.parse("android.resource://${context.packageName}/raw/${NotifyPolicy.sound(kind)}"),
                if (kind == "alarms") AudioManager.STREAM_ALARM else AudioManager.STREAM_NOTIFICATION
            )
            // Vibrates for 120 ms with no delay.
            b.setVibrate(longArrayOf(0, 120))
        }
        return b
    }

    /**
     * Returns the channel id for a kind, creating the channel if missing.
     * Unknown kinds fall back to "chats"; silent delivery uses a separate
     * `_quiet` channel without sound or vibration.
     */
    fun channel(context: Context, kind: String, quiet: Boolean = false): String {
        // Any kind the policy does not list is filed as chats.
        val owned = if (kind in NotifyPolicy.kinds) kind else "chats"
        val silent = owned != "safety" && (quiet || level(context, owned) == "silent")
        // Silent and sounding variants need different ids because channel settings cannot change
        // after creation, e.g. "pearl_likes_v1_quiet".
        val id = "pearl_${owned}_v1${if (silent) "_quiet" else ""}"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id
        // Without a manager, the id is returned and no channel is created.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return id
        // An existing channel is left untouched, keeping any changes the user made.
        if (nm.getNotificationChannel(id) == null) {
            val labelRes = when (owned) {
                "calls" -> R.string.notify_calls
                "mentions" -> R.string.notify_mentions
                "likes" -> R.string.notify_likes
                "reminders" -> R.string.notify_reminders
                "activity" -> R.string.notify_activity
                "library" -> R.string.notify_library
                "alarms" -> R.string.notify_alarms
                "groups" -> R.string.notify_groups
                "business" -> R.string.notify_business
                "people" -> R.string.notify_people
                "safety" -> R.string.notify_safety
                else -> R.string.notify_chats
            }
            // Silent channels carry the suffix in their name too.
            val label = context.getString(labelRes) +
                if (silent) " · " + context.getString(R.string.notify_silent) else ""
            // Low importance keeps quiet channels from alerting.
            val ch = NotificationChannel(
                id, label,
                if (silent) NotificationManager.IMPORTANCE_LOW
                else NotificationManager.IMPORTANCE_HIGH
            )
            val attrs = AudioAttributes.Builder()
                .setUsage(if (owned == "alarms") AudioAttributes.USAGE_ALARM
                          else AudioAttributes.USAGE_NOTIFICATION)
                .build()
            // A null sound makes the channel silent.
            ch.setSound(
                if (silent) null else Uri.parse(
                    "android.resource://${context.packageName}/raw/${NotifyPolicy.sound(owned)}"
                ),
                attrs
            )
            ch.enableVibration(!silent)
            // Hide the content on a secure lock screen.
            ch.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
            nm.createNotificationChannel(ch)
        }
        return id
    }
}
