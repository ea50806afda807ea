package app.zenberex.shell

import android.service.notification.NotificationListenerService

/**
 * A no-op listener: its existence is what the user's notification-access
 * grant attaches to, which in turn opens MediaSessionManager's session list.
 */
class MusicListener : NotificationListenerService()
