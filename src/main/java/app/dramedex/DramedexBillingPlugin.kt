/*
 * Bridges JavaScript calls from a Capacitor app to Bazaar's Poolakey billing library, returning
 * purchase data as JS objects and failures as short error codes. All methods share one lazily
 * built Payment, while connect stores the live Connection that purchase requires. JavaScript must
 * call connect and wait for it to resolve before calling purchase, since purchase checks that
 * stored connection. consume and getPurchased use the Payment directly and never check it.
 */
package app.dramedex

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.exception.BazaarNotFoundException
import ir.cafebazaar.poolakey.exception.BazaarNotSupportedException
import ir.cafebazaar.poolakey.exception.PurchaseHijackedException
import ir.cafebazaar.poolakey.request.PurchaseRequest

@CapacitorPlugin(name = "DramedexBilling")
class DramedexBillingPlugin : Plugin() {

    private var payment: Payment? = null
    private var connection: Connection? = null

    /**
     * Builds the Payment on first use and caches it in the field, so every method works through
     * the same configured instance.
     */
    private fun payment(): Payment {
        payment?.let { return it }
        val key = "BAZAAR_RSA_PUBLIC_KEY_PLACEHOLDER"
        // A blank key turns off Poolakey's local signature check.
        val security = if (key.isBlank()) SecurityCheck.Disable else SecurityCheck.Enable(key)
        return Payment(context, PaymentConfiguration(security)).also { payment = it }
    }

    /**
     * Maps a connection failure to the code sent to JavaScript, and any unrecognised exception
     * becomes bazaar_connection_failed.
     */
    private fun connectionCode(t: Throwable): String = when (t) {
        is BazaarNotFoundException -> "bazaar_not_installed"
        is BazaarNotSupportedException -> "bazaar_outdated"
        else -> "bazaar_connection_failed"
    }

    /**
     * Copies the purchase fields into the object shape that both purchase and getPurchased return.
     */
    private fun toJs(info: PurchaseInfo): JSObject = JSObject().apply {
        put("sku", info.productId)
        put("purchaseToken", info.purchaseToken)
        put("orderId", info.orderId)
        put("purchaseTime", info.purchaseTime)
        put("payload", info.payload)
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        // An open connection is reused, so repeated connect calls resolve at once without opening
        // a second one.
        if (connection?.state == ConnectionState.Connected) {
            call.resolve(JSObject().put("connected", true))
            return
        }
        // A connection that an earlier call left pending is closed first, which rejects that
        // call, and each connection's callbacks clear the field only while it holds their own.
        connection?.disconnect()
        // Ensures the call is settled only once, even if the connection callbacks fire again.
        var settled = false
        var own: Connection? = null
        connection = payment().connect {
            connectionSucceed {
                if (!settled) { settled = true; call.resolve(JSObject().put("connected", true)) }
            }
            connectionFailed {
                // Clearing the field makes later purchase calls reject until connect succeeds
                // again.
                if (connection === own) connection = null
                if (!settled) { settled = true; call.reject(connectionCode(it)) }
            }
            disconnected {
                if (connection === own) connection = null
                if (!settled) { settled = true; call.reject("bazaar_connection_failed") }
            }
        }.also { own = it }
    }

    @PluginMethod
    fun purchase(call: PluginCall) {
        val sku = call.getString("sku") ?: return call.reject("sku_required")
        val payload = call.getString("payload")
        val activity = activity ?: return call.reject("no_activity")
        // Only the connection stored by connect counts, so calling purchase first always rejects.
        if (connection?.state != ConnectionState.Connected) {
            call.reject("bazaar_connection_failed")
            return
        }
        // The flow is started from the activity's UI thread because it uses the activity's result
        // registry.
        activity.runOnUiThread {
            payment().purchaseProduct(activity.activityResultRegistry, PurchaseRequest(productId = sku, payload = payload)) {
                // Nothing settles here, and the call stays pending until a later callback resolves
                // or rejects it.
                purchaseFlowBegan {}
                failedToBeginFlow {
                    call.reject(if (it is BazaarNotFoundException) "bazaar_not_installed" else "purchase_flow_failed")
                }
                // A success whose product id differs from the requested sku is reported as
                // purchase_failed rather than resolved.
                purchaseSucceed { if (it.productId == sku) call.resolve(toJs(it)) else call.reject("purchase_failed") }
                purchaseCanceled { call.reject("purchase_canceled") }
                purchaseFailed {
                    call.reject(if (it is PurchaseHijackedException) "purchase_hijacked" else "purchase_failed")
                }
            }
        }
    }

    @PluginMethod
    fun consume(call: PluginCall) {
        val token = call.getString("purchaseToken") ?: return call.reject("token_required")
        payment().consumeProduct(token) {
            consumeSucceed { call.resolve(JSObject().put("ok", true)) }
            consumeFailed { call.reject("consume_failed") }
        }
    }

    @PluginMethod
    fun getPurchased(call: PluginCall) {
        payment().getPurchasedProducts {
            // Each purchase goes through toJs, and an empty list resolves with an empty purchases
            // array.
            querySucceed { list -> call.resolve(JSObject().put("purchases", JSArray(list.map { toJs(it) }))) }
            queryFailed { call.reject("query_failed") }
        }
    }

    override fun handleOnDestroy() {
        // Closes any open connection before the base class runs its own teardown.
        connection?.disconnect()
        super.handleOnDestroy()
    }
}
