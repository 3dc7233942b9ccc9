package app.dramedex.widget

import app.dramedex.widget.WidgetLogic.Clock
import app.dramedex.widget.WidgetLogic.Input
import app.dramedex.widget.WidgetLogic.MISSING
import app.dramedex.widget.WidgetLogic.Memory
import app.dramedex.widget.WidgetLogic.Mode
import app.dramedex.widget.WidgetLogic.PLAYFUL
import app.dramedex.widget.WidgetLogic.Reaction
import app.dramedex.widget.WidgetLogic.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetLogicTest {
    private val day = WidgetLogic.DAY_MS
    private val now = 100 * day
    private val noon = 12 * 60
    private val night = 23 * 60

    private fun away(days: Long, signedIn: Boolean = true, calm: Boolean = false) = Input(signedIn, calm, now - days * day)
    private fun clock(minute: Int = noon, at: Long = now) = Clock(at, at / day, minute)

    @Test
    fun modesFollowSignInCalmAndDaysAwayAndQuietHoursWrapMidnight() {
        assertEquals(Mode.SIGNED_OUT, WidgetLogic.mode(away(20, signedIn = false, calm = true), now))
        assertEquals(Mode.CALM, WidgetLogic.mode(away(20, calm = true), now))
        assertEquals(
            listOf(Mode.PLAYFUL, Mode.PLAYFUL, Mode.MISSING, Mode.MISSING, Mode.LONG_AWAY),
            listOf(-1L, 2L, 3L, 13L, 14L).map { WidgetLogic.mode(away(it), now) },
        )
        assertEquals(Mode.PLAYFUL, WidgetLogic.mode(Input(true, false, 0), now))
        assertEquals(listOf(true, true, false, false), listOf(21 * 60 + 30, 8 * 60 + 59, 9 * 60, 21 * 60 + 29).map(WidgetLogic::isQuiet))
    }

    @Test
    fun theTestPillAndTapsDependOnTheMode() {
        assertEquals(listOf(false, false, true, true, false), Mode.values().map { WidgetLogic.showsTest(it, hasTest = true) })
        assertFalse(WidgetLogic.showsTest(Mode.PLAYFUL, hasTest = false))
        assertEquals(listOf(true, false, true, true, true), Mode.values().map(WidgetLogic::tapReacts))
        assertEquals("Big Five", WidgetLogic.testLabel(" Big Five ", showName = true))
        assertEquals(WidgetLogic.TEST_NEUTRAL, WidgetLogic.testLabel("Big Five", showName = false))
        assertEquals(WidgetLogic.TEST_NEUTRAL, WidgetLogic.testLabel(" ", showName = true))
    }

    @Test
    fun theFirstShowTakesTheFirstLineEvenAtNight() {
        val first = next(away(0), clock(night), Memory())
        assertEquals(PLAYFUL[0], first.line)
        assertEquals(1, first.changesToday)
        assertEquals(MISSING[0], next(away(5), clock(night), Memory()).line)
    }

    @Test
    fun aLineThatLeftItsSetWaitsOutTheNightUnlessTheAppAsks() {
        val stale = Memory(line = PLAYFUL[2], changesDay = now / day, changesToday = 1, lastChangeAt = now - day)
        assertSame(stale, next(away(5), clock(night), stale))
        assertEquals(MISSING[0], next(away(5), clock(night), stale, fromApp = true).line)
        val replaced = next(away(5), clock(), stale)
        assertEquals(MISSING[0], replaced.line)
        assertEquals(1, replaced.changesToday)
    }

    @Test
    fun playfulRotatesOnBackgroundRefreshesAtMostThreeTimesADayFourHoursApart() {
        val shown = Memory(line = PLAYFUL[4], changesDay = now / day, changesToday = 2, lastChangeAt = now - WidgetLogic.MIN_GAP_MS, cursor = 4)
        assertSame(shown, next(away(0), clock(), shown, fromApp = true))
        assertSame(shown, next(away(0), clock(night), shown))
        val tooSoon = shown.copy(lastChangeAt = now - WidgetLogic.MIN_GAP_MS + 1)
        assertSame(tooSoon, next(away(0), clock(), tooSoon))

        val third = next(away(0), clock(), shown)
        assertEquals(Memory(PLAYFUL[0], now / day, 3, now, now / day, 0), third)
        val later = now + WidgetLogic.MIN_GAP_MS
        assertSame(third, next(away(0), Clock(later, now / day, noon), third))
        assertEquals(Memory(PLAYFUL[1], now / day + 1, 1, later, now / day + 1, 1), next(away(0), Clock(later, now / day + 1, noon), third))
    }

    @Test
    fun missingAdvancesOncePerLocalDayWithoutCounting() {
        val shown = Memory(line = MISSING[2], lastChangeAt = now, lastChangeDay = now / day)
        assertSame(shown, next(away(4), clock(), shown))
        val tomorrow = next(away(4), clock(at = now + day), shown)
        assertEquals(MISSING[0], tomorrow.line)
        assertEquals(0, tomorrow.changesToday)
    }

    @Test
    fun singleLineModesNeverRotate() {
        val calm = next(away(0, calm = true), clock(night), Memory(line = PLAYFUL[1], changesDay = now / day, changesToday = 2))
        assertEquals(Memory(WidgetLogic.CALM, now / day, 2, now, now / day, 0), calm)
        assertSame(calm, next(away(0, calm = true), clock(at = now + day), calm))
        assertEquals(WidgetLogic.SIGNED_OUT, next(away(0, signedIn = false), clock(), calm).line)
        val longAway = Memory(line = MISSING.last(), lastChangeDay = 0)
        assertSame(longAway, next(away(20), clock(), longAway))
    }

    @Test
    fun tapsPetOnEvenCountsTickleOnOddOnesAndRollRareAndEveryReactionLastsTheSame() {
        assertEquals(
            listOf(Reaction.PET, Reaction.TICKLE, Reaction.TICKLE, Reaction.RARE, Reaction.RARE),
            listOf(2 to 3, 3 to 7, -1 to 1, 3 to 16, 2 to -8).map { (taps, roll) -> WidgetLogic.reaction(taps, roll) },
        )
        for (r in Reaction.values()) {
            val steps = WidgetLogic.steps(r)
            assertEquals(1600L, steps.sumOf { it.ms })
            assertEquals("squish", steps.first().pose)
            assertEquals("blink", steps.last().pose)
            assertEquals(r == Reaction.TICKLE, steps.drop(1).all { it.tickleLine })
            assertFalse(steps.first().tickleLine)
        }
        assertTrue(WidgetLogic.steps(Reaction.RARE).any { it.pose == "rare" })
    }
}
