/*
 * Checks MainActivity's start. Bar colours stored in DramedexChromePlugin.PREFS before launch show
 * on the window, and each of the four plugins answers one call through the bridge.
 */
package app.dramedex

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsTheBridgeWithTheFourPluginsAndReappliesStoredBars() {
        // Written before startApp so that onCreate finds the status key and applies these bars
        // again.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences(DramedexChromePlugin.PREFS, Context.MODE_PRIVATE).edit()
            .putInt("status", Color.RED).putInt("nav", Color.BLUE).putBoolean("dark", true).apply()
        val activity = startApp().get()

        assertEquals(Color.RED, activity.window.statusBarColor)
        assertEquals(Color.BLUE, activity.window.navigationBarColor)
        // The nav colour also paints the decor view background.
        assertEquals(Color.BLUE, (activity.window.decorView.background as ColorDrawable).color)

        // One call for each plugin id checks that each plugin answers on the bridge.
        val replies = listOf(
            activity.call("DramedexWidget", "count"),
            activity.call("DramedexChrome", "micState"),
            activity.call("DramedexSms", "cancel"),
            activity.call("DramedexBilling", "getPurchased"),
        )
        replies.forEach { println("bridge replied: $it") }
        assertEquals(0, replies[0].getJSONObject("data").getInt("widgets"))
        assertEquals("prompt", replies[1].getJSONObject("data").getString("state"))
        assertTrue(replies[2].getBoolean("success"))
        assertEquals(0, replies[3].getJSONObject("data").getJSONArray("purchases").length())
    }
}
