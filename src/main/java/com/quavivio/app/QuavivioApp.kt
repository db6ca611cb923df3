/*
 * Gives WorkManager a configuration built with Builder defaults through Configuration.Provider.
 */
package com.quavivio.app

import android.app.Application
import androidx.work.Configuration

// WorkManager starts on demand, at the first WorkManager.getInstance.
class QuavivioApp : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
