/*
 * Possible outcomes of sending one call signal.
 */
package drabenor.windows.calls

internal enum class DesktopSignalDelivery {
    DELIVERED,
    RECIPIENT_UNAVAILABLE,
    CONNECTION_UNAVAILABLE,
    ACK_TIMEOUT,
    CALL_ENDED,
}
