/*
 * Handles a hang-up broadcast. If PearlTelecom.page accepts "hangup" for the conversation, nothing
 * more happens; otherwise every call ends with cause LOCAL and call audio ends.
 */
package app.zenberex.shell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.DisconnectCause

class CallHangUp : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val thread = intent.getStringExtra("conversationId")?.takeIf { it.isNotEmpty() }
        if (PearlTelecom.page("hangup", thread)) return
        PearlTelecom.endAll(DisconnectCause.LOCAL)
        CallAudio.end(context)
    }
}
