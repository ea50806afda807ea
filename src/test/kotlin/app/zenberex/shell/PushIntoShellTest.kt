/*
 * Feeds a Firebase push and a dictation intent into the app and checks where each lands. A touch
 * push becomes a notification through PairNotify. A dictation naming a synced room is parked in
 * MainActivity for the page to pick up later.
 */
package app.zenberex.shell

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The push route and dictation as they reach the pairing and shell code (needs PairNotify and MainActivity). */
@RunWith(RobolectricTestRunner::class)
class PushIntoShellTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun aPushedTouchReachesPairNotify() {
        val message = JSONObject().put("conversationId", "c9").put("createdAt", System.currentTimeMillis())
            .put("keyEpoch", 1).put("clientId", "client-09")
        // Builds PearlPush and hands it a RemoteMessage directly, the call Firebase makes for a
        // data message; kind touch selects the touch path.
        Robolectric.buildService(PearlPush::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("pearl").setData(mapOf("kind" to "touch", "message" to message.toString(),
                "blob" to "AAAA", "notifyDetail" to "")).build())
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The note shows the generic message text from body_message.
        assertEquals(app.getString(R.string.body_message), note.extras.getString("android.text"))
    }

    @Test fun aDictateIntentToASyncedNameParksTheChatAndText() {
        val room = JSONObject().put("conversationId", "c1").put("epoch", 1).put("name", "Ana Lima")
            .put("key", Base64.encodeToString(ByteArray(32), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        // A room named Ana Lima is synced first, so there is a name for the dictation to match.
        assertTrue(SendKeys.sync(app, JSONObject().put("v", 1).put("selfId", "me").put("rooms", JSONArray(listOf(room))).toString()))
        // The to extra differs from the room name only in case and still resolves to c1.
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("dictate", "1").putExtra("to", "ana lima").putExtra("text", "on my way")
        // Only create() runs, so the intent is handled and parked during onCreate.
        Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // takePendingDictate returns the parked entry as JSON, with the room under c and the words
        // under text.
        val parked = JSONObject(MainActivity.takePendingDictate())
        assertEquals("c1", parked.getString("c"))
        assertEquals("on my way", parked.getString("text"))
    }
}
