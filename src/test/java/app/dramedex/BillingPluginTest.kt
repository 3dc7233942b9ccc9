/*
 * Drives the DramedexBilling plugin through MainActivity's bridge the way the web layer does, and
 * checks the replies of connect, purchase, consume and getPurchased. Tests set BazaarStore.paid or
 * fill BazaarStore.purchases, which are shared across tests, so the After hook resets both.
 */
package app.dramedex

import ir.cafebazaar.poolakey.BazaarStore
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingPluginTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started MainActivity.
     */
    private val activity = startApp().get()

    private fun billing(method: String, options: JSONObject = JSONObject()) = activity.call("DramedexBilling", method, options)
    private fun purchased() = billing("getPurchased").getJSONObject("data").getJSONArray("purchases")

    @After
    fun unpaid() {
        BazaarStore.paid = false
        BazaarStore.purchases.clear()
    }

    @Test
    fun purchaseNeedsASkuAndAConnectionAndTheUnpaidStoreCancels() {
        // With no sku the call fails as sku_required even before any connect; with a sku but no
        // connect yet it fails as bazaar_connection_failed.
        assertEquals("sku_required", error(billing("purchase")))
        assertEquals("bazaar_connection_failed", error(billing("purchase", JSONObject().put("sku", "coins"))))
        // Connecting twice still reports connected both times. With paid false the store then
        // cancels the purchase and holds nothing.
        repeat(2) { assertTrue(billing("connect").getJSONObject("data").getBoolean("connected")) }
        assertEquals("purchase_canceled", error(billing("purchase", JSONObject().put("sku", "coins"))))
        assertEquals(0, purchased().length())
    }

    @Test
    fun aConnectWhileAnotherIsPendingClosesTheEarlierOne() {
        // Both connects are posted before either reply is read, so the second one arrives while
        // the first is still pending.
        val first = activity.post("DramedexBilling", "connect")
        val second = activity.post("DramedexBilling", "connect")
        val handled = CountDownLatch(1)
        // This task is queued on the bridge behind the two connects, so the latch opens once both
        // have been handled.
        activity.bridge.execute { handled.countDown() }
        handled.await(10, TimeUnit.SECONDS)
        assertEquals("bazaar_connection_failed", error(activity.reply(first)))
        assertTrue(activity.reply(second).getJSONObject("data").getBoolean("connected"))
    }

    @Test
    fun aPaidPurchaseAnswersThePurchaseAndIsHeldUntilConsumed() {
        BazaarStore.paid = true
        billing("connect")
        val bought = billing("purchase", JSONObject().put("sku", "coins").put("payload", "user-7")).getJSONObject("data")
        assertEquals("coins", bought.getString("sku"))
        assertEquals("user-7", bought.getString("payload"))
        assertTrue(bought.getLong("purchaseTime") > 0)
        // getPurchased lists the same object that the purchase call answered with, payload
        // included.
        assertEquals(bought.toString(), purchased().getJSONObject(0).toString())

        assertEquals("token_required", error(billing("consume")))
        assertEquals("consume_failed", error(billing("consume", JSONObject().put("purchaseToken", "unknown"))))
        val token = JSONObject().put("purchaseToken", bought.getString("purchaseToken"))
        assertTrue(billing("consume", token).getJSONObject("data").getBoolean("ok"))
        assertEquals(0, purchased().length())
        // The purchase is gone once consumed, so consuming the same token again fails.
        assertEquals("consume_failed", error(billing("consume", token)))
    }

    @Test
    fun getPurchasedListsWhatTheStoreHolds() {
        // The purchase is seeded straight into the store with no connect call, and getPurchased
        // still lists it.
        BazaarStore.purchases.add(PurchaseInfo("premium", "token-1", "order-1", 1_700_000_000_000, null))
        val held = purchased().getJSONObject(0)
        assertEquals(listOf("premium", "token-1", "order-1", 1_700_000_000_000L), listOf(held["sku"], held["purchaseToken"], held["orderId"], held["purchaseTime"]))
    }
}
