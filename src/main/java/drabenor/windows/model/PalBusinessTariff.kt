/*
 * Describes a business tariff: base and discounted prices in minor currency units, owner and
 * included seats, catalog items and storage, plus priced add-on options per dimension.
 */
package drabenor.windows.model

data class PalBusinessTariff(val versionCode: String, val name: String, val currency: String, val billingPeriod: String, val basePriceMinor: Long, val discountedBasePriceMinor: Long, val discountPercent: Int, val promotionMessage: String, val ownerSeats: Int, val includedStaffSeats: Int, val includedCatalogItems: Int, val includedStorageGb: Int, val staffOptions: List<PalBusinessTariffOption>, val catalogOptions: List<PalBusinessTariffOption>, val storageOptions: List<PalBusinessTariffOption>)
