/*
 * Enumerates the four desktop call safety states; ordinals follow declaration order.
 */
package drabenor.windows.calls

enum class DesktopCallSafetyState {
    PREPARING,

    READY,

    LIMITED,

    FAILED,
}
