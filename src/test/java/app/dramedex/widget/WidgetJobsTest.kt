/*
 * Runs the home-screen widget end to end under Robolectric. It covers widgets placed through the
 * AppWidgetManager shadow, the DramedexWidget plugin calls, taps and broadcasts sent to
 * DramedexWidgetProvider, and the unique work named dramedex-widget-lines with WidgetTickWorker.
 * State passes through WidgetStore's synced snapshot and memory, the dramedex_widget preferences
 * and the saved frames, and tests read it back from the views the shadow holds. Time-dependent
 * choices are pinned by moving the default time zone, which the After hook restores. Pose
 * sequences are stepped with the main looper's idleFor.
 */
package app.dramedex.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.dramedex.MainActivity
import app.dramedex.R
import app.dramedex.awaitMain
import app.dramedex.call
import app.dramedex.error
import app.dramedex.startApp
import app.dramedex.startProcess
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(app)
    /**
     * The main looper, idled so that broadcasts and the widget's timed pose changes run.
     */
    private val main = shadowOf(Looper.getMainLooper())
    private val provider = ComponentName(app, DramedexWidgetProvider::class.java)
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Adds a widget of this provider with the small layout and returns its id.
     */
    private fun place() = shadowOf(mgr).createWidget(DramedexWidgetProvider::class.java, R.layout.widget_small)
    private fun view(id: Int) = shadowOf(mgr).getViewFor(id)
    /** A tap on the character, as the launcher delivers it. */
    private fun tap(id: Int) = view(id).findViewById<View>(R.id.widget_bloub)!!.performClick()
    private fun line(v: View) = v.findViewById<TextView>(R.id.widget_line)!!
    private fun pose(id: Int): String {
        // Reads the pose back from the resource id the image was created from, by finding the
        // entry in POSES that WidgetFrames.resId maps to it.
        val res = shadowOf(view(id).findViewById<ImageView>(R.id.widget_bloub)!!.drawable).createdFromResId
        return WidgetLogic.POSES.first { WidgetFrames.resId(it) == res }
    }
    /** The widget as a launcher shows it in a cell of this size (API 31+ picks among the sizes). */
    private fun shownAt(id: Int, size: SizeF): View =
        WidgetRenderer.build(app, id, mgr.getAppWidgetOptions(id), "idle", false).apply(app, FrameLayout(app), null, size)
    /**
     * Saves a snapshot with showTestName off and lastOpenAt set to now. The defaults are signed
     * in, not calm, light theme and slug quiz-1.
     */
    private fun synced(signedIn: Boolean = true, calm: Boolean = false, theme: String = "light", slug: String? = "quiz-1") =
        WidgetStore.saveSynced(app, WidgetStore.Synced(signedIn, calm, theme, slug, "Big Five", false, System.currentTimeMillis()))
    /**
     * single() fails unless exactly one work item exists under that unique name.
     */
    private fun uniqueWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("dramedex-widget-lines").get().single().state
    private fun broadcast(action: String, id: Int? = null) {
        app.sendBroadcast(Intent(action).setComponent(provider).apply { id?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } })
        main.idle()
    }
    /** Sets the local time to this hour, whenever the test runs. */
    private fun localHour(hour: Int) {
        val now = System.currentTimeMillis()
        // Gives the offset, kept within half a day either way, that puts the current time of day
        // at the given hour. Taking DAY_MS as a day: at 10:00 UTC, hour 23 gives 23h − 10h + 12h =
        // 25h, floorMod 24h = 1h, minus 12h = −11h, so the local time reads 23:00.
        val shift = Math.floorMod(hour * 3_600_000L - now % WidgetLogic.DAY_MS + WidgetLogic.DAY_MS / 2, WidgetLogic.DAY_MS) - WidgetLogic.DAY_MS / 2
        TimeZone.setDefault(SimpleTimeZone(shift.toInt(), "local"))
    }

    @Test
    fun syncStoresTheSnapshotRedrawsPlacedWidgetsAndKeepsTheTickScheduled() {
        val activity = startApp().get()
        val id = place()
        // At night only a refresh from the app replaces a line that left its set.
        localHour(23)
        // The stored line comes from MISSING, and the sync below is expected to replace it with
        // PLAYFUL[0].
        WidgetStore.saveMemory(app, WidgetLogic.Memory(line = WidgetLogic.MISSING[1]))
        val lastOpenAt = System.currentTimeMillis() - 1000
        val reply = activity.call(
            "DramedexWidget", "sync",
            JSONObject().put("signedIn", true).put("theme", "dark").put("showTestName", true).put("lastOpenAt", lastOpenAt)
                .put("test", JSONObject().put("slug", " quiz-1 ").put("title", " Big Five ")),
        )
        assertEquals(1, reply.getJSONObject("data").getInt("widgets"))
        assertEquals(WidgetStore.Synced(true, false, "dark", "quiz-1", "Big Five", true, lastOpenAt), WidgetStore.synced(app))
        assertEquals(WidgetLogic.PLAYFUL[0], WidgetStore.memory(app).line)
        assertEquals(WidgetLogic.PLAYFUL[0], line(view(id)).text.toString())
        // The line colour the dark theme gives.
        assertEquals(0xFFF2EEE9.toInt(), line(view(id)).currentTextColor)
        // With showTestName sent as true, the pill at a larger size shows the test title.
        val pill = shownAt(id, SizeF(250f, 110f)).findViewById<TextView>(R.id.widget_test_text)!!
        assertEquals("Big Five", pill.text.toString())
        // The sync also leaves the unique widget work enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork())

        // An unknown theme is stored as system. A blank slug clears both slug and title, even
        // though a title was given.
        activity.call("DramedexWidget", "sync", JSONObject().put("theme", "sepia").put("test", JSONObject().put("slug", " ").put("title", "T")))
        val blank = WidgetStore.synced(app)
        assertEquals("system", blank.theme)
        assertNull(blank.testSlug)
        assertNull(blank.testTitle)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun setFramesSavesDecodablePngsOfKnownPosesAndDrawsThem() {
        val activity = startApp().get()
        val id = place()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val encoded = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        // idle is sent as a data URL, wave as plain base64, pet as text that is not base64, and
        // blink as base64 of bytes that are no image. Only idle counts as saved.
        val frames = JSONObject().put("idle", "data:image/png;base64,$encoded").put("wave", encoded).put("pet", "%%%")
            .put("blink", Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP))
        val reply = activity.call("DramedexWidget", "setFrames", JSONObject().put("frames", frames))
        assertEquals(1, reply.getJSONObject("data").getInt("saved"))
        assertFalse(WidgetFrames.file(app, "blink").exists())
        // The saved 4-pixel-wide idle frame now draws on the placed widget, so setFrames also
        // redrew it.
        assertEquals(4, (view(id).findViewById<ImageView>(R.id.widget_bloub)!!.drawable as BitmapDrawable).bitmap.width)

        // With no frames object at all, the call is rejected.
        assertEquals("no frames", error(activity.call("DramedexWidget", "setFrames")))
    }

    @Test
    fun pinSupportFollowsTheLauncherAndCountCountsPlacedWidgets() {
        val activity = startApp().get()
        // isPinSupported follows the launcher setting, and requestPin reports unsupported or
        // requested to match.
        for (supported in listOf(false, true)) {
            shadowOf(mgr).setRequestPinAppWidgetSupported(supported)
            assertEquals(supported, activity.call("DramedexWidget", "isPinSupported").getJSONObject("data").getBoolean("supported"))
            assertEquals(
                if (supported) "requested" else "unsupported",
                activity.call("DramedexWidget", "requestPin").getJSONObject("data").getString("result"),
            )
        }
        // The launcher placed the pinned widget.
        place()
        assertEquals(2, activity.call("DramedexWidget", "count").getJSONObject("data").getInt("widgets"))
    }

    @Test
    fun placedWidgetShowsTheModeLinePalettePoseTestPillAndClickTargets() {
        synced()
        val id = place()
        val small = view(id)
        assertEquals(WidgetLogic.PLAYFUL[0], line(small).text.toString())
        // The line colour and card drawable of the light theme.
        assertEquals(0xFF26211A.toInt(), line(small).currentTextColor)
        assertEquals(R.drawable.widget_card_light, shadowOf(small.findViewById<View>(R.id.widget_card)!!.background).createdFromResId)
        assertEquals("idle", pose(id))
        // The small layout has no test pill at all.
        assertNull(small.findViewById(R.id.widget_test))
        // At both larger sizes the pill shows TEST_NEUTRAL because showTestName is off. Tapping it
        // opens MainActivity on a deep link built from the slug.
        for (size in listOf(SizeF(250f, 110f), SizeF(200f, 200f))) {
            val shown = shownAt(id, size)
            assertEquals(WidgetLogic.TEST_NEUTRAL, shown.findViewById<TextView>(R.id.widget_test_text)!!.text.toString())
            shown.findViewById<View>(R.id.widget_test)!!.performClick()
            val test = shadowOf(app).nextStartedActivity
            assertEquals("dramedex://test/quiz-1", test.dataString)
            assertEquals(MainActivity::class.java.name, test.component!!.className)
        }

        // Tapping the card opens the chat link. Tapping the character shows squish once the main
        // looper runs.
        small.findViewById<View>(R.id.widget_card)!!.performClick()
        assertEquals("dramedex://chat", shadowOf(app).nextStartedActivity.dataString)
        tap(id)
        main.idle()
        assertEquals("squish", pose(id))

        // Signed out: the test pill stays hidden on the larger sizes.
        synced(signedIn = false)
        // After updateAll redraws the signed-out snapshot, the pill is still in the larger layout
        // but GONE.
        WidgetRenderer.updateAll(app)
        assertEquals(View.GONE, shownAt(id, SizeF(250f, 110f)).findViewById<View>(R.id.widget_test)!!.visibility)
    }

    @Test
    fun anOptionsChangeRedrawsThatWidgetOnly() {
        synced()
        val id = place()
        val other = place()
        // Memory changes after both widgets are drawn. Only the widget named in the options
        // broadcast picks up PLAYFUL[2], and the other keeps PLAYFUL[0].
        WidgetStore.saveMemory(app, WidgetLogic.Memory(line = WidgetLogic.PLAYFUL[2]))
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()),
        )
        main.idle()
        assertEquals(WidgetLogic.PLAYFUL[2], line(view(id)).text.toString())
        assertEquals(WidgetLogic.PLAYFUL[0], line(view(other)).text.toString())
    }

    @Test
    fun aPokePlaysTheReactionAndANewerTapSupersedesIt() {
        synced()
        val id = place()
        val taps = app.getSharedPreferences("dramedex_widget", 0)
        // An odd tap count tickles unless the roll is rare (one in eight): tap until a tickle plays.
        var tickled = false
        while (!tickled) {
            // taps is reset to the same value before every try, so each loop faces the same
            // tickle-or-rare choice.
            taps.edit().putInt("taps", 1).commit()
            tap(id)
            main.idle()
            assertEquals("squish", pose(id))
            // One reaction's timeline: squish at once, the reaction pose at 140 ms, blink 1320 ms
            // later at 1460 ms, and idle at 1600 ms. The line reads TICKLE only during a tickle.
            main.idleFor(Duration.ofMillis(140))
            tickled = pose(id) == "tickle"
            assertEquals(if (tickled) WidgetLogic.TICKLE else WidgetLogic.PLAYFUL[0], line(view(id)).text.toString())
            if (!tickled) assertEquals("rare", pose(id))
            main.idleFor(Duration.ofMillis(1320))
            assertEquals("blink", pose(id))
            main.idleFor(Duration.ofMillis(140))
            assertEquals("idle", pose(id))
            assertEquals(WidgetLogic.PLAYFUL[0], line(view(id)).text.toString())
        }

        // The second tap comes 700 ms after the first. The pose is checked at 1500 ms, after the
        // first reaction's blink time, and again at 2500 ms, when it is back to idle.
        tap(id)
        main.idleFor(Duration.ofMillis(700))
        tap(id)
        main.idle()
        assertEquals("squish", pose(id))
        // The first reaction would blink at 1460 ms; the second one holds its pose until 2160 ms.
        main.idleFor(Duration.ofMillis(800))
        assertTrue(pose(id) in listOf("pet", "tickle", "rare"))
        main.idleFor(Duration.ofMillis(1000))
        assertEquals("idle", pose(id))
    }

    @Test
    fun calmModeIgnoresTaps() {
        // In calm mode a tap only opens the chat. A direct ACTION_POKE leaves the pose idle and
        // the tap count at zero.
        synced(calm = true)
        val id = place()
        tap(id)
        assertEquals("dramedex://chat", shadowOf(app).nextStartedActivity.dataString)
        broadcast(WidgetRenderer.ACTION_POKE, id)
        assertEquals("idle", pose(id))
        assertEquals(0, app.getSharedPreferences("dramedex_widget", 0).getInt("taps", 0))
    }

    @Test
    fun enablingTheFirstWidgetSchedulesTheTickAndDisablingTheLastCancelsIt() {
        // Starting the process is enough: the enabled broadcast enqueues the unique work, and the
        // disabled broadcast cancels it.
        startProcess()
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork())
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork())
    }

    @Test
    fun theTickRotatesTheLineOfPlacedWidgetsAndLeavesItAloneWithoutThem() {
        startProcess()
        localHour(12)
        synced()
        val due = WidgetLogic.Memory(line = WidgetLogic.PLAYFUL[0])
        WidgetStore.saveMemory(app, due)
        // Runs WidgetTickWorker once as a one-time request and idles the main looper until that
        // work has finished.
        fun tick() {
            val work = OneTimeWorkRequest.from(WidgetTickWorker::class.java)
            WorkManager.getInstance(app).enqueue(work)
            awaitMain { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state.isFinished }
        }
        // With no widget placed, the tick leaves memory exactly as it was saved.
        tick()
        assertEquals(due, WidgetStore.memory(app))

        val id = place()
        WidgetStore.saveMemory(app, due)
        tick()
        // With a widget placed, the midday tick moves the line on to PLAYFUL[1] and redraws the
        // widget with it.
        assertEquals(WidgetLogic.PLAYFUL[1], WidgetStore.memory(app).line)
        assertEquals(WidgetLogic.PLAYFUL[1], line(view(id)).text.toString())
    }
}
