/*
 * Keeps one WorkManager periodic job that runs WidgetTickWorker roughly hourly. ensure is safe to
 * call repeatedly, and cancel removes the job by the same unique name.
 */
package app.dramedex.widget

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the hourly widget tick (20-minute flex) as unique periodic work.
 */
object WidgetScheduler {
    private const val NAME = "dramedex-widget-lines"

    fun ensure(ctx: Context) {
        try {
            // Period of one hour with a 20-minute flex, so each run may fall anywhere in the last
            // 20 minutes of its hour.
            val req = PeriodicWorkRequest.Builder(WidgetTickWorker::class.java, 1, TimeUnit.HOURS, 20, TimeUnit.MINUTES).build()
            // KEEP leaves an existing schedule untouched, so calling ensure again never resets its
            // timing.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        } catch (_: Exception) {}
    }

    fun cancel(ctx: Context) {
        try { WorkManager.getInstance(ctx).cancelUniqueWork(NAME) } catch (_: Exception) {}
    }
}
