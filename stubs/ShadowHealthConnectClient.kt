// Stand-in for Health Connect, which these machines lack: a Robolectric shadow of
// HealthConnectClient.Companion whose client is connect-testing's fake, and the permission screen.
package stubs

import android.app.Activity
import android.content.*
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    // Always reports SDK_AVAILABLE and ignores both arguments, whereas the real call reports
    // whether the Health Connect provider is installed and usable.
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String) = HealthConnectClient.SDK_AVAILABLE

    // Returns the shared fake whatever the arguments.
    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String) = fake

    companion object {
        lateinit var permissions: FakePermissionController
        lateinit var fake: FakeHealthConnectClient

        // Empties Health Connect, whose state the sandbox keeps between tests.
        fun reset() {
            permissions = FakePermissionController(false)
            fake = FakeHealthConnectClient(permissionController = permissions)
        }

        /** Grants what the activity asked Health Connect for, and answers as the screen does. */
        fun answerPermissionScreen(activity: Activity) {
            val request = shadowOf(activity).nextStartedActivityForResult ?: return
            val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") ?: return
            permissions.grantPermissions(names.toSet())
            val answer = Intent().putExtras(request.intent)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        }
    }
}
