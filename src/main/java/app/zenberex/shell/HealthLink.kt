package app.zenberex.shell

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import kotlin.reflect.KClass

/**
 * Narrow, opt-in link to your fitness history (Health Connect).
 *
 * The shell exposes three read-only lanes — movement, rest and heart —
 * and reads nothing else from the store. Nothing is read until you ask.
 *
 * Callers speak in lanes (`move` `rest` `heart`), never in Health Connect
 * permission strings.
 */
class HealthLink(private val activity: MainActivity) {

    companion object {

        /** Oldest Android version the link supports. */
        const val MIN_SDK = 28

        /** Package of the Health Connect provider. */
        const val PROVIDER = "com.google.android.apps.healthdata"

        /** Lane name to the Health Connect types it unlocks. Read-only, by construction. */
        val SCOPES: Map<String, Set<String>> by lazy {
            mapOf(
                "move" to setOf(
                    HealthPermission.getReadPermission(StepsRecord::class),
                    HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                    HealthPermission.getReadPermission(DistanceRecord::class)
                ),
                "rest" to setOf(
                    HealthPermission.getReadPermission(SleepSessionRecord::class)
                ),
                "heart" to setOf(
                    HealthPermission.getReadPermission(HeartRateRecord::class),
                    HealthPermission.getReadPermission(RestingHeartRateRecord::class)
                )
            )
        }

        /** Device types worn on the body. */
        private val WORN = setOf(
            Device.TYPE_WATCH,
            Device.TYPE_RING,
            Device.TYPE_FITNESS_BAND,
            Device.TYPE_CHEST_STRAP
        )

        private val STAGED = listOf("deep", "light", "rem")

        private const val WINDOW_DAYS = 30
        private const val MAX_RECORDS = 1000
    }

    /**
     * SupervisorJob keeps one failed read from cancelling other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Set only around a permission sheet, so the callback knows what it answered. */
    private var asking: String? = null

