/*
 * Stand-in for Bazaar's Poolakey billing client and the Bazaar store behind it, which can't be had
 * here. It keeps only the members DramedexBillingPlugin calls. It answers unpaid: connect succeeds
 * once the main thread runs, every purchase flow begins and ends cancelled, and the purchased list
 * holds only what a test puts in BazaarStore. A test may set BazaarStore.paid, from test code alone.
 */
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.UUID

/** The stand-in store's state: unpaid, with nothing purchased. */
object BazaarStore {
    @Volatile var paid = false
    val purchases: MutableList<PurchaseInfo> = java.util.Collections.synchronizedList(ArrayList())
}

sealed class ConnectionState {
    object Connected : ConnectionState()
    object Disconnected : ConnectionState()
}

interface Connection {
    val state: ConnectionState
    fun disconnect()
}

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    internal var ended: () -> Unit = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
    fun disconnected(block: () -> Unit) { ended = block }
}

class PurchaseCallback {
    internal var began: () -> Unit = {}
    internal var notBegun: (Throwable) -> Unit = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var canceled: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { notBegun = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
}

class ConsumeCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}

class PurchaseQueryCallback {
    internal var succeed: (List<PurchaseInfo>) -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { succeed = block }
    fun queryFailed(block: (Throwable) -> Unit) { failed = block }
}

class Payment(context: Context, config: PaymentConfiguration) {

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val handlers = ConnectionCallback().apply(callback)
        val connection = object : Connection {
            override var state: ConnectionState = ConnectionState.Disconnected
            var closed = false
            override fun disconnect() {
                if (closed) return
                closed = true
                state = ConnectionState.Disconnected
                handlers.ended()
            }
        }
        // The store's service binds later, on the main thread, as a bound service does.
        Handler(Looper.getMainLooper()).post {
            if (!connection.closed) {
                connection.state = ConnectionState.Connected
                handlers.succeed()
            }
        }
        return connection
    }

    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val handlers = PurchaseCallback().apply(callback)
        handlers.began()
        if (!BazaarStore.paid) {
            handlers.canceled()
            return
        }
        val info = PurchaseInfo(
            productId = request.productId,
            purchaseToken = UUID.randomUUID().toString(),
            orderId = UUID.randomUUID().toString(),
            purchaseTime = System.currentTimeMillis(),
            payload = request.payload,
        )
        BazaarStore.purchases.add(info)
        handlers.succeed(info)
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val handlers = ConsumeCallback().apply(callback)
        if (BazaarStore.purchases.removeIf { it.purchaseToken == purchaseToken }) handlers.succeed()
        else handlers.failed(IllegalArgumentException("no purchase holds token $purchaseToken"))
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        PurchaseQueryCallback().apply(callback).succeed(synchronized(BazaarStore.purchases) { BazaarStore.purchases.toList() })
    }
}
