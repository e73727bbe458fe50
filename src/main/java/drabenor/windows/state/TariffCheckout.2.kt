package drabenor.windows.state

import drabenor.windows.model.PalBusinessTariff
import drabenor.windows.model.PalTariffPayment
import drabenor.windows.model.safeTariffLaunchUrl

fun validTariffReceiptEmail(value: String): Boolean =
    value.trim().let { it.length <= 64 && Regex("[^\\s@<>]+@[^\\s@<>]+\\.[^\\s@<>]+").matches(it) }

fun validateBusinessSelection(
    selection: TariffSelection,
    tariff: PalBusinessTariff?,
) {
    requireNotNull(tariff) { "Тариф Business временно недоступен" }
    // Each of staff, catalog and storage must be non-null and match an offered option, or equal
    // the included amount when the tariff has no options. Byte values round down: 2147483648 gives
    // 2 GB.
    require(
        selection.staffSeats != null &&
            (tariff.staffOptions.any { it.value == selection.staffSeats } ||
                (tariff.staffOptions.isEmpty() && selection.staffSeats == tariff.includedStaffSeats)) &&
            selection.catalogItems != null &&
            (tariff.catalogOptions.any { it.value == selection.catalogItems } ||
                (tariff.catalogOptions.isEmpty() && selection.catalogItems == tariff.includedCatalogItems)) &&
            selection.storageGb != null &&
            (tariff.storageOptions.any {
                // Options without an explicit size in GB carry their value in bytes.
                (it.storageGb?.toLong() ?: (it.value / 1073741824L)) ==
                    selection.storageGb.toLong()
            } ||
                (tariff.storageOptions.isEmpty() && selection.storageGb == tariff.includedStorageGb)),
    ) {
        "Выберите параметры из действующего тарифа Business"
    }
}

/**
 * Prefers an https launch URL; otherwise falls back to the call made with true.
 */
fun desktopTariffLaunchUrl(payment: PalTariffPayment): String? {
    return safeTariffLaunchUrl(payment)
        ?.takeIf { it.startsWith("https://") }
        ?: safeTariffLaunchUrl(payment, true)
}
