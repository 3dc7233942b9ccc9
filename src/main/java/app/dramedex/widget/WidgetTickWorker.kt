/*
 * Runs one periodic tick: it advances the stored line memory and redraws all widgets only when the
 * visible line changed. A change shows a brief blink pose before settling back to idle with the
 * new line.
 */
package app.dramedex.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * One content pass per scheduled tick.
 */
class WidgetTickWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val app = applicationContext
        // With no widgets placed, the memory is not advanced, and success keeps the periodic
        // schedule running.
        if (WidgetRenderer.ids(app).isEmpty()) return Result.success()

        if (WidgetStore.advance(app, fromApp = false)) {
            // The line changed: blink briefly, then show the idle pose with the new line.
            WidgetRenderer.updateAll(app, "blink")
            // The pause gives the blink frame about 140 ms on screen; an interrupt just shortens
            // it.
            try { Thread.sleep(140) } catch (_: InterruptedException) {}
            WidgetRenderer.updateAll(app)
        }
        // When the line did not change, redraw nothing.
        return Result.success()
    }
}
