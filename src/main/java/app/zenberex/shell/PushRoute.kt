package app.zenberex.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.DisconnectCause
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import app.zenberex.shell.security.AndroidLaunchSeal
import com.google.firebase.messaging.FirebaseMessaging
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Where pushes land, from Firebase ([PearlPush]) or the relay socket ([MessageService.start]).
 * Each carries a "kind": a touch goes to [PairNotify], a call to [PearlTelecom] (ringing through
 * [MessageService] when Telecom can't), a message to a message notification. Any push may name
 * the relay's port ("relayPort"), which [SocketPort] learns.
 */
object PushRoute {
    private const val PREFS = "pearl.push"
    private const val TOKEN = "token"

    /** Channel of the message notes. */
    const val CHANNEL = "messages"
    const val TAG = "message"

    /** The push token the page registers with the server; "" until Firebase gave one. */
    fun token(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "") ?: ""

    /** Firebase issued or replaced the token: keep it and tell the page. */
    fun newToken(context: Context, token: String) {
        if (token.isEmpty()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
        MainActivity.dispatchToShell("pearl:pushtoken", JSONObject.quote(token))
    }

    /** Asks Firebase for the current token on each start; it arrives through [newToken]. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { newToken(app, it ?: "") }
        } catch (e: Exception) {
            // No Firebase on this device (or not set up): pushes stay off, the socket still hears.
            Log.w("Pearl", "push token unavailable: ${e.javaClass.simpleName}")
        }
    }

    /** One push or relay frame. */
    fun heard(context: Context, data: Map<String, String>) {
        val app = context.applicationContext
        data["relayPort"]?.toIntOrNull()?.let { SocketPort.learn(app, it) }
        val conversationId = data["conversationId"].orEmpty()
        when (data["kind"]) {
            "touch" -> {
                val message = try { JSONObject(data["message"] ?: return) } catch (_: Exception) { return }
                PairNotify.arrived(app, message, data["blob"].orEmpty(), data["senderName"], data["notifyDetail"].orEmpty())
            }
            "call" -> {
                if (conversationId.isEmpty()) return
                val name = data["senderName"].orEmpty()
                val mode = data["mode"] ?: "voice"
                if (!PearlTelecom.incoming(app, conversationId, name, mode)) MessageService.ring(app, conversationId, name, mode)
            }
            "message" -> {
                if (conversationId.isEmpty()) return
                // A missed call ends what still rings for it before its note replaces the ring.
                if (data["body"].orEmpty().startsWith("missed")) {
                    PearlTelecom.endUnanswered(conversationId, DisconnectCause.MISSED)
                    MessageService.silence(app, conversationId)
                }
                message(app, conversationId, data)
            }
        }
    }

    /** The message's own text, opened with its room's key, or null. */
    internal fun open(context: Context, data: Map<String, String>): String? {
        val room = SendKeys.room(context, data["conversationId"] ?: return null) ?: return null
        if (data["keyEpoch"]?.toIntOrNull() != room.epoch) return null
        return try {
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(room.key, "AES"),
                GCMParameterSpec(128, Base64.decode(data["iv"] ?: return null, flags)))
            String(cipher.doFinal(Base64.decode(data["ciphertext"] ?: return null, flags)), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /** The message note: the opened text (or what kind of message it is), with its answers. */
    private fun message(context: Context, conversationId: String, data: Map<String, String>) {
        // The page shows its own messages while it is on screen.
        if (MessageService.appVisible) return
        val kind = if (SendKeys.room(context, conversationId)?.group == true) "groups" else "chats"
        val level = NotifyKinds.level(context, kind)
        if (level == "off") return
        val body = data["body"] ?: "text"
        val missed = body.startsWith("missed")
        val text = (if (body == "text") open(context, data) else null) ?: context.getString(bodyOf(body))
        val room = SendKeys.room(context, conversationId)
        val who = data["senderName"]?.ifEmpty { null } ?: room?.name?.ifEmpty { null }
            ?: context.getString(R.string.app_name)
        val createdAt = data["createdAt"]?.toLongOrNull() ?: System.currentTimeMillis()
        createChannel(context)
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName(context.getString(R.string.app_name)).build())
            .addMessage(text, createdAt, Person.Builder().setName(who).setKey(conversationId).build())
        val b = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setStyle(style)
            .setContentTitle(who)
            .setContentText(text)
            .setCategory(if (missed) NotificationCompat.CATEGORY_MISSED_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setWhen(createdAt).setShowWhen(true)
            .setAutoCancel(true)
            .setSilent(level == "silent")
            .setContentIntent(PendingIntent.getActivity(
                context, conversationId.hashCode(),
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("conversationId", conversationId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ))
        if (missed) {
            val callback = AndroidLaunchSeal.seal(context,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("conversationId", conversationId)
                    .putExtra("callback", true)
                    .putExtra("mode", if (body == "missed_video") "video" else "voice"))
            b.addAction(0, context.getString(R.string.action_call_back), PendingIntent.getActivity(
                context, conversationId.hashCode() + 1, callback,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ))
        }
        // The reply field offers the quick replies the page stocked for this conversation.
        val choices = if (QuickStore.has(context, conversationId))
            QuickStore.order(context).map { QuickStore.word(context, it) }.toTypedArray<CharSequence>() else emptyArray()
        val input = RemoteInput.Builder(MessageActions.EXTRA_REPLY)
            .setLabel(context.getString(R.string.action_reply))
            .setChoices(choices)
            .build()
        b.addAction(NotificationCompat.Action.Builder(0, context.getString(R.string.action_reply),
            MessageActions.pending(context, MessageActions.ACTION_REPLY, conversationId, mutable = true))
            .addRemoteInput(input)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .build())
        b.addAction(NotificationCompat.Action.Builder(0, context.getString(R.string.action_mark_read),
            MessageActions.pending(context, MessageActions.ACTION_READ, conversationId, mutable = false))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .build())
        try {
            // A missed call takes the ring's place.
            NotificationManagerCompat.from(context).apply {
                if (missed) cancel("ring", conversationId.hashCode())
                notify(TAG, conversationId.hashCode(), b.build())
            }
        } catch (_: SecurityException) {}
    }

    private fun bodyOf(body: String): Int = when (body) {
        "answer" -> R.string.body_answer
        "book" -> R.string.body_book
        "file" -> R.string.body_file
        "image" -> R.string.body_image
        "library_ask" -> R.string.body_library_ask
        "library_reached" -> R.string.body_library_reached
        "library_reply" -> R.string.body_library_reply
        "missed_video" -> R.string.body_missed_video
        "missed_voice" -> R.string.body_missed_voice
        "missed" -> R.string.body_missed_call
        "proposal" -> R.string.body_proposal
        "voice" -> R.string.body_voice
        else -> R.string.body_message
    }

    internal fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL) != null) return
        val channel = NotificationChannel(CHANNEL, context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_HIGH)
        channel.setSound(Uri.parse("android.resource://${context.packageName}/raw/message"),
            android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build())
        channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        manager.createNotificationChannel(channel)
    }
}
