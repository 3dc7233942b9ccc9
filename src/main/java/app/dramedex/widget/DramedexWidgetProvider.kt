/*
 * Reacts to widget lifecycle broadcasts and one custom tap action. Update broadcasts paint each
 * given id idle, while enable and disable start or cancel the scheduler. A tap is checked against
 * the stored mode, turned into a reaction from a tap counter and a random pick, then played as
 * delayed main-looper posts while goAsync keeps the broadcast open.
 */
package app.dramedex.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlin.random.Random

/**
 * Home-screen pet widget. Updates redraw every widget in its idle pose and keep the scheduler
 * running; a poke broadcast plays a short multi-step reaction on the tapped widget. The reaction
 * steps run on the main thread and are generation-checked, so a fresh tap cancels an in-flight
 * reaction instead of queueing on top of it.
 */
class DramedexWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Runs once per update broadcast, not once per widget id.
        WidgetStore.advance(ctx, false)
        for (id in ids) WidgetRenderer.update(ctx, mgr, id, WidgetLogic.POSE_IDLE, false)
        WidgetScheduler.ensure(ctx)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle?) {
        // A resize only repaints this one widget; store and scheduler are untouched.
        WidgetRenderer.update(ctx, mgr, id, WidgetLogic.POSE_IDLE, false)
    }

    override fun onEnabled(ctx: Context) = WidgetScheduler.ensure(ctx)

    override fun onDisabled(ctx: Context) = WidgetScheduler.cancel(ctx)

    override fun onReceive(ctx: Context, intent: Intent) {
        // Other actions go to the base class, which dispatches them to onUpdate, onEnabled and the
        // rest.
        if (intent.action != WidgetRenderer.ACTION_POKE) {
            super.onReceive(ctx, intent); return
        }
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return

        // Read the stored state first; only modes that react to taps go on.
        val synced = WidgetStore.synced(ctx)
        if (!WidgetLogic.tapReacts(WidgetLogic.mode(synced.input, System.currentTimeMillis()))) return
        // The application context is kept because the delayed posts run after onReceive returns.
        val appCtx = ctx.applicationContext
        // Random.nextInt(8) yields 0 to 7.
        val reaction = WidgetLogic.reaction(
            WidgetStore.nextTap(ctx),
            Random.nextInt(8),
        )
        play(appCtx, id, reaction, goAsync())
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /** Per-widget generation, so a new tap supersedes an in-flight reaction. */
        private val generation = HashMap<Int, Int>()

        /**
         * Play a reaction on the main thread: post each step's pose with its delay, then return to
         * idle. A fresh tap bumps the generation, so any steps still queued from the previous
         * reaction become no-ops.
         */
        private fun play(ctx: Context, id: Int, reaction: WidgetLogic.Reaction, pending: BroadcastReceiver.PendingResult) {
            // The first tap on a widget makes gen 1, and a second makes it 2, so posts still
            // holding 1 skip their redraw.
            val gen = (generation[id] ?: 0) + 1
            generation[id] = gen
            val mgr = AppWidgetManager.getInstance(ctx)
            // Offsets add up: steps of 300 and 500 ms post at 0 and 300, and idle posts at 800.
            var at = 0L
            for (step in WidgetLogic.steps(reaction)) {
                main.postDelayed({
                    if (generation[id] == gen) WidgetRenderer.update(ctx, mgr, id, step.pose, step.tickleLine)
                }, at)
                at += step.ms
            }
            // After the reaction, drop back to idle and hand the broadcast back to the OS.
            main.postDelayed({
                if (generation[id] == gen) WidgetRenderer.update(ctx, mgr, id, WidgetLogic.POSE_IDLE, false)
                // Runs even when superseded, so every tap's pending result is finished once.
                try { pending.finish() } catch (_: Exception) {}
            }, at)
        }
    }
}
