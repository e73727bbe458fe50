/*
 * Receives conference video frames, participant removals and full clears.
 */
package drabenor.windows.calls

internal interface DesktopConferenceMediaSink {
    fun onConferenceVideoFrame(frame: DesktopConferenceVideoFrame)
    fun onConferenceParticipantRemoved(participantId: String)
    fun onConferenceCleared()
}
