/*
 * Builds an external-share bundle from a message share session and passes it, or a readable error,
 * to a callback. Sources come from local demo content or the API, and attachments come from the
 * media cache or a download. Each conversation kind is taken from known conversations first, then
 * from a message-link lookup. The caller's current check is tested before any work, passed into
 * the preparation, and tested again at the end, so a stale result is closed instead of delivered.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.PreparedExternalMessages
import drabenor.windows.data.prepareExternalMessages
import drabenor.windows.model.PalSession

/**
 * Prepares the messages of [delivery] for an external share and hands them to [onResult]
 * while [current] still holds; otherwise the prepared bundle is closed.
 */
internal suspend fun DesktopController.prepareExternalShareBody(
    account: PalSession?,
    delivery: MessageShareSession,
    options: MessageShareOptions,
    onResult: (PreparedExternalMessages?, String?) -> Unit,
    currentApi: DrabeNorApiClient?,
    current: () -> Boolean,
) {
    // Stops when the request is stale or the signed-in account's token differs from the session's,
    // which also makes the later requireNotNull(account) hold.
    if (!current() || account?.token != delivery.accountToken) return
    try {
        val prepared = prepareExternalMessages(
            sources = delivery.sources,
            forwardedBy = requireNotNull(account).user.displayName,
            options = options,
            loadSource = { quote ->
                (if (demoMode) {
                    localContent.messagesByConversation[quote.conversationId]
                        ?.firstOrNull { it.id == quote.messageId }
                } else {
                    // The context call can return nearby messages, so only the entry matching both
                    // message and conversation ids is kept; a miss raises the error below.
                    requireNotNull(currentApi).messageContext(
                        account.token,
                        quote.conversationId,
                        quote.messageId,
                    ).firstOrNull {
                        it.id == quote.messageId &&
                            it.conversationId == quote.conversationId
                    }
                }) ?: error("Исходное сообщение недоступно")
            },
            download = { attachment ->
                if (demoMode) cachedMediaFile(attachment)
                else requireNotNull(currentApi).downloadAttachment(account.token, attachment)
            },
            isCurrent = current,
            sourceKind = { reference ->
                (activeConversation?.takeIf { it.id == reference.conversationId }
                    ?: conversations.find { it.id == reference.conversationId })
                    ?.kind
                    ?: if (!demoMode && reference.valid()) {
                        // Any lookup failure other than cancellation leaves the kind null instead
                        // of failing the whole share.
                        try {
                            requireNotNull(currentApi).arkObject(
                                account.token,
                                "/api/v1/message-links/${reference.conversationId}/" +
                                    reference.messageId,
                            ).takeIf {
                                // The response is used only when it echoes the requested
                                // conversation and message ids.
                                it.optString("messageConversationId") ==
                                    reference.conversationId &&
                                    it.optString("messageId") == reference.messageId
                            }?.optJSONObject("conversation")?.optString("kind")
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (e: Exception) {
                            null
                        }
                    } else null
            },
        )
        // A bundle finished after the request went stale is closed, since nobody will receive it.
        if (current()) onResult(prepared, null)
        else prepared.close()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it propagates instead of being shown as a failure message.
        throw cancelled
    } catch (failure: Throwable) {
        // Failures of a stale request are dropped without notifying anyone.
        if (current()) {
            onResult(null, friendlyMessage(failure))
        }
    }
}
