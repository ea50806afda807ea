/*
 * Mirrors an audiobook state, reported by the shell as JSON, into a MediaSession and a media-style
 * foreground notification, and sends the user's transport actions back to the shell on
 * "pearl:book". sync parses the JSON into a Heard and stores it in the shared volatile now. If a
 * service instance is running, sync posts show onto that instance's main handler; otherwise it
 * starts the service, but only when the state is playing. onStartCommand registers the instance as
 * running, goes foreground, relays any button action, and then either shows the state or finishes.
 * While playing, a wake lock and a Wi-Fi lock are held; while paused, both are released and the
 * service stops after IDLE_MS.
 */
package app.zenberex.shell

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import org.json.JSONObject

class BookService : Service() {
    /**
     * Session, notification and lock work all runs on the main looper, so sync can be called from
     * any thread and posts its work here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted by show only while paused, and removed on every later show, so it fires only after
     * IDLE_MS with no new state.
     */
    private val idle = Runnable { finish() }
    /**
     * Rendered action icons, keyed by path string, so each path is drawn once per service
     * instance.
     */
    private val icons = HashMap<String, Icon>()
    private var session: MediaSession? = null
    private var lock: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    /**
     * The launcher bitmap, cached after the first successful render in artwork.
     */
    private var art: Bitmap? = null

