/*
 * Exercises the DramedexChrome plugin through the bridge: theme mode, bar colours, microphone and
 * notification permission states, and opening system settings pages. Each call is checked by its
 * reply and by what it left in Robolectric's shadows, in the DramedexChromePlugin.PREFS
 * preferences and in the intents it started. setBars is also checked across a second startApp,
 * whose new activity paints the stored colours again.
 */
package app.dramedex

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChromePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The plugin's own preferences file, read back to see what setMode and setBars stored.
     */
    private val prefs = app.getSharedPreferences(DramedexChromePlugin.PREFS, Context.MODE_PRIVATE)
    private val activity = startApp().get()

    private fun chrome(method: String, options: JSONObject = JSONObject()) = activity.call("DramedexChrome", method, options)

    @Test
    fun setModeStoresTheModeAndSetsTheAppNightMode() {
        val uiMode = shadowOf(app.getSystemService(UiModeManager::class.java))
        // JSONObject.put with a null value leaves the key out, so the last case calls setMode
        // without a mode, which stores system and sets auto night mode.
        for ((mode, night) in listOf("dark" to UiModeManager.MODE_NIGHT_YES, "light" to UiModeManager.MODE_NIGHT_NO, null to UiModeManager.MODE_NIGHT_AUTO)) {
            chrome("setMode", JSONObject().put("mode", mode))
            assertEquals(mode ?: "system", prefs.getString("mode", null))
            assertEquals(night, uiMode.applicationNightMode)
        }
        // A mode outside the three is rejected and leaves the stored system value untouched.
        assertEquals("bad mode", error(chrome("setMode", JSONObject().put("mode", "sepia"))))
        assertEquals("system", prefs.getString("mode", null))
    }

    @Test
    fun setBarsPaintsTheWindowAndWebViewAndAStartLaterShowsThemAgain() {
        // The status value has spaces around it, and setBars still accepts it.
        chrome("setBars", JSONObject().put("status", " #101010 ").put("nav", "#202020").put("dark", true))
        val window = activity.window
        assertEquals(Color.parseColor("#101010"), window.statusBarColor)
        assertEquals(Color.parseColor("#202020"), window.navigationBarColor)
        // The navigation colour also paints the decor view background and the WebView background.
        assertEquals(Color.parseColor("#202020"), (window.decorView.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#202020"), shadowOf(activity.bridge.webView).backgroundColor)
        // With dark set to true, the status bar does not get the light appearance.
        assertFalse(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars)

        // An unreadable nav colour next to a valid status colour leaves the navigation bar in the
        // status colour. With dark left out, the navigation bar gets the light appearance on the
        // activity that startApp builds next.
        chrome("setBars", JSONObject().put("status", "#336699").put("nav", "nonsense"))
        val later = startApp().get().window
        assertEquals(Color.parseColor("#336699"), later.navigationBarColor)
        assertEquals(true, WindowInsetsControllerCompat(later, later.decorView).isAppearanceLightNavigationBars)

        // A missing or unreadable status colour is rejected and does not overwrite the stored one.
        assertEquals("bad status colour", error(chrome("setBars", JSONObject().put("status", "blue-ish"))))
        assertEquals("bad status colour", error(chrome("setBars")))
        assertEquals(Color.parseColor("#336699"), prefs.getInt("status", 0))
    }

    @Test
    fun micStateFollowsTheRecordAudioGrant() {
        // Without the RECORD_AUDIO grant the state reads prompt, and with the grant it reads
        // granted.
        assertEquals("prompt", chrome("micState").getJSONObject("data").getString("state"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("granted", chrome("micState").getJSONObject("data").getString("state"))
    }

    @Test
    fun notifStateTellsGrantedPromptAndDeniedAndMarkNotifAskedCounts() {
        // Each check also expects sdk 35 in the reply and returns enabled, runtime and canAsk in
        // that order.
        fun state() = chrome("notifState").getJSONObject("data").let {
            assertEquals(35, it.getInt("sdk"))
            listOf(it.getBoolean("enabled"), it.getString("runtime"), it.getBoolean("canAsk"))
        }
        // Fresh state: notifications enabled, runtime prompt and canAsk true. markNotifAsked then
        // writes notifAsked, and while a rationale is shown asking stays allowed.
        assertEquals(listOf(true, "prompt", true), state())
        assertFalse(prefs.contains("notifAsked"))
        chrome("markNotifAsked")
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertEquals(listOf(true, "prompt", true), state())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        // After the ask, with the rationale cleared and notifications disabled, runtime reads
        // denied and both enabled and canAsk are false.
        assertEquals(listOf(false, "denied", false), state())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once granted, runtime reads granted even while notifications stay disabled, and canAsk
        // stays false.
        assertEquals(listOf(false, "granted", false), state())
    }

    @Test
    fun openNotificationSettingsFallsBackToTheDetailsPage() {
        // The app notification settings page is tried first, naming the package in
        // EXTRA_APP_PACKAGE.
        assertEquals("notifications", chrome("openNotificationSettings").getJSONObject("data").getString("opened"))
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.action)
        assertEquals("app.dramedex", page.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // checkActivities(true) makes a start fail when no activity resolves the intent, so with
        // no page available the call is rejected.
        shadowOf(app).checkActivities(true)
        assertEquals("settings unavailable", error(chrome("openNotificationSettings")))
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "app.dramedex", null))
        // Once only the app details page resolves, the call falls back to it and reports details.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            details, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" } },
        )
        assertEquals("details", chrome("openNotificationSettings").getJSONObject("data").getString("opened"))
        assertEquals(details.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun openSettingsOpensThisAppsDetailsPage() {
        // openSettings succeeds and starts exactly one intent: the details page for this package.
        assertEquals(true, chrome("openSettings").getBoolean("success"))
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.action)
        assertEquals("package:app.dramedex", page.dataString)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
