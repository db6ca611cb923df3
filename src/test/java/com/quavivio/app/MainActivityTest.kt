/*
 * Launches MainActivity through runApp and checks the screen text and which record ids reached the
 * local SyncServer. JUnit builds a new instance per test, so each test gets its own server and a
 * freshly seeded fake Health Connect. The seeded ids, in order, are steps 1 h old, resting heart
 * rate 1 h old, weight 3 days old and steps 8 days old.
 */
package com.quavivio.app

import androidx.health.connect.client.permission.HealthPermission.Companion.getReadPermission
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.work.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import stubs.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = SyncServer()
    private val ids = seedRecords()

    @After
    fun stopServer() = server.close()

    // Resting heart rate is not granted: its record is never sent.
    private fun assertSyncSends(button: String, done: String, vararg seeded: Int) {
        // Without resting heart rate, the 48-hour window sends only ids[0] and the 7-day window
        // sends ids[0] and ids[2]; the 8-day-old steps fall outside both.
        ShadowHealthConnectClient.permissions.grantPermissions(ALL_PERMISSIONS - getReadPermission(RestingHeartRateRecord::class))
        // Index 1 is the screen after the tap, and its first line is the status.
        assertEquals(done, runApp(button)[1].lines()[0])
        assertEquals(seeded.map { ids[it] }.toSet(), server.records.keys)
    }

    @Test
    fun withNothingGrantedTheStatusAsksForPermissionsAndSyncIsOff() = assertEquals("⚠️ Tap 'Review Permissions' to open " +
        "Health Connect\nGranted: none\nReview Permissions on\nSync last 48 hours off\nImport last 7 days off\n", runApp()[0])

    @Test
    fun reviewPermissionsGrantsWhatItAsksForAndEnablesSync() = assertEquals("✅ Connected — 14 permissions granted.\n" +
        "Granted: Steps/Dist/Cal, HR, Sleep, Exercise, Weight/BF/Height, Vitals, Nutrition/Hydr\nReview Permissions on\n" +
        "Sync last 48 hours on\nImport last 7 days on\n", runApp("perm_button")[1])

    @Test
    fun syncSendsTheGrantedRecordsOfTheLast48Hours() = assertSyncSends("sync_today_button", "✅ Recent sync done", 0)

    @Test
    fun importSendsTheGrantedRecordsOfTheLast7Days() = assertSyncSends("sync_all_button", "✅ Last 7 days import done", 0, 2)

    @Test
    fun backgroundReadSchedulesTheTwiceDailySyncWhoseWorkerSendsTheLast48Hours() {
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        ShadowHealthConnectClient.permissions.grantPermissions(ALL_PERMISSIONS + BACKGROUND_READ_PERMISSION)
        runApp()
        assertEquals("[ENQUEUED]", "${work.getWorkInfosForUniqueWork("health_12h_sync").get().map { it.state }}")
        work.enqueue(OneTimeWorkRequest.from(SyncWorker::class.java))
        // Polls up to 100 times, 50 ms apart, idling the main looper until the worker's POST
        // arrives.
        repeat(100) { if (server.records.isEmpty()) { ShadowLooper.idleMainLooper(); Thread.sleep(50) } }
        // With every permission granted, the 1-hour-old resting heart rate is sent along with the
        // steps.
        assertEquals(setOf(ids[0], ids[1]), server.records.keys)
    }
}
