package app.zenberex.shell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Sends a touch pressed outside the app (for example on the widget or the
 * note), vibrates when it was sent and refreshes the widget.
 */
class PairActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions, and touches missing either extra, are dropped without sending.
        if (intent.action != ACTION_TOUCH) return
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION) ?: return
        val gesture = intent.getStringExtra(EXTRA_GESTURE) ?: return
        val fromNote = intent.getStringExtra(EXTRA_FROM) == "note"
        // The callback runs after onReceive has returned, so the application context is used
        // instead of the receiver's.
        val app = context.applicationContext
        // The send completes after onReceive returns, so keep the broadcast alive until it does.
        val pending = goAsync()
        PairTouch.send(app, conversationId, gesture) { result ->
            try {
                if (result == TouchResult.SENT) {
                    PairTouch.vibrate(app, longArrayOf(12))
                }
                // Only touches pressed on the note report back to the note.
                if (fromNote) PairNotify.answered(app, conversationId, result)
                PairWidget.refresh(app)
            } finally {
                // In finally, so the broadcast is released even if vibrating or refreshing throws.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_TOUCH = "app.zenberex.shell.PAIR_TOUCH"
        const val EXTRA_CONVERSATION = "conversationId"
        const val EXTRA_GESTURE = "gesture"
        const val EXTRA_FROM = "from"
    }
}
