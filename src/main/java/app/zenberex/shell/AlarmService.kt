package app.zenberex.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Rings an alarm: a foreground service that loops raw/alarm on the alarm stream, with a
 * full-screen intent to AlarmActivity and stop/snooze buttons. Stop and snooze end the ring: stop
 * passes the answer to AlarmReceiver, which records the alarm done; snooze re-arms the alarm ten minutes on.
 *
 * NOT sticky: a ring the system kills stays dead.
 */
class AlarmService : Service() {
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(EXTRA_ID).orEmpty()
        val label = intent?.getStringExtra(EXTRA_LABEL).orEmpty()
        val convo = intent?.getStringExtra(EXTRA_CONVO).orEmpty()
        if (intent?.action == ACTION_STOP || intent?.action == ACTION_SNOOZE) {
            if (intent.action == ACTION_SNOOZE) {
                // A snoozed alarm comes back as an alarm, ringing, ten minutes on.
                val at = System.currentTimeMillis() + Reminders.SNOOZE_MS
                Reminders.schedule(this, id, at, label, convo)
                Reminders.record(this, id, "snooze", at)
            } else {
                sendBroadcast(
                    Intent(this, AlarmReceiver::class.java).setAction(AlarmReceiver.ACTION_DONE)
                        .putExtra(EXTRA_ID, id).putExtra(EXTRA_LABEL, label).putExtra(EXTRA_CONVO, convo),
                )
            }
            silence()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        createChannel()
        val screen = PendingIntent.getActivity(
            this, RING_ID, screenIntent(this, id, label, convo),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_RING)
            .setSmallIcon(R.drawable.ic_alarm_ring)
            .setContentTitle(label.ifEmpty { getString(R.string.app_name) })
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(screen, true)
            .setContentIntent(screen)
            .addAction(0, getString(R.string.alarm_stop), answer(ACTION_STOP, id, label, convo))
            .addAction(0, getString(R.string.alarm_snooze), answer(ACTION_SNOOZE, id, label, convo))
            .build()
        // If the OS refuses the foreground start, stop instead of crashing the app.
        try {
            // One ring at a time: a second alarm replaces the first one's notification.
            startForeground(RING_ID, notification)
        } catch (e: Exception) {
            Log.w("Pearl", "AlarmService foreground refused: ${e.javaClass.simpleName}: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        play()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        silence()
        super.onDestroy()
    }

    private fun answer(action: String, id: String, label: String, convo: String): PendingIntent =
        PendingIntent.getService(
            this, RING_ID,
            Intent(this, AlarmService::class.java).setAction(action)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_LABEL, label).putExtra(EXTRA_CONVO, convo),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    // Loops until stopped; a second ring keeps the sound already playing.
    private fun play() {
        if (player != null) return
        player = try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val session = getSystemService(AudioManager::class.java).generateAudioSessionId()
            MediaPlayer.create(this, R.raw.alarm, attrs, session)?.apply {
                isLooping = true
                start()
            }
        } catch (_: Exception) { null }
    }

    private fun silence() {
        try { player?.run { stop(); release() } } catch (_: Exception) {}
        player = null
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(
                CHANNEL_RING,
                getString(R.string.alarm_ring_channel),
                NotificationManager.IMPORTANCE_HIGH,
            )
            // The service plays the alarm itself, so the channel has no sound of its own.
            channel.setSound(null, null)
            channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(channel)
        } catch (_: Exception) {}
    }

    companion object {
        private const val CHANNEL_RING = "alarm-ring"
        private const val RING_ID = 4
        const val ACTION_STOP = "app.zenberex.shell.ALARM_STOP"
        const val ACTION_SNOOZE = "app.zenberex.shell.ALARM_SNOOZE"
        private const val EXTRA_ID = "id"
        private const val EXTRA_LABEL = "label"
        private const val EXTRA_CONVO = "conversationId"

        /** Starts the ring; answers true when the service took it over. */
        fun ring(context: Context, id: String, label: String, conversationId: String, foreground: Boolean): Boolean {
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, AlarmService::class.java)
                        .putExtra(EXTRA_ID, id).putExtra(EXTRA_LABEL, label).putExtra(EXTRA_CONVO, conversationId),
                )
            } catch (e: Exception) {
                // Starting a foreground service can be refused (e.g. from the background); the
                // caller then posts the alarm as a notification.
                Log.w("Pearl", "AlarmService start refused: ${e.javaClass.simpleName}: ${e.message}")
                return false
            }
            // In view, the alarm screen opens at once; otherwise the full-screen intent opens it.
            if (foreground) {
                try { context.startActivity(screenIntent(context, id, label, conversationId)) } catch (_: Exception) {}
            }
            return true
        }

        /** Posts a quiet note for an alarm that fired too late to ring. */
        fun missed(context: Context, id: String, label: String, at: Long) {
            val open = PendingIntent.getActivity(
                context, id.hashCode(),
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val note = NotifyKinds.builder(context, "alarms", quiet = true)
                .setSmallIcon(R.drawable.ic_alarm_ring)
                .setContentTitle(context.getString(R.string.alarm_missed))
                .setContentText(label.ifEmpty { context.getString(R.string.app_name) })
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setWhen(at)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(open)
            // Posting may be refused (e.g. notification permission denied).
            try {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(id.hashCode(), note.build())
            } catch (_: Exception) {}
        }

        private fun screenIntent(context: Context, id: String, label: String, convo: String): Intent =
            Intent(context, AlarmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_LABEL, label).putExtra(EXTRA_CONVO, convo)
    }
}
