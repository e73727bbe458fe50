/*
 * Holds one immutable picture of the desktop client's state: the transport and session, the
 * current destination, content lists, the open conversation with its messages, device approval and
 * passkey status, call state, saved accounts, and the store cart and orders. Because it is a data
 * class, it gets structural equals, hashCode and copy, so a state change means building a new
 * instance rather than changing fields in place.
 */
package drabenor.windows.state

import drabenor.windows.calls.DesktopCallSnapshot
import drabenor.windows.data.SavedDesktopAccount
import drabenor.windows.model.PalAdCreative
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalIncomingDeviceApproval
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalOutgoingDeviceApproval
import drabenor.windows.model.PalPasskey
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreCartLine
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStory
import drabenor.windows.model.RootDestination
import drabenor.windows.model.TransportState

/**
 * Only code in the same module can call the constructor. Every parameter without a default must be
 * passed each time: transportState through messages, and initializing through noticeMessage. The
 * optional parameters fall back to false, null, zero or an empty collection. Two snapshots are
 * equal only when every field matches, so a new mediaRevision alone makes them differ even if
 * media is unchanged. incomingDeviceApproval and call are internal, so code outside the module
 * cannot read them.
 */
data class DesktopSnapshot internal constructor(
    val transportState: TransportState,
    val session: PalSession?,
    val destination: RootDestination,
    val conversations: List<PalConversation>,
    val stories: List<PalStory>,
    val stores: List<PalStore>,
    val blogs: List<PalBlog>,
    val media: PalMediaPage,
    val activeConversation: PalConversation?,
    val messages: List<PalMessage>,
    val addressedNavigationCount: Int = 0,
    val addressedNavigationHasMore: Boolean = false,
    val addressedNavigationLoading: Boolean = false,
    val messageFocusRequest: DesktopMessageFocusRequest? = null,
    val deviceApprovalAvailable: Boolean = false,
    val deviceQrApprovalAvailable: Boolean = false,
    val outgoingDeviceApproval: PalOutgoingDeviceApproval? = null,
    internal val incomingDeviceApproval: PalIncomingDeviceApproval? = null,
    val deviceApprovalDecisionBusy: Boolean = false,
    val deviceApprovalPromptOpen: Boolean = false,
    val deviceApprovalWaiting: Boolean = false,
    val deviceQrImportBusy: Boolean = false,
    val passkeyAvailable: Boolean = false,
    val passkeys: List<PalPasskey> = emptyList(),
    val passkeysLoading: Boolean = false,
    val initializing: Boolean,
    val busy: Boolean,
    val sendingMessage: Boolean,
    val loadingContent: Boolean,
    val liveConnected: Boolean,
    val uploadProgress: String?,
    val mediaRevision: Long,
    val errorMessage: String?,
    val noticeMessage: String?,
    val searchConnectionReady: Boolean = false,
    val activeConversationAd: PalAdCreative? = null,
    val notification: DesktopNotification? = null,
    val selectionRequest: DesktopSelectionRequest? = null,
    internal val call: DesktopCallSnapshot = DesktopCallSnapshot(),
    val hasStoredSession: Boolean = false,
    val savedAccounts: List<SavedDesktopAccount> = emptyList(),
    val loadingStoreId: Int? = null,
    val loadedStoreDetailIds: Set<Int> = emptySet(),
    val failedStoreDetailIds: Set<Int> = emptySet(),
    val storeCart: List<PalStoreCartLine> = emptyList(),
    val storeCartDeliveryDate: String = "",
    val storeCartDeliveryTime: String = "",
    val storeCartDeliveryAddress: String = "",
    val storeCartComment: String = "",
    val storeOrders: List<PalStoreOrder> = emptyList(),
    val storeOrdersLoading: Boolean = false,
    val storeOrderSubmitting: Boolean = false
)
