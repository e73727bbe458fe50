/*
 * Pairs a required plan code with optional quantities, each defaulting to null.
 */
package drabenor.windows.state

data class TariffSelection(
    val planCode: String,
    val staffSeats: Int? = null,
    val catalogItems: Int? = null,
    val storageGb: Int? = null,
    val trendQuantity: Int? = null,
)
