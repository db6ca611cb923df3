// The start: runs the app in Robolectric beside the stand-ins, with seedRecords in Health Connect,
// taps each view id of -Dtap and prints the screen before and after each tap.
package stubs

import android.os.Looper
import android.view.*
import android.widget.*
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata.Companion.manualEntry
import androidx.health.connect.client.units.Mass
import com.quavivio.app.*
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneOffset.UTC

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() = SyncServer().use {
        seedRecords()
        runApp(*System.getProperty("tap", "").split(',').filter { it.isNotEmpty() }.toTypedArray()).forEach { println("\n$it") }
    }
}

fun runApp(vararg taps: String): List<String> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val layout = activity.findViewById<View>(R.id.status_text).parent as ViewGroup
    val views = List(layout.childCount) { layout.getChildAt(it) as TextView }
    return (listOf("") + taps).map { id ->
        if (id.isNotEmpty()) {
            activity.findViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName)).performClick()
            ShadowHealthConnectClient.answerPermissionScreen(activity)
        }
        for (i in 1..600) {
            shadowOf(Looper.getMainLooper()).idle()
            val status = views[0].text
            if (i > 3 && views[1].text.isNotEmpty() && !status.endsWith("...") && !status.startsWith("Returned")) break
            Thread.sleep(50)
        }
        views.joinToString("\n") { "${it.text}" + if (it !is Button) "" else if (it.isEnabled) " on" else " off" }
    }
}

/** Empties Health Connect, then adds steps and resting heart rate 1 h old, weight 3 days and steps 8 days old. */
fun seedRecords(): List<String> = runBlocking {
    fun ago(hours: Long) = Instant.now().minusSeconds(hours * 3600)
    ShadowHealthConnectClient.reset()
    ShadowHealthConnectClient.fake.insertRecords(listOf(
        StepsRecord(ago(2), UTC, ago(1), UTC, 1200, manualEntry()),
        RestingHeartRateRecord(ago(1), UTC, 60, manualEntry()),
        WeightRecord(ago(72), UTC, Mass.kilograms(70.0), manualEntry()),
        StepsRecord(ago(193), UTC, ago(192), UTC, 800, manualEntry()),
    )).recordIdsList
}
