package app.zenberex.shell

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.HandlerThread
import android.os.Handler
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Step-counter readings kept between starts, so the page can tell the steps walked in between.
 * The counter counts from boot, so each sample carries the boot time it counts from.
 */
object StepLog {
    private const val PREFS = "pearl.steps"
    private const val KEY = "samples"
    /** Samples kept, oldest dropped first. */
    private const val KEEP = 500
    /** Longest wait for the counter to answer. */
    private const val WAIT_MS = 3_000L

    /** Step logging may run: on Android 10 and later the activity permission is held. */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

    /** Logging runs: it is allowed and the device has a step counter. */
    fun on(context: Context): Boolean =
        allowed(context) && context.getSystemService(SensorManager::class.java)
            ?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null

    /**
     * Reads the counter once and logs it. Blocks up to [WAIT_MS]: not for the main thread. False
     * when logging is off or no reading came.
     */
    fun sample(context: Context): Boolean {
        if (!on(context)) return false
        val manager = context.getSystemService(SensorManager::class.java) ?: return false
        val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return false
        var count = -1f
        val gate = CountDownLatch(1)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                count = event.values[0]
                gate.countDown()
            }
            override fun onAccuracyChanged(s: Sensor, a: Int) {}
        }
        val thread = HandlerThread("pearl-steps").apply { start() }
        try {
            if (!manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, Handler(thread.looper))) return false
            gate.await(WAIT_MS, TimeUnit.MILLISECONDS)
        } finally {
            manager.unregisterListener(listener)
            thread.quitSafely()
        }
        if (count < 0) return false
        val now = System.currentTimeMillis()
        val boot = now - SystemClock.elapsedRealtime()
        synchronized(this) {
            val all = samples(context)
            all.put(JSONArray().put(now).put(count.toLong()).put(boot))
            while (all.length() > KEEP) all.remove(0)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, all.toString()).apply()
        }
        return true
    }

    /** The log as JSON: `{v:1, samples:[[at, count, bootAt], …]}`, oldest first. */
    fun read(context: Context): String =
        JSONObject().put("v", 1).put("samples", samples(context)).toString()

    private fun samples(context: Context): JSONArray = runCatching {
        JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
    }.getOrElse { JSONArray() }
}
