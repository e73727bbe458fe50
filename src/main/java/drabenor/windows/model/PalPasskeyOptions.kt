/*
 * Pairs a ceremony id with request options carried as a JSON string.
 */
package drabenor.windows.model

data class PalPasskeyOptions(
    val ceremonyId: String,
    val requestJson: String,
)
