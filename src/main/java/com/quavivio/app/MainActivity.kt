/*
 * Lets the user grant Health Connect read permissions, shows which data groups are granted, runs
 * manual syncs and schedules a background sync every 12 hours. onCreate registers the permission
 * launcher, binds the views and wires the buttons, then triggers a status check that onResume
 * repeats. checkAndUpdateStatus queries HealthConnectSync on the IO dispatcher and applies the
 * result on the main thread. When background reads are allowed, it also enqueues the periodic
 * SyncWorker. The two sync buttons run HealthConnectSync off the main thread and show its result
 * string.
 */
package com.quavivio.app

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var permDetailText: TextView
    private lateinit var lastSyncText: TextView
    private lateinit var syncTodayButton: Button
    private lateinit var syncAllButton: Button
    private lateinit var permButton: Button
    private lateinit var permLauncher: ActivityResultLauncher<Set<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // registerForActivityResult has to run before the activity is started, which is why it is
        // called in onCreate. The callback only runs later, after statusText has been assigned
        // below, so the early registration is not a problem.
        permLauncher = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted ->
            statusText.text = "Returned from Health Connect: ${granted.size} permissions granted"
            // The result only covers this one request, so the stored grants are queried again to
            // update the detail text, the buttons and the schedule.
            checkAndUpdateStatus()
        }

        statusText = findViewById(R.id.status_text)
        permDetailText = findViewById(R.id.perm_detail_text)
        lastSyncText = findViewById(R.id.last_sync_text)
        syncTodayButton = findViewById(R.id.sync_today_button)
        syncAllButton = findViewById(R.id.sync_all_button)
        permButton = findViewById(R.id.perm_button)

        syncTodayButton.setOnClickListener { doSyncRecent() }
        syncAllButton.setOnClickListener { doSyncAll() }
        permButton.setOnClickListener { requestHealthPermissions() }

        // On first launch onResume follows and calls this again, so the status check runs twice.
        checkAndUpdateStatus()
    }

    override fun onResume() {
        super.onResume()
        // Refresh permission status whenever the activity comes back to the foreground.
        checkAndUpdateStatus()
    }

    private fun requestHealthPermissions() {
        try {
            // The SDK status picks one of three paths: open the permission request, ask for an
            // install or update, or report that Health Connect is unavailable.
            when (HealthConnectClient.getSdkStatus(this)) {
                HealthConnectClient.SDK_AVAILABLE -> {
                    // Also request background read when it is available
                    val permissions =
                        if (HealthConnectClient.getOrCreate(this).features.getFeatureStatus(
                                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
                            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
                        ) {
                            // Adding an element to a Set gives a new set. The background
                            // permission is requested only when the feature reports itself
                            // available.
                            ALL_PERMISSIONS + BACKGROUND_READ_PERMISSION
                        } else {
                            ALL_PERMISSIONS
                        }
                    // Opens the Health Connect permission screen. What the user picks comes back
                    // to the callback registered in onCreate.
                    permLauncher.launch(permissions)
                }
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                    statusText.text =
                        "Health Connect needs to be installed or updated. Open Health Connect, update it, then retry."
                }
                else -> {
                    statusText.text = "Health Connect is not available on this device."
                }
            }
        } catch (e: Exception) {
            // Covers any exception thrown while checking the SDK, the features or launching, and
            // shows its class and message instead of crashing.
            statusText.text =
                "Could not open Health Connect permissions: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    private fun checkAndUpdateStatus() {
        // The permission queries run on IO, and the views are only touched inside the
        // withContext(Dispatchers.Main) block below.
        lifecycleScope.launch(Dispatchers.IO) {
            val sync = HealthConnectSync(this@MainActivity)
            val granted = sync.grantedPermissionCount()
            val canBg = sync.canBackgroundSync()

            // Build detail summary
            val details = buildString {
                append("Granted: ")
                // Each label is added when hasPermissions returns true for its set. If no group
                // qualifies, the text reads "Granted: none".
                val hasAggregate = sync.hasPermissions(AGGREGATE_PERMISSIONS)
                val hasBody = sync.hasPermissions(BODY_PERMISSIONS)
                val hasVitals = sync.hasPermissions(VITALS_PERMISSIONS)
                val hasNutrition = sync.hasPermissions(NUTRITION_PERMISSIONS)
                val hasHeartRate = sync.hasPermissions(setOf(HealthPermission.getReadPermission(HeartRateRecord::class)))
                val hasSleep = sync.hasPermissions(setOf(HealthPermission.getReadPermission(SleepSessionRecord::class)))
                val hasExercise = sync.hasPermissions(setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class)))
                val parts = mutableListOf<String>()
                if (hasAggregate) parts += "Steps/Dist/Cal"
                if (hasHeartRate) parts += "HR"
                if (hasSleep) parts += "Sleep"
                if (hasExercise) parts += "Exercise"
                if (hasBody) parts += "Weight/BF/Height"
                if (hasVitals) parts += "Vitals"
                if (hasNutrition) parts += "Nutrition/Hydr"
                if (parts.isEmpty()) parts += "none"
                append(parts.joinToString(", "))
            }

            withContext(Dispatchers.Main) {
                // Any positive count enables both sync buttons. With zero they are disabled, so
                // the user can only open the permission screen.
                if (granted > 0) {
                    statusText.text = if (canBg) {
                        // This runs on every status refresh, including each onResume, while
                        // background reads are allowed. The CANCEL_AND_REENQUEUE policy then
                        // replaces the job, so the 12-hour cycle restarts from a new initial
                        // delay.
                        scheduleDailySync()
                        "✅ Connected — $granted permissions granted. Daily auto-sync enabled."
                    } else {
                        "✅ Connected — $granted permissions granted."
                    }
                    permDetailText.text = details
                    syncTodayButton.isEnabled = true
                    syncAllButton.isEnabled = true
                    permButton.text = "Review Permissions"
                } else {
                    statusText.text = "⚠️ Tap 'Review Permissions' to open Health Connect"
                    permDetailText.text = details
                    syncTodayButton.isEnabled = false
                    syncAllButton.isEnabled = false
                    permButton.text = "Review Permissions"
                }
            }
        }
    }

    private fun doSyncRecent() {
        // Both buttons are disabled so a second sync cannot start while one is running. They are
        // re-enabled on the main thread once the result arrives.
        syncTodayButton.isEnabled = false
        syncAllButton.isEnabled = false
        statusText.text = "Syncing last 48 hours..."
        lastSyncText.text = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val result = HealthConnectSync(this@MainActivity).syncRecent()
            withContext(Dispatchers.Main) {
                lastSyncText.text = result
                statusText.text = "✅ Recent sync done"
                syncTodayButton.isEnabled = true
                syncAllButton.isEnabled = true
            }
        }
    }

    private fun doSyncAll() {
        syncTodayButton.isEnabled = false
        syncAllButton.isEnabled = false
        statusText.text = "Importing last 7 days (retries on DNS hiccups)..."
        lastSyncText.text = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val result = HealthConnectSync(this@MainActivity).syncLastWeek()
            withContext(Dispatchers.Main) {
                lastSyncText.text = result
                statusText.text = "✅ Last 7 days import done"
                syncTodayButton.isEnabled = true
                syncAllButton.isEnabled = true
            }
        }
    }

    private fun scheduleDailySync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Schedule a 12-hour periodic job whose first run aims for 10am or 10pm.
        val now = LocalDateTime.now()
        // Both anchors are on today's local date, with seconds and nanoseconds zeroed.
        val today10am = now.withHour(10).withMinute(0).withSecond(0).withNano(0)
        val today10pm = now.withHour(22).withMinute(0).withSecond(0).withNano(0)

        // Pick the next scheduled anchor strictly in the future.
        var nextAnchor = today10am
        // Worked example: at 14:30, 10:00 has passed and 22:00 has not, so the anchor is 22:00 and
        // the delay is 450 minutes. At 23:15, the anchor becomes 10:00 tomorrow and the delay is
        // 645 minutes. At exactly 10:00, the >= check moves the anchor to 22:00.
        if (now >= nextAnchor) {
            nextAnchor = today10pm
            if (now >= nextAnchor) {
                nextAnchor = today10am.plusDays(1)
            }
        }

        // toMinutes truncates toward zero, so 21:59:30 would give 0. coerceAtLeast raises that to
        // 1 minute.
        val initialDelayMinutes = Duration.between(now, nextAnchor)
            .toMinutes()
            .coerceAtLeast(1L)

        // After the initial delay the job repeats every 12 hours, but only while a network
        // connection is present. WorkManager may shift the exact run times.
        val workRequest = PeriodicWorkRequestBuilder<SyncWorker>(
            12, TimeUnit.HOURS
        )
            .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        val wm = WorkManager.getInstance(this)
        // Cancel the old daily job before enqueueing the 12h schedule.
        wm.cancelUniqueWork("health_daily_sync")
        // The unique name keeps a single instance of this schedule, and CANCEL_AND_REENQUEUE swaps
        // in the newly built request each time.
        wm.enqueueUniquePeriodicWork(
            "health_12h_sync",
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            workRequest
        )
    }
}
