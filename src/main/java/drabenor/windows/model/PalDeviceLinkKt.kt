@file:JvmName("PalDeviceLinkKt")

package drabenor.windows.model

// Parses a device-link URI into its challenge id and code; returns null when the value is malformed.
fun parsePalDeviceLink(value: String): PalDeviceLink? {
    // Cheap length cap before the regex; a valid link is exactly 105 characters (25 prefix, 36 id,
    // slash, 43 code).
    if (value.length > 160) return null
    // Id must be a lowercase hyphenated UUID; code is exactly 43 letters, digits, underscores or
    // hyphens.
    val match = Regex(
        "^palcont://device-link/v1/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})/([A-Za-z0-9_-]{43})$"
    ).matchEntire(value) ?: return null
    return PalDeviceLink(match.groupValues[1], match.groupValues[2])
}
