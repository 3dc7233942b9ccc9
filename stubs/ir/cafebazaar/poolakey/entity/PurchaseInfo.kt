/* Part of the Bazaar billing stand-in (see ../Payment.kt). */
package ir.cafebazaar.poolakey.entity

data class PurchaseInfo(
    val productId: String,
    val purchaseToken: String,
    val orderId: String,
    val purchaseTime: Long,
    val payload: String?,
)
