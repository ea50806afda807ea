package app.zenberex.shell

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * The in-call foreground service. Running as a microphone (and, for video, camera) foreground
 * service keeps the app process alive while a call runs or a recording is made.
 *
 * NOT sticky: if the system kills it (or it crashes) it stays dead.
 *
 * It is started only while a call runs (forCall) or a recording runs (forMic); otherwise it is
 * stopped.
 */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val recording = intent?.getBooleanExtra(EXTRA_RECORDING, false) ?: false
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        // A missing or zero start time falls back to now, so a recording-only start counts from
        // the moment its notification is posted.
        val since = intent?.getLongExtra(EXTRA_SINCE, 0L)?.takeIf { it > 0L } ?: System.currentTimeMillis()
        val builder = NotificationCompat.Builder(this, CHANNEL_IN_CALL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(if (recording) R.string.recording_title else R.string.in_call_title))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setUsesChronometer(true)
            .setWhen(since)
            .setContentIntent(openApp(intent?.getStringExtra(EXTRA_CONVERSATION_ID)))
        if (!recording) {
            val name = intent?.getStringExtra(EXTRA_NAME).orEmpty().ifBlank { getString(R.string.app_name) }
            builder.setContentTitle(name)
                .setContentText(intent?.getStringExtra(EXTRA_TEXT) ?: getString(R.string.in_call_title))
            val hangUp = PendingIntent.getBroadcast(
                this,
                CALL_ID,
                Intent(this, CallHangUp::class.java)
                    .putExtra(EXTRA_CONVERSATION_ID, intent?.getStringExtra(EXTRA_CONVERSATION_ID)),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // CallStyle with its built-in hang-up button needs API 31; older releases get a plain
            // action instead.
            if (Build.VERSION.SDK_INT >= 31) {
                val caller = Person.Builder().setName(name).setImportant(true).build()
                builder.setStyle(
                    NotificationCompat.CallStyle.forOngoingCall(caller, hangUp).setIsVideo(video),
                )
            } else {
                builder.addAction(0, getString(R.string.call_hang_up), hangUp)
            }
        }
        val notification = builder.build()
        // If the OS refuses the foreground start, stop instead of crashing the app.
        try {
            // Every push reuses CALL_ID, so each restart replaces the one ongoing notification
            // rather than adding another.
            ServiceCompat.startForeground(this, CALL_ID, notification, serviceType(video))
        } catch (e: Exception) {
            Log.w("Pearl", "CallService foreground refused: ${e.javaClass.simpleName}: ${e.message}")
            stopSelf()
            // Returns before holdCpu, so a refused start never takes the wake lock.
            return START_NOT_STICKY
        }
        // Repeated starts do not stack locks, because holdCpu returns while one is already stored.
        holdCpu()
        // Not sticky: a restart without an intent stays dead.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        releaseCpu()
        super.onDestroy()
    }

    @android.annotation.SuppressLint("InlinedApi")
    private fun serviceType(video: Boolean): Int {
        // Before Q there is no foreground service type, so 0 is passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        // The camera joins the service type only for video calls with the camera already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && video &&
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    }

    private var wakeLock: PowerManager.WakeLock? = null

    // Keep the CPU awake while in a call. A partial wake lock (CPU on, screen free to turn off)
    // keeps the main thread and the media running when the screen locks. Capped at 4h so a missed
    // release can never leak a lock across calls.
    @android.annotation.SuppressLint("WakelockTimeout")
    private fun holdCpu() {
        if (wakeLock != null) return
        try {
            val power = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pearl:in-call")
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            lock.setReferenceCounted(false)
            // 4 h = 4 × 60 × 60 × 1000 = 14,400,000 ms.
            lock.acquire(4 * 60 * 60 * 1000L)
            wakeLock = lock
        } catch (_: Exception) {
            wakeLock = null
        }
    }

    private fun releaseCpu() {
        try {
            // The timed lock may already have expired, so it is released only while still held.
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {}
        wakeLock = null
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val manager = getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(
                CHANNEL_IN_CALL,
                getString(R.string.in_call_channel),
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.setShowBadge(false)
            channel.enableVibration(false)
            // A channel's sound, vibration and importance are fixed once it is created, so changes
            // here do not reach existing installs.
            channel.setSound(null, null)
            manager.createNotificationChannel(channel)
        } catch (_: Exception) {}
    }

    private fun openApp(conversationId: String?): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (conversationId != null) intent.putExtra(EXTRA_CONVERSATION_ID, conversationId)
        return PendingIntent.getActivity(
            this,
            CALL_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        private const val CHANNEL_IN_CALL = "in-call"
        private const val CALL_ID = 3
        private const val EXTRA_RECORDING = "recording"
        private const val EXTRA_CONVERSATION_ID = "conversationId"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_SINCE = "since"
        private const val EXTRA_VIDEO = "video"

        /** Told true when a call starts and false when it ends. */
        @Volatile
        var callListener: ((Boolean) -> Unit)? = null

        // Why the service runs — calling and recording are independent; the service stays up while
        // either holds, so hanging up the call can't kill a still-running recording.
        @Volatile
        var forCall = false
            private set
        @Volatile
        var forMic = false
            private set

        // The live call's lines: which one is the subject and which one is parked.
        private val lines = CallLines()
        private var video = false
        // A host-imposed reading of the call (e.g. "on hold") that outranks the line bookkeeping;
        // null means the tray shows whatever the lines say.
        private var note: String? = null
        // The moment the call actually started — the notification's chronometer counts from here for
        // the whole call.
        private var since = 0L

        fun start(
            context: Context,
            recording: Boolean = false,
            video: Boolean = false,
            conversationId: String? = null,
            name: String? = null,
        ) {
            if (recording) {
                forMic = true
            } else {
                val wasForCall = forCall
                forCall = true
                this.video = video
                // Without an id the call stays on the current subject line.
                lines.open(conversationId ?: lines.subject ?: "", name)
                // The start time and the listener fire only on the first start of a call; opening
                // a further line keeps the chronometer running from the original moment.
                if (!wasForCall) {
                    since = System.currentTimeMillis()
                    callListener?.invoke(true)
                }
            }
            push(context)
        }

        /** Switches the running call between audio and video; reposts only when the state changes. */
        fun setVideo(context: Context, on: Boolean) {
            if (!forCall || video == on) return
            video = on
            push(context)
        }

        /** The host's own reading of the call — e.g. "on hold". */
        fun note(context: Context, text: String?) {
            if (!forCall || note == text) return
            note = text
            push(context)
        }

        /** Parks or resumes a line of the running call. */
        fun park(context: Context, conversationId: String, on: Boolean) {
            if (!forCall) return
            lines.park(conversationId, on)
            push(context)
        }

        /**
         * Reports a parked line only while a call runs; stale line state outside a call reads as
         * not parked.
         */
        fun parked(conversationId: String): Boolean = forCall && lines.held == conversationId

        /** Closes this line; true when the call goes on with other lines. */
        fun remainsAfter(context: Context, conversationId: String): Boolean {
            // The line is closed even when no call is running. False tells the caller that no line
            // remains.
            lines.close(conversationId)
            if (!forCall || lines.empty) return false
            if (lines.front == null) video = false
            push(context)
            return true
        }

        private fun push(context: Context) {
            val lead = lines.subject
            val line = lines.held
            val hold = note
                ?: when (line) {
                    null -> null
                    lead -> context.getString(R.string.call_on_hold)
                    else -> context.getString(
                        R.string.call_held_with,
                        lines.nameOf(line).ifBlank { context.getString(R.string.app_name) },
                    )
                }
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CallService::class.java)
                        .putExtra(EXTRA_RECORDING, forMic && !forCall)
                        .putExtra(EXTRA_VIDEO, forCall && video)
                        .putExtra(EXTRA_CONVERSATION_ID, if (forCall) lead?.ifEmpty { null } else null)
                        .putExtra(
                            EXTRA_NAME,
                            if (forCall) lines.nameOf(lead).ifBlank { null } else null,
                        )
                        .putExtra(EXTRA_TEXT, if (forCall) hold else null)
                        .putExtra(EXTRA_SINCE, if (forCall) since else 0L),
                )
            } catch (e: Exception) {
                // Starting a foreground service can be refused (e.g. from the background); log and
                // go on without the notification.
                Log.w("Pearl", "CallService start refused: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        fun stop(context: Context, recording: Boolean = false) {
            if (recording) {
                forMic = false
            } else {
                val wasForCall = forCall
                forCall = false
                video = false
                note = null
                lines.clear()
                // Fires only on a real running-to-ended change, so a repeated stop never reports
                // the end twice.
                if (wasForCall) callListener?.invoke(false)
            }
            // Only tear down when nothing still needs the service.
            if (!forCall && !forMic) {
                try {
                    context.stopService(Intent(context, CallService::class.java))
                } catch (_: Exception) {}
            } else if (!recording) {
                // The call ended while the recording goes on: the tray shows the recording's note.
                push(context)
            }
        }

        /** Ends both the recording and the call and stops the service. */
        fun reset(context: Context) {
            // The mic flag is cleared first so that stop sees both reasons gone and actually stops
            // the service.
            forMic = false
            stop(context)
        }
    }
}
