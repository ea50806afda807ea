package app.zenberex.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import app.zenberex.shell.security.AndroidLaunchSeal
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.IOException

/** The app-wide messaging state shared by the activity, receivers and services. */
object MessageService {
    /** The session cookies of https://messenger.example; any one of them means signed in. */
    val SESSION_COOKIES = listOf("__Host-session", "session")

    /** The CSRF cookies of the same jar, in the order their value is looked for. */
    val CSRF_COOKIES = listOf("__Host-csrf", "csrf")

    // Set by MainActivity as it comes into and leaves view; receivers read it to skip
    // notifications while the page is on screen.
    @Volatile
    private var visible = false

    val appVisible: Boolean get() = visible

    fun setAppVisible(on: Boolean) {
        visible = on
        // The relay socket lives only while the shell is in view; pushes carry the rest.
        if (!on) close()
    }

    /** Whether the user lets the phone vibrate: not on silent, and touch vibration left on. */
    fun vibration(context: Context): Boolean {
        val audio = context.getSystemService(AudioManager::class.java)
        if (audio?.ringerMode == AudioManager.RINGER_MODE_SILENT) return false
        return Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0
    }

    // MARK: - Ringing

    /** Channel of the ringing note; the sound is played here, so the channel has none. */
    private const val CHANNEL_CALLS = "calls"
    private const val RING_TAG = "ring"

    /** A ring gives up after this long; the caller's side ends the call by then. */
    const val RING_MS = 60_000L

    /** Buzz 1 s, rest 1 s, over and over while the ring sounds. */
    private val RING_BUZZ = longArrayOf(0L, 1_000L, 1_000L)

    private class Ring(val conversationId: String, val name: String, val mode: String, val since: Long)

    // The call that rings, and whether it is making a sound now.
    @Volatile private var ringing: Ring? = null
    @Volatile private var loud = false
    private var player: MediaPlayer? = null
    private var buzzer: Vibrator? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Rings for an incoming call Telecom can't ring for: the ringing note on calls_channel with
     * answer and decline (or, during another call, hold/end-and-answer), the ring sound and buzz.
     */
    @Synchronized
    fun ring(context: Context, conversationId: String, name: String, mode: String) {
        if (conversationId.isEmpty()) return
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        ringing = Ring(conversationId, name.ifEmpty { app.getString(R.string.app_name) }, mode, now)
        // A call already running makes this one a waiting call: no ringtone over the call.
        val waiting = CallService.forCall
        post(app, ringing!!, waiting)
        quiet()
        if (!waiting) sound(app)
        // The ring gives up on its own; the note times out alongside.
        main.removeCallbacksAndMessages(RING_TAG)
        main.postAtTime({ expire(app, conversationId) }, RING_TAG, android.os.SystemClock.uptimeMillis() + RING_MS)
    }

    /** The answer went out but the shell did not come up: ring again for the same call. */
    fun ringAgain(context: Context, conversationId: String) {
        val r = ringing?.takeIf { it.conversationId == conversationId }
        ring(
            context, conversationId,
            r?.name ?: PearlTelecom.nameOf(conversationId) ?: "",
            r?.mode ?: "voice",
        )
    }

    /** A volume key: silences the ring if one sounds; true when it did. */
    @Synchronized
    fun silenceRing(): Boolean {
        if (!loud) return false
        quiet()
        return true
    }

    /** The system asked for quiet on this call's ring; the note stays. */
    @Synchronized
    fun silence(context: Context, conversationId: String) {
        if (ringing?.conversationId != conversationId) return
        quiet()
    }

    /**
     * The call is declined: the ring ends, and with no page to carry the decline the caller's
     * side hears it through the conversation, as the other background posts do.
     */
    fun decline(context: Context, conversationId: String) {
        val app = context.applicationContext
        stop(app, conversationId)
        if (appVisible) return
        val request = LiveShareService.authed("/api/conversations/$conversationId/messages") ?: return
        val body = JSONObject()
            .put("kind", "call-decline")
            .put("clientId", UUID.randomUUID().toString())
        client.newCall(
            request.post(body.toString().toRequestBody("application/json".toMediaType())).build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("Pearl", "decline not sent: ${e.javaClass.simpleName}")
            }

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    /**
     * The shell is leaving view: a ring whose call the page has answered, or that has run out,
     * ends here; one still ringing keeps its note and sound.
     */
    fun checkRing(context: Context) {
        val r = ringing ?: return
        val answered = PearlTelecom.connection(r.conversationId)?.live == true ||
            (CallService.forCall && !CallService.parked(r.conversationId) && CallAudio.inCall)
        if (answered || System.currentTimeMillis() - r.since >= RING_MS) stop(context.applicationContext, r.conversationId)
    }

    private fun expire(context: Context, conversationId: String) {
        if (ringing?.conversationId == conversationId) stop(context, conversationId)
    }

    @Synchronized
    private fun stop(context: Context, conversationId: String) {
        if (ringing?.conversationId == conversationId) {
            ringing = null
            quiet()
            main.removeCallbacksAndMessages(RING_TAG)
        }
        try {
            NotificationManagerCompat.from(context).cancel(RING_TAG, conversationId.hashCode())
        } catch (_: Exception) {}
    }

    private fun post(context: Context, r: Ring, waiting: Boolean) {
        createChannel(context)
        val video = r.mode == "video"
        val screen = PendingIntent.getActivity(
            context, r.conversationId.hashCode(),
            shell(context, r.conversationId, answer = false, hold = false),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val decline = PendingIntent.getBroadcast(
            context, r.conversationId.hashCode(),
            Intent(context, MessageActions::class.java).setAction(MessageActions.ACTION_DECLINE)
                .putExtra(MessageActions.EXTRA_CONVERSATION, r.conversationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val body = when {
            waiting -> if (video) R.string.wait_body_video else R.string.wait_body_voice
            else -> if (video) R.string.body_ring_video else R.string.body_ring_voice
        }
        val b = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(r.name)
            .setContentText(context.getString(body))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setTimeoutAfter(RING_MS)
            .setFullScreenIntent(screen, true)
            .setContentIntent(screen)
            .addPerson(Person.Builder().setName(r.name).setKey(r.conversationId).build())
        if (waiting) {
            // Hold the running call and answer, or end it and answer.
            b.addAction(0, context.getString(R.string.wait_hold_answer),
                answer(context, r.conversationId, hold = true, code = 1))
            b.addAction(0, context.getString(R.string.wait_end_answer),
                answer(context, r.conversationId, hold = false, code = 2))
        } else {
            b.addAction(0, context.getString(R.string.ring_answer),
                answer(context, r.conversationId, hold = false, code = 1))
        }
        b.addAction(0, context.getString(R.string.ring_decline), decline)
        try {
            NotificationManagerCompat.from(context).notify(RING_TAG, r.conversationId.hashCode(), b.build())
        } catch (_: SecurityException) {}
    }

    private fun answer(context: Context, conversationId: String, hold: Boolean, code: Int): PendingIntent =
        PendingIntent.getActivity(
            context, conversationId.hashCode() * 4 + code,
            shell(context, conversationId, answer = true, hold = hold),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** The shell, shown over the lock screen for the ringing call; sealed so its extras count. */
    private fun shell(context: Context, conversationId: String, answer: Boolean, hold: Boolean): Intent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("conversationId", conversationId)
            .putExtra("ring", true)
        if (answer) intent.putExtra("answer", true).putExtra("hold", hold)
        return AndroidLaunchSeal.seal(context, intent)
    }

    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL_CALLS) != null) return
            val channel = NotificationChannel(
                CHANNEL_CALLS, context.getString(R.string.calls_channel), NotificationManager.IMPORTANCE_HIGH,
            )
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(channel)
        } catch (_: Exception) {}
    }

