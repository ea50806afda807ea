package app.zenberex.shell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-arms every kept reminder after a reboot, an app update or a clock change: the first two
 * clear the AlarmManager registrations, and a clock change moves when they fall due.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> Reminders.rearm(context)
        }
    }
}
