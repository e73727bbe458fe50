/*
 * Holds shared marketplace helpers: the allowed price units, merging of loaded pages, and parsing
 * of typed prices into kopecks.
 */
package drabenor.windows.model

import java.math.BigDecimal

val PAL_MARKETPLACE_PRICE_UNITS = listOf(
    "шт",
    "компл.",
    "пара",
    "кг",
    "г",
    "л",
    "м",
    "м²",
    "м³",
    "усл",
    "час",
    "сутки",
)

/**
 * distinctBy keeps the first occurrence, so an already loaded id wins over a repeat in the next
 * page.
 */
fun mergeMarketplacePage(
    current: List<PalMarketplaceListing>,
    next: List<PalMarketplaceListing>,
): List<PalMarketplaceListing> = (current + next).distinctBy { it.id }

/**
 * Accepts a comma or a dot as the decimal mark, so " 12,5 " becomes 1250. Signs, more than two
 * decimals, or results above 100_000_000_000 kopecks give null.
 */
fun marketplacePriceKopecks(value: String): Long? = try {
    val normalized = value.trim().replace(',', '.')
    if (!normalized.matches(Regex("\\d{1,10}(\\.\\d{1,2})?"))) null
    else BigDecimal(normalized)
        .movePointRight(2)
        .longValueExact()
        .takeIf { it in 0..100_000_000_000L }
} catch (e: ArithmeticException) {
    null
}
