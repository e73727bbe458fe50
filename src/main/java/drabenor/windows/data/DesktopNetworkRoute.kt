package drabenor.windows.data

/**
 * Network route as sent on the wire; values that are not recognized map to [UNKNOWN].
 */
enum class DesktopNetworkRoute(val wireValue: String?) {
    UNKNOWN(null),
    DIRECT("direct"),
    EXTERNAL_VPN("external_vpn");

    companion object {
        /**
         * Unrecognized or empty strings fall back to UNKNOWN, whose null wire value never matches.
         */
        fun fromWire(value: String): DesktopNetworkRoute = entries.firstOrNull { it.wireValue == value }
            ?: UNKNOWN
    }
}
