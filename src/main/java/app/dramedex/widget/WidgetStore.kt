/*
 * Persists the widget's state in one private SharedPreferences file: settings synced from the app,
 * the rotating-line memory, a tap counter and a frames version. synced and memory read with
 * defaults, and the save functions write asynchronously with apply. advance runs one locked read,
 * compute and write cycle through WidgetLogic.next using the local clock from clock().
 */
package app.dramedex.widget

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.TimeZone

/**
 * The widget's own small memory, kept in shared preferences.
 */
object WidgetStore {
    private const val PREFS = "dramedex_widget"

    data class Synced(
        val signedIn: Boolean,
        val calm: Boolean,
        val theme: String,
        val testSlug: String?,
        val testTitle: String?,
        val showTestName: Boolean,
        val lastOpenAt: Long,
    ) {
        /**
         * WidgetLogic only sees the sign-in, calm and last-open fields; theme and test details are
         * for rendering.
         */
        val input: WidgetLogic.Input get() = WidgetLogic.Input(signedIn, calm, lastOpenAt)
    }

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last-known synced state. Until the first save it is the widget's own defaults. */
    fun synced(ctx: Context): Synced = p(ctx).run {
        Synced(
            signedIn = getBoolean("signedIn", false),
            calm = getBoolean("calm", false),
            theme = getString("theme", "system") ?: "system",
            testSlug = getString("testSlug", null),
            testTitle = getString("testTitle", null),
            showTestName = getBoolean("showTestName", false),
            lastOpenAt = getLong("lastOpenAt", 0L),
        )
    }

    /**
     * A null testSlug or testTitle removes the key, so it reads back as null.
     */
    fun saveSynced(ctx: Context, s: Synced) = p(ctx).edit()
        .putBoolean("signedIn", s.signedIn).putBoolean("calm", s.calm).putString("theme", s.theme)
        .putString("testSlug", s.testSlug).putString("testTitle", s.testTitle)
        .putBoolean("showTestName", s.showTestName).putLong("lastOpenAt", s.lastOpenAt).apply()

    /**
     * Before the first save the line is empty, which the renderer replaces with the mode's first
     * line, and both day fields and the cursor read as -1.
     */
    fun memory(ctx: Context): WidgetLogic.Memory = p(ctx).run {
        WidgetLogic.Memory(
            line = getString("line", "") ?: "",
            changesDay = getLong("changesDay", -1L),
            changesToday = getInt("changesToday", 0),
            lastChangeAt = getLong("lastChangeAt", 0L),
            lastChangeDay = getLong("lastChangeDay", -1L),
            cursor = getInt("cursor", -1),
        )
    }

    fun saveMemory(ctx: Context, m: WidgetLogic.Memory) = p(ctx).edit()
        .putString("line", m.line).putLong("changesDay", m.changesDay).putInt("changesToday", m.changesToday)
        .putLong("lastChangeAt", m.lastChangeAt).putLong("lastChangeDay", m.lastChangeDay)
        .putInt("cursor", m.cursor).apply()

    /**
     * Returns the current tap count and stores it incremented by one.
     */
    fun nextTap(ctx: Context): Int {
        val pr = p(ctx)
        // The first call returns 0 and stores 1.
        val n = pr.getInt("taps", 0)
        pr.edit().putInt("taps", n + 1).apply()
        return n
    }

    fun framesVersion(ctx: Context): Int = p(ctx).getInt("framesVersion", 0)
    fun bumpFramesVersion(ctx: Context) = p(ctx).edit().putInt("framesVersion", framesVersion(ctx) + 1).apply()

    /** The given time with its local day number and local minute of the day. */
    fun clock(now: Long = System.currentTimeMillis()): WidgetLogic.Clock {
        val tz = TimeZone.getDefault()
        // floorDiv rounds down for instants before the epoch too. With a +03:30 offset (12,600,000
        // ms) and now = 86,400,000, the sum 99,000,000 divided by 86,400,000 gives local day 1.
        val localDay = Math.floorDiv(now + tz.getOffset(now), WidgetLogic.DAY_MS)
        val cal = Calendar.getInstance(tz).apply { timeInMillis = now }
        // Minute of the local day, for example 14:05 gives 14 * 60 + 5 = 845.
        return WidgetLogic.Clock(now, localDay, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE))
    }

    /** Advances the stored line memory by one tick and saves it if it changed.
     *  @return whether the line changed. */
    @Synchronized
    fun advance(ctx: Context, fromApp: Boolean): Boolean {
        // The object lock serialises the read, compute and write cycle, so two callers in this
        // process cannot both start from the same old memory.
        val before = memory(ctx)
        val next = WidgetLogic.next(synced(ctx).input, clock(), before, fromApp)
        // Data-class equality means an unchanged memory costs no write.
        if (next == before) return false
        saveMemory(ctx, next)
        // Counters may change and be saved while the line stays the same; that still returns
        // false.
        return next.line != before.line
    }
}
