/*
 * Tests the DramedexSms plugin's waitForCode flow: a receiver for
 * SmsRetriever.SMS_RETRIEVED_ACTION, a consent sheet started for a result, and replies of ok,
 * denied, timeout, unavailable or cancelled. Tests that need Play services install
 * PlayServicesHere as a shadow and instrument its package. Without it, waitForCode answers
 * unavailable at once. deliver sends the broadcast with a status code and a consent intent. The
 * tests then check the started sheet, the reply and that the receiver is gone.
 */
package app.dramedex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's Play services, which Robolectric lacks. */
@Implements(GoogleApiAvailability::class)
class PlayServicesHere {
    /**
     * Reports Play services as present, whatever context is passed.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
class SmsPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = startApp().get()
    /**
     * A template of the broadcast; hasReceiverForIntent with it tells whether the plugin is
     * listening.
     */
    private val retrieved = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
    private val sheetAction = "com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT"

    init {
        // Play services sends SMS_RETRIEVED holding this permission; Robolectric sends every broadcast as the app.
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // Makes the consent action resolve to an activity in the Play services package by default.
        sheetIn("com.google.android.gms")
    }

    private fun sheetIn(pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(sheetAction), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "UserConsent" } },
    )

    private fun status(reply: JSONObject) = reply.getJSONObject("data").getString("status")

    /** Starts waitForCode and waits until its receiver listens. */
    private fun waitForCode(): String {
        val id = activity.post("DramedexSms", "waitForCode")
        // The receiver shows up only after the main looper has run the call's work, so nothing is
        // sent before it listens.
        awaitMain { shadowOf(app).hasReceiverForIntent(retrieved) }
        return id
    }

    private fun deliver(code: Int, sheet: Intent? = Intent(sheetAction)) {
        // The status code travels as a Status in EXTRA_STATUS and the sheet in
        // EXTRA_CONSENT_INTENT. Idling the looper then delivers the broadcast to the receiver.
        app.sendBroadcast(Intent(retrieved).putExtra(SmsRetriever.EXTRA_STATUS, Status(code)).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, sheet))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutPlayServicesTheCodeIsUnavailable() {
        // Without PlayServicesHere the reply is unavailable, and no receiver was ever left
        // registered.
        assertEquals("unavailable", status(activity.call("DramedexSms", "waitForCode")))
        assertFalse(shadowOf(app).hasReceiverForIntent(retrieved))
    }

    @Test
    @Config(shadows = [PlayServicesHere::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun theConsentSheetAnswersWithTheMessageOrDenied() {
        // RESULT_OK with a message replies ok with that message. RESULT_CANCELED with none replies
        // denied and no message.
        for ((result, message) in listOf(Activity.RESULT_OK to "Your code is 4321", Activity.RESULT_CANCELED to null)) {
            val id = waitForCode()
            deliver(CommonStatusCodes.SUCCESS)
            // A SUCCESS status starts the consent intent for a result, and the receiver is already
            // unregistered by then.
            val sheet = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(sheetAction, sheet.action)
            assertFalse(shadowOf(app).hasReceiverForIntent(retrieved))
            shadowOf(activity).receiveResult(sheet, result, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
            val data = activity.reply(id).getJSONObject("data")
            assertEquals(if (message != null) "ok" else "denied", data.getString("status"))
            // optString returns an empty string for a missing message, which is mapped to null for
            // the comparison.
            assertEquals(message, data.optString("message").ifEmpty { null })
        }
    }

    @Test
    @Config(shadows = [PlayServicesHere::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun aTimeoutOrAConsentIntentThatIsNotPlayServicesEndsTheWait() {
        var id = waitForCode()
        deliver(CommonStatusCodes.TIMEOUT)
        assertEquals("timeout", status(activity.reply(id)))

        id = waitForCode()
        // A consent intent that carries a URI read-grant flag is refused as unavailable.
        deliver(CommonStatusCodes.SUCCESS, Intent(sheetAction).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals("unavailable", status(activity.reply(id)))

        // When the consent action resolves only to a package other than Play services, no sheet
        // starts, the call ends unavailable and the receiver is removed.
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(sheetAction), "com.google.android.gms")
        sheetIn("com.example.thief")
        id = waitForCode()
        deliver(CommonStatusCodes.SUCCESS)
        assertEquals("unavailable", status(activity.reply(id)))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(shadowOf(app).hasReceiverForIntent(retrieved))
    }

    @Test
    @Config(shadows = [PlayServicesHere::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun cancelOrASecondWaitEndsTheWaitingCallAsCancelled() {
        val first = waitForCode()
        // A second waitForCode ends the first as cancelled. cancel then ends the second the same
        // way and itself replies success.
        val second = waitForCode()
        assertEquals("cancelled", status(activity.reply(first)))
        val cancel = activity.post("DramedexSms", "cancel")
        assertEquals("cancelled", status(activity.reply(second)))
        assertEquals(true, activity.reply(cancel).getBoolean("success"))
        assertFalse(shadowOf(app).hasReceiverForIntent(retrieved))
    }
}
