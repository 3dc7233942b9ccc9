/*
 * Lets the web layer drive the app's window chrome and notification posture, and stores the chosen
 * values in one shared-preferences file named by PREFS. setMode and setBars validate their input,
 * apply it, and persist it, so stored values can be re-applied later through the companion apply,
 * which needs only an Activity. notifState depends on the "notifAsked" flag that only
 * markNotifAsked writes, so the web layer must call markNotifAsked after it shows the system
 * prompt. The two settings openers launch system Settings pages from the plugin's context and
 * report whether the launch succeeded.
 */
package app.dramedex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Window chrome control so the screen matches the user's theme preference. The web prefs call this
 * to force the status and navigation bars to resolved colours plus the right icon brightness, and
 * the last values are stored so they can be re-applied later.
 */
@CapacitorPlugin(name = "DramedexChrome")
class DramedexChromePlugin : Plugin() {

    /** Persist the raw theme mode and, on Android 12+, set the app's night mode to match it. */
    @PluginMethod
    fun setMode(call: PluginCall) {
        // A missing mode becomes "system", and any other value rejects before anything is stored
        // or changed.
        val mode = call.getString("mode") ?: "system"
        if (mode != "light" && mode != "dark" && mode != "system") {
            call.reject("bad mode")
            return
        }
        // The mode is stored even below Android 12, where the night-mode call that follows is
        // skipped.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mode", mode).apply()
        // UiModeManager.setApplicationNightMode exists only from API 31 (S), so older devices keep
        // just the stored value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
                uiModeManager.setApplicationNightMode(
                    when (mode) {
                        "dark" -> android.app.UiModeManager.MODE_NIGHT_YES
                        "light" -> android.app.UiModeManager.MODE_NIGHT_NO
                        else -> android.app.UiModeManager.MODE_NIGHT_AUTO
                    },
                )
            } catch (_: Exception) {
                // best-effort
            }
        }
        // Resolves even when the night-mode call threw, because that step is treated as optional.
        call.resolve()
    }

    /**
     * Paints both system bars from colour strings: nav falls back to status, so {status:"#101010"}
     * paints both bars #101010. An unparseable nav string also falls back to status without error,
     * and only a bad or missing status rejects.
     */
    @PluginMethod
    fun setBars(call: PluginCall) {
        val status = parse(call.getString("status")) ?: run { call.reject("bad status colour"); return }
        val nav = parse(call.getString("nav")) ?: status
        // A missing flag means a light page with dark glyphs.
        val dark = call.getBoolean("dark", false) ?: false
        // Window and view changes must run on the UI thread, and the call resolves inside the
        // block, so the JS promise settles only after painting and saving.
        activity.runOnUiThread {
            apply(activity, status, nav, dark)
            // Keep the WebView's own background matching the nav colour.
            bridge.webView.setBackgroundColor(nav)
            // Uses the same PREFS file as setMode, under the keys "status", "nav" and "dark".
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("status", status).putInt("nav", nav).putBoolean("dark", dark).apply()
            call.resolve()
        }
    }

    /** App-level RECORD_AUDIO permission state, read natively. */
    @PluginMethod
    fun micState(call: PluginCall) {
        // Only "granted" or "prompt" is ever reported; this check cannot tell a permanent denial
        // apart.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        call.resolve(JSObject().put("state", if (granted) "granted" else "prompt"))
    }

    /**
     * Notification posture: whether notifications are enabled, the runtime permission state
     * ("granted", "prompt" or "denied"), whether the system dialog can still be shown (`canAsk`),
     * and the SDK level. Rejects with the error message if the probe fails.
     */
    @PluginMethod
    fun notifState(call: PluginCall) {
        try {
        val mgr = NotificationManagerCompat.from(context)
        val enabled = mgr.areNotificationsEnabled()
        val sdk = android.os.Build.VERSION.SDK_INT
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var runtime = "granted" // pre-33 has no runtime notification grant
        var canAsk = false
        if (sdk >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) {
                runtime = "granted"
            } else {
                // A false value means the prompt was never shown, so asking is still possible
                // regardless of the rationale flag.
                val asked = prefs.getBoolean("notifAsked", false)
                // After a permanent denial with "don't ask again", shouldShowRequestPermissionRationale
                // flips false, so the dialog will not render again: expose that as a dead prompt.
                val rationale = activity?.let {
                    androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                        it, Manifest.permission.POST_NOTIFICATIONS,
                    )
                } ?: false
                // asked=false gives canAsk=true and "prompt"; asked=true with rationale=true gives
                // "prompt"; asked=true with rationale=false gives "denied". A null activity counts
                // as rationale=false.
                canAsk = !asked || rationale
                runtime = if (canAsk) "prompt" else "denied"
            }
        } else if (!enabled) {
            // On this branch canAsk stays false, because below Android 13 there is no dialog to
            // request.
            runtime = "denied" // no prompt to offer below 13; only the system switch remains
        }
        call.resolve(
            JSObject()
                .put("enabled", enabled)
                .put("runtime", runtime)
                .put("canAsk", canAsk)
                .put("sdk", sdk),
        )
        } catch (e: Exception) {
            // Falls back to the exception class name when the exception has no message.
            call.reject("notif state failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Records that the system prompt has been shown, so notifState can report !canAsk once a
     *  denial sticks. */
    @PluginMethod
    fun markNotifAsked(call: PluginCall) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putBoolean("notifAsked", true).apply()
        call.resolve()
    }

    /**
     * Open this app's notification page in system Settings. Tries the per-app notification page,
     * then the app-details page; resolves `opened` with which one was shown.
     */
    @PluginMethod
    fun openNotificationSettings(call: PluginCall) {
        val pkg = context.packageName
        val channel = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            .putExtra("app_package", pkg)    // older extra names for the same page
            .putExtra("app_uid", context.applicationInfo.uid)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null))
        // Tries the targets in order, and the first startActivity that does not throw wins, so the
        // details page is used only when the notification page fails to start.
        for (intent in listOf(channel, details)) {
            try {
                // NEW_TASK lets the page start even when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // Identity comparison with channel chooses the label reported to the web layer.
                call.resolve(JSObject().put("opened", if (intent === channel) "notifications" else "details"))
                return
            } catch (_: Exception) {
                // Try the next target.
            }
        }
        // Reached only when both intents threw.
        call.reject("settings unavailable")
    }

    /**
     * Opens the app-details page directly, with no fallback, and resolves with no payload.
     */
    @PluginMethod
    fun openSettings(call: PluginCall) {
        try {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("settings unavailable")
        }
    }

    companion object {
        /**
         * Public so other code can read the same stored mode, colours and notifAsked flag.
         */
        const val PREFS = "dramedex_chrome"

        /**
         * Null or blank input gives null, as does any string Color.parseColor refuses. For
         * example, " #FF0000 " is trimmed and yields opaque red, 0xFFFF0000.
         */
        private fun parse(s: String?): Int? = try {
            if (s.isNullOrBlank()) null else Color.parseColor(s.trim())
        } catch (_: IllegalArgumentException) {
            null
        }

        /** Paint the status and navigation bars, the root view background and the bar glyph
         *  brightness in one go. */
        fun apply(activity: Activity, status: Int, nav: Int, dark: Boolean) {
            // The root view background is set to the nav colour as well, so areas behind the bars
            // match it.
            val window = activity.window
            window.statusBarColor = status
            window.navigationBarColor = nav
            window.decorView.setBackgroundColor(nav)
            WindowInsetsControllerCompat(window, window.decorView).apply {
                // dark=true switches the light appearance off, giving light glyphs on a dark bar;
                // dark=false gives dark glyphs.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
}
