package app.zenberex.shell

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telecom.DisconnectCause
import android.util.Base64
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Relay
import app.zenberex.shell.standin.Servers
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Bytes 0 to 31; the same key is synced for c1 and used by SendText.seal, so sealed text opens
     * only under epoch 3.
     */
    private val key = ByteArray(32) { it.toByte() }
    /**
     * URL-safe Base64 with no line wraps and no padding, used for the key in the synced room JSON.
     */
    private val b64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    @Before fun keys() {
        Servers.start()
        CookieManager.getInstance().setCookie("https://messenger.example", "session=s1")
        CookieManager.getInstance().setCookie("https://messenger.example", "csrf=k1")
        // The room carries its id, key epoch, encoded key, display name and members; the name is
        // what shortcuts resolve later.
        val room = JSONObject().put("conversationId", "c1").put("epoch", 3)
            .put("key", Base64.encodeToString(key, b64)).put("name", "Ana Lima").put("people", JSONArray(listOf("ana")))
        // assertTrue fails every test up front if the key sync is rejected.
        assertTrue(SendKeys.sync(app, JSONObject().put("v", 1).put("selfId", "me").put("rooms", JSONArray(listOf(room))).toString()))
    }

    @After fun reset() {
        MessageService.setAppVisible(false)
        PearlTelecom.endAll(DisconnectCause.LOCAL)
    }

    /**
     * Each push builds a new service instance, so no service state carries between pushes.
     */
    private fun push(data: Map<String, String>) {
        val service = Robolectric.buildService(PearlPush::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("pearl").setData(data).build())
    }

    private fun note(channel: String): Notification? = shadowOf(nm).allNotifications.firstOrNull { it.channelId == channel }

    /**
     * A sealed push opens under the synced key; a wrong epoch, a missed call and a visible shell
     * each change the note.
     */
    @Test fun aSealedMessageShowsItsOpenedTextWithReplyAndMarkRead() {
        // seal returns the ciphertext and IV, which the push carries as strings.
        val (ciphertext, iv) = SendText.seal("see you at six", key)
        push(mapOf("kind" to "message", "conversationId" to "c1", "senderName" to "Ana",
            "ciphertext" to ciphertext, "iv" to iv, "keyEpoch" to "3"))
        // The opened plaintext is the single MessagingStyle message, with reply and mark-read
        // actions in that order.
        val n = note(PushRoute.CHANNEL)!!
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
        assertEquals("see you at six", style.messages.single().text.toString())
        assertEquals(listOf(R.string.action_reply, R.string.action_mark_read).map(app::getString), n.actions.map { it.title.toString() })

        // Another epoch's key does not open it: the note says only that a message came.
        nm.cancelAll()
        // Epoch 2 has no synced key, so the note falls back to the generic message text.
        push(mapOf("kind" to "message", "conversationId" to "c1", "ciphertext" to ciphertext, "iv" to iv, "keyEpoch" to "2"))
        assertEquals(app.getString(R.string.body_message),
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(note(PushRoute.CHANNEL)!!)!!.messages.single().text.toString())

        // A missed call offers to call back.
        nm.cancelAll()
        // The body "missed_video" adds a call-back action whose intent carries callback=true and
        // mode "video".
        push(mapOf("kind" to "message", "conversationId" to "c1", "body" to "missed_video"))
        val missed = note(PushRoute.CHANNEL)!!
        val back = missed.actions.first { it.title == app.getString(R.string.action_call_back) }
        val intent = shadowOf(back.actionIntent).savedIntent
        assertTrue(intent.getBooleanExtra("callback", false))
        assertEquals("video", intent.getStringExtra("mode"))

        // The shell in view shows its own messages.
        nm.cancelAll()
        // While the shell is visible, a push posts no notification at all.
        MessageService.setAppVisible(true)
        push(mapOf("kind" to "message", "conversationId" to "c1", "body" to "image"))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    /**
     * Two envelopes are stocked for c1 under the reply "ok"; answering with that text posts the
     * first one.
     */
    @Test fun aQuickReplyPostsItsStockedEnvelopeAndOtherTextFailsVisibly() {
        fun entry(id: String) = JSONObject().put("r", "ok").put("clientId", id).put("ciphertext", "Y2lwaGVy")
            .put("iv", "AAAAAAAAAAAAAAAA").put("keyEpoch", 3)
        // Each entry holds r "ok", a client id, ciphertext, IV and key epoch.
        assertTrue(QuickStore.sync(app, JSONObject().put("v", 1).put("rooms", JSONArray(listOf(
            JSONObject().put("conversationId", "c1").put("stock", JSONArray(listOf(entry("client-01"), entry("client-02"))))))).toString()))
        push(mapOf("kind" to "message", "conversationId" to "c1", "body" to "text"))
        val reply = note(PushRoute.CHANNEL)!!.actions.first { it.title == app.getString(R.string.action_reply) }
        // The first offered reply choice is the quick_ok text.
        assertEquals(app.getString(R.string.quick_ok), reply.remoteInputs.single().choices.first().toString())

        // Copies the reply action's intent, attaches the typed text as a RemoteInput result,
        // broadcasts it and idles the looper so the receiver runs.
        fun answer(text: String) {
            val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(MessageActions.EXTRA_REPLY).build()), intent,
                Bundle().apply { putCharSequence(MessageActions.EXTRA_REPLY, text) })
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        answer(app.getString(R.string.quick_ok))
        val sent = waitFor { Servers.posted("messenger.example", "/api/conversations/c1/messages").lastOrNull() }
        val body = JSONObject(sent.text())
        // The first stocked envelope, client-01, is the one posted, and its "r" key is stripped
        // from the body.
        assertEquals("client-01", body.getString("clientId"))
        assertFalse(body.has("r"))
        assertEquals("k1", sent.headers["x-csrf-token"])
        // Waits until the note on the push channel is gone.
        waitFor { note(PushRoute.CHANNEL).let { if (it == null) true else null } }
        // Taking "ok" again returns the second stocked envelope.
        assertNotNull(QuickStore.take(app, "c1", "ok"))
        assertEquals(null, QuickStore.take(app, "c1", "ok")) // one left after the reply, taken here

        // Free text goes through SendText, whose cookie lookup is blanked: it can't post.
        answer("running late")
        // The failed reply shows reply_failed as the note text.
        val failed = waitFor { note(PushRoute.CHANNEL) }
        assertEquals(app.getString(R.string.reply_failed), failed.extras.getString("android.text"))
    }

    /**
     * A pushed call is owned by Telecom or else rings on the "calls" channel; a later missed-call
     * push ends both.
     */
    @Test fun aPushedCallReachesTelecomOrRings() {
        push(mapOf("kind" to "call", "conversationId" to "c2", "senderName" to "Bo", "mode" to "voice"))
        assertTrue(PearlTelecom.owns("c2") || note("calls") != null)
        // The caller gave up: the ring gives way to a missed-call note.
        push(mapOf("kind" to "message", "conversationId" to "c2", "body" to "missed_voice"))
        assertFalse(PearlTelecom.owns("c2"))
        assertEquals(null, note("calls"))
        // False because no ringtone remains to silence.
        assertFalse(MessageService.silenceRing())
    }

    /**
     * The sync in keys() publishes one chat shortcut, chat:c1, and the spoken "ana lima" resolves
     * to it even though the room is named "Ana Lima".
     */
    @Test fun syncPublishesChatShortcutsThatResolveASpokenName() {
        val ids = ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id }
        assertEquals(listOf("chat:c1"), ids.filter { it.startsWith("chat:") })
        assertEquals("c1", Shortcuts.find(app, "ana lima"))
        // Clearing removes the key for c1 and turns the ring setting off.
        SendKeys.clear(app)
        assertFalse(SendKeys.has(app, "c1"))
        assertEquals(SendKeys.Ring.Off, SendKeys.ring(app))
    }

    /**
     * MessageService opens no relay socket until a push names the port; frames arriving on the
     * socket are shown like pushes.
     */
    @Test fun theRelaySocketOpensAtThePortAPushNamedAndItsFramesTakeThePushRoute() {
        val port = Relay.start()
        // Nothing starts it before the server names the port.
        MessageService.start(app)
        // The 300 ms pause gives a start that should not connect time to connect before checking.
        Thread.sleep(300)
        assertEquals(0, Relay.sockets)

        // A push carrying only relayPort supplies the port for the next start.
        push(mapOf("relayPort" to port.toString()))
        MessageService.start(app)
        waitFor { if (Relay.sockets == 1) true else null }
        // A relay frame with body "voice" shows the voice body text on the push channel.
        Relay.send(JSONObject().put("kind", "message").put("conversationId", "c1").put("body", "voice").toString())
        val n = waitFor { note(PushRoute.CHANNEL) }
        assertEquals(app.getString(R.string.body_voice),
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.single().text.toString())

        // Leaving the shell closes it.
        MessageService.setAppVisible(false)
        // Waits until the relay reports no open sockets.
        waitFor { if (Relay.sockets == 0) true else null }
    }

    /**
     * A new token passed to onNewToken is stored and returned by PushRoute.token.
     */
    @Test fun theTokenReachesThePage() {
        Robolectric.buildService(PearlPush::class.java).create().get().onNewToken("t-1")
        assertEquals("t-1", PushRoute.token(app))
    }
}
