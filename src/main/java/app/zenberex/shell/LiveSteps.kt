package app.zenberex.shell

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Live step ticks: every step-counter change becomes a `pearl:stepslive` shell event
 *  carrying the delta since the probe was armed. */
object LiveSteps {
    private var listener: SensorEventListener? = null

    /** Arms the live probe. False when no step sensor exists, step logging isn't allowed, or
     *  registration is refused — nothing armed in any of those cases. */
    @Synchronized fun start(activity: MainActivity): Boolean {
        val manager = activity.getSystemService(SensorManager::class.java) ?: return false
        val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return false
        if (!StepLog.allowed(activity)) return false          // step logging not allowed
        // Stopping first ensures at most one listener is ever registered.
        stop(activity)
        var base = -1f
        val l = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val total = event.values[0]
                // The counter is cumulative, so the first reading becomes the base; a drop below
                // it re-bases to zero.
                if (base < 0 || total < base) base = total
                activity.dispatchShellEvent("pearl:stepslive", """{"steps":${(total - base).toLong()}}""")
            }
            override fun onAccuracyChanged(s: Sensor, a: Int) {}
        }
        // On refusal the earlier listener is already stopped and listener stays null.
        if (!manager.registerListener(l, sensor, SensorManager.SENSOR_DELAY_UI, 0)) return false
        listener = l
        return true
    }

    @Synchronized fun stop(activity: MainActivity) {
        val l = listener ?: return
        activity.getSystemService(SensorManager::class.java)?.unregisterListener(l)
        // Cleared even when the sensor service is unavailable, so a later start can proceed.
        listener = null
    }
}
