/*
 * The app's single activity: a Capacitor BridgeActivity that hosts the web layer, registers the
 * four native plugins with its bridge, and re-applies the bar colours DramedexChromePlugin.setBars
 * stored, so the window matches the theme from the first frame.
 */
package app.dramedex

import android.content.Context
import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(DramedexWidgetPlugin::class.java)
        registerPlugin(DramedexChromePlugin::class.java)
        registerPlugin(DramedexSmsPlugin::class.java)
        registerPlugin(DramedexBillingPlugin::class.java)
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(DramedexChromePlugin.PREFS, Context.MODE_PRIVATE)
        if (prefs.contains("status")) {
            DramedexChromePlugin.apply(this, prefs.getInt("status", 0), prefs.getInt("nav", 0), prefs.getBoolean("dark", false))
        }
    }
}