    /** Pushes the permission sheet's answer back to the page. */
    private val launcher: ActivityResultLauncher<Set<String>>? =
        if (Build.VERSION.SDK_INT >= MIN_SDK) activity.registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted -> val lane = asking; asking = null; announce(granted, lane) }
        else null

    /** `unsupported` | `install` | `ready` — whether there is anything to read it from. */
    fun status(): String {
        if (Build.VERSION.SDK_INT < MIN_SDK) return "unsupported"
        return when (HealthConnectClient.getSdkStatus(activity, PROVIDER)) {
            HealthConnectClient.SDK_AVAILABLE -> "ready"
            // A provider update is offered only when the Play Store package is installed. Without
            // it the link reports unsupported.
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> if (hasStore()) "install" else "unsupported"
            else -> "unsupported"
        }
    }

    // Whether the Play Store is there to install or update the provider from.
    private fun hasStore(): Boolean = try {
        // getPackageInfo throws when the package is missing, and that becomes false.
        activity.packageManager.getPackageInfo("com.android.vending", 0); true
    } catch (_: Exception) {
        false
    }

    /** Re-read what is already granted, without prompting. Drives the page's state. */
    fun check() {
        // When the provider is not ready, all lanes are announced false without creating a client.
        if (status() != "ready") { announce(emptySet(), null); return }
        scope.launch {
            // If the grants cannot be read, every lane is reported as not granted.
            val granted = try { client().permissionController.getGrantedPermissions() } catch (_: Exception) { emptySet() }
            announce(granted, null)
        }
    }

    /** Open the Health Connect system sheet for one lane. The answer arrives in the callback. */
    fun ask(scopeName: String) {
        // An unknown lane name returns without any event.
        val perms = SCOPES[scopeName] ?: return
        val launch = launcher
        if (launch == null) { announce(emptySet(), scopeName); return }
        if (status() != "ready") { announce(emptySet(), scopeName); return }
        // `asking` is set on the UI thread, the same thread that runs the result callback.
        activity.runOnUiThread {
            asking = scopeName
            // If the sheet cannot be launched, `asking` is cleared and the current grants are
            // announced without an `asked` field.
            try { launch.launch(perms) } catch (_: Exception) { asking = null; check() }
        }
    }

    /**
     * Pull whatever was granted from [sinceMs] to now (at most the last [WINDOW_DAYS] days) —
     * movement, rest and heart, from every source but this app — and hand it back to
     * the page. Nothing here is stored; this is a one-shot look at recent history.
     */
    fun read(sinceMs: Double) {
        if (Build.VERSION.SDK_INT < MIN_SDK || status() != "ready") {
            deliver(JSONObject().put("ok", false).put("why", "unavailable"))
            return
        }
        scope.launch {
            val data = try {
                gather(sinceMs.toLong())
            } catch (e: SecurityException) {
                JSONObject().put("ok", false).put("why", "permission")
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("why", "failed").put("detail", e.javaClass.simpleName)
            }
            deliver(data)
        }
    }

    /**
     * Send you to the page where Health Connect lists what this app may
     * read and lets you revoke it. Returns false when there is nowhere to go.
     */
    fun manage(): Boolean {
        if (status() != "ready") return false
        val manage =
            if (Build.VERSION.SDK_INT >= 34)
                // From API 34 this opens the per-app permission page. Earlier versions get the
                // general Health Connect settings.
                Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                    .putExtra(Intent.EXTRA_PACKAGE_NAME, activity.packageName)
            else Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
        // If the first intent cannot be opened, the general settings page is tried.
        return open(manage) || open(Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"))
    }

    /** Ask for the Health Connect app itself, when it is missing or stale, through the Play Store. */
    fun install(): Boolean {
        val store = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$PROVIDER&url=healthconnect%3A%2F%2Fonboarding")
        )
            .setPackage("com.android.vending")
            .putExtra("overlay", true)
            .putExtra("callerId", activity.packageName)
        // The market URI is pinned to the Play Store package. Without it, the web page for the
        // provider is tried.
        if (open(store)) return true
        // No Play Store either: the marketplace page is still a link someone can open.
        return open(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PROVIDER")))
    }

    /** Revoke everything this app holds, then announce the now-empty state. */
    fun disconnect() {
        if (status() != "ready") { announce(emptySet(), null); return }
        scope.launch {
            // The page is told nothing is granted whether or not revoking succeeded.
            try { client().permissionController.revokeAllPermissions() } catch (_: Exception) {}
            announce(emptySet(), null)
        }
    }

    /**
     * After this, any launch on the scope does nothing, so later check, read and disconnect calls
     * on a ready provider produce no event.
     */
    fun close() { scope.cancel() }

    private fun client() = HealthConnectClient.getOrCreate(activity, PROVIDER)

    /**
     * Only these two exceptions become false. Any other exception from startActivity propagates.
     */
    private fun open(intent: Intent): Boolean = try { activity.startActivity(intent); true } catch (_: ActivityNotFoundException) { false } catch (_: SecurityException) { false }

    private fun announce(granted: Set<String>, asked: String?) {
        // The status is recomputed at announce time. A lane is true only when every one of its
        // permissions is granted. With steps and distance granted but not exercise, `move` is
        // false.
        val detail = JSONObject()
            .put("status", status())
            .put("move", granted.containsAll(SCOPES.getValue("move")))
            .put("rest", granted.containsAll(SCOPES.getValue("rest")))
            .put("heart", granted.containsAll(SCOPES.getValue("heart")))
        if (asked != null) detail.put("asked", asked)
        activity.dispatchShellEvent("pearl:health", detail.toString())
    }

    private fun deliver(detail: JSONObject) = activity.dispatchShellEvent("pearl:healthdata", detail.toString())

    /** Build the payload for `read`. Best-effort per lane: a denied lane yields an empty list, not an error. */
    private suspend fun gather(since: Long): JSONObject {
        val hc = client()
        val granted = hc.permissionController.getGrantedPermissions()
        val now = Instant.now()
        // Look back at most WINDOW_DAYS days.
        val from = maxOf(Instant.ofEpochMilli(since), now.minusSeconds(WINDOW_DAYS * 86400L))
        val range = TimeRangeFilter.between(from, now)
        val out = JSONObject()
            .put("ok", true)
            .put("from", from.toEpochMilli())
            .put("to", now.toEpochMilli())

        // Session heart rate and resting readings need both heart permissions.
        val canHeart = granted.containsAll(SCOPES.getValue("heart"))

        // Activities: every entry, with the distance and heart rate that belong to it.
        val activities = JSONArray()
        if (granted.containsAll(SCOPES.getValue("move"))) {
            for (s in all(hc, ExerciseSessionRecord::class, range)) {
                if (mine(s.metadata)) continue
                val entry = JSONObject()
                    .put("id", s.metadata.id)
                    .put("kind", kindOf(s.exerciseType))
                    .put("start", s.startTime.toEpochMilli())
                    .put("end", s.endTime.toEpochMilli())
                    .put("origin", s.metadata.dataOrigin.packageName)
                    .put("wearable", worn(s.metadata))
                sportOf(s.exerciseType)?.let { entry.put("sport", it) }
                // Distance is summed only from the session's own source, so another app's distance
                // over the same hours is not added.
                val distance = hc.aggregate(AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), TimeRangeFilter.between(s.startTime, s.endTime), setOf(DataOrigin(s.metadata.dataOrigin.packageName)))).get(DistanceRecord.DISTANCE_TOTAL)?.let { it.inMeters }
                // Readings under 1 m are left out, and the rest are rounded to whole metres.
                if (distance != null && distance >= 1) entry.put("metres", Math.round(distance))
                if (canHeart) {
                    // Heart rate is aggregated over the session's time only, from every source,
                    // this app included.
                    val hr = hc.aggregate(AggregateRequest(setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX), TimeRangeFilter.between(s.startTime, s.endTime)))
                    hr.get(HeartRateRecord.BPM_AVG)?.let { entry.put("bpm", it) }
                    hr.get(HeartRateRecord.BPM_MAX)?.let { entry.put("bpmMax", it) }
                }
                activities.put(entry)
            }
        }
        out.put("sessions", activities)

        // Daily step totals, bucketed by the phone's notion of a day.
        val stepDays = JSONArray()
        if (granted.containsAll(SCOPES.getValue("move"))) {
            val zone = ZoneId.systemDefault()
            // Step buckets begin at local midnight of the day containing `from`, so the first day
            // counts its full total, including steps before `from`.
            val startDay = LocalDateTime.ofInstant(from, zone).toLocalDate().atStartOfDay()
            val endDay = LocalDateTime.ofInstant(now, zone)
            // The range is in local date-times, so each one-day Period is a calendar day in the
            // phone's zone, not 24 fixed hours.
            for (bucket in hc.aggregateGroupByPeriod(AggregateGroupByPeriodRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(startDay, endDay), Period.ofDays(1)))) {
                // Days with no step data are skipped, and zero totals are left out too.
                val steps = bucket.result.get(StepsRecord.COUNT_TOTAL) ?: continue
                if (steps > 0) stepDays.put(JSONObject().put("day", bucket.startTime.toLocalDate().toString()).put("count", steps))
            }
        }
        out.put("steps", stepDays)

        // Nights of sleep: total asleep, plus per-stage minutes where the device recorded stages.
        val sleep = JSONArray()
        if (granted.containsAll(SCOPES.getValue("rest"))) {
            for (s in all(hc, SleepSessionRecord::class, range)) {
                if (mine(s.metadata)) continue
                val totalMs = s.endTime.toEpochMilli() - s.startTime.toEpochMilli()
                // Stages that stageOf does not map go to a null key and are counted neither as
                // awake nor as a named stage.
                val buckets = s.stages.groupBy { stageOf(it.stage) }.mapValues { (_, xs) -> xs.sumOf { it.endTime.toEpochMilli() - it.startTime.toEpochMilli() } }
                val awake = buckets["awake"] ?: 0L
                val entry = JSONObject()
                    .put("id", s.metadata.id)
                    .put("start", s.startTime.toEpochMilli())
                    .put("end", s.endTime.toEpochMilli())
                    .put("asleep", Math.round((totalMs - awake).coerceAtLeast(0) / 60000.0))
                    .put("origin", s.metadata.dataOrigin.packageName)
                    .put("wearable", worn(s.metadata))
                // The stages object is added only if deep, light or rem has time. Awake time alone
                // does not add it.
                if (STAGED.any { (buckets[it] ?: 0L) > 0 }) {
                    val stages = JSONObject()
                    for (name in STAGED + "awake") stages.put(name, Math.round((buckets[name] ?: 0L) / 60000.0))
                    entry.put("stages", stages)
                }
                sleep.put(entry)
            }
        }
        out.put("nights", sleep)

        // Resting heart rate readings.
        val resting = JSONArray()
        if (canHeart) {
            val zone = ZoneId.systemDefault()
            for (r in all(hc, RestingHeartRateRecord::class, range)) {
                if (mine(r.metadata)) continue
                // The day is derived from the phone's current zone, not the zone the reading was
                // taken in.
                resting.put(JSONObject().put("day", LocalDateTime.ofInstant(r.time, zone).toLocalDate().toString()).put("at", r.time.toEpochMilli()).put("bpm", r.beatsPerMinute).put("origin", r.metadata.dataOrigin.packageName).put("wearable", worn(r.metadata)))
            }
        }
        out.put("resting", resting)
        return out
    }

    private suspend fun <T : Record> all(hc: HealthConnectClient, type: KClass<T>, range: TimeRangeFilter): List<T> {
        val out = ArrayList<T>()
        var token: String? = null
        do {
            val res = hc.readRecords(ReadRecordsRequest(type, range, pageToken = token))
            out.addAll(res.records)
            token = res.pageToken
        } while (token != null && out.size < MAX_RECORDS)
        return out
    }

    /** True for records this app wrote itself; we list activity from other sources only. */
    private fun mine(meta: Metadata) = meta.dataOrigin.packageName == activity.packageName

    /** True when the reading came from a worn device (watch, ring, band or chest strap). */
    private fun worn(meta: Metadata) = meta.device?.let { it.type in WORN } == true

    private fun kindOf(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walk"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "run"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING, ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "ride"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hike"
        else -> "workout"
    }

    /** A coarser sport family for the exercise type; null when there is none. */
    private fun sportOf(type: Int): String? = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "pilates"
        ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING -> "stretching"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swim"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING, ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
        ExerciseSessionRecord.EXERCISE_TYPE_DANCING -> "dance"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS -> "strength"
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
        ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON, ExerciseSessionRecord.EXERCISE_TYPE_TENNIS,
        ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS, ExerciseSessionRecord.EXERCISE_TYPE_SQUASH -> "racket"
        ExerciseSessionRecord.EXERCISE_TYPE_SOCCER, ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL,
        ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL -> "team"
        else -> null
    }

    private fun stageOf(stage: Int): String? = when (stage) {
        // Out-of-bed and awake-in-bed time count as awake and are subtracted from asleep.
        SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_OUT_OF_BED, SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "awake"
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
        SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
        SleepSessionRecord.STAGE_TYPE_REM -> "rem"
        else -> null
    }
}
