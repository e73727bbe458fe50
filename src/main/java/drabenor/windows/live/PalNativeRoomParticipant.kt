/*
 * Immutable value for one room participant; speaking and local default to false.
 */
package drabenor.windows.live

data class PalNativeRoomParticipant(
    val id: String,
    val displayName: String,
    val microphone: Boolean,
    val camera: Boolean,
    val speaking: Boolean = false,
    val local: Boolean = false,
)
