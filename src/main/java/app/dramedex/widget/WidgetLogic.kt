/*
 * Makes the widget's pure decisions: its mode from sign-in, calm and days since the last open; the
 * line it shows and how fast that line rotates; and the pose animation for a tap. next is the main
 * entry point. It derives the mode, picks that mode's line set, and builds the new Memory through
 * changed and rotate. The caller supplies a Clock and keeps the returned Memory for the next call.
 * reaction picks a Reaction and steps turns it into timed pose frames.
 */
package app.dramedex.widget

/**
 * Pure decisions of the homescreen Bloub widget, kept Android-free.
 */
object WidgetLogic {

    enum class Mode { SIGNED_OUT, CALM, PLAYFUL, MISSING, LONG_AWAY }

    const val MAX_PLAYFUL_PER_DAY = 3
    /**
     * Four hours, i.e. 14,400,000 ms.
     */
    const val MIN_GAP_MS = 4L * 60 * 60 * 1000
    const val DAY_MS = 24L * 60 * 60 * 1000
    const val MISSING_AFTER_DAYS = 3
    const val LONG_AWAY_DAYS = 14
    /**
     * Minutes since midnight, so 1290; the quiet window wraps past midnight to QUIET_END (540).
     */
    const val QUIET_START = 21 * 60 + 30  // 21:30
    const val QUIET_END = 9 * 60          // 09:00

    // Fixed widget copy.
    const val TEST_NEUTRAL = "یه تست کوتاه برات دارم"
    const val CALM = "من همین‌جام."
    val PLAYFUL = listOf(
        "چه خبر؟ امروز چطوری؟",
        "کجایی؟ یه سر بهم بزن",
        "یه کم باهام حرف می‌زنی؟",
        "من اینجام، هر وقت خواستی",
        "امروز چی تو سرته؟",
    )
    val MISSING = listOf(
        "دلم برات تنگ شده",
        "چند روزه ندیدمت. خوبی؟",
        "هر وقت برگشتی، همین‌جام",
    )
    const val SIGNED_OUT = "بیا با هم آشنا بشیم"

    // Tap levers.
    const val TICKLE = "قلقلکم نده"
    const val POSE_IDLE = "idle"
    /**
     * save uses this list to decide which frame files it writes; resId maps the same names.
     */
    val POSES = listOf("idle", "blink", "tickle", "pet", "squish", "rare")

    data class Input(val signedIn: Boolean, val calm: Boolean, val lastOpenAt: Long)
    /**
     * localDay is only compared for equality, and minuteOfDay is only tested against the quiet
     * window.
     */
    data class Clock(val now: Long, val localDay: Long, val minuteOfDay: Int)

    /** Persisted widget memory: what's shown, pacing counters, and the active set's
     *  rotation cursor (the index of the last line served from it). */
    data class Memory(
        val line: String = "",
        val changesDay: Long = -1,
        val changesToday: Int = 0,
        val lastChangeAt: Long = 0,
        val lastChangeDay: Long = -1,
        val cursor: Int = -1,
    )

    /**
     * Integer division floors, e.g. a gap of 2.9 days gives 2; a lastOpenAt of 0 or less, or one
     * not before now, gives 0.
     */
    fun daysAway(lastOpenAt: Long, now: Long): Long =
        if (lastOpenAt <= 0 || now <= lastOpenAt) 0 else (now - lastOpenAt) / DAY_MS

    fun mode(input: Input, now: Long): Mode {
        if (!input.signedIn) return Mode.SIGNED_OUT
        if (input.calm) return Mode.CALM
        val d = daysAway(input.lastOpenAt, now)
        return when {
            // LONG_AWAY is tested first because any gap of 14 days or more also passes the MISSING
            // test.
            d >= LONG_AWAY_DAYS -> Mode.LONG_AWAY
            d >= MISSING_AFTER_DAYS -> Mode.MISSING
            else -> Mode.PLAYFUL
        }
    }

    fun linesFor(mode: Mode): List<String> = when (mode) {
        Mode.SIGNED_OUT -> listOf(SIGNED_OUT)
        Mode.CALM -> listOf(CALM)
        Mode.PLAYFUL -> PLAYFUL
        Mode.MISSING -> MISSING
        // LONG_AWAY reuses the last MISSING entry.
        Mode.LONG_AWAY -> listOf(MISSING.last()) // exactly one neutral line
    }

    /**
     * Whether the test button shows: only when there is a test and the mode is
     * playful or missing.
     */
    fun showsTest(mode: Mode, hasTest: Boolean): Boolean =
        hasTest && (mode == Mode.PLAYFUL || mode == Mode.MISSING)

    /** Tapping reacts in every mode except calm. */
    fun tapReacts(mode: Mode): Boolean = mode != Mode.CALM

    /**
     * Label for the test button: the trimmed title when the name may be shown and
     * isn't blank, otherwise the neutral line.
     */
    fun testLabel(title: String?, showName: Boolean): String =
        if (!showName || title.isNullOrBlank()) TEST_NEUTRAL
        else title.trim()

