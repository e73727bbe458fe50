/*
 * Holds the challenge id and code that parsePalDeviceLink extracts from a device-link URI.
 */
package drabenor.windows.model

data class PalDeviceLink(
    val challengeId: String,
    val code: String
)
