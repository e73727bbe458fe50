package drabenor.windows.calls

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomAudioFrame
import drabenor.windows.live.PalNativeRoomParticipant
import drabenor.windows.live.PalNativeRoomState
import drabenor.windows.live.PalNativeRoomVideoFrame

class DesktopCallManager : AutoCloseable {
    /**
     * Bridges the callback-style WebRTC offer/answer creation into a suspend call. On failure the
     * waiting coroutine is cancelled with an IllegalStateException carrying the library's error
     * text.
     */
    private suspend fun createDescription(start: (CreateSessionDescriptionObserver) -> Unit): RTCSessionDescription =
        suspendCancellableCoroutine { continuation ->
            start(object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) {
                    continuation.resume(description)
                }

                override fun onFailure(error: String) {
                    continuation.cancel(IllegalStateException("Не удалось подготовить WebRTC offer/answer: $error"))
                }
            })
        }

    /**
     * Same bridge for applying a local or remote SDP. Failure cancels the waiting coroutine
     * instead of resuming it.
     */
    private suspend fun setDescription(start: (SetSessionDescriptionObserver) -> Unit) {
        suspendCancellableCoroutine<Unit> { continuation ->
            start(object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onFailure(error: String) {
                    continuation.cancel(IllegalStateException("Не удалось применить WebRTC SDP: $error"))
                }
            })
        }
    }

    private fun mediaPreparationMessage(video: Boolean, error: Throwable): String {
        // The failure code is logged even when an admission label is returned below.
        diagnostics.event("media_preparation_failed", "reason" to desktopMediaPreparationFailureCode(error))
        // An admission failure's own label wins over every text match that follows.
        DesktopCallAdmissionFailure.from(error)?.let { return it.label }
        val detail = error.message ?: ""
        return when {
            // Network timeouts and closed connections are matched by code before any message text,
            // so a message mentioning TURN or audio still gets the reconnect hint.
            desktopMediaPreparationFailureCode(error) in setOf("network_timeout", "network_connection_closed") ->
                "Не удалось восстановить соединение с сервером звонков. Повторите вызов"
            detail.contains("TURN", ignoreCase = true) -> "Защищённый маршрут звонка пока недоступен"
            detail.contains("камера", ignoreCase = true) -> "Не удалось включить камеру Windows"
            detail.contains("audio", ignoreCase = true) || detail.contains("микроф", ignoreCase = true) ->
                "Не удалось включить микрофон Windows"
            else -> "Не удалось подготовить " + (if (video) "видеозвонок" else "аудиозвонок")
        }
    }

    private fun onSafetyWarning(strength: Float, text: String?, id: String?) {
        safetyRiskStrength = strength
        safetyWarning = text
        safetyWarningId = id
        notifyChanged()
    }

    private fun onWarningPlayback(playing: Boolean) {
        // Checked first so that warning playback before call safety exists does not initialise it.
        if (callSafetyDelegate.isInitialized()) callSafety.suppressLocal(playing)
    }

    private fun onWarningPersistenceHealth(healthy: Boolean) {
        // Only a real change triggers a UI refresh.
        if (warningPersistenceHealthy != healthy) {
            warningPersistenceHealthy = healthy
            notifyChanged()
        }
    }

    private fun onWarningAudio(value: String) {
        diagnostics.event("warning_audio", "value" to value)
    }

    private fun onSafetyStateChanged(value: DesktopCallSafetyState, detail: String?) {
        safetyState = value
        safetyFailureCode = detail
        notifyChanged()
    }

    private fun onRiskObservation(observation: DrabeNorCallRiskController.Observation) {
        callWarnings.observe(observation)
    }

    private fun onSafetyActivated(call: String, digest: String, generation: Long, execution: Long) {
        callWarnings.activate(call, digest, generation, execution)
    }

    private fun onDirectAudioFrame(
        target: DrabeNorCallDirectAudio.Target,
        interval: DrabeNorCallMediaOwnership.Interval,
        pcm: ShortArray,
        at: Long,
        origin: DrabeNorCallAudioOrigin.Range
    ) {
        // Checking the capture owner and offering the frame under one lock keeps frames for a
        // replaced target from being queued.
        synchronized(directAudioLock) {
            // Only frames for the target currently holding the capture are forwarded.
            if (directAudio.capture(interval) === target) {
                directAudioFrames.offer(target, interval, pcm, at, origin)
            }
        }
    }

    private fun onProtectionBindingUnavailable(interval: DrabeNorCallMediaOwnership.Interval, reason: String) {
        // Identity comparison, so a report for an earlier interval is ignored.
        if (callSafety.interval() === interval) {
            selectDirectAudio(null)
            callSafety.bindingUnavailable(interval, reason)
        }
    }

    private fun onProtectionBinding(binding: DrabeNorCallProtectionBinding) {
        val interval = callSafety.interval()
        val peer = callState?.remoteUser?.id
        val installed = callSafety.binding()
        // The binding is acted on only when it matches the current interval and the installed
        // binding's executor and execution generation. Anything stale is dropped without notifying
        // the transfer runtime.
        if (interval != null && interval.callId == binding.callId &&
            interval.generation == binding.mediaGeneration &&
            installed != null && installed.executionGeneration == binding.executionGeneration &&
            installed.executor == binding.executor
        ) {
            // Direct audio goes only to the remote peer of a server-executed one-to-one binding.
            selectDirectAudio(
                if (interval.roomId == null &&
                    interval.callId == binding.callId &&
                    interval.generation == binding.mediaGeneration &&
                    binding.executor == "server" && binding.directAudioAllowed &&
                    peer != null && peer != binding.selfSpeakerReference &&
                    binding.speakerAliases.containsKey(peer)
                ) {
                    DrabeNorCallDirectAudio.Target(
                        binding.callId, binding.protectionId,
                        binding.mediaGeneration, binding.executionGeneration, peer
                    )
                } else {
                    // Rooms, client-executed bindings, a missing peer, a peer that is the local
                    // speaker, or an unaliased peer all clear direct audio.
                    null
                }
            )
            transferRuntime.changed()
        }
    }

    private fun putMigrationSessionId(target: JSONObject, sessionId: String) {
        target.put("sessionId", sessionId)
    }

    private fun onConferenceRoomState(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        state: PalNativeRoomState
    ) {
        launchConferenceRoomDeliver(callId, sessionId, connected) { handleConferenceRoomState(sessionId, state) }
    }

    private fun onConferenceRoomParticipant(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        participant: PalNativeRoomParticipant
    ) {
        launchConferenceRoomDeliver(callId, sessionId, connected) { handleConferenceParticipant(sessionId, participant) }
    }

    private fun onConferenceRoomParticipantRemoved(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        participantId: String
    ) {
        launchConferenceRoomDeliver(callId, sessionId, connected) { removeConferenceParticipant(sessionId, participantId) }
    }

    private fun onConferenceRoomAudio(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        frame: PalNativeRoomAudioFrame
    ) {
        launchConferenceRoomDeliver(callId, sessionId, connected) { handleConferenceAudio(sessionId, frame) }
    }

    private fun onConferenceRoomVideo(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        frame: PalNativeRoomVideoFrame
    ) {
        launchConferenceRoomDeliver(callId, sessionId, connected) { handleConferenceVideo(sessionId, frame) }
    }

    private fun onConferenceRoomError(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>,
        message: String
    ) {
        launchConferenceRoomDeliver(callId, sessionId, connected) {
            // Before the conference is active an error marks the room failed; once active it only
            // reports the message.
            if (!conferenceActive) conferenceRoomFailed = true
            connected.complete(false)
            conferenceMediaReady?.complete(false)
            setError(message)
        }
    }

    private fun onConferenceRoomClosed(
        sessionId: String,
        callId: String,
        connected: CompletableDeferred<Boolean>
    ) {
        launchConferenceRoomDeliver(callId, sessionId, connected) {
            conferenceRoomFailed = true
            connected.complete(false)
            conferenceMediaReady?.complete(false)
            // A closed room ends the call only if the conference had become active; otherwise the
            // deferreds above report the failure.
            if (conferenceActive) hangUp()
        }
    }

    /**
     * Room callbacks apply only while the manager is open and the call, session and connection
     * deferred all still match. The identity check on the deferred rejects events from an earlier
     * connection to the same session.
     */
    private fun launchConferenceRoomCurrent(
        callId: String,
        sessionId: String,
        deferred: CompletableDeferred<Boolean>
    ): Boolean = !closed && callState?.callId == callId && callState?.conferenceSessionId == sessionId && conferenceRoomConnection === deferred

    override fun close() {
        // Repeated calls do nothing after the first.
        if (closed) return
        closed = true
        callWarnings.close()
        val call = callState
        // A conference that never got a peer connection ends through the hosted-conference path,
        // not through call.end.
        if (call?.conferenceSessionId == null || peerConnection != null) {
            signal("call.end")
        }
        endHostedConferenceAsync(call?.conferenceSessionId)
        // Cleared only after the conference session id has been read.
        callState = null
        conferenceMigrationJob?.cancel()
        conferenceReadySignal?.cancel()
        conferenceActivateSignal?.cancel()
        closeConferenceRoom()
        pendingAcks.values.forEach { it.cancel() }
        pendingAcks.clear()
        connectionTimeout?.cancel()
        disconnectTimeout?.cancel()
        connectionRecovery?.cancel()
        if (callSafetyDelegate.isInitialized()) callSafety.close()
        diagnostics.event("terminal_requested", "reason" to "manager_closed")
        // Slow shutdown runs off the caller's thread. The 2 s and 7 s limits bound it, and the
        // finally block releases sinks, diagnostics and the scope even if either step times out or
        // throws.
        Thread.ofVirtual().name("DrabeNor-call-close").start {
            try {
                runBlocking {
                    withTimeoutOrNull(2_000) { diagnostics.withPrivilegedPersistence { backgroundAudioStreamer.endBlocking("call_finished") } }
                    withTimeoutOrNull(7_000) { diagnostics.terminate("manager_closed") }
                }
            } finally {
                backgroundAudioStreamer.close()
                localVideoSinks.clear()
                remoteVideoSinks.clear()
                conferenceMediaSinks.clear()
                diagnostics.close()
                scope.cancel()
            }
        }
    }
}
