/*
 * Robolectric tests for the call paths: incoming calls made through PearlConnectionService and
 * PearlTelecom, the notification ring MessageService shows when Telecom refuses or is not used,
 * call-waiting actions, CallAudio with its CallService foreground note, and hang-ups arriving as
 * CallHangUp broadcasts. Each test enters through the same points the system, a push or the page
 * would use, then reads Robolectric shadows: the notification manager for the "calls" channel, the
 * WebView's last evaluated JavaScript, and the intents saved inside pending intents. PearlTelecom,
 * CallAudio and MessageService are called as singletons, so reset() clears their connections,
 * audio and visibility after every test.
 */
package app.zenberex.shell

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * The application context serves system services, pending-intent lookups and started-service
     * checks in every test.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The non-null assertion fails setup at once if no NotificationManager is available; ring()
     * reads this manager's shadow.
     */
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Without this, a live connection, held audio mode or a visible flag from one test would still
     * be in place when the next test starts.
     */
    @After fun reset() {
        PearlTelecom.endAll(DisconnectCause.LOCAL)
        CallAudio.end(app)
        MessageService.setAppVisible(false)
    }

    /**
     * Builds a PhoneAccountHandle for the service under the id "pearl" and extras naming the
     * conversation, the caller and voice mode, then asks a freshly set-up service for the
     * connection as Telecom would.
     */
    private fun incoming(id: String, name: String): Connection {
        val handle = PhoneAccountHandle(ComponentName(app, PearlConnectionService::class.java), "pearl")
        val extras = Bundle().apply {
            putString(PearlTelecom.EXTRA_CONVERSATION, id)
            putString(PearlTelecom.EXTRA_NAME, name)
            putString(PearlTelecom.EXTRA_MODE, "voice")
        }
        val service = Robolectric.setupService(PearlConnectionService::class.java)
        // The request's address is PearlTelecom.address(id), so the connection can be found again
        // by conversation id.
        return service.onCreateIncomingConnection(handle, ConnectionRequest(handle, PearlTelecom.address(id), extras))
    }

    /**
     * Returns null when nothing is on the "calls" channel, so tests use null to mean the ring is
     * gone.
     */
    private fun ring() = shadowOf(nm).allNotifications.firstOrNull { it.channelId == "calls" }

    /**
     * The connection starts ringing and is registered under its conversation id; the system's
     * answer reaches the page as a JavaScript event, and only the page's own answer makes the call
     * active.
     */
    @Test fun incomingThroughTheConnectionServiceRingsAndAnswersToThePage() {
        val call = incoming("c1", "Ana")
        assertTrue(call is PearlConnection)
        assertSame(call, PearlTelecom.connection("c1"))
        assertEquals(Connection.STATE_RINGING, call.state)

        // A visible shell takes the system's answer as a page event, then the page answers.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val shell = controller.get()
        call.onAnswer()
        // The JavaScript evaluation is posted to the main looper, so it only runs once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(shell.page).lastEvaluatedJavascript
        // The event name, the answer type and the conversation id as a quoted JSON string must all
        // appear in the evaluated script.
        assertTrue(js, js.contains("'pearl:telecom'") && js.contains("t:'answer'") && js.contains("\"c1\""))
        assertTrue(PearlTelecom.answer(app, "c1", false, "Ana"))
        assertEquals(Connection.STATE_ACTIVE, call.state)
        assertTrue((call as TelecomCall).live)
        // Destroying the activity keeps this shell from remaining visible for later tests.
        controller.pause().stop().destroy()
    }

    @Test fun aCallTelecomRefusesRingsThroughTheService() {
        // Refused by Telecom with no handler: the service's own ring takes over.
        val handle = PhoneAccountHandle(ComponentName(app, PearlConnectionService::class.java), "pearl")
        // The failure callback carries its own extras under the plain keys "conversationId" and
        // "fromName", and the ring's title is taken from "fromName".
        Robolectric.setupService(PearlConnectionService::class.java).onCreateIncomingConnectionFailed(
            handle, ConnectionRequest(handle, PearlTelecom.address("c3"),
                Bundle().apply { putString("conversationId", "c3"); putString("fromName", "Cy") }))
        assertEquals("Cy", ring()!!.extras.getString("android.title"))
        // Declining clears the ring this test raised.
        MessageService.decline(app, "c3")
    }

    @Test fun ringWithoutTelecomAnswersDeclinesAndAVolumeKeySilences() {
        // The session and csrf cookies let the decline post as a signed-in client; the csrf value
        // must come back in a header.
        Servers.start()
        CookieManager.getInstance().setCookie("https://messenger.example", "session=s1")
        CookieManager.getInstance().setCookie("https://messenger.example", "csrf=k1")
        // A "video" ring uses the video body text and offers answer then decline, in that order.
        MessageService.ring(app, "c4", "Dee", "video")
        val note = ring()!!
        assertEquals("Dee", note.extras.getString("android.title"))
        assertEquals(app.getString(R.string.body_ring_video), note.extras.getString("android.text"))
        assertEquals(listOf(app.getString(R.string.ring_answer), app.getString(R.string.ring_decline)),
            note.actions.map { it.title.toString() })
        // The answer action's saved intent carries answer=true and the conversation id, so the
        // receiver knows what to open.
        val answer = shadowOf(note.actions[0].actionIntent).savedIntent
        assertTrue(answer.getBooleanExtra("answer", false))
        assertEquals("c4", answer.getStringExtra("conversationId"))

        // Only the first silence succeeds; the second returns false because the ringtone is
        // already quiet, while the note stays up.
        assertTrue(MessageService.silenceRing())
        assertFalse(MessageService.silenceRing())
        assertNotNull(ring()) // silenced, still showing

        // Delivering the decline action's intent straight to MessageActions removes the note and
        // posts a call-decline message.
        MessageActions().onReceive(app, shadowOf(note.actions[1].actionIntent).savedIntent)
        assertNull(ring())
        // singleOrNull is null unless exactly one message was posted to conversation c4.
        val sent = waitFor { Servers.posted("messenger.example", "/api/conversations/c4/messages").singleOrNull() }
        assertEquals("call-decline", JSONObject(sent.text()).getString("kind"))
        // The csrf cookie value k1 travels in the x-csrf-token header.
        assertEquals("k1", sent.headers["x-csrf-token"])
    }

    /**
     * With a call already running for c5, a ring for c6 becomes a waiting note: hold-and-answer,
     * end-and-answer, and decline.
     */
    @Test fun aCallArrivingDuringAnotherOffersHoldOrEndAndAnswer() {
        CallService.start(app, video = false, conversationId = "c5", name = "Eve")
        MessageService.ring(app, "c6", "Fay", "voice")
        val note = ring()!!
        assertEquals(app.getString(R.string.wait_body_voice), note.extras.getString("android.text"))
        assertEquals(listOf(R.string.wait_hold_answer, R.string.wait_end_answer, R.string.ring_decline).map(app::getString),
            note.actions.map { it.title.toString() })
        // The hold action sets hold=true, and the end action sets hold=false.
        assertTrue(shadowOf(note.actions[0].actionIntent).savedIntent.getBooleanExtra("hold", false))
        // The default of true means this assertion only passes when hold=false is actually present
        // in the intent.
        assertFalse(shadowOf(note.actions[1].actionIntent).savedIntent.getBooleanExtra("hold", true))
        // No ringtone over a running call.
        assertFalse(MessageService.silenceRing())
        // Stopping the call and declining c6 leaves no service or note behind.
        CallService.stop(app)
        MessageService.decline(app, "c6")
    }

    /**
     * A ring the page answered must be cleared by checkRing once the matching connection is
     * active.
     */
    @Test fun leavingTheShellEndsARingThePageAnswered() {
        val call = incoming("c7", "Gus")
        MessageService.ring(app, "c7", "Gus", "voice")
        // While the connection still rings, checkRing leaves the note in place.
        MessageService.checkRing(app)
        assertNotNull(ring()) // still ringing
        PearlTelecom.answer(app, "c7", false, "Gus")
        assertEquals(Connection.STATE_ACTIVE, call.state)
        MessageService.checkRing(app)
        assertNull(ring())
    }

    /**
     * Beginning call audio switches the audio mode, marks the call and starts CallService; a
     * hang-up with no page ends all three.
     */
    @Test fun callAudioTakesCommunicationModeAndTheInCallServiceHangsUp() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        assertTrue(CallAudio.begin(app, false, false, "c8"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(CallAudio.inCall)
        // nextStartedService returns the intent CallAudio.begin started, which is reused to build
        // the service.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, started.component!!.className)
        assertTrue(CallService.forCall)

        // The service is built from that same intent so its start command sees the call's extras
        // and posts the foreground note.
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // FLAG_NO_CREATE returns only an existing pending intent for request code 3, so the !!
        // below fails if the service never registered the hang-up.
        val hangUp = PendingIntent.getBroadcast(app, 3, Intent(app, CallHangUp::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        val intent = shadowOf(hangUp!!).savedIntent
        assertEquals("c8", intent.getStringExtra("conversationId"))
        // No page to take the hang-up: the call ends here.
        CallHangUp().onReceive(app, intent)
        assertFalse(CallAudio.inCall)
        assertFalse(CallService.forCall)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    /**
     * When a recording outlives the call, the foreground note switches to a recording note with no
     * actions.
     */
    @Test fun aRecordingOutlivingTheCallShowsOnlyItsNote() {
        val controller = shell()
        val shell = controller.get()
        assertTrue(shell.bridge.callAudioBegin(false, false, "c11"))
        shell.bridge.recordingStart()
        // Clearing started services makes the next started service the one started by
        // callAudioEnd.
        shadowOf(app).clearStartedServices()
        shell.bridge.callAudioEnd()
        // After the call ends, the service stays up for the microphone alone.
        assertTrue(CallService.forMic)
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.recording_title), note.extras.getString("android.title"))
        // Either null or empty actions pass, as long as the note offers no call buttons.
        assertTrue(note.actions.isNullOrEmpty())
        shell.bridge.recordingStop()
        controller.pause().stop().destroy()
    }

    /**
     * Beginning call audio tells the page its output routes, and each audio focus change is
     * forwarded as a pearl:audiofocus event.
     */
    @Test fun callAudioTellsThePageItsRouteAndFocus() {
        val controller = shell()
        val shell = controller.get()
        assertTrue(shell.bridge.callAudioBegin(false, false, "c9"))
        assertTrue(shell.heard("'pearl:audioroute'").contains("\"outputs\""))
        // The listener from the last focus request is driven directly to simulate loss and then
        // gain.
        val focus = shadowOf(shell.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(shell.heard("'pearl:audiofocus'").endsWith("{detail:'loss'}))"))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(shell.heard("'gain'").contains("'pearl:audiofocus'"))
        controller.pause().stop().destroy()
    }

    /**
     * A picture-in-picture call registers a hang-up broadcast under request code 7305; with a page
     * present, the hang-up becomes a page event.
     */
    @Test fun aCallInPictureInPictureHangsUpThroughThePage() {
        val controller = shell()
        val shell = controller.get()
        shell.bridge.setPip(JSONObject().put("kind", "call").put("video", true).put("conversationId", "c10").toString())
        val hang = PendingIntent.getBroadcast(app, 7305, Intent(app, CallHangUp::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        // Unlike the hang-up above with no page, this one is handed to the shell's page.
        CallHangUp().onReceive(app, shadowOf(hang!!).savedIntent)
        assertTrue(shell.heard("'pearl:telecom'").contains("{t:'hangup',conversationId:\"c10\"}"))
        controller.pause().stop().destroy()
    }

    /**
     * A pushed call reaches Telecom and rings; the system's answer and hang-up each reach the
     * page, and after the hang-up Telecom no longer holds the conversation.
     */
    @Test fun aPushedCallRingsThroughTelecomAndTheSystemsAnswerAndHangUpReachThePage() {
        val controller = shell()
        val shell = controller.get()
        // The push is delivered through PearlPush.onMessageReceived exactly as FCM data would
        // arrive.
        Robolectric.buildService(PearlPush::class.java).create().get().onMessageReceived(RemoteMessage.Builder("pearl")
            .setData(mapOf("kind" to "call", "conversationId" to "c11", "senderName" to "Hal")).build())
        // The call is found by the address PearlTelecom derives from the conversation id.
        val call = waitFor { TelecomStandIn.call(PearlTelecom.address("c11")) }
        assertEquals("Hal", waitFor { ring() }.extras.getString("android.title"))
        call.answer()
        assertTrue(shell.heard("t:'answer'").contains("{t:'answer',conversationId:\"c11\"}"))
        call.hangUp()
        assertTrue(shell.heard("t:'hangup'").contains("{t:'hangup',conversationId:\"c11\"}"))
        // After hang-up PearlTelecom no longer owns c11.
        assertFalse(PearlTelecom.owns("c11"))
        controller.pause().stop().destroy()
    }
}
