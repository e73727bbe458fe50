package drabenor.windows.calls

import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import drabenor.windows.model.PalConversation

class DesktopCallManager(
    internal val scope: CoroutineScope,
    private val conferenceEndGate: PalCallConferenceEndGate,
) : AutoCloseable {
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val localVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()

    @Volatile
    internal var closed = false

    @Volatile
    internal var localVideoTrack: VideoTrack? = null

    private var remoteVideoTrack: VideoTrack? = null

    private val conferenceVideoFrames = ConcurrentHashMap<String, DesktopConferenceVideoFrame>()
    private val conferenceMediaSinks = CopyOnWriteArraySet<DesktopConferenceMediaSink>()

    @Volatile
    var callState: DesktopCallUiState? = null

    private var conferenceAcceptRequestId: String? = null

    @Volatile
    var participantInvitesEnabled: Boolean = false

    fun attachLocalVideo(sink: VideoTrackSink) {
        // A sink already in the set is not added to the track a second time; failures from the
        // track are swallowed.
        if (!localVideoSinks.add(sink)) return
        scope.launch {
            runCatching { localVideoTrack?.addSink(sink) }
        }
    }

    fun detachLocalVideo(sink: VideoTrackSink) {
        localVideoSinks -= sink
        scope.launch {
            runCatching { localVideoTrack?.removeSink(sink) }
        }
    }

    fun attachRemoteVideo(sink: VideoTrackSink) {
        if (!remoteVideoSinks.add(sink)) return
        scope.launch {
            runCatching { remoteVideoTrack?.addSink(sink) }
        }
    }

    fun detachRemoteVideo(sink: VideoTrackSink) {
        remoteVideoSinks -= sink
        scope.launch {
            runCatching { remoteVideoTrack?.removeSink(sink) }
        }
    }

    fun attachConferenceMedia(sink: DesktopConferenceMediaSink) {
        if (!conferenceMediaSinks.add(sink)) return
        // Replays the latest frame of each participant so a new sink shows video at once.
        conferenceVideoFrames.values.forEach(sink::onConferenceVideoFrame)
    }

    fun detachConferenceMedia(sink: DesktopConferenceMediaSink) {
        conferenceMediaSinks -= sink
    }

    fun handleSignal(
        event: JSONObject,
        conversation: PalConversation?,
    ) {
        // Once closed, signals are dropped without reaching the gate.
        if (closed) return
        // Recorded before any dispatch, so every signal, acks and conference events included,
        // reaches the gate.
        conferenceEndGate.record(event)
        val signalType = event.optString("type")
        if (signalType == "call.server-ack") {
            // Removing before completing means each ack resolves at most once; an unknown signalId
            // is ignored and a missing "delivered" counts as not delivered.
            pendingAcks.remove(event.optString("signalId"))
                ?.complete(event.optBoolean("delivered", false))
            return
        }
        if (signalType == "call.conference-invite") {
            handleConferenceInvitation(event, conversation)
            return
        }
        if (signalType == "call.conference-response") {
            handleConferenceResponse(event)
            return
        }
        if (signalType == "call.conference-claimed") {
            val current = callState
            // Another request claimed this incoming conference, so the local ringing call ends.
            if (
                current != null &&
                current.incoming &&
                current.conferenceSessionId == event.optString("sessionId") &&
                event.optString("requestId") != conferenceAcceptRequestId
            ) {
                finishLocal(expectedCallId = current.callId)
            }
            return
        }
        if (signalType == "call.conference-settings") {
            val current = callState
            if (current?.conferenceSessionId == event.optString("sessionId")) {
                // An absent flag means invites are enabled.
                participantInvitesEnabled = event.optBoolean(
                    "participantInvitesEnabled",
                    true,
                )
                notifyChanged()
            }
            return
        }
        // Only signals that rememberIncomingSignal accepts are handled, and off the caller's
        // thread.
        if (!rememberIncomingSignal(event)) return
        scope.launch { handleSignalInternal(event, conversation) }
    }

    companion object {
        /**
         * Requires the trailing space: "m=video 9 UDP/TLS/RTP/SAVPF 96" matches, a line that is
         * just "m=video" does not.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean = sdp.lineSequence().any {
            it.startsWith("m=video ", ignoreCase = true)
        }
    }
}