    // Loops raw/ring on the ringtone stream and buzzes, as far as the phone allows.
    private fun sound(context: Context) {
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val audio = context.getSystemService(AudioManager::class.java)
            if (audio?.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                player = MediaPlayer.create(context, R.raw.ring, attrs, audio.generateAudioSessionId())?.apply {
                    isLooping = true
                    start()
                }
            }
        } catch (_: Exception) { player = null }
        if (vibration(context)) {
            try {
                val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    context.getSystemService(VibratorManager::class.java)?.defaultVibrator
                else @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                if (v != null && v.hasVibrator()) {
                    v.vibrate(VibrationEffect.createWaveform(RING_BUZZ, 1))
                    buzzer = v
                }
            } catch (_: Exception) { buzzer = null }
        }
        loud = player != null || buzzer != null
    }

    private fun quiet() {
        try { player?.run { stop(); release() } } catch (_: Exception) {}
        player = null
        try { buzzer?.cancel() } catch (_: Exception) {}
        buzzer = null
        loud = false
    }

    // MARK: - Relay socket

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    }

    @Volatile private var socket: WebSocket? = null

    /**
     * Opens the relay socket at the port the server named, on a network where it has not
     * failed lately, beating at the network's learned pace. What it hears goes the way of a push.
     */
    fun start(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            if (socket != null) return
            val network = Beat.keyOf(app)
            val address = SocketPort.addressFor(app, network, System.currentTimeMillis()) ?: return
            val jar = try {
                android.webkit.CookieManager.getInstance().getCookie("https://messenger.example")
            } catch (_: Exception) { null }
            // Without a session there is nobody for the relay to speak to.
            if (jar == null || SESSION_COOKIES.none { "$it=" in jar }) return
            val rung = Beat.rungFor(app, network)
            val beats = OkHttpClient.Builder()
                .connectTimeout(SocketPort.WAIT_MS, TimeUnit.MILLISECONDS)
                .pingInterval(Beat.seconds(rung).toLong(), TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(address)
                .header("Origin", "https://messenger.example")
                .header("Cookie", jar)
                .build()
            socket = beats.newWebSocket(request, Relay(app, network, rung))
        }
    }

    private fun close() {
        synchronized(this) { socket?.also { socket = null } }?.close(1000, null)
    }

    private class Relay(val context: Context, val network: String, var rung: Beat.Rung) : WebSocketListener() {
        @Volatile private var opened = false
        private val tick = Any()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened = true
            SocketPort.open(context, network)
            beat(webSocket)
        }

        // Each beat the socket lived through counts towards the next rung.
        private fun beat(webSocket: WebSocket) {
            main.postAtTime({
                if (socket !== webSocket) return@postAtTime
                rung = Beat.won(rung, System.currentTimeMillis())
                Beat.record(context, network, rung)
                beat(webSocket)
            }, tick, android.os.SystemClock.uptimeMillis() + Beat.seconds(rung) * 1000L)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = try { JSONObject(text) } catch (_: Exception) { return }
            val data = HashMap<String, String>()
            frame.keys().forEach { key -> data[key] = frame.opt(key)?.toString() ?: "" }
            PushRoute.heard(context, data)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val now = System.currentTimeMillis()
            // A socket that never opened marks the network; one that dropped steps the beat down.
            if (!opened) SocketPort.blocked(context, network, now)
            else Beat.record(context, network, Beat.lost(rung, now))
            gone(webSocket)
            if (opened && visible) main.postDelayed({ start(context) }, SocketPort.WAIT_MS)
        }

        private fun gone(webSocket: WebSocket) {
            main.removeCallbacksAndMessages(tick)
            synchronized(MessageService) { if (socket === webSocket) socket = null }
        }
    }
}
