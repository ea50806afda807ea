package app.zenberex.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONException
import org.json.JSONObject

/**
 * Notifications for touches that arrive from a paired conversation, and for
 * the outcome of answering them.
 */
object PairNotify {

    const val CHANNEL = "touches"
    const val TAG = "pair"

    /** Touches older than this are dropped without being shown or buzzed. */
    const val FRESH_MS = 12 * 60 * 60_000L

    /** The id of a conversation's shortcut. */
    fun shortcutId(conversationId: String) = "pair:$conversationId"

    private fun ensureChannel(context: Context) {
        // Below API 26 there are no channels, and the builder's channel id has no effect.
        if (Build.VERSION.SDK_INT < 26) return
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so whatever the user changed on it survives.
        if (mgr.getNotificationChannel(CHANNEL) != null) return
        NotificationChannel(
            CHANNEL, context.getString(R.string.pair_channel), NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.pair_channel_about)
            // The channel makes no sound and never vibrates. All buzzing goes through
            // PairTouch.buzz, gated by the checks in arrived().
            setSound(null, null)
            enableVibration(false) // we vibrate ourselves, gated by preference
        }.also { mgr.createNotificationChannel(it) }
    }

    /** A touch arrived. Buzzes (if allowed), then shows it as an overlay or a notification. */
    @Throws(JSONException::class)
    fun arrived(context: Context, message: JSONObject, blob: String, senderName: String?, notifyDetail: String) {
        // An absent conversationId reads as "", which the check below drops.
        val conversationId = message.optString("conversationId")
        val createdAt = message.optLong("createdAt")
        val now = System.currentTimeMillis()
        if (conversationId.isEmpty()) return
        // A missing createdAt reads as 0, so it always counts as stale. FRESH_MS is 43,200,000 ms
        // (12 h). A createdAt in the future gives a negative age and passes.
        if (now - createdAt > FRESH_MS) return
        val paired = PairStore.find(context, conversationId)

        // Already had it — stay quiet.
        if (paired != null && createdAt <= PairStore.seen(context, conversationId)) return

        // Open only if this id is a conversation we hold and we have the key
        // for its epoch; otherwise the gesture stays unknown.
        val plain = paired?.let { p -> p.keys[message.optInt("keyEpoch")]?.let { k ->
            PairTouch.open(k, blob, message.optString("clientId"))
        } }

        // Nothing is shown, ever, if this kind is off. The overlay isn't
        // exempt from that rule.
        if (NotifyKinds.level(context, "chats") == "off") return

        // muted → no sound, but still shown. If this kind is switched off
        // entirely (above) nothing happens at all, including the overlay.
        val muted = (paired?.mutedNow(now) == true) || NotifyKinds.level(context, "chats") != "on"

        // Only touches from a held conversation are marked seen, so the seen check above never
        // stops a repeat from an unknown one.
        if (paired != null) {
            PairStore.markSeen(context, conversationId, createdAt)
            PairStore.noteArrived(context, conversationId, plain, createdAt) // widget
            PairWidget.refresh(context)
        }

        // The buzz comes before the overlay or note is shown, and it happens even when no overlay
        // or note follows.
        if (!muted && PairStore.buzz(context) && audible(context)) PairTouch.buzz(context, plain)

        // The watch hears of it only when names may be shown.
        if (paired != null && notifyDetail == "name") {
            // The watch's buzz flag repeats the phone's mute and preference checks, but not
            // audible().
            WearRelay.touchIn(context, conversationId, plain, paired.name, PairStore.words(context).gesture(plain), createdAt, !muted && PairStore.buzz(context))
        }

        // showOverlay is only true when paired is non-null, which is what the two paired!! below
        // rely on.
        val showOverlay = paired != null && PairOverlay.wanted(context)
        // When unlocked the overlay stands in for the notification. On the
        // lock screen post the notification, and show the overlay once the
        // device is unlocked.
        if (showOverlay && !PairOverlay.locked(context)) {
            PairOverlay.show(context, paired!!, plain)
            // Returning here skips post(), so an unlocked device gets the overlay and no
            // notification.
            return
        }

        post(context, paired, conversationId, plain, createdAt, senderName, notifyDetail, muted)

        if (showOverlay) PairOverlay.whenUnlocked(context, paired!!, plain, createdAt)
    }

    /** Only buzz when the ringer isn't silent and Do Not Disturb lets everything through. */
    private fun audible(context: Context): Boolean {
        val audio = context.getSystemService(AudioManager::class.java)
        // A missing AudioManager doesn't count as silent, and vibrate mode still buzzes.
        if (audio?.ringerMode == AudioManager.RINGER_MODE_SILENT) return false
        val filter = context.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter
        // Without a NotificationManager the filter is null, which counts as audible.
        return filter == null || filter == NotificationManager.INTERRUPTION_FILTER_ALL
            || filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }

    /**
     * Build and post the touch: a plain note, or, when names may be shown, a
     * conversation with the sender's face, a shortcut, a bubble and the
     * gestures to answer with.
     */
    private fun post(context: Context, paired: Paired?, conversationId: String,
                     plain: String?, createdAt: Long, senderName: String?,
                     detail: String, muted: Boolean) {
        ensureChannel(context)
        // Any detail other than "name" posts a generic note that shows neither sender nor gesture.
        val b = when {
            detail == "name" ->
                detailed(context, paired, conversationId, plain, createdAt, senderName, muted)
            else -> NotifyKinds.builder(context, "chats", muted)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.body_message))
        }
        b.setAutoCancel(true).setSilent(muted)
            .setContentIntent(openChat(context, conversationId))
        try {
            // TAG plus the conversation's hash is the note's slot. answered() and cancel() reuse
            // it, so each replaces or removes this note. If posting throws SecurityException, the
            // touch goes unshown and the caller carries on.
            NotificationManagerCompat.from(context)
                .notify(TAG, conversationId.hashCode(), b.build())
        } catch (_: SecurityException) {}
    }

    /** The detailed note: who it is from, and what you can do about it. */
    private fun detailed(context: Context, paired: Paired?, conversationId: String,
                         plain: String?, createdAt: Long, senderName: String?,
                         muted: Boolean): NotificationCompat.Builder {
        val words = PairStore.words(context)
        val picture = PairStore.picture(context, conversationId)
        val who = paired?.name ?: senderName ?: context.getString(R.string.app_name)
        // Without a pairing, the conversation id stands in as the person's key.
        val them = person(who, paired?.themId ?: conversationId, picture)
        val style = NotificationCompat.MessagingStyle(
            Person.Builder().setName(words.you).build()
        ).addMessage(words.gesture(plain), createdAt, them)

        val b = NotifyKinds.builder(context, "chats", muted)
            .setSmallIcon(R.drawable.ic_notify)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setWhen(createdAt).setShowWhen(true)

        // Shortcut, bubble, answer actions and the watch bridge are all kept to conversations we
        // hold.
        if (paired != null) {
            // The shortcut id is set only when pushing the shortcut succeeded.
            if (shortcut(context, paired, them, picture)) b.setShortcutId(shortcutId(conversationId))
            bubble(context, conversationId, picture)?.let(b::setBubbleMetadata)
            // answer here, from the shade, without opening anything
            PairTouch.choices().forEach { g ->
                b.addAction(0, words.gesture(g), touchIntent(context, conversationId, g))
            }
            // and bridge it to a watch
            b.extend(NotificationCompat.WearableExtender().setBridgeTag("touch"))
        }
        return b
    }

    /** Replaces a touch's note with the outcome of answering it. */
    fun answered(context: Context, conversationId: String, result: TouchResult) {
        // An answer for a conversation we no longer hold posts nothing.
        val paired = PairStore.find(context, conversationId) ?: return
        val words = PairStore.words(context)
        ensureChannel(context)
        // This uses CHANNEL directly, not NotifyKinds, and is always silent.
        val b = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(paired.name)
            .setContentText(when (result) {
                TouchResult.SENT -> words.sent
                TouchResult.WAIT -> words.wait
                TouchResult.FAILED -> words.open
            })
            .setSilent(true).setAutoCancel(true)
            .setContentIntent(openChat(context, conversationId))
        // SENT and WAIT vanish after 2.5 s. FAILED stays until it is tapped or cleared.
        if (result != TouchResult.FAILED) b.setTimeoutAfter(2500L)
        try {
            NotificationManagerCompat.from(context)
                .notify(TAG, conversationId.hashCode(), b.build())
        } catch (_: SecurityException) {}
    }

    fun cancel(context: Context, conversationId: String) {
        NotificationManagerCompat.from(context).cancel(TAG, conversationId.hashCode())
    }

    /** Drop everything a conversation left behind: the note, the floating
     *  control and the shortcut. */
    fun ended(context: Context, conversationId: String) {
        cancel(context, conversationId)
        PairOverlay.leave(context, conversationId)
        try {
            // A failure to remove the shortcut is ignored, so ending still completes.
            ShortcutManagerCompat.removeLongLivedShortcuts(context, listOf(shortcutId(conversationId)))
        } catch (_: Exception) {}
    }

    /** Tapping the note opens that conversation's chat window. */
    fun openChat(context: Context, conversationId: String): PendingIntent =
        PendingIntent.getActivity(
            context, conversationId.hashCode() + 7,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("conversationId", conversationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Sends a gesture back through PairActionReceiver. */
    fun touchIntent(context: Context, conversationId: String, gesture: String,
                    from: String = "note"): PendingIntent =
        PendingIntent.getBroadcast(
            context, "$from:$conversationId:$gesture".hashCode(),
            Intent(context, PairActionReceiver::class.java)
                .setAction("app.zenberex.shell.PAIR_TOUCH")
                .putExtra("conversationId", conversationId)
                .putExtra("gesture", gesture)
                .putExtra("from", from),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun person(name: String, key: String, picture: Bitmap?): Person =
        Person.Builder().setName(name).setKey(key).apply {
            if (picture != null) setIcon(IconCompat.createWithBitmap(picture))
        }.build()

    /**
     * The shortcut is what lets Android draw a conversation's name and face
     * instead of ours. It is also the thing that makes a conversation bubble
     * possible at all - Android will not bubble something with no shortcut.
     */
    private fun shortcut(context: Context, paired: Paired, them: Person,
                         picture: Bitmap?): Boolean = try {
        val info = ShortcutInfoCompat.Builder(context, shortcutId(paired.conversationId))
            .setLongLived(true)
            .setShortLabel(paired.name.ifEmpty { context.getString(R.string.app_name) })
            .setPerson(them)
            .setIntent(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                .putExtra("conversationId", paired.conversationId))
            .apply { if (picture != null) setIcon(IconCompat.createWithAdaptiveBitmap(adaptive(picture))) }
            .build()
        // A shortcut that can't be pushed, or throws while being built, yields false.
        ShortcutManagerCompat.pushDynamicShortcut(context, info)
    } catch (_: Exception) {
        false
    }

    /**
     * A bubble too is a shortcut plus a floating activity. Anything short of
     * Android 11, and anything short of having a face to draw, and we have the
     * ordinary note above and nothing is lost.
     */
    private fun bubble(context: Context, conversationId: String,
                       picture: Bitmap?): NotificationCompat.BubbleMetadata? {
        // No bubble before Android 11 or without a picture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || picture == null) return null
        // The +8 keeps this request code apart from openChat's +7 for the same conversation.
        // Otherwise FLAG_UPDATE_CURRENT would make the two share one PendingIntent.
        val intent = PendingIntent.getActivity(context, conversationId.hashCode() + 8,
            Intent(context, PairBubbleActivity::class.java).putExtra("conversationId", conversationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        return NotificationCompat.BubbleMetadata.Builder(intent, IconCompat.createWithAdaptiveBitmap(adaptive(picture)))
            .setDesiredHeight(440).build()
    }

    /**
     * An adaptive icon keeps 72/108 of itself and asks the launcher to cut the
     * rest, so the photo is placed in a canvas half again as large as itself
     * and centred. Square or round, the face survives.
     */
    private fun adaptive(face: Bitmap): Bitmap {
        // The side is 108/72 = 1.5 times the width, which keeps the photo inside the kept area. A
        // 200×200 face gives a 300×300 canvas, with the face drawn at (50, 50). The side follows
        // the width alone.
        val side = (face.width * 1.5f).toInt()
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(face, (side - face.width) / 2f, (side - face.height) / 2f, null)
        return out
    }
}
