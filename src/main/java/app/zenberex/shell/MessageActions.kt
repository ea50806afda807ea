package app.zenberex.shell

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.DisconnectCause
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Answers from the notes, without opening the shell: declining a ringing call, replying to a
 * message (a quick reply posts the envelope the page stocked for it, any other text goes through
 * [SendText]) and marking it read.
 */
class MessageActions : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION) ?: return
        val app = context.applicationContext
        when (intent.action) {
            ACTION_DECLINE -> {
                MessageService.decline(app, conversationId)
                PearlTelecom.end(conversationId, DisconnectCause.REJECTED)
            }
            ACTION_READ -> NotificationManagerCompat.from(app).cancel(PushRoute.TAG, conversationId.hashCode())
            ACTION_REPLY -> {
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(EXTRA_REPLY)
                    ?.toString()?.trim()?.ifEmpty { null } ?: return
                // The send completes after onReceive returns, so keep the broadcast alive until it does.
                val pending = goAsync()
                reply(app, conversationId, text) { sent ->
                    try { answered(app, conversationId, sent) } finally { pending.finish() }
                }
            }
        }
    }

    companion object {
        const val ACTION_DECLINE = "app.zenberex.shell.CALL_DECLINE"
        const val ACTION_REPLY = "app.zenberex.shell.MESSAGE_REPLY"
        const val ACTION_READ = "app.zenberex.shell.MESSAGE_READ"
        const val EXTRA_CONVERSATION = "conversationId"
        const val EXTRA_REPLY = "reply"

        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
        }

        /** A note's action for one conversation; a reply's must be mutable to carry its text. */
        fun pending(context: Context, action: String, conversationId: String, mutable: Boolean): PendingIntent =
            PendingIntent.getBroadcast(
                context, (action + conversationId).hashCode(),
                Intent(context, MessageActions::class.java).setAction(action)
                    .putExtra(EXTRA_CONVERSATION, conversationId),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE,
            )

        /** Sends one reply: a quick one from the stock, anything else sealed by [SendText]. */
        fun reply(context: Context, conversationId: String, text: String, done: (Boolean) -> Unit) {
            val entry = QuickStore.keyFor(context, text)?.let { QuickStore.take(context, conversationId, it) }
            if (entry == null) {
                SendText.send(context, conversationId, text, false) { done(it == SendText.Outcome.SENT) }
                return
            }
            // The stocked entry is already sealed; its reference stays on the phone.
            val body = JSONObject(entry.toString()).put("kind", "text")
            body.remove("r")
            val request = LiveShareService.authed("/api/conversations/$conversationId/messages")
                ?.post(body.toString().toRequestBody("application/json".toMediaType()))?.build()
            if (request == null) {
                QuickStore.putBack(context, conversationId, entry)
                return done(false)
            }
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    QuickStore.putBack(context, conversationId, entry)
                    done(false)
                }

                override fun onResponse(call: Call, response: Response) = response.use {
                    // A server error gives the entry back; a refusal drops it.
                    if (!it.isSuccessful && it.code >= 500) QuickStore.putBack(context, conversationId, entry)
                    done(it.isSuccessful)
                }
            })
        }

        /** A sent reply clears the note; a failed one says so in its place. */
        private fun answered(context: Context, conversationId: String, sent: Boolean) {
            val notes = NotificationManagerCompat.from(context)
            if (sent) return notes.cancel(PushRoute.TAG, conversationId.hashCode())
            PushRoute.createChannel(context)
            val b = NotificationCompat.Builder(context, PushRoute.CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(SendKeys.room(context, conversationId)?.name?.ifEmpty { null }
                    ?: context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reply_failed))
                .setSilent(true)
                .setAutoCancel(true)
            try {
                notes.notify(PushRoute.TAG, conversationId.hashCode(), b.build())
            } catch (_: SecurityException) {}
        }
    }
}
