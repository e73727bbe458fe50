/*
 * Holds the messenger state of one signed-in window and drives it. It brings up a secure transport
 * and API client with backoff and confirms the stored session with the server. A live socket
 * streams events that are merged into the conversation list and the cached histories, and an
 * offline outbox delivers queued messages in order. The top-level helpers above the class hold the
 * pure rules it uses: reconnect backoff, live-event filtering, store fulfilment checks and the
 * choice of conversation. Every request captures the client and a session fence before it
 * suspends, and it drops its result when either has changed; generation counters do the same for
 * superseded searches, loads and sockets.
 */
package drabenor.windows.state

import java.time.LocalDate
import java.time.LocalTime
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.model.RootDestination
import drabenor.windows.model.belongsTo
import java.awt.Component
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import drabenor.windows.calls.DesktopCallManager
import drabenor.windows.calls.DesktopCallSnapshot
import drabenor.windows.data.ApiAccountPhoneTransport
import drabenor.windows.data.DesktopCachedHistory
import drabenor.windows.data.DesktopDraftPersistence
import drabenor.windows.data.DesktopNetworkRoute
import drabenor.windows.data.DesktopOfflineSnapshot
import drabenor.windows.data.DesktopOfflineStore
import drabenor.windows.data.canonicalMediaMime
import drabenor.windows.data.DesktopOutboxMessage
import drabenor.windows.data.DesktopStoredDraft
import drabenor.windows.data.DesktopTransport
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.PalCitySessionVault
import drabenor.windows.data.SavedDesktopAccount
import drabenor.windows.data.SessionVault
import drabenor.windows.data.WindowsPasskeyBroker
import drabenor.windows.data.confirmReadReceipt
import drabenor.windows.data.networkFailureMessage
import drabenor.windows.data.parseBlog
import drabenor.windows.data.parseConversation
import drabenor.windows.data.parseMessage
import drabenor.windows.data.parseMessageThreadSummary
import drabenor.windows.data.persistentMediaCacheRoot
import drabenor.windows.model.PalAccountRecoveryChallenge
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalAccountSecurityStatus
import drabenor.windows.model.PalAvatarGallery
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.model.PalHistorySearchResults
import drabenor.windows.model.PalIncomingDeviceApproval
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalOutgoingDeviceApproval
import drabenor.windows.model.PalPasskey
import drabenor.windows.model.PalPhoneVerificationCapabilities
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalProfileLinks
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreCartLine
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStory
import drabenor.windows.model.PalThreadCacheLink
import drabenor.windows.model.PalUser
import drabenor.windows.model.PalVerificationConfirmation
import drabenor.windows.model.TransportPhase
import drabenor.windows.model.TransportState
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.model.parseVerificationDeadline
import java.util.UUID
import drabenor.windows.data.MessageDiscussion
import drabenor.windows.model.MessageViewersPage
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalCommonSpaces
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalConversationInviteCode
import drabenor.windows.model.PalConversationInvitePreview
import drabenor.windows.model.PalGlobalSearchState
import drabenor.windows.model.PalHistorySearchState
import drabenor.windows.model.PalMessageBackground
import drabenor.windows.model.PalMessageSearchResults
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.PalPollVotersPage
import drabenor.windows.model.PalPublicHandleTarget
import drabenor.windows.model.PalReactionPolicy
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.PalSourceQuote
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.appendOutgoingSignature
import drabenor.windows.model.localPalGlobalSearch
import drabenor.windows.model.mergePalGlobalSearchResults
import drabenor.windows.model.normalizeOutgoingText
import drabenor.windows.model.parsePalSearchInput
import drabenor.windows.model.threadCacheLink
import org.json.JSONArray
import drabenor.windows.data.PalCityEditorialApiClient
import drabenor.windows.data.TransportConnection
import drabenor.windows.data.parseStoreOrder
import drabenor.windows.model.PalYooKassaCheckout
import drabenor.windows.data.ApiMessageShareTransport
import drabenor.windows.model.PalConversationTopic
import drabenor.windows.model.PalGlobalSearchResults
import drabenor.windows.model.PalMarketplaceChat
import drabenor.windows.model.PalMentionPreview
import drabenor.windows.model.PalMessageReference
import drabenor.windows.model.messageShareOrigin
import drabenor.windows.model.palSearchDebounceMillis
import java.awt.image.BufferedImage
import drabenor.windows.model.PalAttachmentTransfer
import drabenor.windows.model.PalCustomEmoji
import drabenor.windows.data.ApiPublicTariffTransport
import drabenor.windows.data.ApiTariffTransport
import drabenor.windows.data.parseStory
import drabenor.windows.model.PalContactMatch
import drabenor.windows.model.PalProfilePublication
import drabenor.windows.model.PalProfilePublicationsPage
import drabenor.windows.model.PalProfileSubscription
import drabenor.windows.model.PalProfileSubscriptionsPage
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.ProfileContentTab
import drabenor.windows.data.parseMediaItem
import drabenor.windows.data.parseMediaPage
import drabenor.windows.data.personalMediaRequestPath
import drabenor.windows.data.toStoryOverlayJson
import drabenor.windows.model.PalCardTextOverlay
import drabenor.windows.model.PalPaidTrendFeed
import drabenor.windows.model.PalTrendActions
import drabenor.windows.data.PreparedExternalMessages
import dev.onvoid.webrtc.media.video.VideoTrackSink
import drabenor.windows.calls.DesktopCallFindingDelivery
import drabenor.windows.calls.DesktopCallProtectionChannel
import drabenor.windows.calls.DesktopCallWarningDelivery
import drabenor.windows.calls.DesktopConferenceMediaSink
import drabenor.windows.calls.desktopCallFindingQueue
import drabenor.windows.calls.desktopCallTransferStorage
import drabenor.windows.calls.desktopCallWarningJournal
import drabenor.windows.calls.parseDesktopCallConferenceConnection
import drabenor.windows.calls.parseDesktopCallConferenceInviteResult
import drabenor.windows.calls.parseDesktopCallConferenceSession
import drabenor.windows.data.desktopAntiSpam
import drabenor.windows.model.PalAdCreative
import drabenor.windows.model.PalCallInvitationLink
import drabenor.windows.model.PalCallInviteContact
import drabenor.windows.model.PalIceServer
import drabenor.windows.model.PalVideoStyle

/**
 * File extensions that createStory accepts, compared after lowercasing: "PHOTO.JPG" passes, while
 * "clip.avi" is refused before anything is uploaded.
 */
internal val STORY_FILE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "mp4", "mov", "m4v", "webm")

/**
 * Live event types that make scheduleLiveRefresh reload the conversation list;
 * shouldRefreshConversationForLiveEvent also accepts an event with no type at all.
 */
private val LIVE_REFRESH_EVENTS = setOf(
    "message.new",
    "message.updated",
    "message.deleted",
    "conversation.changed",
    "conversation.updated",
    "conversation.read",
    "thread.message.new",
    "thread.message.updated",
    "thread.message.deleted",
    "thread.changed",
)

/**
 * When the server answers a delete with this error code, the message is already gone, and
 * deleteMessage treats that as success rather than as an error.
 */
internal fun isAcceptedDeletedMessage(error: Throwable): Boolean {
    return error is DrabeNorApiException && error.errorCode == "message_already_accepted_deleted"
}

/**
 * Decides whether a library item fits a kind filter. A null kind matches everything. Audio, photo
 * and video also match by MIME prefix, so an item of kind "file" with type image/png counts as a
 * photo. "application" accepts kind file or application, and any other kind must equal the item's
 * kind exactly.
 */
internal fun demoMediaMatchesKind(item: PalMediaItem, kind: String?): Boolean = when (kind) {
    null -> true
    "audio" -> item.kind == "audio" || item.attachment.mimeType.startsWith("audio/")
    "photo" -> item.kind == "photo" || item.attachment.mimeType.startsWith("image/")
    "video" -> item.kind == "video" || item.attachment.mimeType.startsWith("video/")
    "application" -> item.kind in setOf("file", "application")
    else -> item.kind == kind
}

/**
 * True for an event without a type and for any type in LIVE_REFRESH_EVENTS; every other event type
 * leaves the list alone.
 */
internal fun shouldRefreshConversationForLiveEvent(type: String): Boolean =
    type.isEmpty() || type in LIVE_REFRESH_EVENTS

/**
 * Backoff shared by transport, live-socket and outbox retries: 2 s doubled for each attempt, with
 * the exponent clamped to 0..3, then capped at the non-negative maximum. Attempts 0, 1, 2, 3 and 7
 * give 2, 4, 8, 16 and 16 seconds. With a cap of 5000 ms, attempt 2 gives 5000, and a negative cap
 * gives 0.
 */
internal fun reconnectDelayMillis(attempt: Int, maxDelayMillis: Long): Long =
    (2_000L * (1L shl attempt.coerceIn(0, 3))).coerceAtMost(maxDelayMillis.coerceAtLeast(0L))

/**
 * A store detail is fetched only for a positive id that is not the one already loading. Without
 * force, an id that already loaded or already failed is skipped. Example: id 7 in failedIds gives
 * false until retryStoreDetail passes force = true, but force does not override the id currently
 * loading.
 */
internal fun shouldRequestStoreDetail(
    storeId: Int,
    loadedIds: Set<Int>,
    failedIds: Set<Int>,
    loadingStoreId: Int?,
    force: Boolean = false,
): Boolean = storeId > 0 &&
    loadingStoreId != storeId &&
    (force || (storeId !in loadedIds && storeId !in failedIds))

/**
 * The seven fulfilment fields that must agree for two products to share one cart; addStoreCartLine
 * compares these lists element by element.
 */
internal fun storeFulfillmentSignature(product: PalStoreProduct): List<String> = listOf(
    product.fulfillmentType,
    product.fulfillmentDatePolicy,
    product.fulfillmentDateLabel,
    product.fulfillmentTimePolicy,
    product.fulfillmentTimeLabel,
    product.fulfillmentPlacePolicy,
    product.fulfillmentPlaceLabel,
)

/**
 * A field shows unless its policy is "hidden", and a legacy required flag forces it to show even
 * then.
 */
internal fun storeFulfillmentFieldVisible(policy: String, legacyRequired: Boolean): Boolean =
    policy != "hidden" || legacyRequired

/**
 * Required when the policy says "required", or when no policy is set and the legacy flag is on. A
 * policy of "optional" together with the legacy flag is not required.
 */
internal fun storeFulfillmentFieldRequired(policy: String, legacyRequired: Boolean): Boolean =
    policy == "required" || (policy.isBlank() && legacyRequired)

/**
 * Checks the order form against the product's policies in the order date, time, address. It
 * returns the first problem as text, or null when the form may be sent.
 */
internal fun validateStoreOrderDraft(
    product: PalStoreProduct,
    date: String,
    time: String,
    address: String,
): String? {
    // The date must parse as an ISO local date and must not lie before today. An unparseable value
    // yields null, and null != false is true, so it fails just as yesterday's date does; today's
    // date passes.
    if (storeFulfillmentFieldRequired(product.fulfillmentDatePolicy, product.requiresDate) &&
        runCatching {
            LocalDate.parse(date.trim())
        }.getOrNull()?.isBefore(LocalDate.now()) != false
    ) return "Укажите: ${product.fulfillmentDateLabel}"
    // The time must parse as an ISO local time such as 09:30; surrounding spaces are trimmed
    // first.
    if (storeFulfillmentFieldRequired(product.fulfillmentTimePolicy, product.requiresTime) &&
        runCatching { LocalTime.parse(time.trim()) }.isFailure
    ) return "Укажите: ${product.fulfillmentTimeLabel}"
    // For the place only blankness is checked; what it says is left to the server.
    if (storeFulfillmentFieldRequired(product.fulfillmentPlacePolicy, product.requiresAddress) &&
        address.isBlank()
    ) return "Укажите: ${product.fulfillmentPlaceLabel}"
    return null
}

/**
 * Picks the conversation to show after the list changed. The last selection wins if it is still
 * listed, then the first conversation belonging to the current destination, then the first of all.
 * An empty list gives null.
 */
internal fun chooseConversationAfterRefresh(
    conversations: List<PalConversation>,
    latestSelectionId: String?,
    destination: RootDestination,
): PalConversation? = conversations.firstOrNull { it.id == latestSelectionId }
    ?: conversations.firstOrNull { it.belongsTo(destination) }
    ?: conversations.firstOrNull()

/**
 * The program's state holder: one per signed-in window (SupportMain makes one per support account).
 * Every change ends in publish(), which hands a new DesktopSnapshot to the listeners on the Swing
 * thread. UI members never suspend: they launch on [scope] and call back on the Swing thread with
 * a value or the text from friendlyMessage().
 */
