/*
 * WorkManager worker that runs AndroidRatchet3.upkeep and maps its result to success or retry.
 * schedule registers it as unique periodic work every six hours, run only with a connected
 * network.
 */
package app.zenberex.shell.security

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic Ratchet3 upkeep, run every six hours while a network is connected;
 * retried when upkeep does not succeed.
 */
internal class AndroidRatchet3Upkeep(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {

    /**
     * Retry hands the next attempt to WorkManager's backoff rather than waiting for the next
     * six-hour period.
     */
    override fun doWork(): Result =
        if (AndroidRatchet3.upkeep(applicationContext)) Result.success() else Result.retry()

    companion object {
        // The unique name, together with the KEEP policy, means repeated schedule calls leave an
        // existing schedule and its timing untouched.
        private const val NAME = "pearl-ratchet3-upkeep"

        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(AndroidRatchet3Upkeep::class.java, 6, TimeUnit.HOURS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .build(),
            )
        }
    }
}
