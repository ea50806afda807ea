// Stand-in for the phone's media session service: sessions apps create, listed to notification listeners, their controllers reaching them.
package app.zenberex.shell

import android.content.ComponentName
import android.content.Context
import android.content.pm.ParceledListSlice
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.ParcelableListBinder
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's media session service answers nothing, so a MediaController never reaches another app's
 * MediaSession. Here each session an app creates gets a record, as the phone's service keeps one: it holds
 * what the session sets (active, playback state, metadata, queue), and its controller answers from it and
 * hands transport controls (play, pause, next, previous, skip to an item, seek, fast forward, rewind) to the session's callback. Active sessions are listed, newest first, to an
 * enabled notification listener; anyone else gets the SecurityException a phone gives.
 */
@Implements(MediaSessionManager::class)
class MediaSessionsStandIn : ShadowMediaSessionManager() {
    @RealObject private lateinit var manager: MediaSessionManager

    class Record(val owner: String, val tag: String, val callback: ISessionCallback) {
        @Volatile var active = false
        @Volatile var state: PlaybackState? = null
        @Volatile var metadata: MediaMetadata? = null
        @Volatile var queue: List<MediaSession.QueueItem>? = null

        val session: ISession = answering(ISession::class.java) { name, args ->
            when (name) {
                "getController" -> controller
                "setActive" -> { active = args[0] as Boolean; null }
                "setPlaybackState" -> { state = args[0] as PlaybackState?; null }
                "setMetadata" -> { metadata = args[0] as MediaMetadata?; null }
                "getBinderForSetQueue" -> ParcelableListBinder(MediaSession.QueueItem::class.java) { queue = it }
                "resetQueue" -> { queue = null; null }
                "destroySession" -> { active = false; records.remove(this); null }
                else -> null
            }
        }

        val controller: ISessionController = answering(ISessionController::class.java) { name, args ->
            val caller = args.getOrNull(0) as? String
            when (name) {
                "getPackageName" -> owner
                "getTag" -> tag
                "getPlaybackState" -> state
                "getMetadata" -> metadata
                "getQueue" -> queue?.let { ParceledListSlice(it) }
                "play" -> callback.onPlay(caller, Process.myPid(), Process.myUid())
                "pause" -> callback.onPause(caller, Process.myPid(), Process.myUid())
                "next" -> callback.onNext(caller, Process.myPid(), Process.myUid())
                "previous" -> callback.onPrevious(caller, Process.myPid(), Process.myUid())
                "skipToQueueItem" -> callback.onSkipToTrack(caller, Process.myPid(), Process.myUid(), args[1] as Long)
                "seekTo" -> callback.onSeekTo(caller, Process.myPid(), Process.myUid(), args[1] as Long)
                "fastForward" -> callback.onFastForward(caller, Process.myPid(), Process.myUid())
                "rewind" -> callback.onRewind(caller, Process.myPid(), Process.myUid())
                else -> null
            }
        }

        val token = MediaSession.Token(Process.myUid(), controller)
    }

    @Implementation
    fun createSession(callback: MediaSession.CallbackStub, tag: String, sessionInfo: Bundle?): ISession =
        Record(ReflectionHelpers.getField<Context>(manager, "mContext").packageName, tag, callback).also { records += it }.session

    @Implementation
    override fun getActiveSessions(notificationListener: ComponentName?): List<MediaController> {
        val context = ReflectionHelpers.getField<Context>(manager, "mContext")
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
            .split(':').mapNotNull(ComponentName::unflattenFromString)
        if (notificationListener !in enabled) throw SecurityException("Missing permission to control media.")
        return records.filter { it.active }.asReversed().map { MediaController(context, it.token) } + super.getActiveSessions(notificationListener)
    }

    companion object {
        private val records = CopyOnWriteArrayList<Record>()

        /** No session, as a fresh phone. */
        fun clear() = records.clear()

        /** [type] answered by [answer] per method name; what it leaves unanswered gets the type's default. */
        private fun <T> answering(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T {
            val binder = Binder()
            return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
                when (method.name) {
                    "asBinder" -> binder
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args!![0]
                    "toString" -> "${type.simpleName}@${System.identityHashCode(self)}"
                    else -> answer(method.name, args ?: emptyArray()).takeIf { method.returnType != Void.TYPE }
                        ?: when (method.returnType) {
                            java.lang.Boolean.TYPE -> false
                            Integer.TYPE -> 0
                            java.lang.Long.TYPE -> 0L
                            java.lang.Float.TYPE -> 0f
                            else -> null
                        }
                }
            })
        }
    }
}

/** Robolectric's controller answers playback state and metadata only from what a test set on it; here, unset, from the session. */
@Implements(MediaController::class)
class SessionControllerStandIn : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController
    private val session get() = ReflectionHelpers.getField<ISessionController>(controller, "mSessionBinder")

    @Implementation
    override fun getPlaybackState(): PlaybackState? = super.getPlaybackState() ?: session.playbackState

    @Implementation
    override fun getMetadata(): MediaMetadata? = super.getMetadata() ?: session.metadata
}
