/*
 * Call phases, compared by the restore logic against CONNECTED.
 */
package drabenor.windows.calls

enum class DesktopCallPhase { PREPARING, RINGING, INCOMING, CONNECTING, CONNECTED }
