/*
 * Compares typed input with a displayed word, trimmed and case-insensitive per locale; blank words
 * never match.
 */
@file:JvmName("DrabeNorTranslationCatalogKt")

package drabenor.windows.localization

import java.util.Locale

internal fun matchesUiConfirmation(value: String, displayedWord: String, locale: Locale): Boolean =
    displayedWord.isNotBlank() && value.trim().uppercase(locale) == displayedWord.uppercase(locale)
