/*
 * Holds one pricing rule: optional minimum quantity, discounts or fixed price, and activity
 * bounds.
 */
package drabenor.windows.model

data class PalStorePriceRule(val id:Int, val type:String, val label:String, val minQuantity:Double?, val discountPercent:Double?, val discountAmount:Double?, val fixedPrice:Double?, val activeFrom:String, val activeTo:String, val active:Boolean)
