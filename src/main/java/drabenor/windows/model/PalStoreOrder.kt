/*
 * Holds one store order as read-only values: status, total and currency, delivery and fulfillment
 * text, payment state and flags, and its PalStoreOrderLine items.
 */
package drabenor.windows.model

/**
 * As a data class, its equality, hashing and copy cover every field, including the lines list.
 */
data class PalStoreOrder(
    val id: Int,
    val storeId: Int,
    val storeName: String,
    val number: String,
    val status: String,
    val statusLabel: String,
    val total: Double,
    val currency: String,
    val deliveryDate: String,
    val deliveryTime: String,
    val deliveryAddress: String,
    val fulfillmentTypeLabel: String,
    val fulfillmentDateLabel: String,
    val fulfillmentTimeLabel: String,
    val fulfillmentPlaceLabel: String,
    val comment: String,
    val lines: List<PalStoreOrderLine>,
    val createdAt: String,
    val paymentNumber: String,
    val paymentMethod: String,
    val paymentStatus: String,
    val canPayWithWallet: Boolean,
    val canPayWithYooKassa: Boolean,
)
