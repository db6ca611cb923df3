/*
 * Background job that runs the 48-hour sync once and reports success whatever status line it
 * returns.
 */
package com.quavivio.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        HealthConnectSync(applicationContext).syncRecent()
        return Result.success()
    }
}
