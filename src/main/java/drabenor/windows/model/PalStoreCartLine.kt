/*
 * One cart entry: store id, product, fractional quantity and component ids.
 */
package drabenor.windows.model

data class PalStoreCartLine(
    val storeId: Int,
    val product: PalStoreProduct,
    val quantity: Double,
    val componentIds: Set<Int> = emptySet()
)
