/*
 * Waits for one verification SMS at a time and returns it to the web layer through a single
 * pending PluginCall. waitForCode stores the call in waiting and the receiver in receiver, and
 * finish is the one path that resolves a waiting call with a status and unregisters. On a usable
 * consent intent the receiver hands the call to Capacitor's activity-result mechanism, so
 * onConsent, not finish, settles it. cancel and handleOnDestroy both route through finish.
 */
package app.dramedex

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * SMS auto-fill for phone verification via the SMS User Consent API.
 *
 * Flow:
 *  1. register a receiver for the retriever broadcast and start the user-consent client.
 *  2. on success the broadcast carries an EXTRA_CONSENT_INTENT, which is launched to show the
 *     system consent sheet; the chosen message is returned to the web layer.
 *  3. a timeout or any failure resolves the waiting call with a status instead of a message.
 */
@CapacitorPlugin(name = "DramedexSms")
class DramedexSmsPlugin : Plugin() {

    /**
     * Non-null only while a registration from waitForCode is live; unregister clears it.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * The call still waiting for a broadcast; it is cleared whenever it is resolved or handed off.
     */
    private var waiting: PluginCall? = null

    @PluginMethod
    fun waitForCode(call: PluginCall) {
        // Any earlier wait is resolved as "cancelled" first, so two calls are never pending at
        // once.
        finish("cancelled")
        // Without Play services the consent flow cannot run.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            // This call is resolved directly and never stored, and no receiver is registered.
            call.resolve(JSObject().put("status", "unavailable"))
            return
        }
        // The call is stored before registration so that every later failure path, all of which go
        // through finish, resolves it.
        waiting = call
        val consent = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val extras = intent.extras ?: return
                // Broadcasts without extras or without a Status are ignored, and the wait
                // continues.
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                when (status.statusCode) {
                    CommonStatusCodes.TIMEOUT -> finish("timeout")
                    CommonStatusCodes.SUCCESS -> {
                        val prompt = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        // Captured before waiting is cleared, because the hand-off below needs the
                        // call itself.
                        val call = waiting
                        // Only start the consent intent if it resolves to Play services and grants
                        // no URI permissions.
                        val resolved = prompt?.resolveActivity(activity.packageManager)
                        val appSheet = call != null &&
                            prompt != null &&
                            resolved?.packageName == "com.google.android.gms" &&
                            (prompt.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) == 0
                        if (appSheet) {
                            // The receiver and waiting are cleared before the hand-off, so a later
                            // cancel or destroy cannot resolve the same call a second time.
                            unregister()
                            waiting = null
                            // Capacitor later routes the result to onConsent, looked up by that
                            // method name.
                            startActivityForResult(call!!, prompt!!, "onConsent")
                        } else {
                            finish("unavailable")
                        }
                    }
                    else -> finish("unavailable")
                }
            }
        }
        try {
            ContextCompat.registerReceiver(
                context,
                consent,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null,
                // The broadcast comes from Play services, outside this app.
                ContextCompat.RECEIVER_EXPORTED,
            )
            receiver = consent
        } catch (_: Exception) {
            // A registration failure resolves the stored call as "unavailable" at once.
            finish("unavailable")
            return
        }
        // If the consent request fails, resolve the waiting call instead of leaving it pending.
        SmsRetriever.getClient(activity).startSmsUserConsent(null).addOnFailureListener {
            finish("unavailable")
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        finish("cancelled")
        call.resolve()
    }

    @ActivityCallback
    private fun onConsent(call: PluginCall?, result: ActivityResult) {
        // A null call means there is nothing to resolve.
        if (call == null) return
        // A cancelled sheet and an OK result without a message body both end up as "denied" below.
        val message = if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        } else {
            null
        }
        call.resolve(if (message != null) JSObject().put("status", "ok").put("message", message) else JSObject().put("status", "denied"))
    }

    override fun handleOnDestroy() {
        // Settles any pending call and drops the receiver when the plugin is torn down.
        finish("cancelled")
    }

    private fun finish(status: String) {
        unregister()
        // Safe to call repeatedly, because after the first call waiting is null and nothing is
        // resolved again.
        waiting?.resolve(JSObject().put("status", status))
        waiting = null
    }

    private fun unregister() {
        receiver?.let {
            try {
                // Exceptions, for example from a receiver that is already unregistered, are
                // swallowed so teardown always completes.
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        receiver = null
    }
}
