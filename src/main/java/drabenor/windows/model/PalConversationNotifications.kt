/*
 * Gates a message notification on a non-blank current account matching the event's account, no
 * mute or server suppression, and the thread mode; under MENTIONS a null mention flag still allows
 * it.
 */
package drabenor.windows.model

fun mayShowMessageNotification(
    currentAccountId: String?,
    eventAccountId: String?,
    conversationMuted: Boolean,
    serverSuppressed: Boolean,
    threadMode: PalThreadNotificationMode? = null,
    mentioned: Boolean? = null
): Boolean = !currentAccountId.isNullOrBlank()
    && currentAccountId == eventAccountId
    && !conversationMuted
    && !serverSuppressed
    && threadMode != PalThreadNotificationMode.MUTED
    && (threadMode != PalThreadNotificationMode.MENTIONS || mentioned != false)
