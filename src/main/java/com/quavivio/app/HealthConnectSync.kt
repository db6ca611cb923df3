/*
 * Reads each Health Connect record type whose read permission is granted over a recent window and
 * POSTs them as one JSON batch to the sync_url resource, returning a status line. The client is
 * created lazily and is null when Health Connect is unavailable, so permission checks then see
 * nothing granted and sync reports failure. syncRecent and syncLastWeek differ only in window
 * length and in how often an unknown host is retried.
 */
package com.quavivio.app

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.*
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass

private fun readPermissions(types: List<KClass<out Record>>) = types.map { HealthPermission.getReadPermission(it) }.toSet()

/**
 * The permission sets below slice this list by index, so inserting or moving an entry changes
 * them; HeartRate, Sleep and Exercise appear only in ALL_PERMISSIONS.
 */
private val RECORD_TYPES = listOf(
    StepsRecord::class, DistanceRecord::class, TotalCaloriesBurnedRecord::class,
    HeartRateRecord::class, SleepSessionRecord::class, ExerciseSessionRecord::class,
    WeightRecord::class, BodyFatRecord::class, HeightRecord::class,
    BloodPressureRecord::class, OxygenSaturationRecord::class, RestingHeartRateRecord::class,
    NutritionRecord::class, HydrationRecord::class,
)

val AGGREGATE_PERMISSIONS = readPermissions(RECORD_TYPES.subList(0, 3))
val BODY_PERMISSIONS = readPermissions(RECORD_TYPES.subList(6, 9))
val VITALS_PERMISSIONS = readPermissions(RECORD_TYPES.subList(9, 12))
val NUTRITION_PERMISSIONS = readPermissions(RECORD_TYPES.subList(12, 14))
val ALL_PERMISSIONS = readPermissions(RECORD_TYPES)
val BACKGROUND_READ_PERMISSION = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND

class HealthConnectSync(private val context: Context) {
    /**
     * Computed once per instance, and lazy caches the null too, so an instance built while Health
     * Connect is unavailable never picks it up later.
     */
    private val client by lazy {
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) null
        else HealthConnectClient.getOrCreate(context)
    }

    private suspend fun granted() = client?.permissionController?.getGrantedPermissions() ?: emptySet()

    /**
     * At most 15: the 14 read permissions plus the background one; any other grant is ignored.
     */
    suspend fun grantedPermissionCount() = granted().count { it in ALL_PERMISSIONS || it == BACKGROUND_READ_PERMISSION }

    suspend fun canBackgroundSync() = BACKGROUND_READ_PERMISSION in granted()

    /**
     * With no client nothing is granted, so this is false for any non-empty set yet true for an
     * empty one.
     */
    suspend fun hasPermissions(permissions: Set<String>) = granted().containsAll(permissions)

    suspend fun syncRecent() = sync(Duration.ofHours(48), "last 48 hours", attempts = 1)

    suspend fun syncLastWeek() = sync(Duration.ofDays(7), "last 7 days", attempts = 3)

    // Returns the line the screen shows, and never throws.
    private suspend fun sync(window: Duration, label: String, attempts: Int): String {
        val client = client ?: return "Sync failed: Health Connect is not available"
        return try {
            val granted = granted()
            val end = Instant.now()
            val records = mutableListOf<Record>()
            for (type in RECORD_TYPES.filter { HealthPermission.getReadPermission(it) in granted }) {
                var request = ReadRecordsRequest(type, TimeRangeFilter.between(end - window, end))
                do {
                    val response = client.readRecords(request)
                    records += response.records
                    // Keeps the type and the same time range and adds the page token; the loop
                    // ends on the first response without a token.
                    request = ReadRecordsRequest(type, request.timeRangeFilter, pageToken = response.pageToken)
                } while (response.pageToken != null)
            }
            // Each record goes as Health Connect prints it.
            val json = records.map { JSONObject().put("type", it::class.simpleName).put("id", it.metadata.id).put("record", "$it") }
            val code = post(JSONObject().put("records", JSONArray(json)).toString(), attempts)
            // E.g. two StepsRecord and one WeightRecord give {Steps=2, Weight=1}.
            val counts = records.groupingBy { it::class.simpleName!!.removeSuffix("Record") }.eachCount()
            if (code in 200..299) "Sent ${records.size} records $counts for the $label" else "Sync failed: HTTP $code"
        } catch (e: Exception) {
            "Sync failed: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Retries only UnknownHostException, one second apart; the final send is outside the loop, so
     * its failure reaches sync's catch. attempts = 3 allows three sends, attempts = 1 just one.
     * HTTP error codes are returned, not retried.
     */
    private suspend fun post(body: String, attempts: Int): Int {
        repeat(attempts - 1) {
            try {
                return send(body)
            } catch (e: UnknownHostException) {
                delay(1000)
            }
        }
        return send(body)
    }

    private fun send(body: String) = (URL(context.getString(R.string.sync_url)).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.toByteArray()) }
        responseCode.also { disconnect() }
    }
}