    /**
     * Decide the next widget state. `fromApp` = the refresh comes from the app; it
     * lets a line that left the active set be replaced during quiet hours, but never
     * rotates. Returns the new Memory (the same Memory when nothing should change).
     *
     * Rotation pacing on background refreshes outside quiet hours:
     *  - PLAYFUL: at most MAX_PLAYFUL_PER_DAY counted changes per local day, spaced
     *    at least MIN_GAP_MS apart.
     *  - MISSING: advances at most one message per local day.
     *  - CALM / SIGNED_OUT / LONG_AWAY: single fixed line, never rotates.
     *
     * Rotation walks the set by index, so the same message is never served twice in
     * a row.
     */
    fun next(
        input: Input,
        clock: Clock,
        mem: Memory,
        fromApp: Boolean = false,
    ): Memory {
        val mode = mode(input, clock.now)
        val lines = linesFor(mode)

        // Single-line modes never rotate.
        if (lines.size == 1 && (mode == Mode.CALM || mode == Mode.SIGNED_OUT)) {
            // Replacing the fixed line resets the cursor to 0 and doesn't count toward playful
            // pacing.
            return if (mem.line != lines[0]) changed(mem, clock, lines[0], 0, countForPacing = false)
            else mem
        }

        // The line is still valid only if the shown text is an exact member of the current mode's
        // set.
        val validCursor = mem.line in lines
        // First show (no line yet).
        if (mem.line.isEmpty()) {
            // An empty line always takes index 0 straight away, even during quiet hours.
            return changed(mem, clock, lines[0], 0, countForPacing = mode == Mode.PLAYFUL)
        }
        if (!validCursor) {
            // The shown line left the active set; don't swap it mid-night unless the app asked.
            if (fromApp || !isQuiet(clock.minuteOfDay)) {
                return changed(mem, clock, lines[0], 0, countForPacing = mode == Mode.PLAYFUL)
            }
            return mem
        }

        // Rotation happens only on background refreshes outside quiet hours.
        if (fromApp || isQuiet(clock.minuteOfDay)) return mem
        // This is how LONG_AWAY keeps its single line.
        if (lines.size == 1) return mem

        return when (mode) {
            Mode.PLAYFUL -> {
                // A count stored for an earlier day counts as 0, so the daily limit resets on a
                // new localDay.
                val countToday = if (mem.changesDay == clock.localDay) mem.changesToday else 0
                val sameDay = countToday >= MAX_PLAYFUL_PER_DAY
                // E.g. a change three hours earlier is too soon even when fewer than three changes
                // happened today.
                val tooSoon = clock.now - mem.lastChangeAt < MIN_GAP_MS
                if (sameDay || tooSoon) mem else rotate(mem, clock, lines, countForPacing = true)
            }
            Mode.MISSING -> {
                // lastChangeDay is set by every change, including a replacement after a mode
                // switch, so that day allows no MISSING rotation.
                if (mem.lastChangeDay == clock.localDay) mem
                else rotate(mem, clock, lines, countForPacing = false)
            }
            else -> mem
        }
    }

    /** Advance the cursor one step through the active set (wrapping). */
    private fun rotate(mem: Memory, clock: Clock, lines: List<String>, countForPacing: Boolean): Memory {
        // When next calls rotate, the line is always in the set; the cursor fallback only covers
        // other cases, where -1 leads to index 0.
        val from = lines.indexOf(mem.line).let { if (it >= 0) it else mem.cursor }
        // The extra modulo keeps the index non-negative; e.g. from=4 in the five-line playful set
        // wraps to 0.
        val nextIndex = ((from + 1) % lines.size + lines.size) % lines.size
        return changed(mem, clock, lines[nextIndex], nextIndex, countForPacing)
    }

    private fun changed(
        mem: Memory, clock: Clock, line: String, cursor: Int, countForPacing: Boolean,
    ): Memory {
        val sameDay = mem.changesDay == clock.localDay
        // E.g. two counted changes yesterday and a counted change now give 1, not 3.
        val nextToday = (if (sameDay) mem.changesToday else 0) + if (countForPacing) 1 else 0
        return Memory(
            line = line,
            changesDay = clock.localDay,
            changesToday = nextToday,
            lastChangeAt = clock.now,
            lastChangeDay = clock.localDay,
            cursor = cursor,
        )
    }

    /**
     * True from 1290 to 1439 and from 0 to 539, e.g. 22:00 (1320) and 08:59 (539) are quiet but
     * 09:00 (540) isn't.
     */
    fun isQuiet(minuteOfDay: Int): Boolean =
        minuteOfDay >= QUIET_START || minuteOfDay < QUIET_END

    /**
     * Tap reaction routing: rare when the roll is a multiple of 8, otherwise pet on
     * even tap counts and tickle on odd ones.
     */
    enum class Reaction { PET, TICKLE, RARE }
    /**
     * ms is how long the pose is held; tickleLine is set only on TICKLE steps, from its first
     * tickle frame onward.
     */
    data class Step(val pose: String, val ms: Long, val tickleLine: Boolean = false)

    fun reaction(tapCount: Int, roll: Int): Reaction = when {
        // floorMod maps negative rolls into 0..7, so -8 is also RARE; RARE is checked before the
        // tap count's parity.
        Math.floorMod(roll, 8) == 0 -> Reaction.RARE
        // A negative odd count gives -1 here, so it still falls to TICKLE.
        tapCount % 2 == 0 -> Reaction.PET
        else -> Reaction.TICKLE
    }

    /**
     * Every sequence starts with squish, ends with blink and lasts 1600 ms in total, e.g.
     * 140+1320+140 for PET and RARE.
     */
    fun steps(r: Reaction): List<Step> = when (r) {
        Reaction.TICKLE -> listOf(
            Step("squish", 140), Step("tickle", 520, tickleLine = true),
            Step("squish", 120, tickleLine = true), Step("tickle", 680, tickleLine = true),
            Step("blink", 140, tickleLine = true),
        )
        Reaction.PET -> listOf(Step("squish", 140), Step("pet", 1320), Step("blink", 140))
        Reaction.RARE -> listOf(Step("squish", 140), Step("rare", 1320), Step("blink", 140))
    }

}
