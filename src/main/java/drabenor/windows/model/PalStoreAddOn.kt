/*
 * Describes one add-on, with quantity and price held as Doubles and a required flag.
 */
package drabenor.windows.model

data class PalStoreAddOn(
    val id: Int,
    val name: String,
    val type: String,
    val role: String,
    val quantity: Double,
    val unit: String,
    val price: Double,
    val required: Boolean
)
