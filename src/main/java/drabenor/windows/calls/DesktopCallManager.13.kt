package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager(
    private val joinConference: suspend (String, String) -> JSONObject
) : AutoCloseable {
    private class ConferenceReplacement(
        val callId: String,
        val sessionId: String
    )

    /**
     * One-at-a-time dispatcher, so coroutines launched here never run in parallel with each other.
     */
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    @Volatile private var closed = false
    @Volatile private var callState: DesktopCallUiState? = null

    private var peerConnection: RTCPeerConnection? = null

    @Volatile private var conferenceMigrationJob: Job? = null
    private var conferenceReplacement: ConferenceReplacement? = null
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null
    @Volatile private var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceRoomConnection: CompletableDeferred<Boolean>? = null
    private val conferenceMediaLock = Any()
    @Volatile private var microphoneEnabled = false
    @Volatile private var cameraEnabled = false
    @Volatile private var participantInvitesEnabled = false
    @Volatile private var canManageParticipantInvites = false

    companion object {
        val DIAGNOSTIC_SIGNAL_TYPES: Set<String> = setOf(
            "call.offer",
            "call.answer",
            "call.config",
            "call.conference-migrate",
            "call.conference-ready",
            "call.conference-activate",
            "call.conference-cancel"
        )

        /**
         * True when any SDP line starts with "m=video " in any letter case, so a single video
         * section is enough.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean {
            return sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
        }
    }

    // Moves a connected call into the conference session proposed by the peer.
    // When both sides propose a session at once, the lower session id wins.
    private fun receiveConferenceMigration(
        expected: DesktopCallUiState,
        event: JSONObject
    ) {
        synchronized(conferenceMediaLock) {
            val state = callState
            if (closed || state == null || state.callId != expected.callId) {
                return
            }
            val sessionId = event.optString("sessionId").trim()
            // Session ids that are not UUIDs are ignored. The string ordering used below relies on
            // this.
            if (runCatching { UUID.fromString(sessionId) }.isFailure) {
                return
            }
            if (state.phase != DesktopCallPhase.CONNECTED || peerConnection == null) {
                return
            }
            val replacement = conferenceReplacement
            if (replacement != null && replacement.callId == state.callId) {
                if (replacement.sessionId == sessionId) {
                    return
                }
                // Pending replacement and incoming proposal are compared as UUID strings, and the
                // lower one wins. A lower pending replacement rejects the incoming session back to
                // the peer.
                if (replacement.sessionId < sessionId) {
                    signal("call.conference-cancel") { it.put("sessionId", sessionId) }
                    return
                }
            }
            val localSessionId = state.conferenceSessionId
            if (localSessionId != null) {
                // A conference that is no longer in transition, or a repeat of the same session,
                // is left alone.
                if (!state.conferenceTransition || localSessionId == sessionId) {
                    return
                }
                // Same rule against the session this side is already moving into: a lower local id
                // keeps going and the peer's higher id is cancelled.
                if (localSessionId < sessionId) {
                    signal("call.conference-cancel") { it.put("sessionId", sessionId) }
                    return
                }
                // The incoming id is lower, so it replaces the running migration. The old job is
                // cancelled and awaited, and the marker is cleared only if no newer replacement or
                // room connection has appeared since.
                val previous = conferenceMigrationJob
                val previousConnection = conferenceRoomConnection
                val newReplacement = ConferenceReplacement(state.callId, sessionId)
                conferenceReplacement = newReplacement
                scope.launch {
                    previous?.cancelAndJoin()
                    synchronized(conferenceMediaLock) {
                        if (conferenceReplacement === newReplacement && conferenceRoomConnection === previousConnection) {
                            conferenceReplacement = null
                        }
                    }
                }
                return
            }
            callState = state.copy(
                conferenceSessionId = sessionId,
                conferenceTransition = true
            )
            // A missing flag counts as invites enabled.
            participantInvitesEnabled = event.optBoolean("participantInvitesEnabled", true)
            canManageParticipantInvites = false
            notifyChanged()
            // Started lazily so the job does not run before installConferenceMigration gets it;
            // every ownership check below compares against conferenceMigrationJob.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                val owner = coroutineContext[Job]!!
                // Device choices are read once, so toggles during the migration do not change what
                // gets activated.
                val microphone = microphoneEnabled
                val camera = cameraEnabled
                val activateSignal = CompletableDeferred<Boolean>()
                var roomConnection: CompletableDeferred<Boolean>? = null
                // Runs block under the media lock only while this job still owns the call transition.
                fun <T> migrationState(
                    expectedRoom: CompletableDeferred<Boolean>?,
                    block: () -> T
                ): T {
                    synchronized(conferenceMediaLock) {
                        // Throws even when state still matches if this job was cancelled, so a
                        // replaced job stops at its next checkpoint.
                        owner.ensureActive()
                        if (
                            !closed &&
                            conferenceMigrationJob === owner &&
                            callState?.callId == state.callId &&
                            (expectedRoom == null || conferenceRoomConnection === expectedRoom)
                        ) {
                            return block()
                        }
                        throw CancellationException("Call transition replaced")
                    }
                }
                try {
                    migrationState(null) {}
                    val grant = joinConference(
                        sessionId,
                        "call-join:${UUID.randomUUID()}"
                    )
                    // Rechecked after the suspending join, since the call may have ended or been
                    // replaced meanwhile.
                    migrationState(null) {}
                    val session = DesktopCallConferenceSession(
                        sessionId = sessionId,
                        name = state.conversationTitle.ifBlank { "Групповой видеозвонок" },
                        version = 1,
                        participantInvitesEnabled = participantInvitesEnabled,
                        returnToDirectOnEmpty = false
                    )
                    val ready = launchConferenceRoom(
                        DesktopCallConferenceConnection(session, grant),
                        false,
                        false,
                        state.callId
                    )
                    if (!ready) {
                        throw IllegalStateException(
                            "Не удалось подготовить групповую комнату"
                        )
                    }
                    // Records the room this job opened and installs its own activate signal,
                    // cancelling any older one that was still waiting.
                    migrationState(null) {
                        roomConnection = conferenceRoomConnection
                        conferenceActivateSignal?.cancel()
                        conferenceActivateSignal = activateSignal
                    }
                    // The handle is read only while the room connection is still the one captured
                    // above.
                    val activation = migrationState(roomConnection) {
                        conferenceRoomHandle
                    }
                    val cameraReady = prepareConferenceCapture(
                        state.callId,
                        microphone,
                        camera,
                        activation
                    )
                    if (!activateConferenceMedia(
                            sessionId,
                            microphone,
                            cameraReady,
                            activation
                        )
                    ) {
                        throw IllegalStateException(
                            "Не удалось включить устройства группового звонка"
                        )
                    }
                    val readySignal = signalWithRetry(
                        "call.conference-ready",
                        state.callId
                    ) {
                        it.put("sessionId", sessionId)
                    }
                    if (readySignal != DesktopSignalDelivery.DELIVERED) {
                        throw IllegalStateException(
                            signalFailureMessage(
                                readySignal,
                                "готовность группового звонка"
                            )
                        )
                    }
                    // Waits up to 24 seconds for the peer's activation. A timeout gives null, and
                    // a false completion also counts as not activated.
                    val activated = withTimeoutOrNull(24_000) {
                        activateSignal.await()
                    } == true
                    if (!activated) {
                        throw IllegalStateException(
                            "Инициатор не подтвердил запуск группового звонка"
                        )
                    }
                    // Last ownership check before capture is committed, because the await above
                    // can outlast a replacement.
                    migrationState(roomConnection) {}
                    commitConferenceCapture(
                        state.callId,
                        sessionId,
                        microphone,
                        cameraReady,
                        activation
                    )
                    notifyChanged()
                } catch (throwable: CancellationException) {
                    roomConnection?.let { closeConferenceConnection(it) }
                    throw throwable
                } catch (throwable: Throwable) {
                    synchronized(conferenceMediaLock) {
                        val currentState = callState
                        // Only the job that still owns the transition may roll back state. A stale
                        // failure changes nothing.
                        if (
                            currentState != null &&
                            currentState.callId == state.callId &&
                            conferenceMigrationJob === owner
                        ) {
                            // With the direct connection still up, the call falls back to it and
                            // the peer is told to drop the session. Without it, the whole call
                            // fails.
                            if (peerConnection != null) {
                                signal("call.conference-cancel") {
                                    it.put("sessionId", sessionId)
                                }
                                roomConnection?.let { closeConferenceConnection(it) }
                                callState = currentState.copy(
                                    conferenceSessionId = null,
                                    conferenceTransition = false
                                )
                                setError(
                                    throwable.message
                                        ?: "Не удалось подготовить групповой звонок"
                                )
                            } else {
                                fail(
                                    callId = state.callId,
                                    message = "Не удалось перейти в групповой видеозвонок"
                                )
                            }
                        }
                    }
                } finally {
                    // Shared references are cleared only while they still point at this job's
                    // objects, so a newer migration's signal and job survive.
                    activateSignal.cancel()
                    synchronized(conferenceMediaLock) {
                        if (conferenceActivateSignal === activateSignal) {
                            conferenceActivateSignal = null
                        }
                        if (conferenceMigrationJob === owner) {
                            conferenceMigrationJob = null
                        }
                    }
                }
            }
            installConferenceMigration(state.callId, job, true)
        }
    }
}
