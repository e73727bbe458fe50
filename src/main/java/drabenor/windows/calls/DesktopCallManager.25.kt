/*
 * Holds the shared state of one desktop call: a main-thread coroutine scope, a resource mutex,
 * pending acknowledgements, seen signal ids, timeout and recovery jobs, conference migration state
 * and remote effect flags. The protection, transfer and safety helpers are created lazily from
 * this manager or its scope, so each is built only when first read.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnection
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopCallManager : AutoCloseable {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest, and Main.immediate runs
     * launched work at once when already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val diagnostics = DesktopCallDiagnostics()
    internal val resourceMutex = Mutex()
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * LinkedHashSet keeps insertion order, so the oldest ids come first when iterating.
     */
    private val processedSignalIds = LinkedHashSet<String>()
    /**
     * Being atomic, the flag can be claimed by one thread with a compare-and-set.
     */
    private val recoveryInFlight = AtomicBoolean(false)
    internal val callWarnings = DesktopCallWarnings(scope)
    private val protectionCoordinatorDelegate = lazy { DesktopCallProtectionCoordinator(this) }
    private val transferRuntimeDelegate = lazy { DesktopCallTransferRuntime(this) }

    /**
     * Volatile makes a write visible to other threads without taking a lock.
     */
    @Volatile
    internal var callState: DesktopCallUiState? = null

    @Volatile
    private var error: String? = null
    private var peerCallId: String? = null
    internal var peerConnection: RTCPeerConnection? = null
    private var connectionTimeout: Job? = null
    private var disconnectTimeout: Job? = null
    private var connectionRecovery: Job? = null

    @Volatile
    internal var conferenceMigrationJob: Job? = null
    internal var conferenceReplacement: ConferenceReplacement? = null
    internal var conferenceReadySignal: CompletableDeferred<Boolean>? = null
    private var conferenceActivateSignal: CompletableDeferred<Boolean>? = null
    internal val conferenceMediaLock = Any()
    internal var hostedConferenceRevision: Long? = null
    private var conferenceAcceptRequestId: String? = null
    private var connectedSignalCallId: String? = null

    @Volatile
    internal var participantInvitesEnabled = true

    @Volatile
    internal var canManageParticipantInvites = false

    @Volatile
    private var remoteBackgroundEffectEnabled = false

    @Volatile
    private var remoteSoundEffectEnabled = false



    /**
     * The sink hands each batch of findings to handleSafetyFindings.
     */
    private val callSafetyDelegate = lazy {
        DesktopCallSafety(scope = scope, events = DesktopCallSafetyEventSink { findings ->
            handleSafetyFindings(findings)
        })
    }





}
