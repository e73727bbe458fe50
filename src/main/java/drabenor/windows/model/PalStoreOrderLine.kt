/*
 * Describes one order item: quantity in its unit, unit price and amount.
 */
package drabenor.windows.model

data class PalStoreOrderLine(
    val title: String,
    val quantity: Double,
    val unit: String,
    val unitPrice: Double,
    val amount: Double,
)
