/*
 * Holds one participant's name, microphone, camera and speaking flags.
 */
package drabenor.windows.calls

data class DesktopConferenceParticipant(
    val id: String,
    val displayName: String,
    val microphone: Boolean,
    val camera: Boolean,
    val speaking: Boolean
)
