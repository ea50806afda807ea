package app.zenberex.shell

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The music surface — keys, now playing, the queue, launch — backed by the
 * platform's MediaSessionManager through a notification listener. Session
 * access needs notification access granted in Settings; without it, keys
 * fall back to dispatched media-key events.
 */
object Music {

    /**
     * Insertion order is kept, so installed() lists ids in this order.
     */
    private val APPS = linkedMapOf(
        "spotify" to "com.spotify.music",
        "youtube" to "com.google.android.apps.youtube.music",
        "boomplay" to "com.afmobi.boomplayer",
        "audiomack" to "com.audiomack",
        "apple" to "com.apple.android.music",
    )

    /** Ids of the offerable apps that are installed, as a JSON array. */
    fun installed(context: Context): String {
        val out = JSONArray()
        for ((id, pkg) in APPS) {
            if (context.packageManager.getLaunchIntentForPackage(pkg) != null) out.put(id)
        }
        return out.toString()
    }

    /** Launch an offerable music app from the catalog. */
    fun open(context: Context, id: String): Boolean {
        val pkg = APPS[id] ?: return false
        val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return try {
            // NEW_TASK lets this start from a non-Activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Previous / toggle / next — through the active session when granted,
     *  through dispatched media-key events otherwise. */
    fun key(context: Context, key: String) {
        val keyCode = when (key) {
            "previous" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            "toggle" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            "next" -> KeyEvent.KEYCODE_MEDIA_NEXT
            else -> return
        }
        val controller = controller(context)
        if (controller != null) {
            val controls = controller.transportControls
            when (key) {
                "toggle" -> {
                    // Only STATE_PLAYING pauses. Paused, buffering, stopped or a missing state all
                    // send play.
                    if (controller.playbackState?.state == PlaybackState.STATE_PLAYING) {
                        controls.pause()
                    } else {
                        controls.play()
                    }
                }
                "next" -> controls.skipToNext()
                else -> controls.skipToPrevious()
            }
            return
        }
        // No session access: fall back to dispatched media-key events.
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        // A full press needs both ACTION_DOWN and ACTION_UP. A lone down can leave the receiver
        // waiting for the release.
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private const val QUEUE_MAX = 30

    /** The active session's up-next queue as a JSON array,
     *  `[{"id","title","artist"?,"now"?}]` from the current track on.
     *  Empty when access isn't granted, nothing is queued, or the playing
     *  app doesn't expose a queue. */
    fun queue(context: Context): String {
        val out = JSONArray()
        val controller = controller(context) ?: return out.toString()
        val items = controller.queue.orEmpty()
        // Without a playback state, -1 stands in as the current id. It then matches no item, so no
        // row is marked "now".
        val current = controller.playbackState?.activeQueueItemId ?: -1L
        val index = items.indexOfFirst { it.queueId == current }
        // If the current id isn't in the queue, indexOfFirst gives -1 and listing starts from the
        // top. With 50 items and the current one at index 10, rows 10 through 39 are read.
        val start = maxOf(index, 0)
        // The 30-item cap applies before blank titles are skipped, so fewer than 30 rows can come
        // back.
        for (item in items.drop(start).take(QUEUE_MAX)) {
            val title = item.description.title?.toString()?.takeIf { it.isNotBlank() } ?: continue
            // The queue id goes out as a string. skipTo parses it back and ignores anything that
            // isn't a Long.
            val row = JSONObject().put("id", item.queueId.toString()).put("title", title.take(200))
            item.description.subtitle?.toString()?.takeIf { it.isNotBlank() }?.let {
                row.put("artist", it.take(200))
            }
            if (item.queueId == current) row.put("now", true)
            out.put(row)
        }
        return out.toString()
    }

    /** Jump the active session to a queue entry by the id [queue] printed. */
    fun skipTo(context: Context, id: String) {
        val queueId = id.toLongOrNull() ?: return
        controller(context)?.transportControls?.skipToQueueItem(queueId)
    }

    /** What is playing, as a JSON object. */
    fun now(context: Context): String {
        val enabled = granted(context)
        val out = JSONObject()
            .put("keys", true)
            .put("names", if (enabled) "on" else "off")
            .put("via", "notifications")
        val controller = controller(context)
        if (controller == null) {
            val audio = context.getSystemService(AudioManager::class.java)
            // Without a session, only the playing flag is known, from AudioManager. Title, artist
            // and app are left out.
            out.put("playing", audio?.isMusicActive == true)
            return out.toString()
        }
        val metadata = controller.metadata
        // Buffering or connecting reports false here, not playing.
        val playing = controller.playbackState?.state == PlaybackState.STATE_PLAYING
        out.put("playing", playing)
        metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() }
            ?.let { out.put("title", it.take(200)) }
        metadata?.let {
            (it.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: it.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST))
                ?.takeIf { artist -> artist.isNotBlank() }
                ?.let { artist -> out.put("artist", artist.take(200)) }
        }
        val app = try {
            // getApplicationInfo throws if the package can't be seen. In that case "app" is
            // omitted rather than failing the whole object.
            val info = context.packageManager.getApplicationInfo(controller.packageName, 0)
            context.packageManager.getApplicationLabel(info).toString()
        } catch (e: Exception) {
            null
        }
        app?.let { out.put("app", it.take(80)) }
        return out.toString()
    }

    /** Open the system screen where notification access is granted. */
    fun names(activity: Activity) {
        // The per-listener detail screen exists only from Android R. listOfNotNull drops it on
        // older versions, leaving just the general listener list.
        val targets = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Intent(
                Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS
            ).putExtra(
                Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                ComponentName(activity, MusicListener::class.java).flattenToString(),
            ) else null,
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
        )
        // The first screen that starts wins. If both fail, nothing opens.
        for (intent in targets) {
            try {
                activity.startActivity(intent)
                return
            } catch (e: Exception) {
                // try the next fallback
            }
        }
    }

    /** Whether the user granted notification access to this app. */
    private fun granted(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context)
            .contains(context.packageName)

    /** The active foreign session, if access is granted and one exists. */
    private fun controller(context: Context): MediaController? {
        // Checking the grant first avoids getActiveSessions, which throws SecurityException
        // without notification access. The catch still covers access revoked between the check and
        // the call.
        if (!granted(context)) return null
        val manager = context.getSystemService(MediaSessionManager::class.java) ?: return null
        val component = ComponentName(context, MusicListener::class.java)
        val sessions = try {
            manager.getActiveSessions(component)
        } catch (e: SecurityException) {
            return null
        }
        // Sessions owned by this app are dropped so keys and now-playing always act on another
        // app's player.
        val foreign = sessions.filter { it.packageName != context.packageName }
        // Prefer the one actually playing; else the first one.
        return foreign.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: foreign.firstOrNull()
    }
}
