package app.dramedex.widget

import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetStoreTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun theClockCountsLocalDaysAndMinutes() {
        TimeZone.setDefault(SimpleTimeZone(12_600_000, "+03:30"))
        assertEquals(WidgetLogic.Clock(86_400_000, 1, 210), WidgetStore.clock(86_400_000))
        TimeZone.setDefault(SimpleTimeZone(0, "UTC"))
        assertEquals(WidgetLogic.Clock(-60_000, -1, 23 * 60 + 59), WidgetStore.clock(-60_000))
    }

    @Test
    fun advanceSavesTheNextMemoryAndTellsWhetherTheLineChanged() {
        val app = RuntimeEnvironment.getApplication()
        WidgetStore.saveSynced(app, WidgetStore.Synced(true, false, "light", null, null, false, System.currentTimeMillis()))
        assertTrue(WidgetStore.advance(app, fromApp = false))
        val first = WidgetStore.memory(app)
        assertEquals(WidgetLogic.PLAYFUL[0], first.line)
        assertFalse(WidgetStore.advance(app, fromApp = false))
        assertEquals(first, WidgetStore.memory(app))
    }
}
