/* Part of the Bazaar billing stand-in (see ../Payment.kt). */
package ir.cafebazaar.poolakey.exception

class BazaarNotFoundException : IllegalStateException("Bazaar is not installed")

class BazaarNotSupportedException : IllegalStateException("Bazaar is too old")

class PurchaseHijackedException : IllegalStateException("the purchase's signature does not match")