    /**
     * A validated snapshot of one state update; the raw json is kept so sync can skip exact
     * repeats.
     */
    private class Heard(
        val json: String,
        val title: String,
        val artist: String,
        val album: String,
        val playing: Boolean,
        val at: Double,
        val duration: Double,
        val rate: Double,
    ) {
        companion object {
            /**
             * Returns null for unparsable JSON or an empty title. Strings are cut to 200 chars, at
             * and duration are floored at 0, and rate defaults to 1.0 and is clamped to 0.5..3.0,
             * so 4 becomes 3.0 and 0.2 becomes 0.5.
             */
            fun read(json: String): Heard? = try {
                val r = JSONObject(json)
                val title = r.optString("title").take(200)
                if (title.isEmpty()) null else Heard(
                    json, title,
                    r.optString("artist").take(200),
                    r.optString("album").take(200),
                    r.optBoolean("playing"),
                    r.optDouble("at", 0.0).coerceAtLeast(0.0),
                    r.optDouble("duration", 0.0).coerceAtLeast(0.0),
                    r.optDouble("rate", 1.0).coerceIn(0.5, 3.0)
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    companion object {
        /**
         * Set in onStartCommand and cleared in finish and onDestroy, so it is non-null only while
         * an instance can take posted updates.
         */
        @Volatile
        private var running: BookService? = null

        @Volatile
        private var now: Heard? = null

        fun sync(context: Context, json: String): Boolean {
            // An empty string means the book is gone: the state is cleared and any running
            // instance is finished on its own thread.
            if (json.isEmpty()) {
                now = null
                running?.let { service -> service.main.post { service.finish() } }
                MainActivity.bookChanged(false)
                return true
            }
            // Malformed input returns false and leaves the current state untouched.
            val r = Heard.read(json) ?: return false
            // The comparison is on the raw string, so the same values with reordered keys still
            // count as a change.
            if (r.json == now?.json) return true
            now = r
            val b = running
            // With no instance running, a paused state is only stored; it is shown once a later
            // playing update starts the service.
            if (b != null) b.main.post { b.show(r) }
            else if (r.playing) {
                try {
                    ContextCompat.startForegroundService(context, Intent(context, BookService::class.java))
                } catch (e: Exception) {
                    // If the start is refused, now already holds the new state, but false is
                    // returned and bookChanged is not called.
                    Log.w("Pearl", "BookService start refused: ${e.javaClass.simpleName}: ${e.message}")
                    return false
                }
            }
            MainActivity.bookChanged(r.playing)
            return true
        }

        val playing: Boolean
            get() = now?.playing == true

        private const val ID = 29232
        private const val CHANNEL = "book"
        private const val ACT = "app.zenberex.shell.BOOK"
        /**
         * 3 × 60 × 60 × 1000 = 10,800,000 ms; this is the wake-lock timeout.
         */
        private const val HOLD_MS = 3L * 60 * 60 * 1000
        /**
         * 30 × 60 × 1000 = 1,800,000 ms of pause before the service stops itself.
         */
        private const val IDLE_MS = 30L * 60 * 1000

        // Stroke paths for the notification action icons.
        private const val BACK = "M4.5 12a7.5 7.5 0 1 0 2.2-5.3M4.5 4.5v3.2h3.2"
        private const val AHEAD = "M19.5 12a7.5 7.5 0 1 1-2.2-5.3M19.5 4.5v3.2h-3.2"
        private const val PAUSE = "M8.5 6v12M15.5 6v12"
        private const val PLAY = "M8 5.8v12.4L18 12z"
        private const val CLOSE = "M6 6l12 12M18 6 6 18"
    }

    override fun onCreate() {
        super.onCreate()
        // One session is created per service lifetime. Its callbacks run on main and each forwards
        // to tell; onSeekTo turns milliseconds into seconds, so 90500 becomes 90.5.
        val s = MediaSession(this, "pearl-book")
        s.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        s.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = tell("play")
            override fun onPause() = tell("pause")
            override fun onSkipToNext() = tell("next")
            override fun onSkipToPrevious() = tell("prev")
            override fun onFastForward() = tell("ahead")
            override fun onRewind() = tell("back")
            override fun onStop() = tell("close")
            override fun onSeekTo(pos: Long) = tell("seek", pos / 1000.0)
        }, main)
        s.setSessionActivity(open())
        s.isActive = true
        session = s
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // Set before going foreground, so any sync from now on posts to this instance instead of
        // starting another.
        running = this
        val r = now
        try {
            // The notification is built from the current state when there is one, otherwise from
            // the bare placeholder; the media-playback type is passed only on Q and later.
            ServiceCompat.startForeground(
                this, ID,
                if (r != null) note(r) else bare(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
            )
        } catch (e: Exception) {
            Log.w("Pearl", "BookService foreground refused: ${e.javaClass.simpleName}: ${e.message}")
            finish()
            return START_NOT_STICKY
        }
        // Notification buttons and the delete intent arrive here as the ACT extra; the action is
        // relayed before the state is redrawn.
        val a = i?.getStringExtra(ACT)
        if (a != null) tell(a)
        // A null state, for example one cleared between the start request and this call, stops the
        // service at once.
        if (r == null) finish() else if (now != null) show(r)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Drops the pending idle runnable and any posted show or finish, so none of them runs on a
        // destroyed instance.
        main.removeCallbacksAndMessages(null)
        letGo()
        session?.let {
            it.isActive = false
            it.release()
        }
        session = null
        // The identity check stops a stale instance's destroy from clearing a newer running
        // instance.
        if (running === this) running = null
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        MainActivity.dispatchToShell("pearl:book", JSONObject().put("act", "pause").toString())
        now = null
        finish()
    }

    /**
     * at is sent only for seeks. If the shell cannot take the message, the state is dropped and
     * the service stops.
     */
    private fun tell(act: String, at: Double? = null) {
        val o = JSONObject().put("act", act)
        if (at != null) o.put("at", at)
        if (!MainActivity.dispatchToShell("pearl:book", o.toString())) {
            now = null
            finish()
        }
    }

    /**
     * The session is only deactivated here; it is released in onDestroy. bookChanged(false)
     * reports the stop to MainActivity.
     */
    private fun finish() {
        if (running === this) running = null
        main.removeCallbacks(idle)
        letGo()
        session?.isActive = false
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(this).cancel(ID)
        MainActivity.bookChanged(false)
        stopSelf()
    }

    private fun show(r: Heard) {
        // With no session (before onCreate or after onDestroy), nothing is drawn and no lock or
        // timer changes.
        val s = session ?: return
        s.isActive = true
        val md = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, r.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, r.artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, r.album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, (r.duration * 1000).toLong())
        artwork()?.let { md.putBitmap(MediaMetadata.METADATA_KEY_ART, it) }
        s.setMetadata(md.build())
        s.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
                        PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND or
                        PlaybackState.ACTION_SEEK_TO
                )
                .setState(
                    if (r.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    (r.at * 1000).toLong(),
                    if (r.playing) r.rate.toFloat() else 0f,
                    SystemClock.elapsedRealtime()
                )
                .build()
        )
        main.removeCallbacks(idle)
        if (r.playing) hold() else {
            letGo()
            main.postDelayed(idle, IDLE_MS)
        }
        try {
            // A SecurityException from notify is ignored, so the session update above still
            // applies.
            NotificationManagerCompat.from(this).notify(ID, note(r))
        } catch (_: SecurityException) {
        }
    }

    /**
     * Both locks are created once and reused. The wake lock is acquired with the HOLD_MS timeout
     * only when not already held, so repeated shows do not stack acquisitions.
     */
    private fun hold() {
        val l = lock ?: run {
            val pm = getSystemService(PowerManager::class.java)
            pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pearl:book")?.also { lock = it }
        }
        if (l != null && !l.isHeld) l.acquire(HOLD_MS)
        val w = wifi ?: (applicationContext.getSystemService(WifiManager::class.java)
            ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "pearl:book")
            ?.also {
                // Not reference-counted, so the single release in letGo frees it however many
                // times it was acquired.
                it.setReferenceCounted(false)
                wifi = it
            })
        if (w != null && !w.isHeld) w.acquire()
    }

