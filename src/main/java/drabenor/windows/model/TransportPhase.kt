/*
 * The three phases a transport connection can be in, as used by TransportState.
 */
package drabenor.windows.model

enum class TransportPhase { CONNECTING, ACTIVE, BLOCKED }
