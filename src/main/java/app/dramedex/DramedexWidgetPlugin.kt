/*
 * Carries web-app state into the home-screen widget through WidgetStore, WidgetFrames,
 * WidgetRenderer and WidgetScheduler. sync builds a WidgetStore.Synced snapshot from the call,
 * saves it, advances the store as a refresh from the app, re-renders every placed widget, and keeps the
 * scheduler running only while widgets exist. setFrames decodes image frames keyed by slug and
 * saves them off the calling thread before re-rendering. The pin methods guard on API level and
 * launcher support before asking AppWidgetManager.
 */
package app.dramedex

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Build
import android.util.Base64
import app.dramedex.widget.WidgetFrames
import app.dramedex.widget.WidgetRenderer
import app.dramedex.widget.WidgetScheduler
import app.dramedex.widget.WidgetStore
import app.dramedex.widget.DramedexWidgetProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The web app's bridge to the home-screen widget: it pushes a snapshot of the session state and the
 * pre-rendered title frames, and reports the pin-support facts the web layer needs.
 */
@CapacitorPlugin(name = "DramedexWidget")
class DramedexWidgetPlugin : Plugin() {

    @PluginMethod
    fun sync(call: PluginCall) {
        val test = call.getObject("test")
        // A blank or missing slug becomes null, and the title is kept only when a slug survives,
        // so a title is never stored without its test.
        val slug = test?.optString("slug")?.trim()?.takeIf { it.isNotEmpty() }
        val synced = WidgetStore.Synced(
            signedIn = call.getBoolean("signedIn", false) ?: false,
            calm = call.getBoolean("calm", false) ?: false,
            theme = when (call.getString("theme")) {
                "dark" -> "dark"
                "light" -> "light"
                else -> "system"
            },
            testSlug = slug,
            testTitle = if (slug != null) test?.optString("title")?.trim()?.takeIf { it.isNotEmpty() } else null,
            showTestName = call.getBoolean("showTestName", false) ?: false,
            lastOpenAt = call.data.optLong("lastOpenAt", 0L).let { if (it > 0L) it else System.currentTimeMillis() },
        )
        WidgetStore.saveSynced(context, synced)
        WidgetStore.advance(context, fromApp = true)
        WidgetRenderer.updateAll(context)
        // The heartbeat only runs while there is a widget to cycle.
        if (WidgetRenderer.ids(context).isNotEmpty()) WidgetScheduler.ensure(context)
        // Reads the widget ids again after rendering, so the reported count reflects the current
        // placements.
        call.resolve(JSObject().put("widgets", WidgetRenderer.ids(context).size))
    }

    @PluginMethod
    fun setFrames(call: PluginCall) {
        val frames = call.getObject("frames") ?: run { call.reject("no frames"); return }
        val bytes = HashMap<String, ByteArray>()
        for (slug in frames.keys()) {
            // Takes the text after "base64,", so a data URL and a bare base64 string are both
            // accepted; a missing or empty value yields an empty string.
            val encoded = frames.optString(slug).substringAfter("base64,")
            if (encoded.isEmpty()) continue
            try {
                // Entries with invalid base64 are skipped without error, so their slug is simply
                // absent from the saved map.
                bytes[slug] = Base64.decode(encoded, Base64.DEFAULT)
            } catch (_: IllegalArgumentException) {
            }
        }
        // Saving and re-rendering run off the calling thread.
        execute {
            val saved = WidgetFrames.save(context, bytes)
            WidgetRenderer.updateAll(context)
            // Resolves with whatever WidgetFrames.save returned.
            call.resolve(JSObject().put("saved", saved))
        }
    }

    @PluginMethod
    fun isPinSupported(call: PluginCall) {
        call.resolve(JSObject().put("supported", pinSupported()))
    }

    @PluginMethod
    fun requestPin(call: PluginCall) {
        if (!pinSupported()) {
            call.resolve(JSObject().put("result", "unsupported"))
            return
        }
        // "requested" means the launcher RECEIVED the pin request, not that the user accepted: that is
        // all the API can ever report.
        val requested = try {
            // Called with no extras and no success callback, so the only feedback is this boolean.
            AppWidgetManager.getInstance(context).requestPinAppWidget(
                ComponentName(context, DramedexWidgetProvider::class.java), null, null,
            )
        } catch (_: Exception) {
            false
        }
        call.resolve(JSObject().put("result", if (requested) "requested" else "unsupported"))
    }

    /** How many widgets are currently placed. */
    @PluginMethod
    fun count(call: PluginCall) {
        call.resolve(JSObject().put("widgets", WidgetRenderer.ids(context).size))
    }

    /**
     * The API-level check comes first, because isRequestPinAppWidgetSupported exists only from API
     * 26 (O).
     */
    private fun pinSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
}
