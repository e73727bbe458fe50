/*
 * Contract for conference audio: start with microphone and speaker states, toggle each, feed
 * received room frames, and drop a participant by id.
 */
package drabenor.windows.calls

import drabenor.windows.live.PalNativeRoomAudioFrame

interface DesktopConferenceAudio : AutoCloseable {
    fun start(microphone: Boolean, speaker: Boolean)
    fun setMicrophoneEnabled(enabled: Boolean): Boolean
    fun setSpeakerEnabled(enabled: Boolean): Boolean
    fun accept(frame: PalNativeRoomAudioFrame)
    fun removeParticipant(participantId: String)
}
