// Stand-in for the phone's Health Connect service (android.health.connect.HealthConnectManager), which Robolectric lacks.
package app.zenberex.shell

import android.content.Context
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/**
 * The platform's Health Connect store, as a phone on Android 14+ has it. [install] makes the
 * "healthconnect" service present, so the client finds it available. Records any app inserts are
 * kept, stamped with that app's package and a fresh id, and reads and aggregates are computed over
 * them. Which permissions an app holds is the package manager's answer (what a run grants).
 */
@Implements(HealthConnectManager::class, minSdk = 34)
class HealthConnectStandIn {
    @RealObject private lateinit var manager: HealthConnectManager

    companion object {
        private val store = CopyOnWriteArrayList<Record>()

        fun install() = ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java,
            ReflectionHelpers.createNullProxy(IHealthConnectService::class.java))

        @JvmStatic @Resetter fun reset() = store.clear()
    }

    private val caller get() = ReflectionHelpers.getField<Context>(manager, "mContext").packageName

    /**
     * Nothing here checks the caller's Health Connect permissions, whereas the platform service
     * fails inserts, reads and aggregates the app holds no permission for.
     */
    @Implementation
    protected fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        val kept = records.map {
            it.toRecordInternal().setPackageName(caller).setUuid(UUID.randomUUID()).setLastModifiedTime(System.currentTimeMillis()).toExternalRecord() as Record
        }
        store.addAll(kept)
        records.forEachIndexed { i, r -> r.metadata.setId(kept[i].metadata.id) }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    protected fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        // A request by record ids fails this cast with a ClassCastException, though the platform's
        // manager also reads by ids.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val found = held(filters.timeRangeFilter, filters.dataOrigins) { request.recordType.isInstance(it) }.map { it.first }
            .sortedBy { start(it) }.let { if (filters.isAscending) it else it.reversed() }
        // The page token is a plain offset into the sorted matches, 0 when unset, where the
        // platform's token is opaque. For example, with 5 matches and a page size of 2, token 2
        // returns the third and fourth records and next token 4.
        val from = maxOf(filters.pageToken, 0L).toInt()
        val next = from + filters.pageSize
        @Suppress("UNCHECKED_CAST")
        val page = found.drop(from).take(filters.pageSize) as List<T>
        executor.execute { callback.onResult(ReadRecordsResponse(page, if (next < found.size) next.toLong() else -1L)) }
    }

    @Implementation
    protected fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        val results = results(request.aggregationTypes, request.timeRangeFilter, request.dataOriginsFilters)
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    @Implementation
    protected fun <T> aggregateGroupByPeriod(request: AggregateRecordsRequest<T>, period: Period, executor: Executor,
                                             callback: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>) {
        val range = request.timeRangeFilter as LocalTimeRangeFilter
        val buckets = ArrayList<AggregateRecordsGroupedByPeriodResponse<T>>()
        var from = range.startTime!!
        while (from < range.endTime!!) {
            val to = minOf(from.plus(period), range.endTime!!)
            val window = LocalTimeRangeFilter.Builder().setStartTime(from).setEndTime(to).build()
            buckets.add(AggregateRecordsGroupedByPeriodResponse(from, to, results(request.aggregationTypes, window, request.dataOriginsFilters)))
            from = to
        }
        executor.execute { callback.onResult(buckets) }
    }

    private fun start(r: Record) = (r as? IntervalRecord)?.startTime ?: (r as InstantRecord).time
    private fun offset(r: Record) = (r as? IntervalRecord)?.startZoneOffset ?: (r as InstantRecord).zoneOffset

    /** The filter's bounds as instants; local times are read in the record's own offset. */
    private fun bounds(filter: TimeRangeFilter?, offset: ZoneOffset): Pair<Instant, Instant> = when (filter) {
        is LocalTimeRangeFilter -> (filter.startTime ?: LocalDateTime.MIN).toInstant(offset) to (filter.endTime ?: LocalDateTime.MAX).toInstant(offset)
        is TimeInstantRangeFilter -> (filter.startTime ?: Instant.MIN) to (filter.endTime ?: Instant.MAX)
        else -> Instant.MIN to Instant.MAX
    }

    /** Held records that are [wanted], from [origins] (all when empty) and in [filter], each with the share of it inside. */
    private fun held(filter: TimeRangeFilter?, origins: Set<DataOrigin>, wanted: (Record) -> Boolean): List<Pair<Record, Double>> =
        store.filter { r -> wanted(r) && (origins.isEmpty() || origins.any { it.packageName == r.metadata.dataOrigin.packageName }) }
            .map { r ->
                val (a, b) = bounds(filter, offset(r))
                r to when (r) {
                    is IntervalRecord -> (minOf(b, r.endTime).toEpochMilli() - maxOf(a, r.startTime).toEpochMilli()).coerceAtLeast(0) /
                        (r.endTime.toEpochMilli() - r.startTime.toEpochMilli()).toDouble()
                    else -> if (start(r) >= a && start(r) < b) 1.0 else 0.0
                }
            }.filter { it.second > 0 }

    /** Each aggregation type's result over the held records, keyed by its id; types with no data are left out. */
    private fun results(types: Set<AggregationType<*>>, filter: TimeRangeFilter?, origins: Set<DataOrigin>): Map<Int, AggregateResult<*>> {
        val out = HashMap<Int, AggregateResult<*>>()
        for (type in types) {
            val records = held(filter, origins) { it.recordType in type.applicableRecordTypeIds }
            // Only steps, distance and heart rate records yield values here, so any other
            // aggregation type gets no values and is left out of the map, unlike the platform,
            // which aggregates many more record types.
            val values = records.flatMap { (r, share) ->
                when (r) {
                    is StepsRecord -> listOf(r.count * share)
                    is DistanceRecord -> listOf(r.distance.inMeters * share)
                    is HeartRateRecord -> bounds(filter, r.startZoneOffset).let { (a, b) ->
                        r.samples.filter { it.time >= a && it.time < b }.map { it.beatsPerMinute.toDouble() } }
                    else -> emptyList()
                }
            }
            if (values.isEmpty()) continue
            val value = when (type.aggregateOperationType) {
                AggregationType.SUM -> values.sum()
                AggregationType.MAX -> values.max()
                AggregationType.MIN -> values.min()
                AggregationType.AVG -> values.average()
                else -> continue
            }
            val result: Any = if (type.aggregateResultClass == Length::class.java) Length.fromMeters(value) else Math.round(value)
            out[type.aggregationTypeIdentifier] = AggregateResult(result).setZoneOffset(offset(records.first().first))
                .setDataOrigins(records.map { it.first.metadata.dataOrigin.packageName }.distinct())
        }
        return out
    }
}
