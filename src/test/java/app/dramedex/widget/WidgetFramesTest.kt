/*
 * Checks how WidgetFrames saves and loads the widget's pose images, in native graphics mode so
 * that the PNGs really encode and decode. The cache lives in statics, so a Before hook resets the
 * private cacheVersion by reflection for each test.
 */
package app.dramedex.widget

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetFramesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Encodes a blank w by h ARGB bitmap as PNG bytes.
     */
    private fun png(w: Int, h: Int) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** The frame cache lives as long as the process; each test starts a fresh one. */
    @Before
    fun freshProcess() = WidgetFrames::class.java.getDeclaredField("cacheVersion").run { isAccessible = true; setInt(null, -1) }

    @Test
    fun saveWritesOnlyDecodableFramesOfKnownPosesAndKeepsTheOldOnes() {
        val good = png(8, 8)
        // Three decodable PNGs go in but only two are saved, idle and pet, so wave is not a known
        // pose. A later save with no decodable frame returns 0 and keeps idle's earlier file.
        assertEquals(2, WidgetFrames.save(app, mapOf("idle" to good, "pet" to png(2, 2), "wave" to png(2, 2))))
        assertEquals(0, WidgetFrames.save(app, mapOf("idle" to "not a png".toByteArray())))
        assertArrayEquals(good, WidgetFrames.file(app, "idle").readBytes())
        assertEquals(listOf("idle.png", "pet.png"), WidgetFrames.file(app, "idle").parentFile!!.list()!!.sorted())
        // A pose with no saved file gives a null bitmap.
        assertNull(WidgetFrames.bitmap(app, "blink"))
    }

    @Test
    fun bitmapsAreDownscaledAndCachedUntilTheFramesChange() {
        WidgetFrames.save(app, mapOf("idle" to png(384, 256), "pet" to png(100, 50)))
        val idle = WidgetFrames.bitmap(app, "idle")!!
        // A 384 by 256 frame loads at half size, 192 by 128, while a 100 by 50 one keeps its size.
        assertEquals(192 to 128, idle.width to idle.height)
        assertEquals(100 to 50, WidgetFrames.bitmap(app, "pet")!!.run { width to height })
        // A second load returns the very same Bitmap until a save replaces that frame.
        assertSame(idle, WidgetFrames.bitmap(app, "idle"))

        WidgetFrames.save(app, mapOf("idle" to png(20, 10)))
        assertEquals(20, WidgetFrames.bitmap(app, "idle")!!.width)
    }
}
