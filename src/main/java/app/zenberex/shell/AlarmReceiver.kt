package app.zenberex.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/** Fires scheduled reminders and alarms, and handles the snooze/done
 *  buttons of their notifications. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == android.app.AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            // The exact-alarm grant changed: refile the booked reminders.
            Reminders.upgrade(context)
            return
        }
        if (intent.action == ACTION_SNOOZE || intent.action == ACTION_DONE) {
            act(context, intent); return
        }
        if (intent.action != ACTION) return
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        // Runs before the level check, so the reminder is marked done even when this kind's
        // notifications are off.
        Reminders.done(context, id)
        // Notes and alarms each have their own notification level.
        val isNote = intent.getBooleanExtra(EXTRA_NOTE, false)
        val kind = if (isNote) "reminders" else "alarms"
        if (NotifyKinds.level(context, kind) == "off") return
        val label = intent.getStringExtra(EXTRA_LABEL).orEmpty()
        val convo = intent.getStringExtra(EXTRA_CONVO).orEmpty()
        if (!isNote) {
            // Fired more than ten minutes late: record it as missed instead of ringing.
            val at = intent.getLongExtra(EXTRA_AT, 0L)
            // An intent without an at extra reads as 0 and is never treated as missed. Example: an
            // alarm due at T that fires at T plus 11 minutes is recorded as missed.
            if (at > 0 && System.currentTimeMillis() - at > MISSED_AFTER_MS) {
                Reminders.record(context, id, "done", null)
                AlarmService.missed(context, id, label, at)
                return
            }
            // In the background, or for a user alarm, the alarm service rings;
            // it answers true when it took the ring over.
            val foreground = MessageService.appVisible
            // User alarms, whose ids start with alarm:, go to the alarm service even in the
            // foreground. If ring answers false in the foreground, the visibility check below
            // returns without a notification.
            if ((!foreground || id.startsWith("alarm:")) &&
                AlarmService.ring(context, id, label, convo, foreground)) return
        }
        // While the app is in view, no notification is posted.
        if (MessageService.appVisible) return
        val title = label.ifEmpty { context.getString(R.string.app_name) }
        val noteBody = intent.getStringExtra(EXTRA_BODY) ?: ""
        val actions = (intent.getStringExtra(EXTRA_ACTIONS) ?: "")
            .split(",").filter { it.isNotEmpty() }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.reminders_channel),
                    NotificationManager.IMPORTANCE_HIGH))
        }
        // A note opens its reminder; an alarm opens its conversation, if any.
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (isNote) open.putExtra("reminder", id)
        else if (convo.isNotEmpty()) open.putExtra("conversationId", convo)
        // The request code is the id's hash for a note and the conversation's hash for an alarm.
        // With FLAG_UPDATE_CURRENT, alarms of one conversation share and update a single tap
        // intent.
        val tap = PendingIntent.getActivity(
            context, if (isNote) id.hashCode() else convo.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotifyKinds.builder(context, kind)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isNote) NotificationCompat.CATEGORY_REMINDER else NotificationCompat.CATEGORY_ALARM)
            .setSilent(NotifyKinds.level(context, kind) == "silent")
            .setAutoCancel(true)
            .setContentIntent(tap)
        if (!isNote) {
            // An alarm opens the alarm screen, full-screen where allowed, and
            // stays pinned until handled.
            val fullScreen = PendingIntent.getActivity(context, id.hashCode(),
                Intent(context, AlarmActivity::class.java)
                    .putExtra(EXTRA_ID, id).putExtra(EXTRA_LABEL, label)
                    .putExtra(EXTRA_CONVO, convo),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // From API 34 the full-screen intent needs its own grant. Without it, the alarm still
            // opens AlarmActivity through the content intent.
            if (Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent()) {
                note.setFullScreenIntent(fullScreen, true)
            }
            // This replaces the content intent set above, so tapping an alarm opens the alarm
            // screen rather than MainActivity.
            note.setContentIntent(fullScreen).setOngoing(true).setAutoCancel(false)
        }
        if (noteBody.isNotEmpty()) {
            note.setContentText(noteBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(noteBody))
        }
        // Snooze/done buttons aim at this receiver; the action and the data
        // URI keep each reminder's two intents apart.
        actions.forEach { a ->
            val label = context.getString(
                if (a == "snooze") R.string.reminder_snooze else R.string.reminder_done)
            // Every button uses request code 0, so only the action and data tell them apart.
            // putExtras copies the firing intent's extras, which act and the snooze refile read
            // back.
            val act = PendingIntent.getBroadcast(context, 0,
                Intent(context, AlarmReceiver::class.java)
                    .setAction(if (a == "snooze") ACTION_SNOOZE else ACTION_DONE)
                    .setData(Uri.parse("$ACT_SCHEME:$id"))
                    .putExtras(intent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            note.addAction(0, label, act)
        }
        // Posting may be refused (e.g. notification permission denied).
        try { nm.notify(id.hashCode(), note.build()) } catch (_: Exception) {}
    }

    /** Done records the reminder; snooze dismisses it and refiles it
     *  ten minutes from now. */
    private fun act(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        NotificationManagerCompat.from(context).cancel(id.hashCode())
        if (intent.action == ACTION_DONE) {
            Reminders.record(context, id, "done", null)
            return
        }
        // Ten minutes from the tap: now plus 600,000 ms.
        val at = System.currentTimeMillis() + Reminders.SNOOZE_MS
        val actions = intent.getStringExtra(EXTRA_ACTIONS) ?: ""
        try {
            // A refile failure is swallowed, and the snooze below is still recorded with the new
            // time.
            Reminders.scheduleNote(context, JSONObject()
                .put("id", id).put("at", at)
                .put("title", intent.getStringExtra(EXTRA_LABEL) ?: "")
                .put("body", intent.getStringExtra(EXTRA_BODY) ?: "")
                .put("conversationId", intent.getStringExtra(EXTRA_CONVO) ?: "")
                .put("actions", JSONArray(
                    actions.split(",").filter { it.isNotEmpty() })).toString())
        } catch (_: Exception) {}
        Reminders.record(context, id, "snooze", at)
    }

    companion object {
        const val ACTION = "app.zenberex.shell.REMINDER"
        const val ACTION_SNOOZE = "app.zenberex.shell.REMINDER_SNOOZE"
        const val ACTION_DONE = "app.zenberex.shell.REMINDER_DONE"
        private const val CHANNEL = "reminders"
        private const val EXTRA_ID = "id"
        private const val EXTRA_LABEL = "label"
        private const val EXTRA_CONVO = "conversationId"
        const val EXTRA_AT = "at"   // scheduled time, used to detect a late firing
        private const val EXTRA_BODY = "body"
        private const val EXTRA_ACTIONS = "actions"
        private const val EXTRA_NOTE = "note"  // a note, not an alarm
        private const val SCHEME = "pearl-reminder"
        private const val ACT_SCHEME = "pearl-reminder-act"

        /** An alarm firing later than this is reported as missed. */
        private const val MISSED_AFTER_MS = 10 * 60 * 1000L

        /**
         * The data URI, scheme:id, makes each reminder's intent distinct when PendingIntents are
         * matched, since extras do not count there. Another scheme keeps a second intent for the
         * same id apart.
         */
        fun intentFor(context: Context, id: String, label: String, conversationId: String = "",
                      scheme: String = SCHEME): Intent =
            Intent(context, AlarmReceiver::class.java).setAction(ACTION)
                .setData(Uri.parse("$scheme:$id"))
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_CONVO, conversationId)

        /** A note: shown as a notification with snooze/done actions rather
         *  than rung as an alarm. */
        fun noteFor(context: Context, id: String, title: String, body: String,
                    conversationId: String, actions: String): Intent =
            intentFor(context, id, title, conversationId)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_ACTIONS, actions)
                .putExtra(EXTRA_NOTE, true)
    }
}
