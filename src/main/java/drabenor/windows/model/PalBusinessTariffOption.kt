/*
 * Describes one priced option within a tariff dimension, with prices in minor currency units.
 */
package drabenor.windows.model

data class PalBusinessTariffOption(val code: String, val dimension: String, val value: Long, val priceMinor: Long, val discountedPriceMinor: Long, val currency: String, val label: String, val included: Boolean, val storageGb: Int? = null)
