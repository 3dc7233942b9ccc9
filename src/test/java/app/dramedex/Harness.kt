/*
 * Test support: what a device does at process start and what Robolectric lacks, then calls into a
 * started MainActivity's bridge the way the web layer does, through the androidBridge interface.
 */
package app.dramedex

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** ServiceWorkerController.getInstance throws under Robolectric; the Bridge only sets a client on it. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/**
 * Runs the manifest's startup provider, as a device does at process start. AndroidX Startup and
 * WorkManager keep their instances in statics, which outlive a test's application here; and a
 * device names the default process after the package, which WorkManager checks before it runs work.
 */
fun startProcess() {
    RuntimeEnvironment.getApplication().applicationInfo.processName = "app.dramedex"
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "app.dramedex.androidx-startup")
}

/** Starts the process and then MainActivity, as a launcher would. */
fun startApp(): ActivityController<MainActivity> {
    startProcess()
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

private var lastCallback = 0

/** Posts a plugin call as the web layer does and returns its callback id. */
fun MainActivity.post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
    val id = "cb${++lastCallback}"
    val message = JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options)
    (shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
    return id
}

/**
 * Waits for the reply that carries this callback id: {success, data} or {success: false, error}.
 * The WebView keeps only the last script it ran, so the main looper runs one task at a time.
 */
fun MainActivity.reply(id: String): JSONObject {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(1000) {
        while (true) {
            val js = shadowOf(bridge.webView).lastEvaluatedJavascript
            if (js != null && js.contains("\"callbackId\":\"$id\"")) {
                return JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
            if (looper.isIdle) break
            looper.runOneTask()
        }
        Thread.sleep(10)
    }
    fail("no reply to $id")
    throw AssertionError()
}

/** The message of a rejected call's reply. */
fun error(reply: JSONObject): String = reply.getJSONObject("error").getString("message")

/** Idles the main looper until the condition holds, for ten seconds at most. */
fun awaitMain(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

fun MainActivity.call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
    reply(post(plugin, method, options))
