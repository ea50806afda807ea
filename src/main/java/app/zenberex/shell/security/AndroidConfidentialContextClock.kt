package app.zenberex.shell.security

import android.os.SystemClock

object AndroidConfidentialContextClock {
    // elapsedRealtimeNanos advances in deep sleep and is not affected by wall-clock changes.
    fun now(): Long = SystemClock.elapsedRealtimeNanos()
}
