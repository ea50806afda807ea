package app.zenberex.shell

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase entry point for pushes: hands new tokens and incoming message
 * data to PushRoute.
 */
class PearlPush : FirebaseMessagingService() {
    /**
     * Runs whenever Firebase issues or replaces this device's push token.
     */
    override fun onNewToken(token: String) {
        PushRoute.newToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushRoute.heard(applicationContext, message.data)
    }
}
