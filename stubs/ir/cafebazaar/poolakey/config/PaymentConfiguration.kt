/* Part of the Bazaar billing stand-in (see ../Payment.kt). */
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    object Disable : SecurityCheck()
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