class DesktopController internal constructor(
    internal val vault: SessionVault = SessionVault(),
    private val supportRole: Boolean = false,
    private val outgoingSignature: () -> String = { "" },
) : AutoCloseable, CoroutineScope {
    // A SupervisorJob keeps one failing child from cancelling the others. Dispatchers.Swing runs
    // every launched block on the event thread, so code launched here reads and writes the fields
    // below on that thread.
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    // Implementing CoroutineScope through the same context lets code that holds the controller
    // launch into it; close() cancels the scope and, with it, every such coroutine.
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    // Disk store for offline snapshots, the outbox, call findings and drafts; every call shown
    // here keys it by user id.
    internal val offlineStore = DesktopOfflineStore()
    internal val passkeyBroker = WindowsPasskeyBroker()
    internal val palCityVault = PalCitySessionVault()
    internal val contactBook = DesktopContactBook()
    // Fixed to false here, so every demo-mode branch below (vault writes, snapshot persistence,
    // public blogs) takes its normal path.
    internal val demoMode: Boolean = false

    /** The content this controller holds, seen as a DesktopContentSource (what the demo-mode branches read). */
    internal val localContent: DesktopContentSource = object : DesktopContentSource {
        // requireNotNull throws IllegalArgumentException when no session is set, so this view may
        // only be read while signed in.
        override val session: PalSession get() = requireNotNull(this@DesktopController.session)
        override val conversations: List<PalConversation> get() = this@DesktopController.conversations
        override val stories: List<PalStory> get() = this@DesktopController.stories
        override val stores: List<PalStore> get() = this@DesktopController.stores
        override val blogs: List<PalBlog> get() = this@DesktopController.blogs
        override val media: PalMediaPage get() = this@DesktopController.media
        // mapValues builds a new map on each read, so a reader gets the histories as they are at
        // that moment.
        override val messagesByConversation: Map<String, List<PalMessage>>
            get() = cachedHistories.mapValues { it.value.messages }
    }
    // Created on first use; close() closes it only if it was ever created. A missing draft reads
    // as an empty DesktopStoredDraft, so the loader never hands null upward.
    internal val messageDraftPersistence: Lazy<DesktopDraftPersistence> = lazy {
        val read = MessageDraftLoader(offlineStore)
        val write = MessageDraftSaver(offlineStore)
        DesktopDraftPersistence(
            read = { account, destination -> read(account, destination) ?: DesktopStoredDraft("") },
            write = { account, destination, draft -> write(account, destination, draft) },
        )
    }

    // Copy-on-write lists let a listener remove itself, or add another, while publish iterates
    // over them, without a ConcurrentModificationException.
    private val listeners = CopyOnWriteArrayList<(DesktopSnapshot) -> Unit>()
    internal val arkEventListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    // The single receiver of every live ark event, and of the live.connection flag that
    // closeLiveSocket sends when the socket drops.
    internal var arkLiveListener: ((JSONObject) -> Unit)? = null
    // close() and start() each take effect at most once, and start() after close() does nothing.
    private var closed = false
    private var started = false

    // Transport and API client.
    internal var transport: DesktopTransport? = null
    // The transport phase shown in the snapshot. connectTransport sets BLOCKED with the failure
    // text, and restartTransport resets it to the default.
    internal var transportState = TransportState()
    // The last network route the transport reported; it is handed to the next DesktopTransport, so
    // a reconnect starts on that route.
    internal var lastNetworkRoute = DesktopNetworkRoute.UNKNOWN
    // The pending or running restart of the transport. The attempt counter below feeds the backoff
    // and is reset after a successful start.
    internal var transportReconnectJob: Job? = null
    private var transportReconnectAttempt = 0
    // Replaced on every transport start. Requests compare against it by identity to tell whether
    // an answer still belongs to the current client.
    var api: DrabeNorApiClient? = null
        internal set

    // Live updates.
    internal var webSocket: WebSocket? = null
    // Raised whenever a socket is opened or closed. Listener callbacks carry the value they were
    // created with, so a callback from an older socket can be told apart from the current one.
    internal var webSocketGeneration = 0L
    // Whether the live socket is up. The call manager reads it to know whether signalling is
    // possible.
    internal var liveConnected = false
    internal var liveReconnectAttempt = 0
    internal var liveReconnectJob: Job? = null
    // Ids of delivery events already handled, in insertion order; rememberProcessedDeliveryEvent
    // caps the set and clearAccountContent empties it.
    private val processedDeliveryEvents = LinkedHashSet<String>()
    internal val processedDeliveryEventIds: Set<String> get() = processedDeliveryEvents
    // The debounced list refresh that live events schedule; a new event cancels and replaces it.
    private var liveRefreshJob: Job? = null
    // Watched live sessions by id, each with the highest revision requested and its listeners. The
    // map survives reconnects, so sendArkLiveSubscribe can renew every subscription on a new
    // socket.
    private val arkLiveSessions = LinkedHashMap<String, Pair<Long, CopyOnWriteArrayList<(JSONObject) -> Unit>>>()
    // Built by ensureCallManager for one account and client pair, and replaced when either
    // changes.
    internal var callManager: DesktopCallManager? = null

    // Account and shared UI state.
    var session: PalSession? = null
        internal set
    // Set while a sign-in, account switch, profile update or passkey action runs. login and
    // switchAccount refuse to start while it is true.
    var busy = false
        internal set
    // Shown until clearMessages(). Many callbacks set one of the two fields without clearing the
    // other.
    var errorMessage: String? = null
        internal set
    var noticeMessage: String? = null
        internal set
    // True from construction until the first session restore or transport failure has finished;
    // every snapshot carries it.
    private var initializing = true
    // Both values are read from the vault by refreshStoredAccounts, and a vault failure turns them
    // into false and an empty list.
    private var hasStoredSession = false
    private var savedAccounts: List<SavedDesktopAccount> = emptyList()
    internal var destination = RootDestination.CHATS
    // Each selection request gets a fresh id from selectionRequestId, so two requests for the same
    // target differ. Message focus requests draw from the same counter.
    internal var selectionRequest: DesktopSelectionRequest? = null
    private var selectionRequestId = 0L
    // The latest message notification. openNotificationTarget clears it only when that very
    // notification is opened.
    internal var notification: DesktopNotification? = null
    // Raised when images, video frames, downloads or viewer counts change. The snapshot carries
    // it, so views can redraw even when no list changed.
    internal var mediaRevision = 0L
    // Shared by the conversation refresh and the media library load; loadMoreMedia will not start
    // while it is set.
    internal var loadingContent = false
    // True while sendMessage writes a message into the outbox store.
    internal var sendingMessage = false
    internal var uploadProgress: String? = null
    // A pending request to scroll the thread view to a message, set by openHistoryHit and
    // openNotificationTarget.
    internal var messageFocusRequest: DesktopMessageFocusRequest? = null

    // Content.
    var conversations: List<PalConversation> = emptyList()
        internal set
    var stories: List<PalStory> = emptyList()
        internal set
    var stores: List<PalStore> = emptyList()
        internal set
    var blogs: List<PalBlog> = emptyList()
        internal set
    var media: PalMediaPage = PalMediaPage(emptyList(), false, 0)
        internal set
    // The conversation that is open. upsertConversation keeps it pointing at the newest listed
    // copy.
    internal var activeConversation: PalConversation? = null
    // Mirrors the cached history of the active conversation; every update below writes both.
    internal var messages: List<PalMessage> = emptyList()
    // Message history for each conversation, with its paging flag. It is restored from the offline
    // snapshot and saved back through persistOfflineSnapshotSoon.
    internal val cachedHistories: MutableMap<String, DesktopCachedHistory> = LinkedHashMap()
    // Conversations with an older-page load in flight. loadOlderMessages adds the id before
    // launching, so a second scroll does not start a duplicate load.
    internal val olderHistoryLoads: MutableSet<String> = LinkedHashSet()
    // Thread reply links keyed first by (user id, conversation id), then by message id.
    internal val knownThreadLinks: MutableMap<Pair<String, String>, MutableMap<String, PalThreadCacheLink>> = LinkedHashMap()
    // Raised by each refreshConversationState call. Only the latest call clears loadingContent,
    // and a list answer that arrives after a newer call started is dropped.
    internal var conversationLoadGeneration = 0L
    // The latest offline-snapshot write; scheduling a new one cancels it.
    private var persistJob: Job? = null

    // Store cart and orders (kept in the offline snapshot).
    internal var storeCart: List<PalStoreCartLine> = emptyList()
    internal var storeCartDeliveryDate = ""
    internal var storeCartDeliveryTime = ""
    internal var storeCartDeliveryAddress = ""
    internal var storeCartComment = ""
    internal var storeOrders: List<PalStoreOrder> = emptyList()

    // Outbox.
    internal var outboxDeliveryJob: Deferred<PalMessage>? = null
    internal var outboxDeliveryClientId: String? = null
    // A single timer for the next outbox flush, and the time in ms when it fires.
    // scheduleOutboxRetry only ever moves it earlier.
    internal var outboxRetryJob: Job? = null
    internal var outboxRetryAt: Long? = null
    // Client ids the user discarded. Their server copies are filtered out of histories, and the
    // flush skips them. The set is emptied only with the rest of the account content.
    internal val discardedOutboxClientIds: MutableSet<String> = LinkedHashSet()
    // One-shot callbacks per client id. Each is removed when it runs: by the flush, by
    // reconcileAcceptedOutbox, or when its message is discarded.
    internal val outboxDeliveredCallbacks: MutableMap<String, (PalMessage) -> Unit> = LinkedHashMap()
    // One flush job at a time. The flag asks the running job for one more pass over the outbox.
    private var outboxFlushJob: Job? = null
    private var outboxFlushAgain = false

    // Device approval (this device asks / another device asks us) and device-link import.
    var outgoingDeviceApproval: PalOutgoingDeviceApproval? = null
        internal set
    // True while the approval poll is running; it is published in the snapshot.
    private var deviceApprovalWaiting = false
    // The polling coroutine; a new request or a cancel stops it.
    private var deviceApprovalPollJob: Job? = null
    // A sign-in request from another device that waits for an answer on this one.
    internal var incomingDeviceApproval: PalIncomingDeviceApproval? = null
        set(value) {
            // A new (or withdrawn) request makes every prompt captured for the previous one stale.
            if (field != value) deviceApprovalGeneration++
            field = value
        }
    // The prompt whose answer is being sent. While it is set, decideIncomingDeviceApproval refuses
    // a second decision.
    internal var deviceApprovalDecision: DesktopDeviceApprovalPrompt? = null
    // The coroutine that sends the decision.
    internal var deviceApprovalDecisionJob: Job? = null
    // The prompt currently open on screen; at most one is open at a time.
    private var deviceApprovalPresented: DesktopDeviceApprovalPrompt? = null
    // Raised by the incomingDeviceApproval setter and on expiry. A captured prompt with an older
    // value is stale.
    private var deviceApprovalGeneration = 0L
    // The device-link import that is current, and the counter that numbers imports. A new capture
    // supersedes the earlier one.
    internal var deviceLinkImport: DesktopDeviceLinkImport? = null
    private var deviceLinkGeneration = 0L

    // Passkeys.
    private var passkeyAvailable = false
    private var passkeys: List<PalPasskey> = emptyList()
    private var passkeysLoading = false

    // A session restored offline, without a client yet, counts as not signed in here.
    val isSignedIn: Boolean get() = session != null && api != null

    // ---------------------------------------------------------------- listeners, snapshot

    /** The listener gets the current snapshot at once, later ones on the Swing thread. */
    fun addListener(listener: (DesktopSnapshot) -> Unit): AutoCloseable {
        // The returned handle's close() removes exactly this listener.
        listeners += listener
        listener(snapshot)
        return AutoCloseable { listeners.remove(listener) }
    }

    // The returned handle unregisters this receiver; close() clears every receiver at once.
    fun observeArkEvents(listener: (JSONObject) -> Unit): AutoCloseable {
        arkEventListeners += listener
        return AutoCloseable { arkEventListeners.remove(listener) }
    }

    // The snapshot is built and stored at once, even off the event thread, so the snapshot
    // property is up to date for the caller. Delivery happens on the event thread: synchronously
    // when the call is already there, otherwise queued.
    internal fun publish() {
        val next = buildSnapshot()
        snapshot = next
        // Each queued delivery carries its own snapshot, so listeners receive every published
        // state in publishing order rather than only the latest one.
        val deliver = Runnable { listeners.forEach { listener -> listener(next) } }
        if (SwingUtilities.isEventDispatchThread()) deliver.run() else SwingUtilities.invokeLater(deliver)
    }

    // Copies every field the UI reads into one DesktopSnapshot. The store id sets are copied with
    // toSet, so later changes do not show up in a published snapshot. Addressed navigation counts
    // are zero unless the addressed queue belongs to the open conversation, and device approval is
    // offered only with a client and no session.
    private fun buildSnapshot(): DesktopSnapshot = DesktopSnapshot(
        transportState = transportState,
        session = session,
        destination = destination,
        conversations = conversations,
        stories = stories,
        stores = stores,
        blogs = blogs,
        media = media,
        activeConversation = activeConversation,
        messages = messages,
        addressedNavigationCount = addressedQueue.size.takeIf { addressedConversationId == activeConversation?.id } ?: 0,
        addressedNavigationHasMore = addressedHasMore && addressedConversationId == activeConversation?.id,
        addressedNavigationLoading = addressedLoading,
        messageFocusRequest = messageFocusRequest,
        deviceApprovalAvailable = api != null && session == null,
        deviceQrApprovalAvailable = api != null,
        outgoingDeviceApproval = outgoingDeviceApproval,
        incomingDeviceApproval = incomingDeviceApproval,
        deviceApprovalDecisionBusy = deviceApprovalDecision != null,
        deviceApprovalPromptOpen = deviceApprovalPresented != null,
        deviceApprovalWaiting = deviceApprovalWaiting,
        deviceQrImportBusy = deviceLinkImport?.submitted == true,
        passkeyAvailable = passkeyAvailable,
        passkeys = passkeys,
        passkeysLoading = passkeysLoading,
        initializing = initializing,
        busy = busy,
        sendingMessage = sendingMessage,
        loadingContent = loadingContent,
        liveConnected = liveConnected,
        uploadProgress = uploadProgress,
        mediaRevision = mediaRevision,
        errorMessage = errorMessage,
        noticeMessage = noticeMessage,
        searchConnectionReady = api != null && session != null,
        notification = notification,
        selectionRequest = selectionRequest,
        call = callManager?.snapshot() ?: DesktopCallSnapshot(),
        hasStoredSession = hasStoredSession,
        savedAccounts = savedAccounts,
        storeCart = storeCart,
        storeCartDeliveryDate = storeCartDeliveryDate,
        storeCartDeliveryTime = storeCartDeliveryTime,
        storeCartDeliveryAddress = storeCartDeliveryAddress,
        storeCartComment = storeCartComment,
        storeOrders = storeOrders,
        loadingStoreId = loadingStoreId,
        loadedStoreDetailIds = loadedStoreDetailIds.toSet(),
        failedStoreDetailIds = failedStoreDetailIds.toSet(),
        storeOrdersLoading = storeOrdersLoading,
        storeOrderSubmitting = storeOrderSubmitting,
        activeConversationAd = activeConversationAd,
    )

    // Picks the text shown for a failure: a network message first, then a non-blank API error
    // message, then any other non-blank message except a cancellation's, and finally the generic
    // fallback. Example: a CancellationException carrying the message "stopped" still ends at the
    // fallback.
    internal fun friendlyMessage(error: Throwable): String =
        networkFailureMessage(error)
            ?: (error as? DrabeNorApiException)?.message?.takeIf(String::isNotBlank)
            ?: error.message?.takeIf { it.isNotBlank() && error !is CancellationException }
            ?: "Не удалось выполнить действие. Попробуйте ещё раз."

    // Sets the notice and publishes it; the error text is left as it is.
    fun showNotice(text: String) {
        noticeMessage = text
        publish()
    }

    // Clears both banners in one publish.
    fun clearMessages() {
        errorMessage = null
        noticeMessage = null
        publish()
    }

    // Each call issues a new selection request, even for the destination already shown, so a
    // repeated choice is still seen as a new request.
    fun selectDestination(value: RootDestination) {
        destination = value
        selectionRequest = DesktopSelectionRequest(++selectionRequestId, value, value.name)
        publish()
        // Stores are read again each time they are shown, the media library when it is first shown.
        if (session == null || api == null) return
        when (value) {
            RootDestination.STORES -> {
                searchStores("")
                loadOwnedStore()
            }
            // The library is loaded with the default filter only the first time it is shown; later
            // visits keep the current filter and page.
            RootDestination.MEDIA -> if (!mediaLoaded) selectMediaView(null, "", "newest")
            else -> Unit
        }
    }

    // Offline or signed out, nothing is refreshed.
    fun refresh() {
        if (session == null || api == null) return
        // refreshConversationState already shows its own errors; runCatching only absorbs what
        // escapes it, such as a cancellation.
        scope.launch { runCatching { refreshConversationState(false) } }
        // Stories reload with their failures ignored.
        refreshStoriesAsync()
        // The media library, once shown, follows what was added from its pages.
        if (mediaLoaded) loadMedia(offset = 0)
        // Blogs are reloaded only while their destination is showing.
        if (destination == RootDestination.BLOGS) loadBlogs()
    }

    // ---------------------------------------------------------------- lifecycle, transport

    fun start() {
        // A second start(), or any start after close(), does nothing.
        if (started || closed) return
        started = true
        // Saved-account state is read before the first publish, so the first snapshot already
        // knows whether a stored session exists.
        refreshStoredAccounts()
        publish()
        // Offline content is restored before the transport starts, so cached chats appear while
        // the network is still connecting. Both steps run in this one coroutine, in this order.
        scope.launch {
            restoreOfflineSession()
            connectTransport()
        }
    }

    // A vault failure reads as no stored session and no saved accounts instead of being thrown.
    private fun refreshStoredAccounts() {
        hasStoredSession = runCatching { vault.hasToken() }.getOrDefault(false)
        savedAccounts = runCatching { vault.accountSummaries() }.getOrDefault(emptyList())
    }

    /** Shows the stored account's cached content while the transport comes up. */
    private suspend fun restoreOfflineSession() {
        // Any missing piece (token, active account or snapshot) ends the restore quietly; the
        // transport path then decides the session.
        val token = runCatching { vault.loadToken() }.getOrNull() ?: return
        val account = runCatching { vault.activeAccountSummary() }.getOrNull() ?: return
        val stored = runCatching { offlineStore.loadSnapshot(account.userId) }.getOrNull() ?: return
        // Skipped when a session is already set, and when the stored snapshot belongs to another
        // user than the active account.
        if (session != null || stored.user.id != account.userId) return
        applyOfflineSnapshot(stored)
        // The token is used here without confirmation. api is still null, so isSignedIn stays
        // false until restoreSession has asked the server.
        session = PalSession(token, stored.user)
        initializing = false
        publish()
    }

    // Overwrites the lists, cart and orders with the stored copy. cachedHistories is cleared
    // before putAll, so no history of another account survives.
    private fun applyOfflineSnapshot(stored: DesktopOfflineSnapshot) {
        conversations = stored.conversations
        stories = stored.stories
        stores = stored.stores
        blogs = stored.blogs
        media = stored.media
        storeCart = stored.storeCart
        storeOrders = stored.storeOrders
        storeCartDeliveryDate = stored.storeCartDeliveryDate
        storeCartDeliveryTime = stored.storeCartDeliveryTime
        storeCartDeliveryAddress = stored.storeCartDeliveryAddress
        storeCartComment = stored.storeCartComment
        cachedHistories.clear()
        cachedHistories.putAll(stored.histories)
    }

    private suspend fun connectTransport() {
        // After close() no transport is started.
        if (closed) return
        // Named started, this local shadows the field of the same name; it is the transport this
        // call owns.
        val started = DesktopTransport()
        // Stored before start() suspends, so restartTransport or close() can replace or clear it
        // meanwhile; the identity checks after the await detect that.
        transport = started
        val connection = try {
            // Both callbacks launch on scope, so the state changes run on the event thread, and
            // each passes along the transport it came from.
            started.start(
                initialNetworkRoute = lastNetworkRoute,
                onNetworkRouteChanged = { route -> scope.launch { applyNetworkRoute(started, route) } },
                onState = { state -> scope.launch { applyTransportState(started, state) } },
            )
        } catch (error: CancellationException) {
            // Closing before rethrowing keeps a cancelled start from leaving a half-open transport
            // behind.
            started.close()
            throw error
        } catch (error: Throwable) {
            // The failed transport is closed first. If another transport has taken over, the
            // failure is dropped without touching any state.
            started.close()
            if (transport !== started) return
            transport = null
            // BLOCKED, together with readable text, tells the UI that the channel could not be
            // opened.
            transportState = TransportState(TransportPhase.BLOCKED, friendlyMessage(error))
            initializing = false
            refreshStoredAccounts()
            publish()
            // When this runs inside the reconnect job, that job is still active. Clearing the
            // field first lets scheduleTransportReconnect plan the next attempt instead of
            // returning at its isActive check.
            if (transportReconnectJob === currentCoroutineContext()[Job]) transportReconnectJob = null
            scheduleTransportReconnect()
            return
        }
        // A restart or close() during start() leaves this transport orphaned, so it is closed here
        // and nothing else changes.
        if (transport !== started || closed) {
            started.close()
            return
        }
        // Backoff starts over after a successful start.
        transportReconnectAttempt = 0
        transportConnection = connection
        // Registration windows built on the old client compare against this counter and stop.
        transportVersion++
        val client = DrabeNorApiClient(connection)
        // A rejected token on any request ends the session through sessionRejected, launched so
        // that it runs on the event thread.
        client.onSessionRejected = { token -> scope.launch { sessionRejected(token) } }
        // The previous client is closed only now, once its replacement exists.
        api?.close()
        api = client
        restoreSession(client)
    }

    /** Confirms the stored (or current) session with the server, then goes live. */
    private suspend fun restoreSession(client: DrabeNorApiClient) {
        // The session in memory wins over the vault, so an account restored offline, or one
        // already active, is the one confirmed.
        val token = session?.token ?: runCatching { vault.loadToken() }.getOrNull()
        // Without a token, the sign-in screen shows.
        if (token == null) {
            session = null
            initializing = false
            refreshStoredAccounts()
            publish()
            return
        }
        try {
            val user = client.me(token)
            // A transport restart during me() makes this client stale, and its answer is dropped.
            if (api !== client) return
            val restored = PalSession(token, user)
            // Ids are compared, not tokens. A confirmation of the same user keeps the offline
            // content already shown, while another user's clears it.
            val accountChanged = session?.user?.id != user.id
            session = restored
            if (accountChanged) clearAccountContent()
            // Saving the refreshed user is best effort, and the contact book starts over for the
            // confirmed session.
            runCatching { vault.saveSession(restored) }
            contactBook.resetSession()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (api !== client) return
            // A 401 means the token is no longer valid, so the active vault entry, the session and
            // its content all go.
            if (error is DrabeNorApiException && error.statusCode == 401) {
                runCatching { vault.removeActiveAccount() }
                session = null
                clearAccountContent()
                errorMessage = "Сессия завершена. Войдите снова."
            } else if (session == null) {
                errorMessage = friendlyMessage(error)
            }
        }
        // Reached after success and after a handled failure alike.
        initializing = false
        refreshStoredAccounts()
        publish()
        // Calls and live updates start only with a session. This refresh is not silent, so
        // loadingContent is shown.
        if (session != null) {
            ensureCallManager()
            connectLiveIfNeeded()
            scope.launch { runCatching { refreshConversationState(false) } }
        }
    }

    fun retryTransport() {
        // A manual retry cancels any waiting backoff and restarts at once, without delay; the
        // attempt counter is left as it is.
        if (closed) return
        transportReconnectJob?.cancel()
        transportReconnectJob = scope.launch { restartTransport() }
    }

    internal fun scheduleTransportReconnect() {
        // One reconnect at a time: a call while one is waiting or running is ignored.
        if (closed || transportReconnectJob?.isActive == true) return
        // The counter grows with each scheduled retry, so the waits run 2, 4, 8 and then 16 s.
        val delayMillis = reconnectDelayMillis(transportReconnectAttempt++, 16_000L)
        transportReconnectJob = scope.launch {
            delay(delayMillis)
            restartTransport()
        }
    }

    private suspend fun restartTransport() {
        // Tears down in dependency order: first the live socket, which rides on the client, then
        // the API and editorial clients, then the transport itself off the event thread, before
        // connecting anew.
        try {
            closeLiveSocket()
            val previous = transport
            // Cleared before suspending, so a concurrent connectTransport sees that its transport
            // was replaced.
            transport = null
            api?.close()
            api = null
            palCityClient?.close()
            palCityClient = null
            transportConnection = null
            // Closing may block, hence Dispatchers.IO.
            previous?.let { withContext(Dispatchers.IO) { it.close() } }
            transportState = TransportState()
            publish()
            connectTransport()
        } finally {
            // Only this job clears the field; a newer job stored meanwhile stays.
            if (transportReconnectJob === currentCoroutineContext()[Job]) transportReconnectJob = null
        }
    }

    override fun close() {
        // Runs once. Jobs are cancelled before scope.cancel(), and the clients are closed after
        // it, each inside runCatching so one failure does not stop the rest. Listeners are cleared
        // last, so no later publish reaches them.
        if (closed) return
        closed = true
        closeLiveSocket()
        deviceApprovalPollJob?.cancel()
        transportReconnectJob?.cancel()
        liveReconnectJob?.cancel()
        persistJob?.cancel()
        closeCallManager()
        scope.cancel()
        if (messageDraftPersistence.isInitialized()) runCatching { messageDraftPersistence.value.close() }
        runCatching { api?.close() }
        api = null
        runCatching { palCityClient?.close() }
        palCityClient = null
        runCatching { transport?.close() }
        transport = null
        listeners.clear()
        arkEventListeners.clear()
    }

    // ---------------------------------------------------------------- live updates

    internal fun connectLiveUpdates() {
        // Both a client and a session are needed; otherwise no socket is opened.
        val client = api ?: return
        val signedIn = session ?: return
        // The old socket is closed first, which also raises the generation and cancels a pending
        // reconnect.
        closeLiveSocket()
        // Captured by every callback below, so the events and the closure of this socket carry its
        // generation.
        val generation = ++webSocketGeneration
        val listener = object : WebSocketListener() {
            // On open, the session handshake and the moderation setup run as two separate
            // coroutines on the event thread.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                scope.launch {
                    connectLiveUpdatesSession(generation, this@DesktopController, webSocket, true, client, signedIn)
                }
                scope.launch { connectLiveUpdatesModeration(client, signedIn) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON objects are dropped; the rest are handled on the event
                // thread together with their raw text.
                val event = runCatching { JSONObject(text) }.getOrNull() ?: return
                scope.launch { handleLiveEvent(generation, { webSocket }, event, text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with the normal closure code 1000.
                webSocket.close(1000, null)
            }

            // A closed socket and a failed one both go through connectLiveUpdatesSession with
            // connected = false and this generation.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                scope.launch {
                    connectLiveUpdatesSession(generation, this@DesktopController, webSocket, false, client, signedIn)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                scope.launch {
                    connectLiveUpdatesSession(generation, this@DesktopController, webSocket, false, client, signedIn)
                }
            }
        }
        // The socket reference is stored once openLiveUpdates returns; until then, the listener
        // works with its own webSocket parameter.
        webSocket = client.openLiveUpdates(signedIn.token, listener)
    }

    private fun closeLiveSocket() {
        // Raised first, so the callbacks of the socket being cancelled carry an older generation
        // than the controller holds.
        webSocketGeneration++
        webSocket?.cancel()
        webSocket = null
        // A pending reconnect would reopen the socket, so it is cancelled too.
        liveReconnectJob?.cancel()
        liveReconnectJob = null
        // The disconnect is announced once, only on the change from connected to disconnected.
        if (liveConnected) {
            liveConnected = false
            arkLiveListener?.invoke(JSONObject().put("type", "live.connection").put("connected", false))
        }
    }

    internal fun scheduleLiveReconnect(generation: Long) {
        // Same backoff as the transport, up to 16 s. The generation tells the reconnect which
        // socket it replaces.
        if (closed || liveReconnectJob?.isActive == true) return
        val delayMillis = reconnectDelayMillis(liveReconnectAttempt++, 16_000L)
        liveReconnectJob = scope.launch { runLiveReconnect(delayMillis, generation) }
    }

    internal fun rememberProcessedDeliveryEvent(eventId: String) {
        // LinkedHashSet keeps insertion order, so first() is the oldest id. Adding an id already
        // present keeps its old position.
        processedDeliveryEvents += eventId
        // Only the latest 512 ids are kept; older redeliveries are far outside the server's window.
        while (processedDeliveryEvents.size > 512) processedDeliveryEvents.remove(processedDeliveryEvents.first())
    }

    /** Several events in a row cause one refresh of the conversation list. */
    internal fun scheduleLiveRefresh(raw: String) {
        // An unparseable raw frame yields an empty type, which still counts as a reason to
        // refresh.
        val type = runCatching { JSONObject(raw).optString("type") }.getOrDefault("")
        if (!shouldRefreshConversationForLiveEvent(type)) return
        // Each qualifying event restarts the 350 ms timer. Three events 100 ms apart give one
        // silent refresh 350 ms after the last of them.
        liveRefreshJob?.cancel()
        liveRefreshJob = scope.launch {
            delay(350)
            runCatching { refreshConversationState(true) }
        }
    }

    internal fun applyPresenceEvent(event: JSONObject) {
        // An event without a user id is ignored.
        val userId = event.optString("userId").ifBlank { return }
        val online = event.optBoolean("online")
        val lastSeenAt = event.optString("lastSeenAt")
        // A blank lastSeenAt keeps the value already stored.
        fun PalUser.withPresence() = if (id == userId) copy(online = online, lastSeenAt = lastSeenAt.ifBlank { this.lastSeenAt }) else this
        // Only direct conversations whose other user matches are changed; the rest keep their
        // identity.
        conversations = conversations.map { conversation ->
            conversation.otherUser?.takeIf { it.id == userId }?.let { conversation.copy(otherUser = it.withPresence()) } ?: conversation
        }
        // activeConversation is re-pointed at the updated copy, so the open chat's header sees the
        // new presence.
        activeConversation = activeConversation?.let { active -> conversations.firstOrNull { it.id == active.id } ?: active }
    }

    internal fun applyReadReceiptEvent(event: JSONObject) {
        val conversationId = event.optString("conversationId").ifBlank { return }
        // The position comes from sequence, then readSequence, then 0.
        val sequence = event.optLong("sequence", event.optLong("readSequence"))
        val readerId = event.optString("userId")
        // A receipt from this account itself (another of its devices) says nothing about the
        // partner reading, so it is skipped.
        if (readerId.isNotBlank() && readerId == session?.user?.id) return
        // Only own unread messages at or below the position change. With sequence 10, own messages
        // 9 and 10 become read, while 11 stays unread.
        fun List<PalMessage>.markRead() = map { if (it.mine && !it.read && it.sequence <= sequence) it.copy(read = true) else it }
        cachedHistories[conversationId]?.let { cachedHistories[conversationId] = it.copy(messages = it.messages.markRead()) }
        if (activeConversation?.id == conversationId) messages = messages.markRead()
    }

    internal fun applyIncomingMessageEvent(event: JSONObject) {
        val payload = event.optJSONObject("message") ?: return
        val me = session?.user?.id
        val parsed = parseMessage(payload)
        // A blank conversation id is taken from the envelope, and a message from this account
        // counts as own even when the payload's flag is off.
        val message = parsed.copy(
            conversationId = parsed.conversationId.ifBlank { event.optString("conversationId") },
            mine = parsed.mine || (me != null && parsed.sender.id == me),
        )
        // Without both ids the message cannot be placed.
        if (message.id.isBlank() || message.conversationId.isBlank()) return
        // A conversation carried in the event is merged first, so the preview update below finds
        // it.
        event.optJSONObject("conversation")?.let { upsertConversation(parseConversation(it)) }
        // Thread replies stay out of the main history and its preview.
        if (message.threadPostId != null) return
        val history = cachedHistories[message.conversationId]
        // Only a history already cached is updated; a conversation with no cached history is
        // loaded when it is opened.
        if (history != null) {
            // The outbox's local copy shares localClientId with the server copy, so it is replaced
            // rather than kept twice.
            cachedHistories[message.conversationId] = history.copy(
                messages = (history.messages.filterNot { it.id == message.id || (message.localClientId != null && it.localClientId == message.localClientId) } + message)
                    .sortedBy(PalMessage::sequence),
            )
        }
        // In the open conversation, the visible list is merged by id and kept in sequence order.
        val active = activeConversation?.id == message.conversationId
        if (active) {
            messages = (messages.filterNot { it.id == message.id } + message).sortedBy(PalMessage::sequence)
        }
        // Unread rises only for others' messages in a conversation that is not open.
        conversations.firstOrNull { it.id == message.conversationId }?.let { conversation ->
            upsertConversation(
                conversation.copy(
                    lastMessage = message,
                    updatedAt = message.createdAt.ifBlank { conversation.updatedAt },
                    unread = if (message.mine || active) conversation.unread else conversation.unread + 1,
                ),
            )
        }
        // A message arriving in the open conversation is read at once.
        if (active && !message.mine) conversations.firstOrNull { it.id == message.conversationId }?.let(::markConversationRead)
        // The frame leaves out the chat that is showing in its active window.
        if (!message.mine && conversations.firstOrNull { it.id == message.conversationId }?.muted != true) {
            // The conversation's title is preferred. The sender's name covers a conversation that
            // is not in the list, and such a conversation also passes the muted check above, since
            // its flag reads as null.
            val title = conversations.firstOrNull { it.id == message.conversationId }?.title
                ?: message.sender.displayName
            // The id combines conversation and message, so one message always maps to the same
            // notification id. mentionedAccountId is set only when the mentions include this
            // account.
            notification = DesktopNotification(
                id = "message:${message.conversationId}:${message.id}",
                title = title,
                preview = message.text.ifBlank { if (message.attachments.isNotEmpty()) "Вложение" else "Новое сообщение" },
                conversationId = message.conversationId,
                messageId = message.id,
                sequence = message.sequence,
                mentionedAccountId = me?.takeIf { message.mentionedUserIds?.contains(it) == true },
            )
        }
        // The offline snapshot is saved after every incoming message.
        persistOfflineSnapshotSoon()
    }

    internal fun applyScheduledMessageStateEvent(event: JSONObject) {
        // A scheduled message whose state changed: the copy with that id is replaced in every
        // cached history and in the open list, keeping the conversation id the cached copy had.
        val payload = event.optJSONObject("message") ?: return
        val me = session?.user?.id
        val parsed = parseMessage(payload)
        val updated = parsed.copy(mine = parsed.mine || (me != null && parsed.sender.id == me))
        fun List<PalMessage>.replace() = map { if (it.id == updated.id) updated.copy(conversationId = it.conversationId) else it }
        cachedHistories.entries.forEach { entry -> entry.setValue(entry.value.copy(messages = entry.value.messages.replace())) }
        messages = messages.replace()
    }

    internal fun applyIncomingThreadMessageEvent(event: JSONObject, removed: Boolean) {
        // Needs a conversation id; the root id below falls back from rootMessageId to
        // threadPostId, and without either the event is ignored.
        val conversationId = event.optString("conversationId").ifBlank { return }
        val rootId = event.optString("rootMessageId").ifBlank { event.optString("threadPostId") }.ifBlank { return }
        // A removal gives −1 and a new reply +1. An updated reply changes no count and returns
        // here. A count of 0 minus 1 stays 0 because of coerceAtLeast.
        val delta = if (removed) -1 else if (event.optString("type") == "thread.message.new") 1 else 0
        if (delta == 0) return
        fun List<PalMessage>.count() = map { if (it.id == rootId) it.copy(commentCount = (it.commentCount + delta).coerceAtLeast(0)) else it }
        cachedHistories[conversationId]?.let { cachedHistories[conversationId] = it.copy(messages = it.messages.count()) }
        if (activeConversation?.id == conversationId) messages = messages.count()
    }

    internal fun applyMessageThreadChangedEvent(event: JSONObject) {
        // The summary replaces the root message's thread summary in the cache and in the open
        // list.
        val summary = event.optJSONObject("thread") ?: return
        val conversationId = event.optString("conversationId").ifBlank { return }
        val parsed = parseMessageThreadSummary(summary)
        // The envelope's root id wins over the one inside the summary.
        val rootId = event.optString("rootMessageId").ifBlank { parsed.rootMessageId }
        fun List<PalMessage>.apply() = map { if (it.id == rootId) it.copy(threadSummary = parsed) else it }
        cachedHistories[conversationId]?.let { cachedHistories[conversationId] = it.copy(messages = it.messages.apply()) }
        if (activeConversation?.id == conversationId) messages = messages.apply()
    }

    internal fun applyMessageThreadViewerChangedEvent(event: JSONObject) {
        // Viewer counts are read on demand (messageViewersPage); the event only asks for a redraw.
        if (event.optString("conversationId") == activeConversation?.id) mediaRevision++
    }

    internal fun handleArkLiveEvent(event: JSONObject) {
        // Each receiver gets its own copy, parsed from the JSON text, so one receiver cannot
        // change what another sees.
        arkLiveListener?.invoke(JSONObject(event.toString()))
        // The session id comes from sessionId or from session.id. Events of sessions nobody
        // watches stop after the general listener.
        val sessionId = event.optString("sessionId").ifBlank { event.optJSONObject("session")?.optString("id").orEmpty() }
        val watched = arkLiveSessions[sessionId] ?: return
        // A failing listener does not stop the others.
        watched.second.forEach { listener -> runCatching { listener(JSONObject(event.toString())) } }
    }

    /** Follows one live session's events; the socket subscription is renewed after each reconnect. */
    fun watchArkLiveSession(sessionId: String, revision: Long, onEvent: (JSONObject) -> Unit): AutoCloseable {
        // The highest revision requested for the session is kept, so the resubscribe after a
        // reconnect asks from the most advanced point.
        val entry = arkLiveSessions.getOrPut(sessionId) { revision to CopyOnWriteArrayList() }
        arkLiveSessions[sessionId] = maxOf(entry.first, revision) to entry.second
        entry.second += onEvent
        // With a socket, the subscription is sent now with the revision of this request. Without
        // one, only the stored entry remains for sendArkLiveSubscribe.
        webSocket?.send(JSONObject().put("type", "live.subscribe").put("sessionId", sessionId).put("revision", revision).toString())
        // The unsubscribe is sent only when the last listener of the session is closed.
        return AutoCloseable {
            val current = arkLiveSessions[sessionId] ?: return@AutoCloseable
            current.second.remove(onEvent)
            if (current.second.isEmpty()) {
                arkLiveSessions.remove(sessionId)
                webSocket?.send(JSONObject().put("type", "live.unsubscribe").put("sessionId", sessionId).toString())
            }
        }
    }

    internal fun sendArkLiveSubscribe() {
        // Renews every watched session on the current socket, with its stored highest revision.
        val socket = webSocket ?: return
        arkLiveSessions.forEach { (sessionId, entry) ->
            socket.send(JSONObject().put("type", "live.subscribe").put("sessionId", sessionId).put("revision", entry.first).toString())
        }
    }

    // ---------------------------------------------------------------- conversation list, offline snapshot

    internal suspend fun refreshConversationState(silent: Boolean) {
        // Fetches the list and, when a conversation is open, its latest page. silent skips both
        // the loading flag and the error text.
        val client = api ?: return
        val signedIn = session ?: return
        // The fence, the client identity and the generation are checked after the await: a
        // sign-out, a transport restart or a newer refresh drops this list.
        val fence = DesktopSessionFence.capture(signedIn)
        val generation = ++conversationLoadGeneration
        if (!silent) {
            loadingContent = true
            publish()
        }
        try {
            val loaded = client.conversations(signedIn.token)
            if (!fence.matches(session) || api !== client || generation != conversationLoadGeneration) return
            conversations = sortConversations(loaded)
            // The open conversation is re-read from the new list, or cleared when it is gone.
            val active = activeConversation?.let { current -> conversations.firstOrNull { it.id == current.id } }
            activeConversation = active
            if (active != null) {
                val page = client.messagePage(signedIn.token, active.id)
                if (!fence.matches(session) || api !== client) return
                // Server copies of outbox messages complete their outbox entries before the merge.
                reconcileAcceptedOutbox(signedIn, page.messages)
                val visible = visibleMessagesForConversation(active.id, page.messages)
                val previous = cachedHistories[active.id] ?: DesktopCachedHistory()
                // Older pages stay only while the server has more before this page; queued messages stay until delivered.
                val older = if (page.hasMore) previous.messages.filter { it.sequence < (visible.firstOrNull()?.sequence ?: 0L) } else emptyList()
                // Pending local copies (id local:…) stay until a server message with the same
                // client id arrives.
                val pending = previous.messages.filter { local ->
                    local.localClientId != null && local.id.startsWith("local:") && visible.none { it.localClientId == local.localClientId }
                }
                // The local copies were given sequences after the last known message, so after
                // sorting they sit at the end.
                val merged = (older + visible + pending).distinctBy(PalMessage::id).sortedBy(PalMessage::sequence)
                // hasMore stays true when the server says so, or when older pages kept here still
                // had more before them.
                cachedHistories[active.id] = previous.copy(messages = merged, hasMore = page.hasMore || (older.isNotEmpty() && previous.hasMore))
                if (activeConversation?.id == active.id) messages = merged
            }
            persistOfflineSnapshotSoon()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Silent refreshes do not show errors, and errors for another account are not shown
            // either.
            if (!silent && fence.matches(session)) errorMessage = friendlyMessage(error)
        } finally {
            // Only the latest refresh clears the flag, so an older one finishing late cannot hide
            // a load that is still running.
            if (generation == conversationLoadGeneration) loadingContent = false
            // Publishing is skipped once the account has changed.
            if (fence.matches(session)) publish()
        }
    }

    // Pinned conversations come first, then by updatedAt, newest first. Each upsert re-sorts the
    // whole list.
    private fun sortConversations(values: List<PalConversation>): List<PalConversation> =
        values.sortedWith(compareByDescending<PalConversation> { it.pinned }.thenByDescending { it.updatedAt })

    internal fun upsertConversation(conversation: PalConversation) {
        // Replaces by id, or adds, and keeps the open conversation's copy in step.
        conversations = sortConversations(conversations.filterNot { it.id == conversation.id } + conversation)
        if (activeConversation?.id == conversation.id) activeConversation = conversation
    }

    /** Messages already delivered from the outbox replace their local copies; the rest pass as they are. */
    internal fun visibleMessagesForConversation(conversationId: String, values: List<PalMessage>): List<PalMessage> =
        values.filter { it.conversationId.isBlank() || it.conversationId == conversationId }
            .filter { it.localClientId == null || it.localClientId !in discardedOutboxClientIds }

    internal suspend fun reconcileAcceptedOutbox(signedIn: PalSession, values: List<PalMessage>) {
        // Outbox entries whose client id appears among the server messages were accepted: each is
        // removed from the store, and its delivered callback fires once with the server copy.
        val accepted = values.mapNotNull { it.localClientId }.toSet()
        // No message carries a client id, so there is nothing to reconcile and the store is not
        // read.
        if (accepted.isEmpty()) return
        // A store read failure counts as an empty outbox.
        val queued = runCatching { offlineStore.outbox(signedIn.user.id) }.getOrDefault(emptyList())
        queued.filter { it.clientId in accepted }.forEach { done ->
            runCatching { offlineStore.removeOutbox(signedIn.user.id, done) }
            values.firstOrNull { it.localClientId == done.clientId }?.let { message ->
                outboxDeliveredCallbacks.remove(done.clientId)?.invoke(message)
            }
        }
    }

    internal fun persistOfflineSnapshotSoon() {
        val signedIn = session ?: return
        if (demoMode) return
        // Cancelling the previous job leaves only the latest snapshot task alive, so a burst of
        // changes does not pile up writes.
        persistJob?.cancel()
        // The session of this moment is handed to the task.
        val task = PersistOfflineSnapshotTask(signedIn, this)
        persistJob = scope.launch { task() }
    }

    private fun clearAccountContent() {
        // Drops everything that belongs to one account, including outbox callbacks and processed
        // delivery ids, before another account's content arrives.
        conversations = emptyList()
        stories = emptyList()
        stores = emptyList()
        blogs = emptyList()
        media = PalMediaPage(emptyList(), false, 0)
        activeConversation = null
        messages = emptyList()
        cachedHistories.clear()
        olderHistoryLoads.clear()
        storeCart = emptyList()
        storeOrders = emptyList()
        storeCartDeliveryDate = ""
        storeCartDeliveryTime = ""
        storeCartDeliveryAddress = ""
        storeCartComment = ""
        notification = null
        messageFocusRequest = null
        passkeys = emptyList()
        // Through its setter this also raises deviceApprovalGeneration when a request was pending,
        // so any open prompt becomes stale.
        incomingDeviceApproval = null
        deviceLinkImport = null
        discardedOutboxClientIds.clear()
        outboxDeliveredCallbacks.clear()
        processedDeliveryEvents.clear()
    }

    // ---------------------------------------------------------------- request helpers

    private fun notConnectedMessage(): String =
        if (api == null) "Защищённый канал ПалКонт ещё не готов" else "Войдите в аккаунт"

    /** Runs [call] for the signed-in account; the result is dropped if the account or client changed. */
    private fun <T> accountRequest(
        onResult: (T?, String?) -> Unit,
        call: suspend (DrabeNorApiClient, PalSession) -> T,
    ): Job? {
        // Client and session are read once; the launched call keeps using these even if the fields
        // change meanwhile.
        val client = api
        val signedIn = session
        // When not connected, onResult runs at once, synchronously, and null is returned instead
        // of a job.
        if (client == null || signedIn == null) {
            onResult(null, notConnectedMessage())
            return null
        }
        val fence = DesktopSessionFence.capture(signedIn)
        return scope.launch {
            val result = try {
                // Cancellation is rethrown, so a cancelled job ends quietly; any other failure
                // becomes a message.
                Result.success(call(client, signedIn))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // A stale answer is dropped, and onResult is not called at all.
            if (!fence.matches(session) || api !== client) return@launch
            // onResult runs on the event thread with the value, or with null and the
            // friendlyMessage text.
            result.fold({ onResult(it, null) }, { onResult(null, friendlyMessage(it)) })
        }
    }

    private fun accountAction(
        onResult: (Boolean, String?) -> Unit,
        call: suspend (DrabeNorApiClient, PalSession) -> Unit,
    ) {
        // A Unit result is non-null on success, so value != null turns success into true.
        accountRequest<Unit>({ value, error -> onResult(value != null, error) }, call)
    }

    /** Runs [call] without an account (registration, recovery, sign-in helpers). */
    private fun <T> publicRequest(onResult: (T?, String?) -> Unit, call: suspend (DrabeNorApiClient) -> T) {
        // The same pattern without a session: only the identity of the client is checked
        // afterwards.
        val client = api ?: run {
            onResult(null, notConnectedMessage())
            return
        }
        scope.launch {
            val result = try {
                Result.success(call(client))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            if (api !== client) return@launch
            result.fold({ onResult(it, null) }, { onResult(null, friendlyMessage(it)) })
        }
    }

    // ---------------------------------------------------------------- session, login, accounts

    fun login(handle: String, password: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        val client = api
        // A leading @ and surrounding spaces are removed, so " @user1 " signs in as user1.
        val normalized = handle.trim().removePrefix("@")
        // Checks in order: a client exists, the handle and password are filled, and no other
        // action is busy.
        val problem = when {
            client == null -> notConnectedMessage()
            normalized.isBlank() || password.isEmpty() -> "Введите ID и пароль"
            busy -> "Дождитесь завершения действия"
            else -> null
        }
        // The problem is both published and handed to onResult.
        if (problem != null || client == null) {
            errorMessage = problem
            publish()
            onResult?.invoke(false, problem)
            return
        }
        busy = true
        errorMessage = null
        publish()
        scope.launch {
            var result: Pair<Boolean, String?> = false to null
            try {
                val signedIn = client.login(normalized, password)
                // When the client changed during login, the coroutine returns here; the finally
                // block still clears busy, and the onResult line below is not reached.
                if (api !== client) return@launch
                acceptSession(signedIn, client)
                result = true to null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                val message = friendlyMessage(error)
                // The message goes to the screen only while this client is current, but onResult
                // receives it either way.
                if (api === client) errorMessage = message
                result = false to message
            } finally {
                busy = false
                publish()
            }
            // onResult runs after busy has been cleared and published.
            onResult?.invoke(result.first, result.second)
        }
    }

    /** Makes [next] the active account: remembered in the vault, its cached content shown, then refreshed and live. */
    private fun acceptSession(next: PalSession, client: DrabeNorApiClient) {
        // The vault is written before any in-memory state changes.
        if (!demoMode) vault.saveSession(next)
        val changed = session?.user?.id != next.user.id
        // The socket was opened with the previous token, so it is closed whichever account comes
        // next.
        closeLiveSocket()
        // Calls of the previous account end only on a real change of account.
        if (changed) closeCallManager()
        session = next
        if (changed) clearAccountContent()
        ensureCallManager()
        contactBook.resetSession()
        // Accepting a session ends any outgoing device-approval polling; that loop's finally sees
        // the challenge was replaced.
        deviceApprovalPollJob?.cancel()
        outgoingDeviceApproval = null
        deviceApprovalWaiting = false
        errorMessage = null
        initializing = false
        refreshStoredAccounts()
        publish()
        val fence = DesktopSessionFence.capture(next)
        scope.launch {
            if (changed) {
                // Cached content is shown only while the list is still empty and the account has
                // not changed again.
                runCatching { offlineStore.loadSnapshot(next.user.id) }.getOrNull()
                    ?.takeIf { fence.matches(session) && conversations.isEmpty() && it.user.id == next.user.id }
                    ?.let { applyOfflineSnapshot(it); publish() }
            }
            // Then the list and open conversation are loaded from the server, for the same account
            // and client only.
            if (fence.matches(session) && api === client) runCatching { refreshConversationState(false) }
        }
        connectLiveIfNeeded()
    }

    /** Ends the local session (content, socket, outbox callbacks); the vault is handled by the caller. */
    private fun endSession() {
        // Ends the socket and calls before the session is dropped; the vault is left to the
        // caller.
        closeLiveSocket()
        closeCallManager()
        session = null
        clearAccountContent()
        contactBook.resetSession()
        refreshStoredAccounts()
    }

    /** A 401 to the current session's token: it was ended elsewhere, so the sign-in screen returns. */
    private fun sessionRejected(token: String) {
        // Only the current token's rejection counts; a late 401 for a token that was already
        // replaced is ignored.
        val ended = session?.takeIf { it.token == token } ?: return
        runCatching { vault.removeAccount(ended.user.id) }
        endSession()
        errorMessage = "Сессия завершена. Войдите снова."
        publish()
        val client = api
        // When the vault still holds a token for another account, that account is restored with
        // the current client.
        if (client != null && runCatching { vault.loadToken() }.getOrNull() != null) scope.launch { restoreSession(client) }
    }

    fun logout(onResult: ((Boolean, String?) -> Unit)? = null) {
        // Already signed out, the logout is reported as success at once.
        val signedIn = session ?: run {
            onResult?.invoke(true, null)
            return
        }
        val client = api
        busy = true
        publish()
        scope.launch {
            try {
                // The server logout is best effort: the local session ends either way.
                if (client != null) removeSavedAccountBody(client, signedIn.token)
                runCatching { vault.removeAccount(signedIn.user.id) }
                // The local session ends only if it is still the account being logged out, so a
                // switch made during the server call keeps the new account.
                if (session?.user?.id == signedIn.user.id) endSession()
            } finally {
                busy = false
                publish()
            }
            // onResult runs after busy has been cleared and published.
            onResult?.invoke(true, null)
            // Another saved account becomes the active one.
            val remaining = api
            // A remaining saved account becomes active through restoreSession.
            if (session == null && remaining != null && runCatching { vault.loadToken() }.getOrNull() != null) {
                restoreSession(remaining)
            }
        }
    }

    fun switchAccount(userId: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        val client = api
        // Switching to the account already active succeeds at once.
        if (session?.user?.id == userId) {
            onResult?.invoke(true, null)
            return
        }
        // A vault failure counts as an account that is not saved.
        val token = runCatching { vault.tokenFor(userId) }.getOrNull()
        val problem = when {
            client == null -> notConnectedMessage()
            token == null -> "Сохранённый аккаунт не найден"
            busy -> "Дождитесь завершения действия"
            else -> null
        }
        if (problem != null || client == null || token == null) {
            onResult?.invoke(false, problem)
            return
        }
        busy = true
        publish()
        scope.launch {
            var result: Pair<Boolean, String?> = false to null
            try {
                val user = client.me(token)
                // When the token now belongs to another user, require throws, and this message
                // reaches the caller through friendlyMessage.
                require(user.id == userId) { "Сохранённый аккаунт изменился. Войдите снова." }
                if (api !== client) return@launch
                // The vault's active account changes only after the server has confirmed the
                // token.
                vault.activate(userId)
                acceptSession(PalSession(token, user), client)
                result = true to null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A 401 means the saved token is dead: its vault entry goes and the account list
                // is read again.
                if (error is DrabeNorApiException && error.statusCode == 401) {
                    runCatching { vault.removeAccount(userId) }
                    refreshStoredAccounts()
                    result = false to "Сессия этого аккаунта завершена. Войдите снова."
                } else {
                    result = false to friendlyMessage(error)
                }
            } finally {
                busy = false
                publish()
            }
            onResult?.invoke(result.first, result.second)
        }
    }

    fun removeSavedAccount(userId: String) {
        // Removing the current account is a full logout.
        if (session?.user?.id == userId) {
            logout()
            return
        }
        // The token is read before the entry is removed, so the server session can still be ended
        // afterwards.
        val token = runCatching { vault.tokenFor(userId) }.getOrNull()
        runCatching { vault.removeAccount(userId) }
        refreshStoredAccounts()
        publish()
        val client = api
        // The server call runs in the background, and its result is not reported.
        if (token != null && client != null) scope.launch { removeSavedAccountBody(client, token) }
    }

    /** Drops the stored session that cannot be restored (recovery screen); cached media goes with it. */
    fun forgetStoredSession() {
        val client = api
        // The fully qualified name calls the top-level function, not this member.
        runCatching { drabenor.windows.state.forgetStoredSession(client) }
        runCatching { vault.removeActiveAccount() }
        endSession()
        errorMessage = null
        publish()
        // When another saved account remains, it is restored.
        if (client != null && runCatching { vault.loadToken() }.getOrNull() != null) {
            scope.launch { restoreSession(client) }
        }
    }

    fun requestDeviceApprovalLogin(handle: String, qr: Boolean = false) {
        val client = api
        val normalized = handle.trim().removePrefix("@")
        // A QR request needs no handle; a request by handle needs a non-blank one.
        if (client == null || (!qr && normalized.isBlank())) {
            errorMessage = if (client == null) notConnectedMessage() else "Введите ID аккаунта"
            publish()
            return
        }
        // A new request replaces any earlier polling.
        deviceApprovalPollJob?.cancel()
        busy = true
        errorMessage = null
        publish()
        deviceApprovalPollJob = scope.launch {
            val challenge = try {
                client.requestDeviceApproval(normalized, qr)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                errorMessage = friendlyMessage(error)
                busy = false
                publish()
                return@launch
            }
            outgoingDeviceApproval = challenge
            deviceApprovalWaiting = true
            busy = false
            noticeMessage = if (qr) "Отсканируйте QR-код на устройстве, где вы уже вошли" else "Подтвердите вход на другом устройстве"
            // The notice tells the person where to confirm: scanning the QR code or approving on
            // the other device.
            publish()
            try {
                // Polls every 2 s while this client and this challenge are current;
                // cancelDeviceApprovalLogin or acceptSession replacing the challenge ends the
                // loop.
                while (api === client && outgoingDeviceApproval === challenge) {
                    delay(2_000)
                    // Expiry is checked before each poll.
                    if (!deviceApprovalHasTime(challenge.expiresAt)) {
                        errorMessage = "Срок подтверждения входа истёк. Создайте новый запрос."
                        break
                    }
                    val answer = try {
                        client.deviceApprovalStatus(challenge)
                    } catch (error: DrabeNorApiException) {
                        // 403 means the request was denied, while 404 and 410 mean it is gone.
                        // Other API errors count as no answer yet.
                        if (error.statusCode == 403 || error.statusCode == 404 || error.statusCode == 410) {
                            errorMessage = if (error.statusCode == 403) "Вход отклонён на другом устройстве" else "Запрос входа больше недоступен"
                            break
                        }
                        null
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Throwable) {
                        // Network failures also count as no answer, so polling goes on.
                        null
                    }
                    if (answer?.status == "denied") {
                        errorMessage = "Вход отклонён на другом устройстве"
                        break
                    }
                    val approved = answer?.session
                    // An approved session is accepted only if nothing replaced the challenge
                    // during the call.
                    if (approved != null && api === client && outgoingDeviceApproval === challenge) {
                        acceptSession(approved, client)
                        return@launch
                    }
                }
            } finally {
                // Cleanup runs on every exit, but only when the challenge is still this one, so it
                // does not clear a newer request.
                if (outgoingDeviceApproval === challenge) {
                    outgoingDeviceApproval = null
                    deviceApprovalWaiting = false
                    publish()
                }
            }
        }
    }

    // A blank or unparseable deadline counts as still valid; only a deadline at or before now
    // fails, since isAfter is false for an equal instant.
    private fun deviceApprovalHasTime(expiresAt: String): Boolean =
        expiresAt.isBlank() || runCatching { parseVerificationDeadline(expiresAt).isAfter(Instant.now()) }.getOrDefault(true)

    fun cancelDeviceApprovalLogin() {
        val challenge = outgoingDeviceApproval
        val client = api
        deviceApprovalPollJob?.cancel()
        deviceApprovalPollJob = null
        outgoingDeviceApproval = null
        deviceApprovalWaiting = false
        busy = false
        publish()
        // The server is told after the local state is reset, with the captured challenge. The
        // two-argument call resolves to a top-level function, not this member.
        if (challenge != null && client != null) scope.launch { cancelDeviceApprovalLogin(client, challenge) }
    }

    fun loginWithPasskey(parent: Component) {
        val client = api ?: run {
            errorMessage = notConnectedMessage()
            publish()
            return
        }
        busy = true
        errorMessage = null
        publish()
        scope.launch {
            try {
                // The availability check may block, so it runs on Dispatchers.IO.
                val available = withContext(Dispatchers.IO) { PasskeyAvailabilityCheck(this@DesktopController).run() }
                if (!available) error("Вход с passkey недоступен на этом устройстве")
                val options = client.passkeyLoginOptions()
                val credential = passkeyBroker.getCredential(parent, options)
                val signedIn = client.passkeyLogin(credential)
                // The new session is accepted only if the client did not change meanwhile; busy is
                // cleared in either case.
                if (api === client) acceptSession(signedIn, client)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                errorMessage = friendlyMessage(error)
            } finally {
                busy = false
                publish()
            }
        }
    }

    /** A registration window's flow; null while the secure channel is down. */
    internal fun registrationSession(): RegistrationSession? {
        // The flow keeps the client and transport version of this moment. After a transport
        // restart its client lookup fails with the message, and isCurrentContext turns false.
        val client = api ?: return null
        val version = transportVersion
        return RegistrationSession(
            transport = RegistrationSessionTransport(
                client = { requested ->
                    check(requested == transportVersion && api === client) { "Соединение изменилось. Начните заново." }
                    client
                },
                version = version,
            ),
            isCurrentContext = { !closed && api === client && version == transportVersion },
            acceptSession = { created -> acceptSession(created, client) },
        )
    }

    /** Counts the API clients built on a transport; a registration window stays with the one it started on. */
    private var transportVersion = 0

    /** Phone link (or change, when the account already has a verified phone); null while offline. */
    fun accountPhoneLink(): AccountPhoneLink? {
        // changing is true when the account already has a verified phone. applyUser takes the
        // server's updated user into the session.
        val client = api ?: return null
        val signedIn = session ?: return null
        val fence = DesktopSessionFence.capture(signedIn)
        return AccountPhoneLink(
            transport = ApiAccountPhoneTransport(client, signedIn.token, signedIn.user.id),
            accountId = signedIn.user.id,
            changing = signedIn.user.phoneVerified,
            isCurrentAccount = { fence.matches(session) && api === client },
            applyUser = { user -> applyOwnUser(user) },
        )
    }

    private fun applyOwnUser(user: PalUser) {
        val current = session ?: return
        // A user of another account is ignored, so a late answer cannot overwrite the active
        // profile.
        if (current.user.id != user.id) return
        session = current.copy(user = user)
        // The vault copy follows the session, and a failed write is ignored.
        if (!demoMode) runCatching { vault.saveSession(current.copy(user = user)) }
        publish()
    }

    fun loadPhoneVerificationMethods(onResult: (PalPhoneVerificationCapabilities?, String?) -> Unit) =
        publicRequest(onResult) { client -> client.phoneVerificationMethods() }

    fun startPhoneProviderVerification(
        method: String,
        phone: String,
        purpose: String,
        handle: String,
        onResult: (PalPhoneVerificationChallenge?, String?) -> Unit,
    ) = publicRequest(onResult) { client ->
        if (purpose == "recovery") recoveryLogin = handle
        // recoveryLogin is stored before the number is checked. A number that
        // normalizeAccountPhone rejects ends with this message in onResult.
        val normalized = normalizeAccountPhone(phone) ?: throw IllegalArgumentException("Проверьте номер телефона")
        client.startPhoneProviderVerification(method, normalized)
    }

    fun startAccountRecovery(
        handle: String,
        contactType: String,
        contact: String,
        onResult: (PalAccountRecoveryChallenge?, String?) -> Unit,
    ) = publicRequest(onResult) { client ->
        recoveryLogin = handle
        // The handle loses its @, and the contact is trimmed.
        client.startAccountRecovery(handle.trim().removePrefix("@"), contactType, contact.trim())
    }

    fun confirmEmailVerification(challengeId: String, code: String, onResult: (PalVerificationConfirmation?, String?) -> Unit) {
        // These launch their helpers, which deliver the answer on their own.
        scope.launch { confirmEmailVerificationBody(challengeId, code, onResult) }
    }

    fun confirmPhoneVerification(challengeId: String, code: String, onResult: (PalVerificationConfirmation?, String?) -> Unit) {
        scope.launch { confirmPhoneVerificationBody(challengeId, code, onResult) }
    }

    fun phoneVerificationStatus(challengeId: String, onResult: (PalVerificationConfirmation?, String?) -> Unit) {
        // The status task is built here and run on scope.
        val task = PhoneVerificationStatusTask(onResult, this, challengeId)
        scope.launch { task() }
    }

    /** The account whose access is being recovered ("Подтвердить и войти" signs it in with the new password). */
    private var recoveryLogin = ""

    // After a successful reset, the account in recoveryLogin signs in with the new password, and
    // onResult receives the outcome of that login. A failed reset reports false without any
    // sign-in.
    fun resetAccountPassword(verificationToken: String, password: String, onResult: (Boolean, String?) -> Unit) =
        publicRequest<Unit>({ value, error -> if (value == null) onResult(false, error) else login(recoveryLogin, password, onResult) }) { client ->
            client.resetAccountPassword(verificationToken, password)
        }

    // ---------------------------------------------------------------- security, devices, passkeys

    fun loadAccountSecurity(onResult: (PalAccountSecurityStatus?, String?) -> Unit) {
        // Every security call runs through accountRequest or accountAction, so answers are dropped
        // after a change of account or client.
        accountRequest(onResult) { client, signedIn -> client.accountSecurity(signedIn.token) }
    }

    fun startAccountSecuritySetup(backupEmail: String, password: String, onResult: (PalAccountSecurityChallenge?, String?) -> Unit) {
        // The backup email is trimmed; the password is sent as typed.
        accountRequest(onResult) { client, signedIn -> client.startAccountSecuritySetup(signedIn.token, backupEmail.trim(), password) }
    }

    fun confirmAccountSecuritySetup(challengeId: String, code: String, pin: String, onResult: (Boolean, String?) -> Unit) =
        accountAction(onResult) { client, signedIn -> client.confirmAccountSecuritySetup(signedIn.token, challengeId, code, pin) }

    fun disableAccountSecurity(password: String, securityToken: String = "", onResult: (Boolean, String?) -> Unit) =
        accountAction(onResult) { client, signedIn -> client.disableAccountSecurity(signedIn.token, password, securityToken) }

    fun startProtectedAction(action: String, password: String, onResult: (PalAccountSecurityChallenge?, String?) -> Unit) {
        accountRequest(onResult) { client, signedIn -> client.startProtectedAction(signedIn.token, action, password) }
    }

    fun confirmProtectedAction(challengeId: String, code: String, pin: String, onResult: (String?, String?) -> Unit) {
        accountRequest(onResult) { client, signedIn ->
            drabenor.windows.state.confirmProtectedAction(signedIn, client, challengeId, code, pin)
        }
    }

    fun changePassword(current: String, next: String, securityToken: String, onResult: (Boolean, String?) -> Unit) =
        accountAction(onResult) { client, signedIn -> client.changePassword(signedIn.token, current, next, securityToken) }

    fun loadDeviceSessions(onResult: (List<PalDeviceSession>?, String?) -> Unit) {
        accountRequest(onResult) { client, signedIn -> client.deviceSessions(signedIn.token) }
    }

    fun revokeDeviceSession(id: String, onResult: (Boolean, String?) -> Unit) =
        accountAction(onResult) { client, signedIn -> client.revokeDeviceSession(signedIn.token, id) }

    fun revokeOtherDeviceSessions(password: String, securityToken: String, onResult: (Boolean, String?) -> Unit) =
        accountAction(onResult) { client, signedIn -> client.revokeOtherDeviceSessions(signedIn.token, password, securityToken) }

    fun loadPasskeys() {
        val client = api
        val signedIn = session
        // Loading is shown only when there is an account to ask; availability is checked either
        // way.
        passkeysLoading = client != null && signedIn != null
        publish()
        scope.launch {
            passkeyAvailable = withContext(Dispatchers.IO) {
                // A failing check counts as not available.
                runCatching { PasskeyAvailabilityCheck(this@DesktopController).run() }.getOrDefault(false)
            }
            if (client != null && signedIn != null) {
                val fence = DesktopSessionFence.capture(signedIn)
                val loaded = runCatching { client.passkeys(signedIn.token) }
                // A stale answer leaves the list and the flag untouched.
                if (!fence.matches(session) || api !== client) return@launch
                loaded.onSuccess { passkeys = it }.onFailure { errorMessage = friendlyMessage(it) }
                passkeysLoading = false
            }
            publish()
        }
    }

    // Same as loadPasskeys.
    fun refreshPasskeys() = loadPasskeys()

    fun createPasskey(parent: Component) {
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) {
            errorMessage = notConnectedMessage()
            publish()
            return
        }
        val fence = DesktopSessionFence.capture(signedIn)
        busy = true
        publish()
        scope.launch {
            try {
                // The availability check may block, so it runs on IO; when it fails, error() turns
                // into the message below.
                if (!withContext(Dispatchers.IO) { PasskeyAvailabilityCheck(this@DesktopController).run() }) {
                    error("Passkey недоступен на этом устройстве")
                }
                val options = client.passkeyRegistrationOptions(signedIn.token)
                val credential = passkeyBroker.createCredential(parent, options)
                client.registerPasskey(signedIn.token, credential)
                // Notices and errors go only to the account that started the action.
                if (fence.matches(session)) noticeMessage = "Passkey добавлен"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (fence.matches(session)) errorMessage = friendlyMessage(error)
            } finally {
                busy = false
                publish()
            }
            // The list is read again after success and after failure, for the same account only.
            if (fence.matches(session)) loadPasskeys()
        }
    }

    fun revokePasskey(id: String, password: String, onResult: (Boolean, String?) -> Unit) =
        accountAction({ ok, error ->
            if (ok) loadPasskeys()
            onResult(ok, error)
        }) { client, signedIn -> client.revokePasskey(signedIn.token, id, password) }

    // Profile fields this form does not edit (birth date, dating profile and its enabled flag) are
    // sent back as the session holds them. Links fall back to the stored ones, while
    // showSubscriptions stays null when not given.
    fun updatePublicProfile(
        displayName: String,
        bio: String,
        allowNonContactCalls: Boolean,
        allowContentCopy: Boolean,
        profileLinks: PalProfileLinks? = null,
        showSubscriptions: Boolean? = null,
        onResult: (Boolean, String?) -> Unit,
    ) = launchOwnProfileUpdate("Профиль сохранён", onResult) { signedIn, client ->
        client.updatePublicProfile(
            signedIn.token,
            signedIn.user,
            displayName.trim(),
            bio.trim(),
            allowNonContactCalls,
            allowContentCopy,
            signedIn.user.birthDate,
            signedIn.user.dating,
            signedIn.user.dating.enabled,
            profileLinks = profileLinks ?: signedIn.user.profileLinks,
            showSubscriptions = showSubscriptions,
        )
    }

    fun updatePalPara(
        gender: String,
        birthDate: String,
        dating: PalDatingProfile,
        consent18: Boolean,
        onResult: (Boolean, String?, PalUser?) -> Unit,
    ) {
        // saved is filled by the afterUpdate hook and read when the result callback runs.
        var saved: PalUser? = null
        // Gender is trimmed and lowercased before it is sent.
        launchOwnProfileUpdate("Профиль ПалПара сохранён", { ok, error -> onResult(ok, error, saved) }, { saved = it }) { signedIn, client ->
            updatePalPara(gender.trim().lowercase(), birthDate.trim(), dating, consent18, signedIn, client)
        }
    }

    fun updatePalParaProfile(dating: PalDatingProfile, onResult: (Boolean, String?, PalUser?) -> Unit) {
        // Keeps the stored gender and birth date; consent follows whether dating is enabled.
        val user = session?.user ?: return onResult(false, notConnectedMessage(), null)
        updatePalPara(user.gender, user.birthDate, dating, dating.enabled, onResult)
    }

    fun updateExternalMentions(mode: String, onResult: (Boolean, String?) -> Unit) =
        launchOwnProfileUpdate("Настройки упоминаний сохранены", onResult) { signedIn, client ->
            client.updateExternalMentions(signedIn.token, mode)
        }

    fun updateGlobalSearchVisibility(visible: Boolean, onResult: (Boolean, String?) -> Unit) =
        launchOwnProfileUpdate("Настройки поиска сохранены", onResult) { signedIn, client ->
            client.updateGlobalSearchVisibility(signedIn.token, visible)
        }

    private fun launchOwnProfileUpdate(
        notice: String,
        onResult: (Boolean, String?) -> Unit,
        afterUpdate: (PalUser) -> Unit = {},
        update: suspend (PalSession, DrabeNorApiClient) -> PalUser,
    ) {
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) {
            onResult(false, notConnectedMessage())
            return
        }
        // busy is set before the launch and cleared by updateOwnProfile.
        busy = true
        publish()
        scope.launch {
            // The fence is captured from the session of this moment and passed along.
            updateOwnProfile(update, signedIn, client, afterUpdate, notice, onResult, DesktopSessionFence.capture(signedIn))
        }
    }

    fun publicHandleAvailable(handle: String, onResult: (Boolean?, String?) -> Unit) {
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) {
            onResult(null, notConnectedMessage())
            return
        }
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            // The @ is removed, and the answer is delivered only while account and client are
            // unchanged.
            publicHandleAvailable(client, signedIn, handle.trim().removePrefix("@")) { available, error ->
                if (fence.matches(session) && api === client) onResult(available, error)
            }
        }
    }

    fun profileAvatars(onResult: (PalAvatarGallery?, String?) -> Unit) {
        accountRequest(onResult) { client, signedIn -> client.avatars(signedIn.token) }
    }

    // Each avatar change returns the updated user, which replaces the session's user.
    fun uploadProfileAvatar(file: File, done: (Boolean, String?) -> Unit) =
        accountAction(done) { client, signedIn -> applyOwnUser(client.uploadAvatar(signedIn.token, file)) }

    fun selectProfileAvatar(avatarId: String, done: (Boolean, String?) -> Unit) =
        accountAction(done) { client, signedIn -> applyOwnUser(client.selectAvatar(signedIn.token, avatarId)) }

    fun deleteProfileAvatar(avatarId: String, done: (Boolean, String?) -> Unit) =
        accountAction(done) { client, signedIn -> applyOwnUser(client.deleteAvatar(signedIn.token, avatarId)) }

    // ---------------------------------------------------------------- local media cache

    fun cacheStatistics(): Pair<Long, Int> = cacheSummaryResult()

    fun cacheSummary(onResult: (Pair<Long, Int>) -> Unit) {
        // Counting the cache runs in a coroutine and answers through onResult.
        scope.launch { cacheSummaryBody(onResult) }
    }

    /** Clears the media cache in the background; [onCleared] runs once it is done (the settings count the cache again). */
    fun clearMediaCache(onCleared: () -> Unit = {}) {
        val client = api
        scope.launch {
            // Clearing runs off the event thread. mediaRevision rises either way, so views reload
            // their pictures.
            val result = runCatching { withContext(Dispatchers.IO) { clearMediaCacheOrLocal(client) } }
            mediaRevision++
            result.onSuccess { noticeMessage = "Кэш медиа очищен" }.onFailure { errorMessage = friendlyMessage(it) }
            publish()
            onCleared()
        }
    }

    /** Clears the cache at once (the settings window re-reads cacheStatistics right after). */
    fun clearLocalCache() {
        val client = api
        // The local cache and the server's media cache for this session are cleared inside one
        // runCatching; the first failure stops the rest and becomes the error text.
        runCatching {
            clearMediaCacheOrLocal(client)
            session?.let { client?.purgeMediaCache(it.token) }
        }.onFailure { errorMessage = friendlyMessage(it) }
        // Raised even after a failure, so views drop what they still hold.
        mediaRevision++
        publish()
    }

    fun openCacheFolder() {
        // The folder is created first, so opening does not point at a missing directory; the
        // qualified name calls the top-level helper.
        runCatching { drabenor.windows.state.openCacheFolder(persistentMediaCacheRoot().apply { mkdirs() }) }
            .onFailure {
                errorMessage = friendlyMessage(it)
                publish()
            }
    }

    // ---------------------------------------------------------------- incoming device approval

    fun captureIncomingDeviceApproval(): DesktopDeviceApprovalPrompt? {
        // A prompt records the request, the account fence, the client and the generation of this
        // moment; a change in any of them makes it stale.
        val approval = incomingDeviceApproval ?: return null
        val signedIn = session ?: return null
        val client = api ?: return null
        return DesktopDeviceApprovalPrompt(approval, DesktopSessionFence.capture(signedIn), client, deviceApprovalGeneration)
    }

    // Current only for the same account and client, an unchanged generation and an equal request.
    fun isIncomingDeviceApprovalCurrent(prompt: DesktopDeviceApprovalPrompt): Boolean =
        isDeviceApprovalAccountCurrent(prompt) &&
            prompt.generation == deviceApprovalGeneration &&
            incomingDeviceApproval == prompt.approval

    // Checks only the account and client, not the request itself.
    internal fun isDeviceApprovalAccountCurrent(prompt: DesktopDeviceApprovalPrompt): Boolean =
        prompt.sessionFence.matches(session) && api === prompt.api

    internal fun incomingDeviceApprovalHasTime(approval: PalIncomingDeviceApproval): Boolean =
        deviceApprovalHasTime(approval.expiresAt)

    /** True when the pending approval ran out of time and was dropped (and published). */
    fun expireIncomingDeviceApproval(): Boolean {
        val approval = incomingDeviceApproval ?: return false
        // A request with time left stays.
        if (incomingDeviceApprovalHasTime(approval)) return false
        // After this, every prompt captured earlier fails isIncomingDeviceApprovalCurrent.
        incomingDeviceApproval = null
        deviceApprovalPresented = null
        deviceApprovalGeneration++
        noticeMessage = "Срок подтверждения входа истёк"
        publish()
        return true
    }

    fun decideIncomingDeviceApproval(prompt: DesktopDeviceApprovalPrompt, approve: Boolean) {
        // Only one decision at a time, and only for a prompt that is current.
        if (!isIncomingDeviceApprovalCurrent(prompt) || deviceApprovalDecision != null) return
        val signedIn = session ?: return
        val job = DecideIncomingDeviceApprovalJob(prompt, signedIn, prompt.approval, approve, this)
        // Marked as busy before the job starts, so a second click is refused.
        deviceApprovalDecision = prompt
        publish()
        deviceApprovalDecisionJob = scope.launch { job.run() }
    }

    fun beginDeviceApprovalPresentation(prompt: DesktopDeviceApprovalPrompt): Boolean {
        if (!isIncomingDeviceApprovalCurrent(prompt)) return false
        val presented = deviceApprovalPresented
        // Another prompt that is still current keeps the screen; a stale one may be replaced.
        if (presented != null && presented !== prompt && isIncomingDeviceApprovalCurrent(presented)) return false
        deviceApprovalPresented = prompt
        publish()
        return true
    }

    fun endDeviceApprovalPresentation(prompt: DesktopDeviceApprovalPrompt) {
        // Only the prompt on screen can end its own presentation.
        if (deviceApprovalPresented !== prompt) return
        deviceApprovalPresented = null
        publish()
    }

    // ---------------------------------------------------------------- device link import (QR from another device)

    fun captureDeviceLinkImport(): DesktopDeviceLinkImport? {
        val signedIn = session ?: return null
        val client = api ?: return null
        // While a submitted, uncancelled import is still current, no second one is handed out.
        deviceLinkImport?.takeIf { !it.cancelled && it.submitted && isDeviceLinkImportCurrent(it) }?.let { return null }
        // A new import supersedes the previous one: the generation rises, and deviceLinkImport now
        // points at the new object.
        return DesktopDeviceLinkImport(DesktopSessionFence.capture(signedIn), client, ++deviceLinkGeneration)
            .also { deviceLinkImport = it }
    }

    // Current only while it is the stored import, not cancelled, of the latest generation, and for
    // the same account and client.
    fun isDeviceLinkImportCurrent(request: DesktopDeviceLinkImport): Boolean =
        deviceLinkImport === request &&
            !request.cancelled &&
            request.generation == deviceLinkGeneration &&
            request.sessionFence.matches(session) &&
            api === request.api

    /** False when the import could not start; otherwise [done] gets null on success or the error text. */
    fun importDeviceLink(request: DesktopDeviceLinkImport, readCode: () -> String, done: (String?) -> Unit): Boolean {
        // An import can be submitted only once until it fails.
        if (!isDeviceLinkImportCurrent(request) || request.submitted) return false
        val signedIn = session ?: return false
        request.submitted = true
        publish()
        scope.launch {
            try {
                // Reading the code may block, so it runs on IO.
                val code = withContext(Dispatchers.IO) { readDeviceLinkCode(readCode) }
                if (!isDeviceLinkImportCurrent(request)) return@launch
                // The challenge id that comes back is kept on the request.
                request.challengeId = request.api.approveDeviceLink(signedIn.token, code)
                if (!isDeviceLinkImportCurrent(request)) return@launch
                noticeMessage = "Вход на новом устройстве подтверждён"
                deviceLinkImport = null
                publish()
                done(null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (!isDeviceLinkImportCurrent(request)) return@launch
                // After a failure the request can be submitted again; a failure of a stale import
                // is dropped without calling done.
                request.submitted = false
                publish()
                done(friendlyMessage(error))
            }
        }
        return true
    }

    fun cancelDeviceLinkImport(request: DesktopDeviceLinkImport) {
        // Marked even when it is no longer the current import, so an in-flight submission sees it
        // through isDeviceLinkImportCurrent.
        request.cancelled = true
        if (deviceLinkImport !== request) return
        deviceLinkImport = null
        publish()
    }

    // ---------------------------------------------------------------- content refreshed after (re)connecting

    fun refreshStoriesAsync() {
        val client = api ?: return
        val signedIn = session ?: return
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            // A failed load keeps the stories already shown.
            val loaded = runCatching { client.stories(signedIn.token) }.getOrNull() ?: return@launch
            if (!fence.matches(session) || api !== client) return@launch
            stories = loaded
            persistOfflineSnapshotSoon()
            publish()
        }
    }

    // A null change only reads the book.
    fun loadContactBook(done: (DesktopContactBookResult?, String?) -> Unit) = contactBookAccess(done, null)

    fun importBookContacts(contacts: List<WindowsImportedContact>, done: (DesktopContactBookResult?, String?) -> Unit) =
        contactBookAccess(done) { current -> current + contacts }

    fun addBookContacts(contacts: List<WindowsImportedContact>, done: (DesktopContactBookResult?, String?) -> Unit) =
        contactBookAccess(done) { current -> current + contacts }

    // Without an original the contact is added; otherwise every equal entry is replaced by the new
    // value.
    fun saveBookContact(original: WindowsImportedContact?, value: WindowsImportedContact, done: (DesktopContactBookResult?, String?) -> Unit) =
        contactBookAccess(done) { current ->
            if (original == null) current + value else current.map { if (it == original) value else it }
        }

    // Removes every entry equal to the contact.
    fun removeBookContact(contact: WindowsImportedContact, done: (DesktopContactBookResult?, String?) -> Unit) =
        contactBookAccess(done) { current -> current.filterNot { it == contact } }

    private fun contactBookAccess(
        done: (DesktopContactBookResult?, String?) -> Unit,
        change: ((List<WindowsImportedContact>) -> List<WindowsImportedContact>)?,
    ) {
        accountRequest(done) { client, signedIn ->
            val fence = DesktopSessionFence.capture(signedIn)
            // The book syncs contact hashes through the client, and current() lets it stop once
            // the account or client changed.
            contactBook.access(
                accountId = signedIn.user.id,
                token = signedIn.token,
                transport = client,
                current = { fence.matches(session) && api === client },
                send = { token, hashes, revision -> client.syncContactHashes(token, hashes, revision) },
                change = change,
            )
        }
    }

    // ---------------------------------------------------------------- outbox delivery

    internal fun sha256(file: File): String {
        // Reads in 64 KiB blocks, so a large file is never loaded whole; the result is 64
        // lowercase hex digits.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each of the 32 digest bytes becomes two hex digits.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** A scheduled time already in the past is sent as "now" (no schedule). */
    internal fun effectiveScheduledAt(value: String?): String? =
        value?.takeIf { runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(false) }

    internal suspend fun deliverOutboxMessage(signedIn: PalSession, currentApi: DrabeNorApiClient, sending: DesktopOutboxMessage): PalMessage {
        // An earlier attempt may have reached the server before its answer was lost.
        if (sending.attempts > 0) {
            // A failed lookup is ignored, and a normal send follows.
            runCatching { messageForOutbox(currentApi, signedIn, sending) }.getOrNull()?.let { return it }
        }
        // Each file gets the upload id clientId-index, which stays the same across retries, so a
        // file that reached the server earlier is found instead of sent again. Example: the second
        // file of windows-abc has the id windows-abc-1.
        val uploaded = sending.attachmentFiles.mapIndexed { index, attachment ->
            val uploadId = "${sending.clientId}-$index"
            runCatching { attachmentForUpload(currentApi, signedIn, uploadId) }.getOrNull() ?: run {
                // The stored file is written to a temporary copy for the upload, and that copy is
                // deleted whether the upload succeeds or not.
                val temporary = offlineStore.materializeAttachment(signedIn.user.id, attachment)
                try {
                    uploadOutboxAttachment(currentApi, signedIn, temporary, attachment, uploadId)
                } finally {
                    temporary.delete()
                }
            }
        }
        // The message goes out with the uploaded attachments in file order.
        return deliverOutboxMessageCall(currentApi, signedIn, sending, uploaded, this)
    }

    internal fun flushOutboxAsync() {
        val client = api ?: return
        val signedIn = session ?: return
        // A message queued while a pass runs is taken by the next pass of that job.
        if (outboxFlushJob?.isActive == true) {
            outboxFlushAgain = true
            return
        }
        // The fence is taken once for the whole job, including its extra passes.
        val fence = DesktopSessionFence.capture(signedIn)
        outboxFlushJob = scope.launch {
            // The loop reads the outbox again when another flush was requested during this pass.
            do {
                outboxFlushAgain = false
                val queued = runCatching { offlineStore.outbox(signedIn.user.id) }.getOrDefault(emptyList())
                for (item in queued) {
                    // A sign-out or a client change ends the job.
                    if (!fence.matches(session) || api !== client) return@launch
                    // Discarded and permanently failed items are skipped, and later messages still
                    // go.
                    if (item.clientId in discardedOutboxClientIds || item.state == "failed") continue
                    // A queued item whose next attempt lies in the future ends the pass and plans
                    // a retry for that moment.
                    val wait = item.nextAttemptAt - System.currentTimeMillis()
                    if (wait > 0) {
                        scheduleOutboxRetry(wait)
                        // Later messages wait, so the conversation keeps its order.
                        return@launch
                    }
                    try {
                        val sent = sentCall(this@DesktopController, item, signedIn, client)
                        // The item leaves the store even after an account change; the screen is
                        // updated only for the same account.
                        runCatching { offlineStore.removeOutbox(signedIn.user.id, item) }
                        if (fence.matches(session)) applyDeliveredOutbox(item, sent)
                        // Each delivered message is then scored for sender safety.
                        reportMessageAssessment(client, signedIn, item.conversationId, sent)
                    } catch (discarded: OutboxDiscarded) {
                        continue
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        // A 4xx answer other than 408 and 429 will not succeed by retrying, so the
                        // item is marked failed and waits for retryOutboxMessage.
                        val permanent = error is DrabeNorApiException && error.statusCode in 400..499 &&
                            error.statusCode != 408 && error.statusCode != 429
                        val retryAfter = (error as? DrabeNorApiException)?.retryAfterSeconds?.let { it * 1_000L }
                        // Retry-After in seconds wins; otherwise the backoff follows the attempt
                        // count, so attempts 1 gives 4 s and attempts 5 gives 16 s.
                        val delayMillis = retryAfter ?: reconnectDelayMillis(item.attempts, 300_000L)
                        // Failed items get nextAttemptAt 0, and queued ones get the time of their
                        // next try.
                        val updated = item.copy(
                            state = if (permanent) "failed" else "queued",
                            attempts = item.attempts + 1,
                            nextAttemptAt = if (permanent) 0 else System.currentTimeMillis() + delayMillis,
                        )
                        runCatching { offlineStore.updateOutbox(signedIn.user.id, updated) }
                        // The delivery state shows on the local copy for the same account only.
                        if (fence.matches(session)) markOutboxState(updated)
                        if (!permanent) {
                            scheduleOutboxRetry(delayMillis)
                            // Later messages wait, so the conversation keeps its order.
                            return@launch
                        }
                    }
                }
            } while (outboxFlushAgain)
        }
    }

    private fun scheduleOutboxRetry(delayMillis: Long) {
        val at = System.currentTimeMillis() + delayMillis
        val planned = outboxRetryAt
        // An active timer due at or before the new time is kept. With a retry planned in 8 s, a
        // request for 30 s changes nothing, while one for 2 s replaces it.
        if (outboxRetryJob?.isActive == true && planned != null && planned <= at) return
        outboxRetryJob?.cancel()
        outboxRetryAt = at
        outboxRetryJob = scope.launch { runOutboxRetry(delayMillis) }
    }

    private fun applyDeliveredOutbox(item: DesktopOutboxMessage, sent: PalMessage) {
        // The server copy is marked as own and keeps its client id, falling back to the outbox
        // item's.
        val delivered = sent.copy(mine = true, localClientId = sent.localClientId ?: item.clientId)
        // Both the local copy and any earlier server copy with the same id are dropped before the
        // delivered copy is added.
        fun List<PalMessage>.replaceLocal() =
            (filterNot { it.localClientId == item.clientId || it.id == delivered.id } + delivered).sortedBy(PalMessage::sequence)
        // A reply in a thread stays out of the history and the preview, as showPendingMessage keeps it out.
        if (item.threadPostId == null) {
            cachedHistories[item.conversationId]?.let { cachedHistories[item.conversationId] = it.copy(messages = it.messages.replaceLocal()) }
            if (activeConversation?.id == item.conversationId) messages = messages.replaceLocal()
            conversations.firstOrNull { it.id == item.conversationId }?.let { upsertConversation(it.copy(lastMessage = delivered)) }
        }
        // The callback fires at most once, since it is removed as it runs.
        outboxDeliveredCallbacks.remove(item.clientId)?.invoke(delivered)
        persistOfflineSnapshotSoon()
        publish()
    }

    private fun markOutboxState(item: DesktopOutboxMessage) {
        // Copies with this client id take the item's state, such as queued or failed.
        fun List<PalMessage>.mark() = map { if (it.localClientId == item.clientId) it.copy(localDeliveryState = item.state) else it }
        cachedHistories[item.conversationId]?.let { cachedHistories[item.conversationId] = it.copy(messages = it.messages.mark()) }
        if (activeConversation?.id == item.conversationId) messages = messages.mark()
        publish()
    }

    fun retryOutboxMessage(clientId: String) {
        val signedIn = session ?: return
        scope.launch {
            val item = runCatching { offlineStore.outbox(signedIn.user.id) }.getOrDefault(emptyList())
                .firstOrNull { it.clientId == clientId } ?: return@launch
            // Resets state, attempts and wait, so the next flush sends the item at once and the
            // backoff starts over.
            val reset = item.copy(state = "queued", attempts = 0, nextAttemptAt = 0)
            runCatching { offlineStore.updateOutbox(signedIn.user.id, reset) }
            markOutboxState(reset)
            flushOutboxAsync()
        }
    }

    fun discardOutboxMessage(clientId: String) {
        val signedIn = session ?: return
        // A delivery of this very message still in flight is cancelled with OutboxDiscarded.
        if (outboxDeliveryClientId == clientId) outboxDeliveryJob?.cancel(OutboxDiscarded())
        // The id stays in the discarded set, so even a copy the server already accepted is
        // filtered out of later pages.
        discardedOutboxClientIds += clientId
        outboxDeliveredCallbacks.remove(clientId)
        // Copies already marked sent stay; only local pending ones are removed.
        fun List<PalMessage>.drop() = filterNot { it.localClientId == clientId && it.localDeliveryState != "sent" }
        cachedHistories.entries.forEach { entry -> entry.setValue(entry.value.copy(messages = entry.value.messages.drop())) }
        messages = messages.drop()
        publish()
        scope.launch {
            // The store entries are removed in the background, and the snapshot is saved
            // afterwards.
            runCatching { offlineStore.outbox(signedIn.user.id) }.getOrDefault(emptyList())
                .filter { it.clientId == clientId }
                .forEach { runCatching { offlineStore.removeOutbox(signedIn.user.id, it) } }
            persistOfflineSnapshotSoon()
        }
    }

    /** Read positions the server has not confirmed yet, by conversation. */
    internal val pendingReadReceipts: MutableMap<String, Long> = LinkedHashMap()

    internal fun flushPendingReadReceipts() {
        val client = api ?: return
        val signedIn = session ?: return
        val fence = DesktopSessionFence.capture(signedIn)
        // A copy of the map is iterated, since the answers change it; each conversation's receipt
        // is sent in its own coroutine.
        pendingReadReceipts.toMap().forEach { (conversationId, sequence) ->
            scope.launch {
                // A failed send keeps the entry for the next flush.
                val confirmed = runCatching { client.markRead(signedIn.token, conversationId, sequence) }.getOrNull() ?: return@launch
                if (!fence.matches(session) || api !== client) return@launch
                // The entry is removed only when no newer position replaced it: with 45 pending, a
                // confirmed receipt for 40 leaves 45 in place.
                if (pendingReadReceipts[conversationId] == sequence) pendingReadReceipts.remove(conversationId)
                // The cached history takes the server's confirmation for that position.
                cachedHistories[conversationId]?.let { cachedHistories[conversationId] = it.confirmReadReceipt(sequence, confirmed) }
            }
        }
    }

    internal suspend fun restorePendingConferenceInvitations(client: DrabeNorApiClient, signedIn: PalSession) {
        val manager = callManager ?: return
        // Pending invitations are read from the server and handed one by one to the manager.
        val pending = client.arkArray(signedIn.token, "/api/v1/call-conferences/invitations/pending", "GET", null)
        // Dropped when the account or the manager changed during the request.
        if (!DesktopSessionFence.capture(signedIn).matches(session) || callManager !== manager) return
        for (index in 0 until pending.length()) {
            pending.optJSONObject(index)?.let(manager::handlePendingConferenceInvitation)
        }
    }

    // ---------------------------------------------------------------- conversations, navigation

    /** Opens [conversation]: cached history at once, then the latest page from the server. */
    fun openConversation(conversation: PalConversation) {
        // The listed copy is preferred over the argument, and an unknown conversation is added to
        // the list.
        val known = conversations.firstOrNull { it.id == conversation.id } ?: conversation
        if (conversations.none { it.id == known.id }) upsertConversation(known)
        activeConversation = known
        // The sponsored card is requested anew on every opening.
        loadConversationAd(known)
        // The cached history shows immediately, or nothing when there is none.
        messages = cachedHistories[known.id]?.messages.orEmpty()
        // The destination becomes the first root destination the conversation belongs to;
        // otherwise it stays.
        destination = RootDestination.entries.firstOrNull { known.belongsTo(it) } ?: destination
        selectionRequest = DesktopSelectionRequest(++selectionRequestId, destination, known.id)
        publish()
        // Offline or signed out, only the cache is shown.
        val client = api ?: return
        val signedIn = session ?: return
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            try {
                val page = client.messagePage(signedIn.token, known.id)
                if (!fence.matches(session) || api !== client) return@launch
                reconcileAcceptedOutbox(signedIn, page.messages)
                val previous = cachedHistories[known.id] ?: DesktopCachedHistory()
                // Local copies not yet sent are kept unless the page already has their client id.
                val pending = previous.messages.filter { it.localClientId != null && it.localDeliveryState != "sent" }
                val loaded = visibleMessagesForConversation(known.id, page.messages)
                val merged = (loaded + pending.filter { local -> loaded.none { it.localClientId == local.localClientId } })
                    .distinctBy(PalMessage::id).sortedBy(PalMessage::sequence)
                // Unlike the list refresh, this replaces the cache with the page plus pending
                // copies, so older pages loaded before are dropped; hasMore and the change cursor
                // come from the page.
                cachedHistories[known.id] = previous.copy(messages = merged, hasMore = page.hasMore, changeCursor = page.changeCursor)
                // Only while the conversation is still open: its messages show, the addressed
                // queue reloads when it belonged to another conversation, and the conversation is
                // marked read.
                if (activeConversation?.id == known.id) {
                    messages = merged
                    if (addressedConversationId != known.id) loadAddressedMessages(activeConversation ?: known)
                    markConversationRead(activeConversation ?: known)
                }
                persistOfflineSnapshotSoon()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // An error shows only when the open conversation has nothing to display.
                if (fence.matches(session) && activeConversation?.id == known.id && messages.isEmpty()) errorMessage = friendlyMessage(error)
            }
            if (fence.matches(session)) publish()
        }
    }

    /** Loads the page before the oldest message of the open conversation. */
    fun loadOlderMessages() {
        val conversation = activeConversation ?: return
        val client = api ?: return
        val signedIn = session ?: return
        val before = cachedHistories[conversation.id] ?: return
        // No more history, or a load already running for this conversation (add returns false),
        // stops here.
        if (!before.hasMore || !olderHistoryLoads.add(conversation.id)) return
        // Pending local copies are left out, since their sequence was made up locally.
        val oldest = before.messages.filter { it.localClientId == null || it.localDeliveryState == "sent" }.minOfOrNull { it.sequence }
        // The cached history of this moment is handed to the loader with the oldest server
        // sequence.
        scope.launch { loadOlderMessages(client, signedIn, conversation, oldest, DesktopSessionFence.capture(signedIn), before) }
    }

    fun startDirectConversation(user: PalUser, onOpened: ((PalConversation) -> Unit)? = null) {
        // An existing direct conversation with the user is reused without a request.
        conversations.firstOrNull { it.kind == "direct" && it.otherUser?.id == user.id }?.let { existing ->
            openConversation(existing)
            onOpened?.invoke(existing)
            return
        }
        // The callback gets the conversation only when one was fetched.
        accountRequest<PalConversation>({ conversation, error ->
            openFetchedConversation(conversation, error)
            conversation?.let { onOpened?.invoke(it) }
        }) { client, signedIn -> client.directConversation(signedIn.token, user.id) }
    }

    fun openDirectByHandle(handle: String, onResult: (ok: Boolean, errorMessage: String?) -> Unit) {
        // The handle loses surrounding spaces and a leading @ before the lookup.
        val normalized = handle.trim().removePrefix("@")
        scope.launch { openDirectByHandleBody(normalized, onResult) }
    }

    fun openConversationLink(conversationId: String) {
        // A listed conversation opens without a request.
        conversations.firstOrNull { it.id == conversationId }?.let {
            openConversation(it)
            return
        }
        // A failed fetch shows its error, or "Чат недоступен" when there is none.
        accountRequest<PalConversation>({ conversation, error ->
            openFetchedConversation(conversation, error ?: "Чат недоступен")
        }) { client, signedIn -> client.conversation(signedIn.token, conversationId) }
    }

    /** Opens the conversation and asks the thread view to scroll to the message. */
    fun openHistoryHit(conversationId: String, messageId: String, focusMessageId: String? = null, threadPostId: String? = null) {
        // The focus request is set before opening, so the view finds it in the snapshot that the
        // opening publishes.
        messageFocusRequest = DesktopMessageFocusRequest(++selectionRequestId, conversationId, focusMessageId ?: messageId, threadPostId)
        val known = conversations.firstOrNull { it.id == conversationId }
        if (known != null) {
            openConversation(known)
        } else {
            openConversationLink(conversationId)
        }
        val client = api ?: return
        val signedIn = session ?: return
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            // The hit may be older than the loaded page: its surrounding messages are merged in.
            val context = runCatching { client.messageContext(signedIn.token, conversationId, messageId) }.getOrNull() ?: return@launch
            // Dropped after a change of account or client.
            if (!fence.matches(session) || api !== client) return@launch
            val history = cachedHistories[conversationId] ?: DesktopCachedHistory()
            // Context messages are merged into the cache by id, and the history keeps its paging
            // flag.
            val merged = (history.messages + visibleMessagesForConversation(conversationId, context))
                .distinctBy(PalMessage::id).sortedBy(PalMessage::sequence)
            cachedHistories[conversationId] = history.copy(messages = merged)
            if (activeConversation?.id == conversationId) messages = merged
            publish()
        }
    }

    fun openGlobalSearchConversation(conversation: PalConversation) {
        // Listed conversations open directly; others are fetched by id first.
        if (conversations.any { it.id == conversation.id }) {
            openConversation(conversation)
        } else {
            openConversationLink(conversation.id)
        }
    }

    /** A conversation a request brought: kept in the list and opened; without one, the error shows. */
    private fun openFetchedConversation(conversation: PalConversation?, error: String?) {
        // A missing conversation shows the error; a fetched one is listed and opened.
        if (conversation == null) {
            errorMessage = error
            publish()
        } else {
            upsertConversation(conversation)
            openConversation(conversation)
        }
    }

    fun openSystemConversation(kind: String) {
        // Favourites come from their own helper; other system kinds are asked by name.
        accountRequest<PalConversation>(::openFetchedConversation) { client, signedIn ->
            if (kind == "favorites") fetchFavoritesConversation(signedIn, client) else client.systemConversation(signedIn.token, kind)
        }
    }

    fun openChannelDiscussion(channel: PalConversation) {
        accountRequest<PalConversation>(::openFetchedConversation) { client, signedIn ->
            val preview = channelDiscussionPreview(channel, signedIn, client)
            // A guest preview, or a channel not in the list, is joined; otherwise the preview
            // opens as it is.
            if (preview.role == "guest" || conversations.none { it.id == preview.id }) joinChannel(signedIn, client, channel) else preview
        }
    }

    fun openNotificationTarget(value: DesktopNotification, onProposal: ((PalConversation) -> Unit)?) {
        // The notification is cleared only when it is the one being opened.
        if (notification?.id == value.id) notification = null
        // Without a conversation there is nothing to open, and the cleared notification is
        // published.
        val conversationId = value.conversationId ?: return publish()
        val client = api ?: return
        val signedIn = session ?: return
        if (value.messageId != null) {
            // A notification pointing at a message also asks the view to scroll to it, inside its
            // thread when it has one.
            messageFocusRequest = DesktopMessageFocusRequest(++selectionRequestId, conversationId, value.messageId, value.threadRootMessageId)
        }
        scope.launch { openNotificationTarget(client, signedIn, conversationId, value, onProposal) }
    }

    fun openPublicHandleLink(handle: String, onConversation: (PalConversation) -> Unit, onProfile: (PalUser) -> Unit) {
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) {
            showNotice(notConnectedMessage())
            return
        }
        val fence = DesktopSessionFence.capture(signedIn)
        // The current list-load generation is handed to the lookup.
        val generation = conversationLoadGeneration
        // Each callback below runs only while account and client are unchanged.
        val current = { fence.matches(session) && api === client }
        scope.launch {
            try {
                when (val target = openPublicHandleLinkTarget(handle.trim(), generation, signedIn, client, current)) {
                    is PalPublicHandleTarget.Conversation -> if (current()) onConversation(target.conversation)
                    is PalPublicHandleTarget.Profile -> if (current()) onProfile(target.user)
                    // No target means the link no longer works.
                    null -> if (current()) showNotice("Ссылка больше не действует")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (current()) showNotice(friendlyMessage(error))
            }
        }
    }

    fun joinPublicConversationLink(conversation: PalConversation, onResult: (completed: Boolean, error: String?) -> Unit) {
        accountRequest<PalConversation>({ joined, error ->
            if (joined != null) {
                upsertConversation(joined)
                openConversation(joined)
            }
            onResult(joined != null, error)
        }) { client, signedIn -> joinPublicConversation(signedIn, client, conversation) }
    }

    fun previewConversationInvitation(invitation: PalConversationInvitation, onResult: (PalConversationInvitePreview?, String?) -> Unit) {
        // The preview runs with a current check that is always true.
        accountRequest(onResult) { client, signedIn -> previewConversationInvitation(invitation, signedIn, client) { true } }
    }

    fun acceptConversationInvitation(invitation: PalConversationInvitation, onResult: (Boolean, String?) -> Unit) {
        accountRequest<PalConversation?>({ joined, error ->
            if (joined != null) {
                upsertConversation(joined)
                openConversation(joined)
            } else if (error == null) {
                showNotice("Заявка отправлена")
            }
            // Success is reported whenever there was no error.
            onResult(error == null, error)
        }) { client, signedIn -> client.acceptInvitation(signedIn.token, invitation) }
    }

    fun conversationInvitation(
        conversationId: String,
        previous: PalConversationInviteCode?,
        onResult: (PalConversationInviteCode?, String?) -> Unit,
    ) {
        // The previous code is passed along with the request.
        accountRequest(onResult) { client, signedIn -> conversationInvitation(signedIn, client, conversationId, previous) }
    }

    /** Changes the list flags of a conversation; the list shows the change at once and keeps the server's answer. */
    fun updateConversationState(
        conversation: PalConversation,
        muted: Boolean? = null,
        favorite: Boolean? = null,
        pinned: Boolean? = null,
        unread: Boolean? = null,
        archived: Boolean? = null,
    ) {
        val before = conversations.firstOrNull { it.id == conversation.id } ?: conversation
        // Optimistic copy: null arguments keep the current flag, unread true makes the count at
        // least 1, and unread false makes it 0. Example: 5 unread with unread = true stays 5.
        upsertConversation(
            before.copy(
                muted = muted ?: before.muted,
                favorite = favorite ?: before.favorite,
                pinned = pinned ?: before.pinned,
                unread = when (unread) { true -> maxOf(before.unread, 1); false -> 0; null -> before.unread },
                archived = archived ?: before.archived,
            ),
        )
        publish()
        // The server call gets the raw arguments, so null flags stay unchanged there too.
        conversationChange(before) { client, token -> client.updateConversationState(token, conversation.id, muted, favorite, pinned, unread, archived) }
    }

    /** Runs a change of [before] on the server; its answer replaces the local copy, a failure puts [before] back. */
    private fun conversationChange(before: PalConversation, call: suspend (DrabeNorApiClient, String) -> PalConversation?) {
        accountRequest<PalConversation?>({ result, error ->
            if (error != null) {
                upsertConversation(before)
                errorMessage = error
            } else if (result != null) {
                upsertConversation(result)
            }
            // The snapshot is saved and published in both cases.
            persistOfflineSnapshotSoon()
            publish()
        }) { client, signedIn -> call(client, signedIn.token) }
    }

    fun markConversationRead(conversation: PalConversation) {
        // The newest server sequence: cached messages without pending local copies, else the
        // list's last message. With neither there is nothing to mark.
        val last = cachedHistories[conversation.id]?.messages?.filter { it.localClientId == null || it.localDeliveryState == "sent" }
            ?.maxOfOrNull { it.sequence } ?: conversation.lastMessage?.sequence ?: return
        // The badge is cleared locally at once, addressed unread included.
        conversations.firstOrNull { it.id == conversation.id }?.takeIf { it.unread != 0 || it.addressedUnread != 0 }?.let {
            upsertConversation(it.copy(unread = 0, addressedUnread = 0))
            publish()
        }
        // Skipped when an equal or newer position is already pending: with 50 pending, reading up
        // to 48 sends nothing.
        if ((pendingReadReceipts[conversation.id] ?: 0L) >= last) return
        pendingReadReceipts[conversation.id] = last
        flushPendingReadReceipts()
    }

    fun renameConversation(conversation: PalConversation, title: String) {
        // A blank title is ignored.
        val clean = title.trim().ifBlank { return }
        upsertConversation(conversation.copy(title = clean))
        publish()
        conversationChange(conversation) { client, token -> client.renameConversation(token, conversation.id, clean) }
    }

    fun setConversationBlocked(conversation: PalConversation, blocked: Boolean) {
        // blocked and blockedByMe both follow the new value until the server's copy replaces them.
        upsertConversation(conversation.copy(blocked = blocked, blockedByMe = blocked))
        publish()
        conversationChange(conversation) { client, token -> client.setConversationBlocked(token, conversation.id, blocked) }
    }

    fun clearConversationHistory(conversation: PalConversation) {
        accountAction({ ok, error ->
            if (ok) {
                // An empty history replaces the cache, and the preview and unread count are reset.
                cachedHistories[conversation.id] = DesktopCachedHistory()
                if (activeConversation?.id == conversation.id) messages = emptyList()
                conversations.firstOrNull { it.id == conversation.id }?.let { upsertConversation(it.copy(lastMessage = null, unread = 0)) }
                persistOfflineSnapshotSoon()
            } else {
                errorMessage = error
            }
            publish()
        }) { client, signedIn -> client.clearConversationHistory(signedIn.token, conversation.id) }
    }

    fun deleteConversation(conversation: PalConversation) {
        accountAction({ ok, error ->
            if (ok) {
                // The conversation, its cache and, when open, the open view are dropped after the
                // server agreed.
                conversations = conversations.filterNot { it.id == conversation.id }
                cachedHistories.remove(conversation.id)
                if (activeConversation?.id == conversation.id) {
                    activeConversation = null
                    messages = emptyList()
                }
                persistOfflineSnapshotSoon()
            } else {
                errorMessage = error
            }
            publish()
        }) { client, signedIn -> client.deleteConversation(signedIn.token, conversation.id) }
    }

    fun updateConversationAutoDelete(conversation: PalConversation, period: String) {
        // The new period shows at once; a failure puts back the conversation as it was.
        upsertConversation(conversation.copy(autoDeletePeriod = period))
        publish()
        conversationChange(conversation) { client, token -> client.updateConversationAutoDelete(token, conversation.id, period) }
    }

    fun createConversation(
        kind: String,
        title: String,
        description: String,
        members: List<PalUser>,
        handle: String,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // A created conversation is listed and opened; the handle loses its @, and the members are
        // sent by id.
        accountRequest<PalConversation>({ created, error ->
            if (created != null) {
                upsertConversation(created)
                openConversation(created)
            }
            onResult(created != null, error)
        }) { client, signedIn ->
            client.createConversation(signedIn.token, kind, title.trim(), description.trim(), members.map(PalUser::id), handle.trim().removePrefix("@"))
        }
    }

    fun conversationMembers(conversation: PalConversation, done: (List<PalUser>?, String?) -> Unit) {
        accountRequest(done) { client, signedIn -> conversationMembers(signedIn, client, conversation) }
    }

    fun addConversationMembers(conversation: PalConversation, users: List<PalUser>, done: (Boolean, String?) -> Unit) {
        accountRequest<PalConversation>({ updated, error ->
            updated?.let(::upsertConversation)
            if (updated != null) publish()
            done(updated != null, error)
        }) { client, signedIn -> client.addConversationMembers(signedIn.token, conversation.id, users.map(PalUser::id)) }
    }

    fun removeConversationMember(space: PalConversation, user: PalUser, ban: Boolean, onResult: (PalConversation?, String?) -> Unit) {
        // The request object is built before the launch and called with the account of that
        // moment.
        val request = RemoveConversationMemberRequest(space, user, ban)
        accountRequest<PalConversation>({ updated, error ->
            updated?.let(::upsertConversation)
            if (updated != null) publish()
            onResult(updated, error)
        }) { client, signedIn -> request(signedIn, client) }
    }

    fun findDirectoryUsers(query: String, done: (List<PalUser>, String?) -> Unit) {
        // A failure gives an empty list together with its error text.
        accountRequest<List<PalUser>>({ users, error -> done(users.orEmpty(), error) }) { client, signedIn ->
            findDirectoryUsersCall(signedIn, client, query.trim().removePrefix("@"))
        }
    }

    fun searchUsers(query: String, onResult: (List<PalUser>) -> Unit) {
        // A failure gives an empty list, and the error is not passed on.
        accountRequest<List<PalUser>>({ users, _ -> onResult(users.orEmpty()) }) { client, signedIn ->
            client.searchUsers(signedIn.token, query.trim().removePrefix("@"))
        }
    }

    fun commonUserSpaces(userId: String, onResult: (PalCommonSpaces?, String?) -> Unit) {
        val client = api
        val signedIn = session
        // Not connected, the callback gets the reason at once.
        if (client == null || signedIn == null) return onResult(null, notConnectedMessage())
        scope.launch { commonUserSpaces(client, signedIn, userId, onResult) }
    }

    /** Any community call of CommunityApi (or another client call) made with the current account. */
    fun <T> communityRequest(callback: (T?, String?) -> Unit, request: suspend (DrabeNorApiClient, String) -> T) {
        // The request receives the client and the token of the current account.
        accountRequest(callback) { client, signedIn -> communityRequest(request, signedIn, client) }
    }

    fun messageDiscussion(conversationId: String, rootId: String, opened: Boolean, onResult: (MessageDiscussion?, String?) -> Unit) {
        // The loader is built before the launch.
        val loader = MessageDiscussionLoader(conversationId, rootId, opened)
        accountRequest(onResult) { client, signedIn -> loader.run(signedIn, client) }
    }

    /** Remembers which thread replies belong to which root, so a deleted topic can take its queued replies along. */
    fun rememberThreadMessages(conversationId: String, values: List<PalMessage>) {
        val signedIn = session ?: return
        val changed = values.map { it.threadCacheLink() }
        if (changed.isEmpty()) return
        // Stored in memory first, so later lookups see the links at once; the disk write then runs
        // on Dispatchers.IO.
        val known = knownThreadLinks.getOrPut(signedIn.user.id to conversationId) { LinkedHashMap() }
        changed.forEach { known[it.id] = it }
        val action = RememberThreadMessagesAction(this, signedIn.user.id, conversationId, changed)
        scope.launch(Dispatchers.IO) { action.run() }
    }

    internal fun storedLinks(signedIn: PalSession, conversationId: String): List<PalThreadCacheLink> =
        StoredLinksTask(this, signedIn, conversationId).load()

    // The time in ms of the last message queued here, for each slow-mode conversation.
    private val slowModeSentAt = LinkedHashMap<String, Long>()

    /** Seconds until the next message may be sent in a slow-mode conversation. */
    fun slowModeRemaining(conversation: PalConversation): Int {
        // Remaining wait is worked out in whole seconds from the current time.
        val now = System.currentTimeMillis()
        // Seconds left until the server's deadline, negative once it has passed.
        val server = ((conversation.slowModeDeadlineMs - now) / 1_000L).toInt()
        // Seconds left since the last local send: with 30 s slow mode and a send 12 s ago, this is
        // 18.
        val local = slowModeSentAt[conversation.id]?.let { sentAt ->
            conversation.slowModeSeconds - ((now - sentAt) / 1_000L).toInt()
        } ?: 0
        // The larger wait wins and is never below 0; with the server 5 s ahead and 18 locally, 18
        // is returned.
        return maxOf(server, local, 0)
    }

    fun reportContent(targetType: String, targetId: String, reasonKey: String, details: String) =
        accountAction({ ok, error ->
            if (ok) showNotice("Жалоба отправлена") else {
                errorMessage = error
                publish()
            }
        }) { client, signedIn -> client.report(signedIn.token, targetType, targetId, reasonKey, details) }

    fun openQuotedSource(quote: PalSourceQuote) {
        // An unavailable source only gets a notice.
        if (!quote.canOpen) return showNotice("Исходное сообщение недоступно")
        openHistoryHit(quote.conversationId, quote.messageId)
    }

    internal fun moveMessageCurrent(fence: DesktopSessionFence, currentApi: DrabeNorApiClient): Boolean =
        fence.matches(session) && api === currentApi

    // ---------------------------------------------------------------- messages, outbox, drafts

    /**
     * Queues a message in the offline outbox (with its files) and shows it at once as pending; the
     * outbox delivers it when the channel is up. False when nothing was queued.
     */
    fun sendMessage(
        text: String,
        files: List<File> = emptyList(),
        replyTo: PalMessage? = null,
        documentPresentations: Map<String, String> = emptyMap(),
        spoilerMediaIds: Set<String> = emptySet(),
        mediaLayout: String = "grid",
        poll: PalPollDraft? = null,
        entities: List<PalTextEntity> = emptyList(),
        textBackgroundId: String? = null,
        threadRootId: String = "",
        targetConversation: PalConversation? = null,
        conversationId: String? = null,
        quotedText: String = "",
        supplement: PalMessage? = null,
        scheduledAt: String? = null,
        onNotQueued: () -> Unit = {},
        load: () -> Unit = {},
        afterQueued: () -> Unit = {},
    ): Boolean {
        // Each early false also calls onNotQueued.
        val signedIn = session ?: return false.also { onNotQueued() }
        // Target order: the explicit conversation, then the listed one with the given id, then the
        // open one.
        val target = targetConversation ?: conversationId?.let { id -> conversations.firstOrNull { it.id == id } } ?: activeConversation
            ?: return false.also { onNotQueued() }
        // Text and entities are normalized, and the account signature is appended, before anything
        // is checked.
        val normalized = appendOutgoingSignature(normalizeOutgoingText(text, entities), outgoingSignature())
        // Blank text with no files and no poll sends nothing.
        if (normalized.text.isBlank() && files.isEmpty() && poll == null) return false.also { onNotQueued() }
        val remaining = slowModeRemaining(target)
        // A running slow-mode wait refuses the message and shows the seconds left.
        if (remaining > 0) {
            errorMessage = "Следующее сообщение можно отправить через $remaining с"
            publish()
            onNotQueued()
            return false
        }
        // The client id ties the outbox item, its local copy and the server's echo together.
        val clientId = "windows-${UUID.randomUUID()}"
        val queued = DesktopOutboxMessage(
            localId = UUID.randomUUID().toString(),
            clientId = clientId,
            conversationId = target.id,
            text = normalized.text,
            entities = normalized.entities,
            attachmentFiles = attachmentMetadata(files, documentPresentations, spoilerMediaIds),
            replyToId = replyTo?.id,
            sourceMessageId = replyTo?.id?.takeIf { quotedText.isNotBlank() },
            sourceQuoteText = quotedText.ifBlank { null },
            supplementToId = supplement?.id,
            mediaLayout = mediaLayout,
            scheduledAt = scheduledAt,
            poll = poll,
            textBackgroundId = textBackgroundId,
            threadPostId = threadRootId.ifBlank { null },
        )
        // The fence guards what happens after the store write.
        val fence = DesktopSessionFence.capture(signedIn)
        sendingMessage = true
        publish()
        scope.launch {
            try {
                // Writing the item and copying its files into the store run on IO.
                val stored = withContext(Dispatchers.IO) {
                    offlineStore.enqueue(signedIn.user.id, attachOutboxFiles(queued, files), files)
                }
                // After an account change the item stays in that account's store but is not shown
                // here.
                if (!fence.matches(session)) return@launch
                // load runs once, when the message is delivered or reconciled.
                outboxDeliveredCallbacks[clientId] = { load() }
                // Thread replies stay out of the main history, as their server copies do.
                if (stored.threadPostId == null) showPendingMessage(signedIn, stored)
                // The slow-mode clock starts only once the message is queued.
                if (target.slowModeSeconds > 0) slowModeSentAt[target.id] = System.currentTimeMillis()
                afterQueued()
                // A flush starts at once, or is queued behind the one already running.
                flushOutboxAsync()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (fence.matches(session)) {
                    errorMessage = friendlyMessage(error)
                    onNotQueued()
                }
            } finally {
                sendingMessage = false
                publish()
            }
        }
        // true means queueing has started; a later failure calls onNotQueued and shows the error.
        return true
    }

    private fun showPendingMessage(signedIn: PalSession, queued: DesktopOutboxMessage) {
        val history = cachedHistories[queued.conversationId] ?: DesktopCachedHistory()
        // The local copy takes the next sequence after the newest cached message, so it sorts last
        // until the server copy replaces it.
        val last = history.messages.maxOfOrNull { it.sequence } ?: 0L
        // The local: id prefix is what refreshConversationState looks for when it keeps pending
        // copies.
        val pending = PalMessage(
            id = "local:${queued.clientId}",
            sequence = last + 1,
            conversationId = queued.conversationId,
            sender = signedIn.user,
            text = queued.text,
            createdAt = queued.createdAt,
            mine = true,
            read = false,
            entities = queued.entities,
            mediaLayout = queued.mediaLayout,
            supplementToId = queued.supplementToId,
            localClientId = queued.clientId,
            localDeliveryState = queued.state,
            // Files still in the outbox show under local ids until the server's copies replace them.
            attachments = queued.attachmentFiles.map { file ->
                PalAttachment(
                    id = "local:${file.fileKey}",
                    name = file.originalName,
                    mimeType = canonicalMediaMime(file.originalName, "application/octet-stream"),
                    size = file.size,
                    presentation = file.presentation,
                    spoiler = file.spoiler,
                )
            },
        )
        // The history is created when missing, so the pending copy shows even in a conversation
        // never opened.
        cachedHistories[queued.conversationId] = history.copy(messages = history.messages + pending)
        if (activeConversation?.id == queued.conversationId) messages = messages + pending
    }

    fun editMessage(
        original: PalMessage,
        text: String,
        entities: List<PalTextEntity>,
        retained: List<PalAttachment>,
        added: List<File>,
        retainedSpoileredIds: Set<String>,
        addedSpoileredPaths: Set<String>,
        mediaLayout: String,
        textBackground: PalMessageBackground?,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // A null edit with no error still counts as success, and the list is left as it is.
        accountRequest<PalMessage?>({ edited, error ->
            if (error == null) {
                edited?.let(::replaceMessage)
                publish()
            }
            onResult(error == null, error)
        }) { client, signedIn ->
            val normalized = normalizeOutgoingText(text, entities)
            // Each added file gets an upload id unique to this edit.
            val uploaded = added.map { file -> file to uploadAttachmentCall(client, signedIn, file, "${original.id}-edit-${UUID.randomUUID()}") }
            client.editMessage(
                signedIn.token,
                original,
                normalized.text,
                normalized.entities,
                retained.map(PalAttachment::id) + uploaded.map { it.second.id },
                retained.map(PalAttachment::id).filter { it in retainedSpoileredIds } +
                    uploaded.filter { it.first.absolutePath in addedSpoileredPaths }.map { it.second.id },
                mediaLayout,
                textBackground?.id,
            )
        }
    }

    /** Puts a message the server changed into the history and the open conversation. */
    private fun replaceMessage(updated: PalMessage) {
        // A message stays own when either copy says so.
        fun List<PalMessage>.replace() = map { if (it.id == updated.id) updated.copy(mine = it.mine || updated.mine) else it }
        cachedHistories[updated.conversationId]?.let { cachedHistories[updated.conversationId] = it.copy(messages = it.messages.replace()) }
        if (activeConversation?.id == updated.conversationId) messages = messages.replace()
        persistOfflineSnapshotSoon()
    }

    private fun removeMessages(conversationId: String, ids: Set<String>) {
        // Removes the ids from the cache and the open list, then saves the snapshot.
        cachedHistories[conversationId]?.let { cachedHistories[conversationId] = it.copy(messages = it.messages.filterNot { m -> m.id in ids }) }
        if (activeConversation?.id == conversationId) messages = messages.filterNot { it.id in ids }
        persistOfflineSnapshotSoon()
    }

    fun deleteMessage(message: PalMessage, onChanged: () -> Unit) {
        // An unsent local copy is dropped from the outbox instead of being deleted on the server.
        message.localClientId?.takeIf { message.localDeliveryState != "sent" }?.let {
            discardOutboxMessage(it)
            onChanged()
            return
        }
        accountAction({ ok, error ->
            if (ok) {
                removeMessages(message.conversationId, setOf(message.id))
                onChanged()
            } else {
                errorMessage = error
            }
            publish()
        }) { client, signedIn ->
            try {
                client.deleteMessage(signedIn.token, message.conversationId, message.id)
            } catch (error: Throwable) {
                // Already deleted on the server counts as done.
                if (!isAcceptedDeletedMessage(error)) throw error
            }
        }
    }

    fun bulkDeleteMessages(values: List<PalMessage>, onResult: (Boolean, String?) -> Unit) {
        // Only messages the server has are deleted there, grouped by conversation; unsent local
        // copies are discarded.
        val byConversation = values.filter { it.localClientId == null || it.localDeliveryState == "sent" }.groupBy { it.conversationId }
        // Every pending local copy among them leaves the outbox at once.
        values.filter { it.localClientId != null && it.localDeliveryState != "sent" }.forEach { discardOutboxMessage(requireNotNull(it.localClientId)) }
        accountAction({ ok, error ->
            if (ok) byConversation.forEach { (conversationId, list) -> removeMessages(conversationId, list.map(PalMessage::id).toSet()) }
            publish()
            onResult(ok, error)
        }) { client, signedIn ->
            byConversation.forEach { (conversationId, list) -> client.bulkDeleteMessages(signedIn.token, conversationId, list.map(PalMessage::id)) }
        }
    }

    /** Forwards the messages to the account's Favourites conversation. */
    fun saveMessagesToFavorites(values: List<PalMessage>, onResult: (Boolean, String?) -> Unit) {
        accountAction(onResult) { client, signedIn ->
            val favorites = fetchFavoritesConversation(signedIn, client)
            // Sent oldest first, each as a quote of its source with a client id built from
            // conversation and message ids, so saving the same message again uses the same client
            // id.
            values.sortedBy(PalMessage::sequence).forEach { message ->
                client.sendMessage(
                    token = signedIn.token,
                    conversationId = favorites.id,
                    text = "",
                    sourceMessageId = message.id,
                    sourceQuoteText = messageShareOrigin(message, null).text,
                    clientId = "windows-favorite-${message.conversationId}-${message.id}",
                )
            }
        }
    }

    fun moveMessage(message: PalMessage, target: PalConversation, onChanged: () -> Unit = {}) {
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) return showNotice(notConnectedMessage())
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            val moved = try {
                // The client is passed twice: once for the request, once for the current check.
                moveMessageRequest(client, signedIn, message, target, fence, client)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The move may have happened although its answer was lost.
                runCatching { findMovedMessage(client, signedIn, target, message, fence, client) }.getOrNull()
                    ?: run {
                        if (moveMessageCurrent(fence, client)) {
                            errorMessage = friendlyMessage(error)
                            publish()
                        }
                        return@launch
                    }
            }
            // Nothing changes here after a change of account or client.
            if (!moveMessageCurrent(fence, client)) return@launch
            // The message leaves the source history and joins the target's cache when that cache
            // exists.
            removeMessages(message.conversationId, setOf(message.id))
            cachedHistories[target.id]?.let { history ->
                cachedHistories[target.id] = history.copy(messages = (history.messages + moved).distinctBy(PalMessage::id).sortedBy(PalMessage::sequence))
            }
            noticeMessage = "Сообщение перенесено в «${target.title}»"
            publish()
            onChanged()
        }
    }

    private fun messageChange(onChanged: () -> Unit, call: suspend (DrabeNorApiClient, PalSession) -> PalMessage?) {
        // An error is shown; otherwise the changed message replaces its cached copy before
        // onChanged runs.
        accountRequest<PalMessage?>({ updated, error ->
            if (error != null) {
                errorMessage = error
            } else {
                updated?.let(::replaceMessage)
                onChanged()
            }
            publish()
        }, call)
    }

    fun setMessagePinned(message: PalMessage, pinned: Boolean, onChanged: () -> Unit) =
        messageChange(onChanged) { client, signedIn -> client.setMessagePinned(signedIn.token, message, pinned) }

    fun toggleReaction(message: PalMessage, emoji: String, onChanged: () -> Unit) {
        // Custom emoji skip the policy check.
        if (!messageReactionPolicy(message).permits(emoji) && !emoji.startsWith("custom:")) return showNotice("Эта реакция здесь недоступна")
        messageChange(onChanged) { client, signedIn -> client.toggleReaction(signedIn.token, message, emoji) }
    }

    // The message's own policy comes first, then its conversation's, then the default.
    fun messageReactionPolicy(message: PalMessage): PalReactionPolicy =
        message.reactionPolicy
            ?: conversations.firstOrNull { it.id == message.conversationId }?.reactionPolicy
            ?: PalReactionPolicy()

    fun messageReactionUsers(message: PalMessage, onResult: (List<Pair<String, PalUser>>) -> Unit) {
        // Failures show as a notice instead of reaching the caller.
        accountRequest<List<Pair<String, PalUser>>>({ rows, error ->
            if (rows != null) onResult(rows) else showNotice(error ?: "Не удалось загрузить реакции")
        }) { client, signedIn -> client.reactionUsers(signedIn.token, message) }
    }

    fun votePoll(message: PalMessage, optionId: String, onChanged: () -> Unit) =
        messageChange(onChanged) { client, signedIn -> client.votePoll(signedIn.token, message, optionId) }

    fun closePoll(message: PalMessage, onChanged: () -> Unit) =
        messageChange(onChanged) { client, signedIn -> client.closePoll(signedIn.token, message) }

    fun pollVoters(message: PalMessage, optionId: String, offset: Int, callback: (PalPollVotersPage?, String?) -> Unit) {
        // The task is built before the launch.
        val task = PollVotersTask(message, optionId, offset)
        accountRequest(callback) { client, signedIn -> task(signedIn, client) { true } }
    }

    fun messageViewersPage(message: PalMessage, offset: Int, callback: (MessageViewersPage?, String?) -> Unit) {
        accountRequest(callback) { client, signedIn -> messageViewersPage(signedIn, client, { true }, message, offset) }
    }

    /** Sends a reply that quotes part of [source] into [target] (or the source's own conversation). */
    fun sendQuotedMessage(
        source: PalMessage,
        quotedText: String,
        comment: String,
        target: PalConversation?,
        clientId: String,
        entities: List<PalTextEntity>,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // The target falls back to the source's conversation; when neither is available, the
        // result is an error.
        val destination = target ?: conversations.firstOrNull { it.id == source.conversationId }
            ?: return onResult(false, "Чат недоступен")
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) return onResult(false, notConnectedMessage())
        val fence = DesktopSessionFence.capture(signedIn)
        // True while account and client are unchanged; every result below checks it.
        val current = { fence.matches(session) && api === client }
        // The comment is normalized and signed like a composer message.
        val prepared = appendOutgoingSignature(normalizeOutgoingText(comment, entities), outgoingSignature())
        scope.launch {
            val sent = try {
                sendQuotedReply(current, signedIn, destination, prepared, source, client, quotedText, clientId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The message may have arrived although its answer was lost.
                runCatching { fetchQuotedMessage(current, client, signedIn, destination, clientId) }.getOrNull()
                    ?: run {
                        if (current()) onResult(false, friendlyMessage(error))
                        return@launch
                    }
            }
            // The comment is the person's own text, scored and reported as the composer's messages are.
            reportMessageAssessment(client, signedIn, destination.id, sent)
            // Nothing is merged after a change of account or client.
            if (!current()) return@launch
            // Only a history already cached gets the sent copy.
            if (cachedHistories.containsKey(destination.id)) {
                val history = requireNotNull(cachedHistories[destination.id])
                cachedHistories[destination.id] = history.copy(messages = (history.messages + sent.copy(mine = true)).distinctBy(PalMessage::id).sortedBy(PalMessage::sequence))
                if (activeConversation?.id == destination.id) messages = requireNotNull(cachedHistories[destination.id]).messages
            }
            publish()
            onResult(true, null)
        }
    }

    internal fun loadMessageDraft(key: String, fence: DesktopSessionFence, onLoaded: (DesktopStoredDraft?) -> Unit) {
        // Another account answers null at once; otherwise the stored draft, or an empty one, comes
        // back on the event thread through deliverMessageDraft.
        val signedIn = session?.takeIf { fence.matches(it) } ?: return onLoaded(null)
        messageDraftPersistence.value.load(signedIn.user.id, key) { stored ->
            SwingUtilities.invokeLater { deliverMessageDraft(fence, onLoaded, stored ?: DesktopStoredDraft("")) }
        }
    }

    /** The revision of the saved draft, or null when the account changed. */
    internal fun saveMessageDraft(key: String, draft: DesktopStoredDraft, fence: DesktopSessionFence): Long? {
        // null tells the caller the account changed and nothing was saved.
        val signedIn = session?.takeIf { fence.matches(it) } ?: return null
        return messageDraftPersistence.value.save(signedIn.user.id, key, draft)
    }

    internal fun clearMessageDraftIfUnchanged(key: String, revision: Long?, fence: DesktopSessionFence): Boolean {
        val signedIn = session?.takeIf { fence.matches(it) } ?: return false
        // Without a revision nothing is cleared; otherwise the persistence compares the revision.
        return revision != null && messageDraftPersistence.value.clearIfUnchanged(signedIn.user.id, key, revision)
    }

    // ---------------------------------------------------------------- search

    internal val globalSearchCache: LinkedHashMap<String, DesktopGlobalSearchCacheEntry> = LinkedHashMap()
    // The global search generation and job; cancelGlobalSearch raises the one and cancels the
    // other.
    internal var globalSearchGeneration = 0L
    internal var globalSearchJob: Job? = null
    internal var messageSearchGeneration = 0L
    internal var messageSearchJob: Job? = null

    // True only for the latest search, the same account and the same client.
    internal fun searchGlobalCurrent(generation: Long, fence: DesktopSessionFence, currentApi: DrabeNorApiClient): Boolean =
        generation == globalSearchGeneration && fence.matches(session) && api === currentApi

    /** Local matches at once, then the server's, merged; a cached answer younger than a minute is reused. */
    fun searchGlobal(query: String, searchScope: PalSearchScope, onResult: (PalGlobalSearchState) -> Unit) {
        // Any search still running is invalidated first.
        cancelGlobalSearch()
        val input = parsePalSearchInput(query)
        val signedIn = session
        // Local matches over listed conversations and the open messages come first.
        val local = localPalGlobalSearch(input.normalized, searchScope, signedIn?.user?.id, conversations, messages)
        // Input that is not ready gets local matches only, with no request.
        if (!input.ready) return onResult(PalGlobalSearchState(input.normalized, searchScope, local))
        val client = api
        if (client == null || signedIn == null) {
            return onResult(PalGlobalSearchState(input.normalized, searchScope, local, errorMessage = notConnectedMessage()))
        }
        // The cache key joins user, scope and normalized query.
        val key = "${signedIn.user.id}:${searchScope.name}:${input.normalized}"
        // A cached answer younger than 60 s is merged with fresh local matches.
        globalSearchCache[key]?.takeIf { System.currentTimeMillis() - it.storedAtMillis < 60_000L }?.let { cached ->
            val merged = mergePalGlobalSearchResults(input.normalized, searchScope, signedIn.user.id, local, cached.results)
            return onResult(PalGlobalSearchState(input.normalized, searchScope, merged, fromCache = true))
        }
        // Local results show with loading = true while the server works.
        onResult(PalGlobalSearchState(input.normalized, searchScope, local, loading = true))
        // The generation after cancelGlobalSearch; a later search raises it, and the old job's
        // result then fails searchGlobalCurrent.
        val generation = globalSearchGeneration
        val fence = DesktopSessionFence.capture(signedIn)
        globalSearchJob = scope.launch {
            runGlobalSearch(input, client, signedIn, input.normalized, searchScope, key, onResult, local, generation, fence)
        }
    }

    fun cancelGlobalSearch() {
        globalSearchGeneration++
        globalSearchJob?.cancel()
        globalSearchJob = null
    }

    internal fun searchHistory(query: String, searchScope: PalSearchScope, onResult: (PalHistorySearchState) -> Unit) {
        cancelHistorySearch()
        val input = parsePalSearchInput(query)
        val empty = PalHistorySearchResults(input.normalized, searchScope)
        val client = api
        val signedIn = session
        // Without ready input, a client or a session, an empty result comes back.
        if (!input.ready || client == null || signedIn == null) return onResult(PalHistorySearchState(empty))
        val key = "${signedIn.user.id}:${searchScope.name}:${input.normalized}"
        // A cached answer younger than 60 s is reused as it is.
        historySearchCache[key]?.takeIf { System.currentTimeMillis() - it.first < 60_000L }?.let { cached ->
            return onResult(PalHistorySearchState(cached.second))
        }
        onResult(PalHistorySearchState(empty, loading = true))
        // The generation is captured for the task's current check.
        val generation = historySearchGeneration
        val fence = DesktopSessionFence.capture(signedIn)
        historySearchJob = scope.launch {
            searchHistoryTask(input, client, signedIn, input.normalized, searchScope, this@DesktopController, key, onResult, empty, generation, fence)
        }
    }

    fun cancelHistorySearch() {
        historySearchGeneration++
        historySearchJob?.cancel()
        historySearchJob = null
    }

    fun searchMessages(conversationId: String, threadPostId: String = "", query: String, onResult: (PalMessageSearchResults?, String?) -> Unit) {
        cancelMessageSearch()
        val input = parsePalSearchInput(query)
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) return onResult(null, notConnectedMessage())
        // Input that is not ready gets empty results, scoped to the thread when one is given.
        if (!input.ready) return onResult(PalMessageSearchResults(input.normalized, conversationId, threadPostId.ifBlank { null }), null)
        val generation = messageSearchGeneration
        val fence = DesktopSessionFence.capture(signedIn)
        messageSearchJob = scope.launch {
            // Results reach onResult only for the same account.
            searchMessagesTask(input, client, signedIn, conversationId, threadPostId, input.normalized, generation, this@DesktopController) { results, error ->
                if (fence.matches(session)) onResult(results, error)
            }
        }
    }

    fun cancelMessageSearch() {
        messageSearchGeneration++
        messageSearchJob?.cancel()
        messageSearchJob = null
    }

    // ---------------------------------------------------------------- generic API bridge (Ark REST)

    private fun <T> arkCall(onResult: (T?, String?) -> Unit, call: suspend (PalSession, DrabeNorApiClient, () -> Boolean) -> T) {
        val client = api
        val signedIn = session
        // Not connected, the callback gets the reason at once.
        if (client == null || signedIn == null) return onResult(null, notConnectedMessage())
        val fence = DesktopSessionFence.capture(signedIn)
        // accountRequest's own client and session are ignored in favour of those captured here,
        // and the call gets a current() check to use between its steps.
        accountRequest(onResult) { _, _ -> call(signedIn, client) { fence.matches(session) && api === client } }
    }

    /** Any REST call of the API as a JSON object; paths must stay under /api/v1/. */
    fun arkObject(path: String, method: String = "GET", body: JSONObject? = null, onResult: (JSONObject?, String?) -> Unit) {
        // A missing body becomes an empty JSON object.
        val request = ArkObjectRequest(path, method, body ?: JSONObject())
        arkCall(onResult) { signedIn, client, current -> request(signedIn, client, current) }
    }

    fun arkArray(path: String, method: String = "GET", body: JSONObject? = null, onResult: (JSONArray?, String?) -> Unit) {
        val request = ArkArrayRequest(path, method, body ?: JSONObject())
        arkCall(onResult) { signedIn, client, current -> request(signedIn, client, current) }
    }

    fun arkBytes(path: String, method: String = "GET", body: JSONObject? = null, onResult: (ByteArray?, String?) -> Unit) {
        val request = ArkBytesRequest(path, method, body ?: JSONObject())
        arkCall(onResult) { signedIn, client, current -> request(signedIn, client, current) }
    }

    /** Multipart upload; a lost answer is recovered by [uploadId] (the server indexes uploads by it). */
    fun arkUpload(
        path: String,
        file: File,
        fieldName: String = "file",
        presentation: String = "standard",
        uploadId: String = UUID.randomUUID().toString(),
        extraFields: Map<String, String> = emptyMap(),
        done: (JSONObject?, String?) -> Unit,
    ) {
        // The upload id travels with the request.
        val request = ArkUploadRequest(path, file, fieldName, presentation, uploadId, extraFields)
        arkCall(done) { signedIn, client, current -> request(signedIn, client, current) }
    }

    // ---------------------------------------------------------------- stores, cart, orders

    internal var storesLoaded = false
    // Store ids whose details loaded or failed; loadStoreDetail skips both unless forced.
    internal val loadedStoreDetailIds: MutableSet<Int> = LinkedHashSet()
    internal val failedStoreDetailIds: MutableSet<Int> = LinkedHashSet()
    // The store whose detail is loading now, shown in the snapshot.
    internal var loadingStoreId: Int? = null
    internal var storeDetailJob: Job? = null
    private var storeDetailGeneration = 0L
    internal var ownedStoreJob: Job? = null
    internal var storeSearchGeneration = 0L
    internal var storeSearchJob: Job? = null
    private var storeOrdersLoading = false
    private var storeOrderSubmitting = false

    internal fun isCurrentStoreDetailLoad(generation: Long, fence: DesktopSessionFence, currentApi: DrabeNorApiClient): Boolean =
        generation == storeDetailGeneration && fence.matches(session) && api === currentApi

    fun loadOwnedStore(force: Boolean = false) {
        val client = api ?: return
        val signedIn = session ?: return
        // Without force a running load is left alone; with force it is cancelled and restarted.
        if (!force && ownedStoreJob?.isActive == true) return
        ownedStoreJob?.cancel()
        ownedStoreJob = scope.launch { loadOwnedStore(client, signedIn, force) }
    }

    fun loadStoreDetail(storeId: Int, force: Boolean = false) {
        val client = api ?: return
        val signedIn = session ?: return
        if (!shouldRequestStoreDetail(storeId, loadedStoreDetailIds, failedStoreDetailIds, loadingStoreId, force)) return
        // A new detail load cancels the previous one, and its generation marks the old answer
        // stale.
        storeDetailJob?.cancel()
        val generation = ++storeDetailGeneration
        loadingStoreId = storeId
        publish()
        storeDetailJob = scope.launch { loadStoreDetail(client, signedIn, storeId, generation, DesktopSessionFence.capture(signedIn)) }
    }

    fun retryStoreDetail(storeId: Int) = loadStoreDetail(storeId, force = true)

    internal fun searchStores(query: String) {
        val client = api ?: return
        val signedIn = session ?: return
        // Each search cancels the previous one and raises the generation.
        storeSearchJob?.cancel()
        val generation = ++storeSearchGeneration
        storeSearchJob = scope.launch { searchStores(query.trim(), client, signedIn, generation) }
    }

    fun openStoreLink(storeId: Int) {
        selectDestination(RootDestination.STORES)
        // Replaces the destination's own selection request with one that names the store.
        selectionRequest = DesktopSelectionRequest(++selectionRequestId, RootDestination.STORES, storeId.toString())
        publish()
        loadStoreDetail(storeId)
    }

    fun openStoreDiscussion(store: PalStore) {
        arkObject("/api/v1/stores/${store.id}/discussion/join", "POST") { reply, error ->
            val conversation = reply?.let { (it.optJSONObject("conversation") ?: it).takeIf { json -> json.has("id") } }?.let(::parseConversation)
            openFetchedConversation(conversation, error ?: "Обсуждение магазина недоступно")
        }
    }

    fun refreshStoreOrders(silent: Boolean = true) {
        if (!silent) {
            storeOrdersLoading = true
            publish()
        }
        arkObject("/api/v1/me/store-orders") { reply, error ->
            storeOrdersLoading = false
            if (reply != null) {
                // Orders come under items or orders; neither gives an empty list.
                val items = reply.optJSONArray("items") ?: reply.optJSONArray("orders") ?: JSONArray()
                storeOrders = (0 until items.length()).mapNotNull(items::optJSONObject).map(::parseStoreOrder)
                persistOfflineSnapshotSoon()
            } else if (!silent) {
                errorMessage = error
            }
            publish()
        }
    }

    /** One store per cart, and all lines must share the same fulfilment settings. */
    fun addStoreCartLine(storeId: Int, product: PalStoreProduct, quantity: Double, components: Set<Int>): Boolean {
        // A quantity of zero or less is refused.
        if (quantity <= 0.0) return false
        // The line of the same product is replaced, so adding it again sets a new quantity instead
        // of adding a second line.
        val others = storeCart.filterNot { it.product.id == product.id }
        // One store per cart: a product from store 4 is refused while lines of store 3 are in it.
        if (others.any { it.storeId != storeId }) {
            errorMessage = "В корзине товары другого магазина. Оформите или очистите её."
            publish()
            return false
        }
        // Every remaining line must have the same fulfilment signature as the new product.
        if (others.any { storeFulfillmentSignature(it.product) != storeFulfillmentSignature(product) }) {
            errorMessage = "Этот товар оформляется отдельно от товаров в корзине."
            publish()
            return false
        }
        storeCart = others + PalStoreCartLine(storeId, product, quantity, components)
        persistOfflineSnapshotSoon()
        publish()
        return true
    }

    fun removeStoreCartLine(productId: Int) {
        // Removes the product's line; the cart fields stay.
        storeCart = storeCart.filterNot { it.product.id == productId }
        persistOfflineSnapshotSoon()
        publish()
    }

    fun clearStoreCart() {
        // Empties the cart; the delivery form fields stay.
        storeCart = emptyList()
        persistOfflineSnapshotSoon()
        publish()
    }

    fun updateStoreCartOrderDraft(date: String, time: String, address: String, comment: String) {
        storeCartDeliveryDate = date
        storeCartDeliveryTime = time
        storeCartDeliveryAddress = address
        storeCartComment = comment
        persistOfflineSnapshotSoon()
        publish()
    }

    fun submitStoreOrder(date: String, time: String, address: String, comment: String, onResult: (PalStoreOrder?) -> Unit) {
        val lines = storeCart
        // An empty cart gives null at once.
        val first = lines.firstOrNull() ?: return onResult(null)
        // The first line's product stands for all of them, since addStoreCartLine keeps one
        // fulfilment signature per cart.
        validateStoreOrderDraft(first.product, date, time, address)?.let { problem ->
            errorMessage = problem
            publish()
            return onResult(null)
        }
        // The form is saved before sending, so it survives a failed order.
        updateStoreCartOrderDraft(date, time, address, comment)
        // Component ids are sorted for each line; the form fields are sent trimmed.
        val body = JSONObject()
            .put("storeId", first.storeId)
            .put("items", JSONArray(lines.map { line ->
                JSONObject().put("priceItemId", line.product.id).put("quantity", line.quantity).put("componentIds", JSONArray(line.componentIds.sorted()))
            }))
            .put("deliveryDate", date.trim())
            .put("deliveryTime", time.trim())
            .put("deliveryAddress", address.trim())
            .put("comment", comment.trim())
        storeOrderSubmitting = true
        publish()
        arkObject("/api/v1/stores/orders", "POST", body) { reply, error ->
            storeOrderSubmitting = false
            val order = reply?.let { (it.optJSONObject("order") ?: it) }?.let(::parseStoreOrder)
            if (order != null) {
                // The new order goes first, replacing one with the same id. Cart and comment are
                // cleared; the delivery fields are kept.
                storeOrders = listOf(order) + storeOrders.filterNot { it.id == order.id }
                storeCart = emptyList()
                storeCartComment = ""
                persistOfflineSnapshotSoon()
            } else {
                errorMessage = error
            }
            publish()
            onResult(order)
        }
    }

    /** Starts the outside payment; the order stays unpaid until the provider's status says otherwise. */
    fun payStoreOrderWithYooKassa(orderId: Int, onResult: (PalYooKassaCheckout?) -> Unit) {
        storeOrderSubmitting = true
        publish()
        arkObject("/api/v1/stores/orders/$orderId/pay-yookassa", "POST") { reply, error ->
            storeOrderSubmitting = false
            // A reply without an order object counts as unavailable.
            val checkout = reply?.let { json ->
                val order = json.optJSONObject("order")?.let(::parseStoreOrder) ?: return@let null
                PalYooKassaCheckout(order, json.optString("confirmationUrl"), json.optBoolean("testMode"), json.optBoolean("repeated"))
            }
            if (checkout != null) replaceStoreOrder(checkout.order) else errorMessage = error ?: "Оплата недоступна"
            publish()
            onResult(checkout)
        }
    }

    fun refreshStoreOrderYooKassaStatus(orderId: Int) {
        arkObject("/api/v1/stores/orders/$orderId/pay-yookassa/status") { reply, error ->
            val order = reply?.let { it.optJSONObject("order") ?: it }?.takeIf { it.has("id") }?.let(::parseStoreOrder)
            if (order != null) replaceStoreOrder(order) else errorMessage = error
            publish()
        }
    }

    private fun replaceStoreOrder(order: PalStoreOrder) {
        // An order missing from a non-empty list is not added; only an empty list receives it.
        storeOrders = storeOrders.map { if (it.id == order.id) order else it }.ifEmpty { listOf(order) }
        persistOfflineSnapshotSoon()
    }

    fun updateStoreProductPresentation(storeId: Int, productId: Int, changes: JSONObject, onResult: (JSONObject?, String?) -> Unit) {
        arkObject("/api/v1/stores/$storeId/products/$productId/presentation", "PATCH", changes) { reply, error ->
            if (reply != null) loadStoreDetail(storeId, force = true)
            onResult(reply, error)
        }
    }

    // ---------------------------------------------------------------- PalCity editorial client

    private var transportConnection: TransportConnection? = null
    // The editorial client on the current transport connection; restartTransport and close() close
    // it.
    private var palCityClient: PalCityEditorialApiClient? = null

    private fun palCity(): PalCityEditorialApiClient? {
        // Created lazily on the current connection and kept until a restart or close().
        val connection = transportConnection ?: return null
        return palCityClient ?: PalCityEditorialApiClient(connection).also { palCityClient = it }
    }

    /** A rejected editorial session is forgotten, so the next start asks to sign in again. */
    internal fun handlePalCitySessionFailure(error: Throwable) {
        // Only a 401 clears the saved editorial session; other failures leave it.
        if (error is DrabeNorApiException && error.statusCode == 401) {
            palCityVault.clear()
            palCityClient?.clearSession()
        }
    }

    fun palCityObject(path: String, onResult: (JSONObject?, String?) -> Unit) {
        // Without a connection the callback gets the reason at once.
        val client = palCity() ?: return onResult(null, notConnectedMessage())
        val loader = PalCityObjectLoader(onResult, client, path, this)
        scope.launch { loader() }
    }

    fun palCityArray(path: String, onResult: (JSONArray?, String?) -> Unit) {
        val client = palCity() ?: return onResult(null, notConnectedMessage())
        val loader = PalCityArrayLoader(onResult, client, path, this)
        scope.launch { loader() }
    }

    fun mutatePalCity(path: String, method: String = "POST", body: JSONObject? = null, onResult: (JSONObject?, String?) -> Unit) {
        val client = palCity() ?: return onResult(null, notConnectedMessage())
        mutatePalCity(onResult, client, path, method, body)
    }

    fun loginPalCity(login: String, password: String, onResult: (JSONObject?, String?) -> Unit) {
        val client = palCity() ?: return onResult(null, notConnectedMessage())
        val task = PalCityLogin(client, login.trim(), password, this, onResult)
        scope.launch { task.run() }
    }

    fun logoutPalCity(onFinished: () -> Unit) {
        val task = PalCityLogout(palCityClient, this, onFinished)
        scope.launch { runCatching { task.run() } }
    }

    fun restorePalCitySession(onResult: (JSONObject?, String?) -> Unit) {
        // With no saved editorial session, both callback arguments are null.
        val saved = palCityVault.load() ?: return onResult(null, null)
        val client = palCity() ?: return onResult(null, notConnectedMessage())
        scope.launch { restorePalCitySessionBody(onResult, client, saved) }
    }

    fun changePalCityPassword(currentPassword: String, newPassword: String, onResult: (String?) -> Unit) {
        val client = palCity() ?: return onResult(notConnectedMessage())
        scope.launch { changePalCityPassword(client, currentPassword, newPassword, onResult) }
    }

    fun uploadPalCityMaterialAttachment(materialId: String, file: File, onResult: (JSONObject?, String?) -> Unit) {
        val client = palCity() ?: return onResult(null, notConnectedMessage())
        scope.launch {
            try {
                onResult(client.uploadAttachment(materialId, file), null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A rejected editorial session is cleared before the error is reported.
                handlePalCitySessionFailure(error)
                onResult(null, friendlyMessage(error))
            }
        }
    }

    // ---------------------------------------------------------------- more conversation members

    private var pendingStoryPreview: PalStory? = null

    /** A story to show once (opened from a link or notification); null when there is none. */
    fun consumeStoryPreview(): PalStory? = pendingStoryPreview.also { pendingStoryPreview = null }

    /** Changes a managed space's profile and settings; the callback gets the space as the server keeps it. */
    fun updateManagedConversation(
        space: PalConversation,
        title: String,
        description: String,
        accessKey: String,
        joinKey: String,
        linkedId: String?,
        comments: Boolean,
        onResult: (PalConversation?, String?) -> Unit,
    ) {
        // A saved space replaces the listed one before the callback.
        accountRequest<PalConversation>({ saved, error ->
            saved?.let {
                upsertConversation(it)
                publish()
            }
            onResult(saved, error)
        }) { client, signedIn ->
            client.updateConversationProfile(signedIn.token, space.id, title.trim(), description.trim(), comments, linkedId, accessKey, joinKey)
        }
    }

    fun updateConversation(
        conversationId: String,
        title: String? = null,
        description: String? = null,
        commentsEnabled: Boolean? = null,
        linkedChatId: String? = null,
        accessMode: String? = null,
        joinPolicy: String? = null,
        onSuccess: (PalConversation) -> Unit = {},
        onFailure: (String) -> Unit = {},
    ) {
        // Null arguments are passed on as null. A failure hands over its error text, or an empty
        // string.
        accountRequest<PalConversation>({ saved, error ->
            if (saved != null) {
                upsertConversation(saved)
                publish()
                onSuccess(saved)
            } else {
                onFailure(error.orEmpty())
            }
        }) { client, signedIn ->
            client.updateConversationProfile(signedIn.token, conversationId, title, description, commentsEnabled, linkedChatId, accessMode, joinPolicy)
        }
    }

    /** Applies [change] to the listed copy of a conversation (after a community setting was saved). */
    fun updateCommunitySnapshot(conversationId: String, change: (PalConversation) -> PalConversation) {
        // Falls back to the open conversation when it is not listed; unknown ids are ignored.
        val current = conversations.firstOrNull { it.id == conversationId } ?: activeConversation?.takeIf { it.id == conversationId } ?: return
        upsertConversation(change(current))
        persistOfflineSnapshotSoon()
        publish()
    }

    /** A saved topic is part of the conversation's threads; its history is refreshed when open. */
    fun noteSavedTopic(conversationId: String, topic: PalConversationTopic) {
        val signedIn = session ?: return
        val known = knownThreadLinks.getOrPut(signedIn.user.id to conversationId) { LinkedHashMap() }
        // Recorded as a thread link with nothing but its id.
        known[topic.id] = PalThreadCacheLink(topic.id)
        // When the conversation is open, a silent refresh follows.
        if (activeConversation?.id == conversationId) scope.launch { runCatching { refreshConversationState(true) } }
    }

    fun deleteConversationTopic(conversationId: String, topic: PalConversationTopic, onResult: (Boolean, String?) -> Unit) {
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) return onResult(false, notConnectedMessage())
        val fence = DesktopSessionFence.capture(signedIn)
        val current = { fence.matches(session) && api === client }
        // The messages cached at this moment are passed to the deletion.
        val known = cachedHistories[conversationId]?.messages.orEmpty()
        scope.launch {
            try {
                val removed = deleteConversationTopicTree(conversationId, topic, known, signedIn, client, current)
                if (!current()) return@launch
                // Both the roots and every reply whose threadPostId is one of them leave the
                // history.
                fun List<PalMessage>.drop() = filterNot { it.id in removed.roots || it.threadPostId in removed.roots }
                cachedHistories[conversationId]?.let { cachedHistories[conversationId] = it.copy(messages = it.messages.drop()) }
                if (activeConversation?.id == conversationId) messages = messages.drop()
                persistOfflineSnapshotSoon()
                publish()
                onResult(true, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (current()) onResult(false, friendlyMessage(error))
            }
        }
    }

    /**
     * Resolves a shared message link: the conversation it lives in, a preview of the mentioned
     * message and a way to open it (after joining, when needed).
     */
    fun openMessageLink(
        reference: PalMessageReference,
        onPreview: (conversation: PalConversation, mention: PalMentionPreview?, openSource: () -> Unit) -> Unit,
    ) {
        // An invalid reference only gets a notice.
        if (!reference.valid()) return showNotice("Ссылка на сообщение недействительна")
        val known = conversations.firstOrNull { it.id == reference.conversationId }
        // A member, not a guest, jumps straight to the message.
        if (known != null && known.role != "guest") {
            openHistoryHit(reference.conversationId, reference.messageId)
            return
        }
        arkObject("/api/v1/message-links/${reference.conversationId}/${reference.messageId}") { reply, error ->
            val conversation = reply?.optJSONObject("conversation")?.let(::parseConversation)
            if (conversation == null) {
                showNotice(error ?: "Сообщение недоступно")
                return@arkObject
            }
            // The preview uses the reference's message id when the reply leaves it out.
            val mention = reply.optJSONObject("message")?.let { message ->
                PalMentionPreview(
                    messageId = message.optString("id", reference.messageId),
                    senderName = message.optJSONObject("sender")?.optString("displayName").orEmpty(),
                    text = message.optString("text"),
                )
            }
            // openSource jumps to the message with the same focus as a member would.
            onPreview(conversation, mention) { openHistoryHit(reference.conversationId, reference.messageId) }
        }
    }

    fun openMarketplaceConversation(chat: PalMarketplaceChat) {
        // The marketplace chat's conversation is listed, then opened.
        upsertConversation(chat.conversation)
        openConversation(chat.conversation)
    }

    /** Blocks the sender and/or reports the message; [onBlocked] runs as soon as the block went through. */
    fun applyMessageSenderSafety(
        conversation: PalConversation,
        message: PalMessage,
        block: Boolean,
        report: Boolean,
        reason: String,
        details: String,
        onBlocked: () -> Unit,
        onResult: (Boolean, String?) -> Unit,
    ) {
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) return onResult(false, notConnectedMessage())
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            try {
                if (block) {
                    // The open conversation is used when it is the direct chat with the sender;
                    // otherwise that chat is fetched or created.
                    val direct = if (conversation.kind == "direct" && conversation.otherUser?.id == message.sender.id) {
                        conversation
                    } else {
                        client.directConversation(signedIn.token, message.sender.id)
                    }
                    val blocked = client.setConversationBlocked(signedIn.token, direct.id, true)
                    if (!fence.matches(session)) return@launch
                    upsertConversation(blocked)
                    publish()
                    // onBlocked runs before the report, so the block shows even when the report
                    // then fails.
                    onBlocked()
                }
                // The report names the message as conversation id/message id, with the details
                // trimmed.
                if (report) client.report(signedIn.token, "message", "${message.conversationId}/${message.id}", reason, details.trim())
                if (fence.matches(session)) onResult(true, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (fence.matches(session)) onResult(false, friendlyMessage(error))
            }
        }
    }

    fun searchMessageShareRecipients(query: String, onResult: (PalGlobalSearchResults?, String?) -> Unit): Job? {
        val input = parsePalSearchInput(query)
        // Input that is not ready answers empty at once, without a request.
        if (!input.ready) {
            onResult(PalGlobalSearchResults(input.normalized), null)
            return null
        }
        // The debounce delay runs inside the job, so cancelling the returned job before it ends
        // skips the request.
        return accountRequest(onResult) { client, signedIn ->
            delay(palSearchDebounceMillis(input))
            client.globalSearch(signedIn.token, input.normalized, PalSearchScope.ALL)
        }
    }

    /** Shares the session's messages to each recipient (a person gets the direct chat); [onDone] lists the finished ones. */
    internal fun shareMessages(
        delivery: MessageShareSession,
        recipients: List<MessageShareRecipient>,
        options: MessageShareOptions,
        onProgress: (String) -> Unit,
        onDone: (completed: List<String>, error: String?) -> Unit,
    ) {
        val client = api
        val signedIn = session
        // The session must be the one the share session was opened with.
        if (client == null || signedIn == null || signedIn.token != delivery.accountToken) {
            return onDone(emptyList(), notConnectedMessage())
        }
        // The current check also requires the share session to be open.
        val isCurrent = ShareMessagesCurrentCheck1(this, signedIn, client, delivery)
        val transport = ApiMessageShareTransport(client, signedIn.token)
        scope.launch {
            val done = ArrayList<String>()
            try {
                // Messages are prepared once before any recipient gets them.
                onProgress("Подготавливаем сообщения…")
                delivery.prepare(options, transport, isCurrent)
                recipients.forEachIndexed { index, recipient ->
                    onProgress("Отправляем: ${recipient.title} (${index + 1} из ${recipients.size})")
                    // The target is the recipient's own conversation, a direct chat found earlier,
                    // or one fetched now and remembered under the recipient key.
                    val target = recipient.conversation
                        ?: delivery.destinations[recipient.key]
                        ?: client.directConversation(signedIn.token, requireNotNull(recipient.user).id).also {
                            delivery.destinations[recipient.key] = it
                            upsertConversation(it)
                        }
                    // Sent copies join cached histories; comments are scored like composer
                    // messages.
                    delivery.sendTo(recipient, target, transport, isCurrent, { sent ->
                        cachedHistories[target.id]?.let { history ->
                            cachedHistories[target.id] = history.copy(messages = (history.messages + sent.copy(mine = true)).distinctBy(PalMessage::id))
                        }
                    }, onComment = { reportMessageAssessment(client, signedIn, target.id, it) })
                    // Only recipients the share session lists as completed are reported as done.
                    if (recipient.key in delivery.completed) done += recipient.key
                }
                if (isCurrent()) {
                    publish()
                    onDone(done, null)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (isCurrent()) onDone(done, friendlyMessage(error))
            }
        }
    }

    // ---------------------------------------------------------------- attachments, media cache, images

    private val mediaFiles = LinkedHashMap<String, File>()
    // The running download for each media key, so there is at most one per key.
    private val mediaDownloads = LinkedHashMap<String, Job>()
    // Callbacks waiting for each key; all of them are answered when that download ends.
    private val mediaWaiters = LinkedHashMap<String, MutableList<(File?) -> Unit>>()
    // An access-ordered LinkedHashMap (third argument true): reading an entry makes it the newest,
    // and above 256 entries the least recently used picture is evicted.
    private val images = object : LinkedHashMap<String, BufferedImage>(64, 0.75f, true) {
        // Keeps the most recently shown images; older ones are decoded again when needed.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BufferedImage>?): Boolean = size > 256
    }
    // Keys being loaded; a key already here is not started twice.
    private val imageLoads = LinkedHashSet<String>()
    // Keys that failed. Nothing in this class removes them, so they are not tried again while the
    // controller lives.
    private val failedImages = LinkedHashSet<String>()
    // Video frames per key, with no size limit.
    private val videoFrames = HashMap<String, List<BufferedImage>>()

    // The local path when the attachment has one, else id:sha256, so two attachments sharing an id
    // but not their content get different keys.
    internal fun mediaFileKey(attachment: PalAttachment): String =
        attachment.localPath.ifBlank { "${attachment.id}:${attachment.sha256}" }

    /** The file of an attachment already on this device (sent from here or downloaded), or null. */
    fun cachedMediaFile(attachment: PalAttachment): File? =
        attachment.localPath.takeIf(String::isNotBlank)?.let(::File)?.takeIf(File::isFile)
            ?: mediaFiles[mediaFileKey(attachment)]?.takeIf(File::isFile)

    // Only marks a running download: the first value is 0 and the second the attachment's size.
    fun mediaDownloadProgress(attachment: PalAttachment): PalAttachmentTransfer? =
        if (mediaDownloads[mediaFileKey(attachment)]?.isActive == true) PalAttachmentTransfer(0, attachment.size) else null

    /** The attachment's file; downloaded (and kept in the encrypted cache) when it is not here yet. */
    fun requestMediaFile(attachment: PalAttachment, done: (File?) -> Unit) {
        // A file already on this device answers at once.
        cachedMediaFile(attachment)?.let { return done(it) }
        val key = mediaFileKey(attachment)
        // Callers of the same key wait together, and one download serves all of them.
        mediaWaiters.getOrPut(key) { ArrayList() } += done
        if (mediaDownloads[key]?.isActive == true) return
        val client = api
        val signedIn = session
        // Offline, every waiter gets null.
        if (client == null || signedIn == null) {
            mediaWaiters.remove(key)?.forEach { it(null) }
            return
        }
        val fence = DesktopSessionFence.capture(signedIn)
        mediaDownloads[key] = scope.launch {
            val file = try {
                client.downloadAttachment(signedIn.token, attachment)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (fence.matches(session)) errorMessage = friendlyMessage(error)
                null
            }
            mediaDownloads.remove(key)
            // The file is remembered only for the account that asked.
            if (file != null && fence.matches(session)) {
                mediaFiles[key] = file
                mediaRevision++
            }
            publish()
            // After a change of account, waiters get null even when the file arrived.
            mediaWaiters.remove(key)?.forEach { it(file?.takeIf { fence.matches(session) }) }
        }
        // Published right away, so mediaDownloadProgress shows the download.
        publish()
    }

    fun preloadMedia(items: List<PalAttachment>) {
        val key = PreloadMediaKeyReference(this)
        // At most 8 available items not yet downloaded per call; their results are ignored.
        items.filter { it.available && mediaFiles[key(it)] == null }.take(8).forEach { requestMediaFile(it) { } }
    }

    fun openAttachment(attachment: PalAttachment) {
        // Nothing happens when the file could not be had; the download has already shown its
        // error.
        requestMediaFile(attachment) { file ->
            if (file == null) return@requestMediaFile
            runCatching { drabenor.windows.state.openAttachment(file) }.onFailure {
                errorMessage = friendlyMessage(it)
                publish()
            }
        }
    }

    fun saveAttachment(attachment: PalAttachment, target: File) {
        requestMediaFile(attachment) { file ->
            if (file == null) return@requestMediaFile
            scope.launch {
                // The copy runs on IO, and a notice or error follows.
                runCatching { withContext(Dispatchers.IO) { saveAttachmentCopy(file, target) } }
                    .onSuccess { noticeMessage = "Файл сохранён" }
                    .onFailure { errorMessage = friendlyMessage(it) }
                publish()
            }
        }
    }

    fun saveAttachments(attachments: List<PalAttachment>, directory: File) {
        // Counts down as each attachment finishes. The decrement runs in coroutines on the event
        // thread, so no lock is needed.
        var remaining = attachments.size
        var failed = false
        attachments.forEachIndexed { position, attachment ->
            requestMediaFile(attachment) { file ->
                scope.launch {
                    val saved = file != null && runCatching {
                        withContext(Dispatchers.IO) { saveAttachmentToDirectory(attachment, file, directory, position) }
                    }.isSuccess
                    failed = failed || !saved
                    // The summary shows once, after the last attachment, and any failure turns it
                    // into the error text. An empty list shows nothing.
                    if (--remaining == 0) {
                        if (failed) errorMessage = "Не все вложения удалось сохранить" else noticeMessage = "Вложения сохранены"
                        publish()
                    }
                }
            }
        }
    }

    /** A picture from the API, decoded to at most [maxEdge] pixels; null until it has arrived (then a new snapshot follows). */
    fun remoteImage(cacheKey: String, url: String, maxEdge: Int = 512): BufferedImage? {
        if (url.isBlank()) return null
        // The key joins cache key, size and URL, so one picture asked at two sizes is decoded
        // twice.
        val key = "$cacheKey@$maxEdge:$url"
        images[key]?.let { return it }
        // A failed key is not retried, and add() returning false means a load is already running.
        if (key in failedImages || !imageLoads.add(key)) return null
        val client = api
        val signedIn = session
        // Offline, the key is released so a later call can try again.
        if (client == null || signedIn == null) {
            imageLoads.remove(key)
            return null
        }
        val source = PalAttachment(id = cacheKey, name = cacheKey, mimeType = "image/*", downloadUrl = url)
        scope.launch {
            val image = runCatching {
                val file = client.downloadAttachment(signedIn.token, source)
                // The download is decoded off the event thread to at most maxEdge pixels.
                withContext(Dispatchers.IO) { DecodeImageTask(maxEdge, file).decode() }
            }.getOrNull()
            imageLoads.remove(key)
            // Either way mediaRevision rises and a snapshot follows, so the caller asks again.
            if (image != null) images[key] = image else failedImages += key
            mediaRevision++
            publish()
        }
        return null
    }

    /**
     * A preview picture of an attachment: the server's preview when it has one, else the picture
     * itself (downloaded once, kept in the media cache); null until it has arrived.
     */
    fun attachmentPreviewImage(attachment: PalAttachment): BufferedImage? {
        // Sources in order: the outbox copy for local ids, the server's preview at 480 px, a file
        // already on disk, then a download for images only.
        if (attachment.id.startsWith("local:")) return outboxAttachmentPreview(attachment)
        if (attachment.previewUrl.isNotBlank()) return remoteImage("preview-${attachment.id}", attachment.previewUrl, 480)
        cachedMediaFile(attachment)?.let { return attachmentPreviewImage(it) }
        if (!attachment.mimeType.startsWith("image/") || !attachment.available) return null
        val key = "attachment-preview:${mediaFileKey(attachment)}"
        images[key]?.let { return it }
        // A failed key or a load in progress returns null without starting another.
        if (key in failedImages || key in imageLoads) return null
        imageLoads += key
        requestMediaFile(attachment) { file ->
            scope.launch {
                val image = file?.let { withContext(Dispatchers.IO) { DecodeImageTask(480, it).decode() } }
                imageLoads.remove(key)
                if (image != null) images[key] = image else failedImages += key
                mediaRevision++
                publish()
            }
        }
        return null
    }

    /** A preview of a file still in the outbox, from its encrypted outbox copy; null until decoded. */
    private fun outboxAttachmentPreview(attachment: PalAttachment): BufferedImage? {
        val signedIn = session ?: return null
        val key = "outbox-preview:${attachment.id}"
        images[key]?.let { return it }
        if (key in failedImages || !imageLoads.add(key)) return null
        scope.launch {
            // Removing local: gives the file key, which finds the outbox metadata.
            val fileKey = attachment.id.removePrefix("local:")
            // Every queued message's files are searched for that key.
            val metadata = runCatching { offlineStore.outbox(signedIn.user.id) }.getOrDefault(emptyList())
                .flatMap { it.attachmentFiles }.firstOrNull { it.fileKey == fileKey }
            val image = runCatching { AttachmentPreviewImageLoader(attachment, metadata, this@DesktopController, signedIn)() }.getOrNull()
            imageLoads.remove(key)
            if (image != null) images[key] = image else failedImages += key
            mediaRevision++
            publish()
        }
        return null
    }

    /** Preview frames of a video attachment, read from its cached file; empty until they are read. */
    fun attachmentVideoPreviewFrames(attachment: PalAttachment): List<BufferedImage> {
        // Frames are read from the downloaded file off the event thread; empty or failed reads
        // mark the key failed.
        val key = "video-frames:${mediaFileKey(attachment)}"
        videoFrames[key]?.let { return it }
        if (key in failedImages || !imageLoads.add(key)) return emptyList()
        requestMediaFile(attachment) { file ->
            scope.launch {
                val frames = file?.let { withContext(Dispatchers.IO) { runCatching { VideoPreviewFramesLoader(it)() }.getOrNull() } }.orEmpty()
                imageLoads.remove(key)
                if (frames.isNotEmpty()) videoFrames[key] = frames else failedImages += key
                mediaRevision++
                publish()
            }
        }
        return emptyList()
    }

    /** A preview picture of a local file (a picture chosen to send); null until decoded. */
    fun attachmentPreviewImage(file: File): BufferedImage? {
        // The modification time is part of the key, so a changed file is decoded again.
        val key = "file-preview:${file.absolutePath}:${file.lastModified()}"
        images[key]?.let { return it }
        if (key in failedImages || !imageLoads.add(key)) return null
        scope.launch {
            val image = withContext(Dispatchers.IO) { DecodeImageTask(480, file).decode() }
            imageLoads.remove(key)
            if (image != null) images[key] = image else failedImages += key
            mediaRevision++
            publish()
        }
        return null
    }

    // Keyed by user and avatar id, so a new avatar is fetched under a new key.
    fun userAvatarImage(user: PalUser): BufferedImage? =
        user.avatar.downloadUrl.takeIf(String::isNotBlank)?.let { remoteImage("avatar-${user.id}-${user.avatar.id}", it, 256) }

    // A direct chat without its own avatar shows the partner's.
    fun conversationAvatarImage(conversation: PalConversation): BufferedImage? =
        conversation.avatar?.let { remoteImage("conversation-${conversation.id}-${it.id}", it.downloadUrl, 256) }
            ?: conversation.otherUser?.takeIf { conversation.kind == "direct" }?.let(::userAvatarImage)

    // Emoji are decoded at 96 px.
    fun customEmojiImage(emoji: PalCustomEmoji): BufferedImage? = remoteImage("emoji-${emoji.id}", emoji.downloadUrl, 96)

    // Backgrounds are decoded at up to 1280 px.
    fun messageBackgroundImage(background: PalMessageBackground?): BufferedImage? =
        background?.let { remoteImage("background-${it.id}", it.downloadUrl, 1280) }

    fun threadBackgroundImage(message: PalMessage?): BufferedImage? = messageBackgroundImage(message?.textBackground)

    // ---------------------------------------------------------------- profiles, publications, subscriptions, blogs

    internal fun publicProfile(user: PalUser, onResult: (PalPublicProfile?, String?) -> Unit) {
        // Public profile pieces all go through accountRequest and are dropped after a change of
        // account or client.
        accountRequest(onResult) { client, signedIn -> publicProfile(signedIn, client, user) }
    }

    fun profilePublications(userId: String, tab: ProfileContentTab, offset: Int, onResult: (PalProfilePublicationsPage?, String?) -> Unit) {
        accountRequest(onResult) { client, signedIn -> profilePublications(signedIn, client, userId, tab, offset) }
    }

    fun profilePublication(
        userId: String,
        source: String,
        id: String,
        kind: String,
        title: String,
        onResult: (PalProfilePublication?, String?) -> Unit,
    ) {
        accountRequest(onResult) { client, signedIn -> profilePublication(signedIn, client, userId, source, id, kind, title) }
    }

    fun profileSubscriptions(userId: String, offset: Int, onResult: (PalProfileSubscriptionsPage?, String?) -> Unit) {
        accountRequest(onResult) { client, signedIn -> profileSubscriptions(signedIn, client, userId, offset) }
    }

    /** A space the person follows: opened here when this account is in it, otherwise offered as a preview. */
    fun openProfileSubscription(
        userId: String,
        item: PalProfileSubscription,
        isCurrent: () -> Boolean,
        onOpen: (PalConversation) -> Unit,
        onLocalOpen: () -> Unit,
        onError: (String) -> Unit,
    ) {
        accountRequest<JSONObject>({ destination, error ->
            if (!isCurrent()) return@accountRequest
            // The conversation may be wrapped, or be the reply itself when it carries kind and id.
            val conversation = destination?.let { it.optJSONObject("conversation") ?: it.takeIf { json -> json.has("kind") && json.has("id") } }
                ?.let(::parseConversation)
            when {
                conversation == null -> onError(error ?: "Подписка недоступна")
                // Opened here only when listed and not as a guest; otherwise handed back for a
                // preview.
                conversations.any { it.id == conversation.id } && conversation.role != "guest" -> {
                    openConversation(conversation)
                    onLocalOpen()
                }
                else -> onOpen(conversation)
            }
        }) { client, signedIn -> openProfileSubscription(signedIn, client, userId, item) }
    }

    fun setBlogSubscribed(blog: PalBlog, subscribed: Boolean) {
        // The new flag shows at once.
        blogs = blogs.map { if (it.id == blog.id) it.copy(subscribed = subscribed) else it }
        publish()
        arkObject("/api/v1/blogs/${blog.id}/subscription", if (subscribed) "POST" else "DELETE", JSONObject()) { reply, error ->
            if (error != null) {
                // A failure puts back the flag the blog had before.
                blogs = blogs.map { if (it.id == blog.id) it.copy(subscribed = blog.subscribed) else it }
                errorMessage = error
            }
            // Counts from the reply are taken even after a failure, when the reply carries a blog.
            takeBlogCounts(reply)
            persistOfflineSnapshotSoon()
            publish()
        }
    }

    /** The blogs and squads of Сквад (its list picks the squads, the own ones and the search). */
    fun loadBlogs() = arkObject("/api/v1/blogs") { reply, _ ->
        val items = reply?.optJSONArray("items") ?: return@arkObject
        // A reply without items keeps the blogs shown, and errors are not displayed.
        blogs = List(items.length()) { parseBlog(items.getJSONObject(it)) }
        persistOfflineSnapshotSoon()
        publish()
    }

    fun loadPublicBlog(blog: PalBlog, callback: (JSONObject?, String?) -> Unit) {
        if (demoMode) return callback(localContent.publicBlog(blog.handle), null)
        arkObject("/api/v1/blogs/${blog.handle.removePrefix("@")}") { reply, error ->
            if (takeBlogCounts(reply)) publish()
            callback(reply, error)
        }
    }

    /** The counts of the blog in [reply] into the listed one (its page's header); true when they changed. */
    private fun takeBlogCounts(reply: JSONObject?): Boolean {
        // Only subscriber and published counts are copied; the rest of the listed blog stays.
        val fresh = reply?.optJSONObject("blog")?.let(::parseBlog) ?: return false
        val before = blogs
        blogs = blogs.map { if (it.id == fresh.id) it.copy(subscriberCount = fresh.subscriberCount, publishedCount = fresh.publishedCount) else it }
        // List equality tells whether any count actually changed.
        return blogs != before
    }

    fun openBlogDiscussion(blog: PalBlog) =
        openDiscussion("/api/v1/blogs/${blog.id}/discussion", "Обсуждение блога недоступно")

    fun openUserMediaDiscussion(userId: String) =
        openDiscussion("/api/v1/users/$userId/media-discussion/join", "Обсуждение медиатеки недоступно")

    private fun openDiscussion(path: String, unavailable: String) {
        arkObject(path, "POST", JSONObject()) { reply, error ->
            val conversation = reply?.let { it.optJSONObject("conversation") ?: it }?.takeIf { it.has("id") }?.let(::parseConversation)
            openFetchedConversation(conversation, error ?: unavailable)
        }
    }

    /** A blog by @handle or link: opened as its page under Сквад. */
    fun openBlogLink(handleOrUrl: String) {
        // Keeps the text after the last slash, drops a leading @ and anything from ?:
        // "@name?tab=2" gives name.
        val handle = handleOrUrl.trim().substringAfterLast('/').removePrefix("@").substringBefore('?')
        if (handle.isBlank()) return showNotice("Ссылка на блог недействительна")
        selectDestination(RootDestination.BLOGS)
        arkObject("/api/v1/blogs/$handle") { reply, error ->
            val blog = reply?.optJSONObject("blog")?.let(::parseBlog) ?: return@arkObject showNotice(error ?: "Блог не найден")
            // The fetched blog is appended after its old copy is removed.
            blogs = blogs.filterNot { it.id == blog.id } + blog
            selectionRequest = DesktopSelectionRequest(++selectionRequestId, RootDestination.BLOGS, "blog:${blog.id}")
            publish()
        }
    }

    // ---------------------------------------------------------------- contacts

    fun matchContacts(hashes: List<String>, onResult: (Map<String, PalContactMatch>?, String?) -> Unit) {
        // Duplicate hashes are removed before matching.
        val matching = ContactMatching(hashes.distinct())
        val client = api
        val signedIn = session
        if (client == null || signedIn == null) return onResult(null, notConnectedMessage())
        val fence = DesktopSessionFence.capture(signedIn)
        accountRequest(onResult) { _, _ -> matching.run(signedIn, client) { fence.matches(session) && api === client } }
    }

    // ---------------------------------------------------------------- stories, trends

    fun createStory(file: File, caption: String, vip: Boolean, uploadId: String, overlays: JSONArray, onResult: (Boolean, String?) -> Unit) {
        // The extension is checked before any upload.
        if (file.extension.lowercase() !in STORY_FILE_EXTENSIONS) return onResult(false, "Для истории подходят фото и видео")
        // An upload found on the server under this uploadId is reused; otherwise the file is
        // uploaded under that id.
        accountRequest<PalStory>({ story, error ->
            if (story != null) {
                // The new story goes first, replacing any copy with the same id.
                stories = listOf(story) + stories.filterNot { it.id == story.id }
                persistOfflineSnapshotSoon()
                publish()
            }
            onResult(story != null, error)
        }) { client, signedIn ->
            val uploaded = runCatching { attachmentByClientId(client, signedIn, uploadId) }.getOrNull()
                ?: uploadAttachmentFile(client, signedIn, file, uploadId)
            createStoryFrom(client, signedIn, uploaded, caption.trim(), vip, overlays)
        }
    }

    fun deleteStory(story: PalStory) {
        arkObject("/api/v1/stories/${story.id}", "DELETE", JSONObject()) { _, error ->
            if (error == null) {
                // The story leaves the list only after the server agreed.
                stories = stories.filterNot { it.id == story.id }
                persistOfflineSnapshotSoon()
            } else {
                errorMessage = error
            }
            publish()
        }
    }

    fun updateStoryCaption(story: PalStory, caption: String) {
        arkObject("/api/v1/stories/${story.id}", "PATCH", JSONObject().put("caption", caption.trim())) { reply, error ->
            if (reply != null) replaceStory(reply) else errorMessage = error
            publish()
        }
    }

    fun updateStoryTextOverlays(story: PalStory, overlays: JSONArray, onResult: (PalStory?, String?) -> Unit) {
        arkObject("/api/v1/stories/${story.id}/text-overlays", "PUT", JSONObject().put("textOverlays", overlays)) { reply, error ->
            val updated = reply?.let(::replaceStory)
            publish()
            onResult(updated, error)
        }
    }

    fun markStoryViewed(story: PalStory) {
        // Own stories are not reported as viewed.
        if (story.mine) return
        arkObject("/api/v1/stories/${story.id}/view", "POST", JSONObject()) { _, _ -> }
    }

    private fun replaceStory(reply: JSONObject): PalStory? {
        // The story may be wrapped in "story" or be the reply itself, and it must carry an id.
        val updated = (reply.optJSONObject("story") ?: reply).takeIf { it.has("id") }?.let(::parseStory) ?: return null
        stories = stories.map { if (it.id == updated.id) updated else it }
        persistOfflineSnapshotSoon()
        return updated
    }

    fun openTrendStoreProduct(storeId: Int, productId: Int, onOpen: (PalStore, PalStoreProduct, DesktopSnapshot) -> Unit) {
        accountRequest<PalStore?>({ store, error ->
            val product = store?.products?.firstOrNull { it.id == productId }
            if (store == null || product == null) {
                showNotice(error ?: "Товар недоступен")
            } else {
                stores = listOf(store) + stores.filterNot { it.id == store.id }
                // The fetched store counts as loaded, so loadStoreDetail will not fetch it again
                // without force.
                loadedStoreDetailIds += store.id
                publish()
                onOpen(store, product, snapshot)
            }
        }) { client, signedIn -> trendStoreLookup(storeId, signedIn, client) }
    }

    // ---------------------------------------------------------------- tariffs

    /** Checkout for the signed-in account, or the catalogue only (guest) before sign-in; null while offline. */
    internal fun tariffCheckout(): TariffCheckout? {
        val client = api ?: return null
        // Without a session, a guest checkout on the public catalogue, current while the client
        // stays and nobody signs in.
        val signedIn = session ?: return TariffCheckout.guest(ApiPublicTariffTransport(client)) { api === client && session == null }
        val fence = DesktopSessionFence.capture(signedIn)
        return TariffCheckout(
            ApiTariffTransport(client, signedIn.token),
            signedIn.user,
            { fence.matches(session) && api === client },
            ::applyOwnUser,
        )
    }

    // ---------------------------------------------------------------- own media library

    private var mediaKind: String? = null
    // The filter of the last library load: query, sort and favourites flag, next to the kind
    // above.
    private var mediaQuery = ""
    private var mediaSort = "newest"
    private var mediaFavoritesOnly: Boolean? = null
    // Set after the first successful page; selectDestination and refresh read it.
    private var mediaLoaded = false
    // Raised by each library load, so only the newest answer is applied.
    private var mediaGeneration = 0L

    /** Loads the first page of the library for a filter; the same filter is not reloaded unless [force]. */
    fun selectMediaView(kind: String?, query: String, sort: String, favoritesOnly: Boolean? = null, force: Boolean = false) {
        // The query is compared trimmed, so " cats " equals "cats".
        val same = mediaLoaded && kind == mediaKind && query.trim() == mediaQuery && sort == mediaSort && favoritesOnly == mediaFavoritesOnly
        if (same && !force) return
        mediaKind = kind
        mediaQuery = query.trim()
        mediaSort = sort
        mediaFavoritesOnly = favoritesOnly
        loadMedia(offset = 0)
    }

    fun loadMoreMedia() {
        // With no next page, or a load already running, nothing starts.
        if (!media.hasMore || loadingContent) return
        loadMedia(offset = media.nextOffset)
    }

    private fun loadMedia(offset: Int) {
        // A newer load makes this answer stale: it is ignored, and the newer load clears
        // loadingContent.
        val generation = ++mediaGeneration
        loadingContent = true
        publish()
        arkObject(personalMediaRequestPath(mediaKind, mediaQuery, mediaSort, mediaFavoritesOnly, offset = offset)) { reply, error ->
            if (generation != mediaGeneration) return@arkObject
            loadingContent = false
            if (reply != null) {
                val page = parseMediaPage(reply)
                // Offset 0 replaces the page; later pages are appended with duplicate ids removed.
                media = if (offset == 0) page else page.copy(items = (media.items + page.items).distinctBy(PalMediaItem::id))
                mediaLoaded = true
                persistOfflineSnapshotSoon()
            } else {
                errorMessage = error
            }
            publish()
        }
    }

    /** Puts an item the server changed into the library list. */
    fun replaceMediaItem(item: PalMediaItem) {
        // mediaRevision rises, so previews of the item redraw.
        media = media.copy(items = media.items.map { if (it.id == item.id) item else it })
        mediaRevision++
        persistOfflineSnapshotSoon()
        publish()
    }

    fun updateMedia(
        item: PalMediaItem,
        title: String? = null,
        artist: String? = null,
        visibility: String? = null,
        rightsConfirmed: Boolean? = null,
        spoiler: Boolean? = null,
        overlays: List<PalCardTextOverlay>? = null,
        onUpdated: ((PalMediaItem) -> Unit)? = null,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ) {
        // Only the fields that were given go into the PATCH body.
        val body = JSONObject()
        title?.let { body.put("title", it) }
        artist?.let { body.put("artist", it) }
        visibility?.let { body.put("visibility", it) }
        rightsConfirmed?.let { body.put("rightsConfirmed", it) }
        spoiler?.let { body.put("spoiler", it) }
        overlays?.let { values -> body.put("textOverlays", JSONArray(values.map { it.toStoryOverlayJson() })) }
        arkObject("/api/v1/me/media/${item.id}", "PATCH", body) { reply, error ->
            val updated = reply?.let { it.optJSONObject("item") ?: it }?.takeIf { it.has("id") }?.let(::parseMediaItem)
            if (updated != null) {
                replaceMediaItem(updated)
                onUpdated?.invoke(updated)
            }
            onResult?.invoke(error == null, error)
        }
    }

    fun setMediaFavorite(item: PalMediaItem, favorite: Boolean) {
        // The flag shows at once, and a failure puts the item back as it was.
        replaceMediaItem(item.copy(favorite = favorite))
        arkObject("/api/v1/me/media/${item.id}", "PATCH", JSONObject().put("favorite", favorite)) { _, error ->
            if (error != null) {
                replaceMediaItem(item)
                errorMessage = error
                publish()
            }
        }
    }

    fun deleteMedia(item: PalMediaItem) {
        arkObject("/api/v1/me/media/${item.id}", "DELETE", JSONObject()) { _, error ->
            if (error == null) {
                // The item leaves the library only after the server agreed.
                media = media.copy(items = media.items.filterNot { it.id == item.id })
                persistOfflineSnapshotSoon()
            } else {
                errorMessage = error
            }
            publish()
        }
    }

    /** Uploads a file into the library; [onResult] gets the new item's id. */
    fun uploadMedia(file: File, onResult: (id: String?, error: String?) -> Unit) {
        // Two steps: the file becomes an attachment, then a library item titled with the file's
        // base name.
        arkUpload("/api/v1/attachments", file, uploadId = "media-${UUID.randomUUID()}") { uploaded, uploadError ->
            val attachmentId = uploaded?.optString("id")?.takeIf(String::isNotBlank)
                ?: return@arkUpload onResult(null, uploadError)
            arkObject("/api/v1/me/media", "POST", JSONObject().put("attachmentId", attachmentId).put("title", file.nameWithoutExtension)) { created, error ->
                val item = created?.let { it.optJSONObject("item") ?: it }?.takeIf { it.has("id") }?.let(::parseMediaItem)
                if (item != null) {
                    // The new item goes first, replacing any copy with the same id.
                    media = media.copy(items = listOf(item) + media.items.filterNot { it.id == item.id })
                    publish()
                }
                onResult(item?.id, error)
            }
        }
    }

    /** After an action in the services workspace the account (and what hangs on it) is read again. */
    fun refreshPalApiServicesAfterAction() {
        // The user is read again and taken into the session, and the content refresh follows.
        accountRequest<PalUser>({ user, _ -> user?.let(::applyOwnUser) }) { client, signedIn -> client.me(signedIn.token) }
        refresh()
    }

    /** Paid trends feed shared by the trends panes of this account. */
    internal val paidTrendFeed: PalPaidTrendFeed = PalPaidTrendFeed(
        account = { session?.token },
        revision = { mediaRevision },
        request = { path, done -> arkObject("/api/v1/trend-credits$path") { reply, _ -> done(reply) } },
    )

    /** Paid trend taps and scores of this account; taps go to POST /api/v1/trend-credits{path}. */
    val paidTrends: PalTrendActions = createPaidTrendActions(
        scope,
        account = { session?.token.orEmpty() },
        request = { path, body ->
            val active = requireNotNull(session)
            val client = requireNotNull(api)
            client.arkObject(
                active.token,
                "/api/v1/trend-credits$path",
                "POST",
                body,
            )
        },
        notice = ::showNotice,
    )

    // ---------------------------------------------------------------- calls (checks used by the call pieces)

    /** True while [callId] is the call on screen and its participants may invite others. */
    fun isCallInviteCurrent(callId: String): Boolean {
        // No call manager means no call on screen.
        val call = callManager?.snapshot() ?: return false
        return call.state?.callId == callId && call.canInviteParticipants
    }

    // Deliveries of call findings and warnings count only for the same account and client.
    internal fun callFindingDeliveryCurrent(currentApi: DrabeNorApiClient, fence: DesktopSessionFence): Boolean =
        fence.matches(session) && api === currentApi

    internal fun callWarningDeliveryCurrent(currentApi: DrabeNorApiClient, fence: DesktopSessionFence): Boolean =
        fence.matches(session) && api === currentApi

    /** Prepares the session's messages for sharing outside the messenger (files in a temporary folder). */
    internal fun prepareExternalShare(
        delivery: MessageShareSession,
        options: MessageShareOptions,
        onResult: (PreparedExternalMessages?, String?) -> Unit,
    ): Job {
        val client = api
        val signedIn = session
        // No session gives a null fence, and current() then stays false.
        val fence = signedIn?.let(DesktopSessionFence::capture)
        // current() also turns false once the share session closes.
        val current = { fence?.matches(session) == true && api === client && !delivery.closed }
        return scope.launch { prepareExternalShareBody(signedIn, delivery, options, onResult, client, current) }
    }

    // ---------------------------------------------------------------- messages addressed to me

    private var addressedQueue: List<PalMessage> = emptyList()
    // Whether the server has more addressed messages than the queue holds, and whether a load is
    // running.
    private var addressedHasMore = false
    private var addressedLoading = false
    // The conversation the queue belongs to.
    private var addressedConversationId: String? = null

    /** Loads the unread messages that mention or answer this account in the open conversation. */
    private fun loadAddressedMessages(conversation: PalConversation) {
        // Switching to a conversation resets the queue; with no addressed unread count nothing is
        // requested.
        addressedConversationId = conversation.id
        addressedQueue = emptyList()
        addressedHasMore = false
        if (conversation.addressedUnread <= 0) return
        addressedLoading = true
        publish()
        arkObject("/api/v1/conversations/${conversation.id}/addressed-unread") { reply, _ ->
            if (addressedConversationId != conversation.id) return@arkObject
            addressedLoading = false
            // Messages come under messages or items, sorted oldest first.
            val items = reply?.let { it.optJSONArray("messages") ?: it.optJSONArray("items") } ?: JSONArray()
            addressedQueue = (0 until items.length()).mapNotNull(items::optJSONObject).map(::parseMessage).sortedBy(PalMessage::sequence)
            addressedHasMore = reply?.optBoolean("hasMore") == true
            publish()
        }
    }

    /** Jumps to the oldest unread message addressed to this account in the open conversation. */
    fun openNextAddressedMessage() {
        val conversation = activeConversation ?: return
        // The first call for a conversation only loads its queue.
        if (addressedConversationId != conversation.id) return loadAddressedMessages(conversation)
        val next = addressedQueue.firstOrNull()
        if (next == null) {
            if (addressedHasMore) loadAddressedMessages(conversation)
            return
        }
        // The oldest entry is taken off and opened, inside its thread when it has one.
        addressedQueue = addressedQueue.drop(1)
        openHistoryHit(conversation.id, next.id, threadPostId = next.threadPostId)
        // The queue refills once it runs dry and the server has more.
        if (addressedQueue.isEmpty() && addressedHasMore) loadAddressedMessages(conversation)
    }

    // ---------------------------------------------------------------- sender-safety scoring, the sponsored card

    /**
     * Scores a delivered message of this person with the client rules and reports every category
     * that reaches its review threshold to the moderation service; a failed report is dropped.
     */
    private fun reportMessageAssessment(client: DrabeNorApiClient, signedIn: PalSession, conversationId: String, sent: PalMessage) {
        val assessment = antiSpam.assess(sent.text)
        // Actionable categories are picked among all categories the assessment found, each turned
        // into an event for this message and conversation.
        val events = assessment.actionableAssessments(assessment.categoryAssessments.mapTo(HashSet()) { it.category })
            .map { it.eventJson(sent.id, conversationId) }
        // Nothing is sent when no category qualifies; a failed report is ignored.
        if (events.isNotEmpty()) scope.launch { runCatching { client.reportModerationEvents(signedIn.token, antiSpam.clientState(events)) } }
    }

    /** The open conversation's sponsored card; every opening asks for it anew. */
    private var activeConversationAd: PalAdCreative? = null

    private fun loadConversationAd(conversation: PalConversation) {
        // Cleared at once, so the previous chat's card does not show in the new one.
        activeConversationAd = null
        val client = api ?: return
        val signedIn = session ?: return
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            val ad = runCatching { client.nextAd(signedIn.token, conversation.id) }.getOrNull() ?: return@launch
            // Kept only if the same conversation is still open and the account is the same.
            if (!fence.matches(session) || activeConversation?.id != conversation.id) return@launch
            activeConversationAd = ad
            publish()
        }
    }

    /** Reports the card's "impression" or "click" in the open conversation; a failed report is dropped. */
    fun reportAdEvent(ad: PalAdCreative, type: String) {
        val client = api ?: return
        val signedIn = session ?: return
        // Without an open conversation nothing is reported.
        val conversationId = activeConversation?.id ?: return
        scope.launch { runCatching { client.adEvent(signedIn.token, ad, type, conversationId) } }
    }

    // ---------------------------------------------------------------- calls (over calls.DesktopCallManager)

    private val antiSpam = desktopAntiSpam

    /** One call manager per signed-in account; it signals over the live socket and talks REST through the client. */
    private fun ensureCallManager() {
        val client = api ?: return
        val signedIn = session ?: return
        // Kept when it already serves this account over this client; otherwise replaced.
        if (callManager != null && callManagerAccount == signedIn.user.id && callManagerApi === client) return
        closeCallManager()
        callManagerAccount = signedIn.user.id
        callManagerApi = client
        callManager = createCallManager(
            client,
            signedIn,
            loadIceServers = { parseIceServers(client.arkObject(signedIn.token, "/api/v1/calls/ice")) },
            prepareSignal = { signal -> client.prepareSignal(signedIn.token, signal) },
        )
    }

    /**
     * The manager of [signedIn]'s calls: it signals over this controller's live socket and talks
     * REST through [client]; the ICE servers and the release proof of signals come from
     * [loadIceServers] and [prepareSignal] (both need the signed release, see ensureCallManager).
     */
    internal fun createCallManager(
        client: DrabeNorApiClient,
        signedIn: PalSession,
        loadIceServers: suspend () -> List<PalIceServer>,
        prepareSignal: suspend (JSONObject) -> JSONObject,
    ): DesktopCallManager {
        // Every manager callback below checks this account and client before acting.
        val fence = DesktopSessionFence.capture(signedIn)
        val current = { fence.matches(session) && api === client }
        // Encodes a path segment: URLEncoder turns spaces into +, which is replaced by %20, so "a
        // b" becomes "a%20b".
        fun path(value: String) = java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
        // Signals go over the live socket only while this account and client are current, and the
        // socket's send result is reported back. Changes republish on the event thread unless the
        // controller has been closed.
        return DesktopCallManager(
            antiSpam = antiSpam,
            loadIceServers = loadIceServers,
            ensureSignalConnection = { scope.launch { connectLiveIfNeeded() } },
            isSignalConnected = { liveConnected },
            sendSignal = { signal -> current() && webSocket?.send(signal.toString()) == true },
            prepareSignal = prepareSignal,
            captureCallProtectionChannel = { callProtectionChannel(client, signedIn, fence) },
            createConference = { conversationId, requestId, title, invitesEnabled, sourceCallId ->
                parseDesktopCallConferenceConnection(
                    client.arkObject(
                        signedIn.token, "/api/v1/call-conferences", "POST",
                        JSONObject().put("conversationId", conversationId).put("requestId", requestId).put("title", title)
                            .put("participantInvitesEnabled", invitesEnabled).put("sourceCallId", sourceCallId),
                    ),
                )
            },
            joinConference = { sessionId, requestId ->
                client.arkObject(signedIn.token, "/api/v1/live-sessions/${path(sessionId)}/join", "POST", JSONObject().put("requestId", requestId))
            },
            inviteConference = { sessionId, userId, requestId ->
                parseDesktopCallConferenceInviteResult(
                    client.arkObject(
                        signedIn.token, "/api/v1/call-conferences/${path(sessionId)}/invitations", "POST",
                        JSONObject().put("userId", userId).put("requestId", requestId),
                    ),
                )
            },
            updateConferenceSettings = { sessionId, invitesEnabled ->
                parseDesktopCallConferenceSession(
                    client.arkObject(
                        signedIn.token, "/api/v1/call-conferences/${path(sessionId)}/settings", "PUT",
                        JSONObject().put("participantInvitesEnabled", invitesEnabled),
                    ),
                )
            },
            respondConference = { sessionId, decision, requestId ->
                parseDesktopCallConferenceConnection(
                    client.arkObject(
                        signedIn.token, "/api/v1/call-conferences/${path(sessionId)}/invitations/respond", "POST",
                        JSONObject().put("decision", decision).put("requestId", requestId),
                    ),
                )
            },
            endConference = { sessionId, revision, requestId ->
                client.arkObject(
                    signedIn.token, "/api/v1/call-conferences/${path(sessionId)}", "DELETE",
                    JSONObject().put("revision", revision).put("requestId", requestId),
                )
            },
            conferenceInviteCandidates = { callInviteCandidates() },
            onChanged = { SwingUtilities.invokeLater { if (!closed) publish() } },
        )
    }

    // The account and client the manager was built for; ensureCallManager compares them.
    private var callManagerAccount: String? = null
    private var callManagerApi: DrabeNorApiClient? = null

    private fun closeCallManager() {
        // Fields are cleared before close(), and a failing close is ignored.
        val manager = callManager ?: return
        callManager = null
        callManagerAccount = null
        callManagerApi = null
        runCatching { manager.close() }
    }

    /** The live-socket protection exchange of one call, bound to the account that places it. */
    private fun callProtectionChannel(client: DrabeNorApiClient, signedIn: PalSession, fence: DesktopSessionFence): DesktopCallProtectionChannel {
        val current = { fence.matches(session) && api === client }
        // Findings and warnings are queued for each account in the offline store and delivered
        // only while current.
        val findings = DesktopCallFindingDelivery(
            scope,
            current,
            { desktopCallFindingQueue(offlineStore, signedIn.user.id) },
            { body -> callFindingDeliveryBody(client, signedIn, fence, body) },
        )
        val warnings = DesktopCallWarningDelivery(
            scope,
            current,
            { desktopCallWarningJournal(offlineStore, signedIn.user.id) },
            { body -> callWarningDeliveryBody(client, signedIn, fence, body) },
        )
        // The protection exchange goes through the same account and client as the call.
        return DesktopCallProtectionChannel(
            exchange = { operation, request -> arkExchange(operation, request, client, signedIn, current) },
            warnings = warnings,
            transfers = desktopCallTransferStorage(scope, offlineStore, signedIn.user.id, current),
            report = findings::enqueue,
        )
    }

    private fun parseIceServers(reply: JSONObject): List<PalIceServer> {
        // Servers are read from iceServers or items. urls may be an array or a single string, with
        // url as a fallback; blank entries are dropped, and a server left with none is skipped.
        val list = reply.optJSONArray("iceServers") ?: reply.optJSONArray("items") ?: JSONArray()
        return (0 until list.length()).mapNotNull(list::optJSONObject).map { server ->
            val urls = server.optJSONArray("urls")?.let { array -> (0 until array.length()).map(array::optString) }
                ?: listOf(server.optString("urls").ifBlank { server.optString("url") })
            PalIceServer(urls.filter(String::isNotBlank), server.optString("username"), server.optString("credential"))
        }.filter { it.urls.isNotEmpty() }
    }

    /** People of this account's chats: direct partners and members of groups. */
    private fun callInviteCandidates(): List<PalUser> {
        // This account is left out, and each person appears once.
        val me = session?.user?.id
        return conversations.flatMap { listOfNotNull(it.otherUser) + it.members }.filter { it.id != me }.distinctBy(PalUser::id)
    }

    /** A call with the person of a profile, in the direct chat with them. */
    fun startProfileCall(user: PalUser, video: Boolean) {
        ensureCallManager()
        startDirectConversation(user) { conversation ->
            ensureCallManager()
            callManager?.startOutgoing(conversation, video) ?: showNotice(notConnectedMessage())
        }
    }

    // These calls do nothing without a call manager.
    fun acceptIncomingCall(callId: String) { callManager?.acceptIncoming(callId) }
    fun rejectIncomingCall(callId: String) { callManager?.rejectIncoming(callId) }
    fun hangUpCall() { callManager?.hangUp() }
    fun setCallMicrophoneEnabled(enabled: Boolean) { callManager?.changeMicrophone(enabled) }
    fun setCallCameraEnabled(enabled: Boolean) { callManager?.changeCamera(enabled) }
    fun setCallSpeakerEnabled(enabled: Boolean) { callManager?.changeSpeaker(enabled) }
    fun switchCallCamera() { callManager?.switchCamera() }
    fun setCallParticipantInvitesEnabled(enabled: Boolean) { callManager?.changeParticipantInvitesEnabled(enabled) }
    fun inviteCallParticipant(user: PalUser) { callManager?.inviteParticipant(user) }
    fun setCallVideoStyle(style: PalVideoStyle) { callManager?.changeVideoStyle(style) }
    fun setCallVirtualBackgroundEnabled(enabled: Boolean) { callManager?.changeVirtualBackground(enabled) }
    fun selectCallVirtualBackground(file: File) { callManager?.selectVirtualBackground(file) }
    fun clearCallVirtualBackground() { callManager?.clearVirtualBackground() }
    fun setCallBackgroundSoundEnabled(enabled: Boolean) { callManager?.changeBackgroundSound(enabled) }
    fun selectCallBackgroundSound(file: File) { callManager?.selectBackgroundSound(file) }
    fun clearCallBackgroundSound() { callManager?.clearBackgroundSound() }
    fun attachLocalCallVideo(sink: VideoTrackSink) { callManager?.attachLocalVideo(sink) }
    fun detachLocalCallVideo(sink: VideoTrackSink) { callManager?.detachLocalVideo(sink) }
    fun attachRemoteCallVideo(sink: VideoTrackSink) { callManager?.attachRemoteVideo(sink) }
    fun detachRemoteCallVideo(sink: VideoTrackSink) { callManager?.detachRemoteVideo(sink) }
    internal fun attachConferenceCallMedia(sink: DesktopConferenceMediaSink) { callManager?.attachConferenceMedia(sink) }
    internal fun detachConferenceCallMedia(sink: DesktopConferenceMediaSink) { callManager?.detachConferenceMedia(sink) }
    fun clearCallError() { callManager?.clearError() }
    fun callWarningDisplayed(callId: String, warningId: String) { callManager?.warningDisplayed(callId, warningId) }
    fun leaveSquadPal(materialId: String) { callManager?.leaveSquadPal(materialId) }

    private fun callRequest(callId: String, fail: String, call: suspend (DesktopCallManager, PalSession, DrabeNorApiClient, () -> Boolean) -> Unit) {
        val manager = callManager
        val client = api
        val signedIn = session
        // Does nothing unless a manager, client and session exist and the call still allows
        // invites.
        if (manager == null || client == null || signedIn == null || !isCallInviteCurrent(callId)) return
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            try {
                call(manager, signedIn, client) { fence.matches(session) && api === client }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Errors show as a notice for the same account.
                if (fence.matches(session)) showNotice(friendlyMessage(error).ifBlank { fail })
            }
        }
    }

    fun copyCallInvitation(callId: String, done: (url: String?, error: String?) -> Unit) =
        callRequest(callId, "Не удалось получить приглашение") { manager, signedIn, client, current ->
            val url = runCatching { copyCallInvitation(manager, callId, signedIn, client, current) }
            // Cancellation is rethrown; other failures reach done as text.
            url.fold({ done(it, null) }, { if (it is CancellationException) throw it; done(null, friendlyMessage(it)) })
        }

    fun shareCallInvitation(callId: String, user: PalUser, requestId: String, done: (Boolean?, String?) -> Unit) =
        callRequest(callId, "Приглашение не отправлено") { manager, signedIn, client, current ->
            val shared = runCatching { shareCallInvitation(manager, callId, user, requestId, signedIn, client, current) }
            shared.fold({ done(it, null) }, { if (it is CancellationException) throw it; done(null, friendlyMessage(it)) })
        }

    /** Rings [user] into the conference of the call under the picker's [requestId]; [done] gets the notice to show. */
    fun ringCallInvitation(callId: String, user: PalUser, requestId: String, done: (String?, String?) -> Unit) =
        callRequest(callId, "Не удалось позвонить") { manager, _, _, current ->
            val rung = runCatching {
                val notice = manager.ringFromPicker(callId, user, requestId)
                // A ring that outlived the call or the account fails with this message.
                check(current() && callManager === manager) { "Звонок уже завершён" }
                notice
            }
            rung.fold({ done(it, null) }, { if (it is CancellationException) throw it; done(null, friendlyMessage(it)) })
        }

    fun loadCallInviteContacts(done: (List<PalCallInviteContact>?, String?) -> Unit) {
        // Answers synchronously from the conversation list, each contact searchable by name and
        // @handle.
        done(callInviteCandidates().map { user -> PalCallInviteContact(user, listOf(user.displayName, "@${user.handle}")) }, null)
    }

    fun searchCallInviteUsers(query: String, done: (List<PalUser>?, String?) -> Unit) {
        // The query loses spaces and a leading @.
        accountRequest(done) { client, signedIn -> fetchCallInviteUsers(signedIn, client, query.trim().removePrefix("@")) }
    }

    /** Opens a call invitation link: the server answers with the invitation the call manager joins. */
    fun openCallInvitation(link: PalCallInvitationLink) {
        ensureCallManager()
        // Without a manager, the not-connected notice shows.
        val manager = callManager ?: return showNotice(notConnectedMessage())
        // The invitation goes to the manager only if it is still the same one.
        accountRequest<JSONObject>({ invitation, error ->
            if (invitation != null && callManager === manager) manager.openInvitationLink(invitation) else if (error != null) showNotice(error)
        }) { client, signedIn -> openCallInvitation(link, signedIn, client) { callManager === manager } }
    }

    /** Joins a squad pal room (a live session of a publication) in the call view. */
    fun joinSquadPal(roomId: String, materialId: String, stillOpen: () -> Boolean, done: (Boolean?, String?) -> Unit) {
        ensureCallManager()
        // Each missing piece answers at once with the not-connected text.
        val manager = callManager ?: return done(null, notConnectedMessage())
        val client = api ?: return done(null, notConnectedMessage())
        val signedIn = session ?: return done(null, notConnectedMessage())
        val fence = DesktopSessionFence.capture(signedIn)
        scope.launch {
            // The join runs with a current check for account and client, and with the caller's
            // stillOpen check.
            val joined = runCatching { joinSquadPal(manager, materialId, roomId, signedIn, client, { fence.matches(session) && api === client }, stillOpen) }
            joined.fold({ done(it, null) }, { if (it is CancellationException) throw it; done(null, friendlyMessage(it)) })
        }
    }

    // ---------------------------------------------------------------- search state shared with SearchHistoryTask

    internal val historySearchCache: LinkedHashMap<String, Pair<Long, PalHistorySearchResults>> = LinkedHashMap()
    // Generation and job of the history search; cancelHistorySearch raises the one and cancels the
    // other.
    internal var historySearchGeneration = 0L
    internal var historySearchJob: Job? = null

    /** The last published state (declared last: it reads every field above). */
    var snapshot: DesktopSnapshot = buildSnapshot()
        // Only publish() replaces it.
        private set

    companion object {
        /**
         * History answers count only for the latest generation, the same account and the same
         * client.
         */
        internal fun searchHistoryCurrent(
            generation: Long,
            controller: DesktopController,
            fence: DesktopSessionFence,
            api: DrabeNorApiClient,
        ): Boolean = generation == controller.historySearchGeneration &&
            fence.matches(controller.session) &&
            controller.api === api

        /**
         * A share stays current while its session is open and account and client are unchanged.
         */
        internal fun shareMessagesIsCurrent(
            controller: DesktopController,
            signedIn: PalSession,
            api: DrabeNorApiClient,
            delivery: MessageShareSession,
        ): Boolean = !delivery.closed &&
            DesktopSessionFence.capture(signedIn).matches(controller.session) &&
            controller.api === api
    }

    /** Cancels the delivery of an outbox message the user discarded (not a failure). */
    class OutboxDiscarded : CancellationException("Исходящее сообщение удалено")
}
