/*
 * Bundles a room grant, the starting microphone, camera and background-audio settings, and
 * callbacks for readiness, state, participants, audio, video, failure and closure. launch passes
 * every value unchanged to PalNativeRoomLauncher.launch, so a request can be built first and the
 * room started later.
 */
package drabenor.windows.calls

import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomAudioFrame
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.live.PalNativeRoomLauncher
import drabenor.windows.live.PalNativeRoomParticipant
import drabenor.windows.live.PalNativeRoomState
import drabenor.windows.live.PalNativeRoomVideoFrame

class DesktopConferenceRoomRequest(
    val grant: JSONObject,
    val initialMicrophone: Boolean,
    val initialCamera: Boolean,
    val initialBackgroundAudio: Boolean,
    val onReady: () -> Unit,
    val onState: (PalNativeRoomState) -> Unit,
    val onParticipant: (PalNativeRoomParticipant) -> Unit,
    val onParticipantRemoved: (String) -> Unit,
    val onAudio: (PalNativeRoomAudioFrame) -> Unit,
    val onVideo: (PalNativeRoomVideoFrame) -> Unit,
    val onFailure: (String) -> Unit,
    val onClosed: () -> Unit
) {
    /**
     * Each call starts its own launch and returns its handle. The request keeps no handle, so the
     * caller owns it.
     */
    fun launch(): PalNativeRoomHandle = PalNativeRoomLauncher.launch(
        grant = grant,
        initialMicrophone = initialMicrophone,
        initialCamera = initialCamera,
        initialBackgroundAudio = initialBackgroundAudio,
        onReady = onReady,
        onState = onState,
        onParticipant = onParticipant,
        onParticipantRemoved = onParticipantRemoved,
        onAudio = onAudio,
        onVideo = onVideo,
        onFailure = onFailure,
        onClosed = onClosed
    )
}