    /**
     * Only held locks are released, so calling this twice is harmless.
     */
    private fun letGo() {
        lock?.let { if (it.isHeld) it.release() }
        wifi?.let { if (it.isHeld) it.release() }
    }

    private fun artwork(): Bitmap? {
        art?.let { return it }
        return try {
            // 128 dp clamped to 192..512 px: density 2.0 gives 256, 1.0 gives 192 and 4.0 gives
            // 512. A failed render is not cached, so the next call tries again.
            val px = (128 * resources.displayMetrics.density).toInt().coerceIn(192, 512)
            ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
                ?.toBitmap(px, px)?.also { art = it }
        } catch (_: Exception) {
            null
        }
    }

    private fun icon(path: String): Icon = icons.getOrPut(path) {
        // 24 dp clamped to 48..96 px: density 3.0 gives 72. When NavService.stroke yields null,
        // the ic_notify resource is used instead.
        val px = (24 * resources.displayMetrics.density).toInt().coerceIn(48, 96)
        NavService.stroke(path, px)?.let { Icon.createWithBitmap(it) }
            ?: Icon.createWithResource(this, R.drawable.ic_notify)
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call.
     */
    private fun open(): PendingIntent = PendingIntent.getActivity(
        this, ID,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun action(path: String, label: Int, act: String, code: Int): Notification.Action =
        Notification.Action.Builder(icon(path), getString(label), PendingIntent.getService(
            this, ID + code, Intent(this, BookService::class.java).putExtra(ACT, act),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )).build()

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once; before O, channels do not exist and this returns
        // early.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.book_channel), NotificationManager.IMPORTANCE_LOW).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
            }
        )
    }

    private fun builder(): Notification.Builder {
        ensureChannel()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
        else Notification.Builder(this)
    }

    /**
     * A placeholder used for the foreground start when no state is known yet.
     */
    private fun bare(): Notification = builder()
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(getString(R.string.book_channel))
        .build()

    private fun note(r: Heard): Notification {
        val token = session?.sessionToken
        return builder()
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(r.title)
            .setContentText(r.artist.ifEmpty { null })
            .setSubText(r.album.takeIf { it.isNotEmpty() && it != r.title })
            .setLargeIcon(artwork())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setOngoing(r.playing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(open())
            .setDeleteIntent(PendingIntent.getService(
                this, ID + 9, Intent(this, BookService::class.java).putExtra(ACT, "close"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ))
            .addAction(action(BACK, R.string.book_back, "back", 1))
            .addAction(if (r.playing) action(PAUSE, R.string.book_pause, "pause", 2)
                       else action(PLAY, R.string.book_play, "play", 2))
            .addAction(action(AHEAD, R.string.book_ahead, "ahead", 3))
            .addAction(action(CLOSE, R.string.book_close, "close", 4))
            .setStyle(Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .apply { if (token != null) setMediaSession(token) })
            .build()
    }
}
