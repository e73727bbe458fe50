/*
 * Handles one parsed message from the live WebSocket for the desktop controller. It drops events
 * from a replaced socket and re-acknowledges duplicates. Otherwise it hands a copy to the
 * registered listeners and routes the event by its type string to call signalling, presence,
 * threads, approvals or a desktop notification, with a live refresh where needed. It relies on
 * shared controller state: the socket generation, the processed-id set, the conversation list and
 * the current session. Ordinary deliveries are recorded and acknowledged once handling ends;
 * approval requests stay unacknowledged, and the controller publishes its state last.
 */
package drabenor.windows.state

import okhttp3.WebSocket
import org.json.JSONObject
import drabenor.windows.model.PalIncomingDeviceApproval

internal suspend fun DesktopController.handleLiveEvent(generation: Long, socket: () -> WebSocket?, event: JSONObject, raw: String) {
        // Ignore events from an older connection: the generation must match and the controller's
        // current socket must be the very same object the caller supplies, so a late frame from a
        // closed socket cannot change state.
        if (generation != webSocketGeneration || webSocket !== socket()) return
        val type = event.optString("type")
        // Approval requests are left unacknowledged here so that their delivery stays open until
        // the approval is decided elsewhere.
        val deferReliableAck = type == "device_approval.requested"
        // Only non-live events with a non-blank eventId take part in delivery tracking; live.*
        // events are never acknowledged or deduplicated.
        val deliveryEventId = event.optString("eventId").takeIf { it.isNotBlank() && !type.startsWith("live.") }
        // A redelivered event is acknowledged again so the server can stop resending it, then
        // skipped with no dispatch, listener call or publish.
        if (deliveryEventId != null && deliveryEventId in processedDeliveryEventIds) {
            socket()?.send(JSONObject().put("type", "event.ack").put("eventId", deliveryEventId).toString())
            return
        }
        // Each listener gets its own re-parsed copy, so one listener's edits cannot reach the
        // others or the dispatch below, and a listener that throws is ignored.
        arkEventListeners.forEach { handler -> runCatching { handler(JSONObject(event.toString())) } }
        when {
            // The conversation is passed as null when its id is not in the loaded list.
            type.startsWith("call.") -> callManager?.handleSignal(
                event,
                conversations.firstOrNull { it.id == event.optString("conversationId") },
            )
            type.startsWith("live.") -> handleArkLiveEvent(event)
            // A failed silent refresh is swallowed so the rest of the handling, the
            // acknowledgement and the publish still run.
            type == "profile.changed" -> runCatching { refreshConversationState(silent = true) }
            type == "presence.changed" -> applyPresenceEvent(event)
            type == "device_approval.requested" -> {
                val challengeId = event.optString("challengeId")
                val signingInput = event.optString("signingInput")
                // The approval prompt is shown only when both the challenge id and the signing
                // input are present.
                if (challengeId.isNotBlank() && signingInput.isNotBlank()) {
                    incomingDeviceApproval = PalIncomingDeviceApproval(
                        challengeId = challengeId,
                        signingInput = signingInput,
                        requestingDeviceName = event.optString("requestingDeviceName").ifBlank { "Новое устройство" },
                        platform = event.optString("platform"),
                        expiresAt = event.optString("expiresAt"),
                    )
                }
            }
            // A decision for a challenge ends both sides of the link: a matching outgoing import
            // flow is cancelled and a matching incoming prompt is dismissed.
            type == "device_approval.decided" -> {
                deviceLinkImport?.takeIf { flow -> flow.challengeId == event.optString("challengeId") }
                    ?.let(::cancelDeviceLinkImport)
                incomingDeviceApproval?.takeIf { it.challengeId == event.optString("challengeId") }
                    ?.let { incomingDeviceApproval = null }
            }
            type == "mail.received" -> {
                notification = DesktopNotification(
                    id = "mail:${event.optString("messageId")}",
                    title = "Новое письмо · ${event.optString("senderAddress").ifBlank { "Почта ПалКонт" }}",
                    preview = event.optString("subject").ifBlank { "Письмо без темы" },
                    kind = "mail",
                )
            }
            type == "message.mentioned" -> {
                notification = DesktopNotification(
                    id = "mention:${session?.user?.id}:${event.optString("messageId")}",
                    title = "Вас упомянули",
                    preview = event.optString("title").ifBlank { "Публичный чат ПалКонт" },
                    kind = "mention",
                    conversationId = event.optString("conversationId").takeIf(String::isNotBlank),
                    messageId = event.optString("messageId").takeIf(String::isNotBlank),
                    quiet = false,
                    mentionedAccountId = session?.user?.id,
                )
            }
            type == "conversation.invited" -> {
                notification = DesktopNotification(
                    id = "invite:${event.optString("conversationId")}",
                    title = if (event.optString("kind") == "channel") "Приглашение в канал" else "Приглашение в группу",
                    preview = event.optString("title").ifBlank { "Вас добавили в пространство ПалКонт" },
                    kind = "channel",
                    conversationId = event.optString("conversationId").takeIf(String::isNotBlank),
                )
                // The invitation also schedules a refresh so the conversation list catches up.
                scheduleLiveRefresh(raw)
            }
            type == "moderation.notice" -> {
                notification = DesktopNotification(
                    id = "moderation:${event.optString("caseId")}",
                    title = "Уведомление ПалКонт",
                    preview = event.optString("message").ifBlank { "Получена новая именная информация" },
                    kind = "moderation",
                )
            }
            type == "message.read" -> applyReadReceiptEvent(event)
            type == "message.new" -> {
                applyIncomingMessageEvent(event)
                scheduleLiveRefresh(raw)
            }
            type == "message.updated" -> {
                applyScheduledMessageStateEvent(event)
                scheduleLiveRefresh(raw)
            }
            type == "thread.message.new" -> applyIncomingThreadMessageEvent(event, removed = false)
            type == "thread.message.updated" -> applyIncomingThreadMessageEvent(event, removed = false)
            type == "thread.message.deleted" -> applyIncomingThreadMessageEvent(event, removed = true)
            type == "thread.changed" -> applyMessageThreadChangedEvent(event)
            type == "thread.viewer.changed" -> applyMessageThreadViewerChangedEvent(event)
            type == "conversation.changed" -> {
                if (event.optString("reason") == "post_proposal") {
                    val conversationId = event.optString("conversationId")
                    // With a blank channelTitle the title comes from the loaded conversation, and
                    // an empty title switches to the generic preview text.
                    val title = event.optString("channelTitle").ifBlank {
                        conversations.firstOrNull { it.id == conversationId }?.title.orEmpty()
                    }
                    // The id falls back from proposalId to eventId to conversationId; for example
                    // proposalId "" and eventId "e7" give "proposal:e7".
                    val proposalId = event.optString("proposalId")
                        .ifBlank { event.optString("eventId").ifBlank { conversationId } }
                    notification = DesktopNotification(
                        id = "proposal:$proposalId",
                        title = "Новая публикация в предложке",
                        preview = if (title.isBlank()) {
                            "Откройте очередь предложенных публикаций"
                        } else {
                            "Канал «$title»: откройте очередь предложенных публикаций"
                        },
                        kind = "channel",
                        conversationId = conversationId.takeIf(String::isNotBlank),
                        openProposalQueue = true,
                    )
                }
                // The refresh runs for every conversation change, not only proposal notices.
                scheduleLiveRefresh(raw)
            }
            else -> scheduleLiveRefresh(raw)
        }
        // Approval requests keep their delivery open; everything else is remembered and acknowledged now.
        if (deliveryEventId != null && !deferReliableAck) {
            // The id is recorded before the ack goes out, so a redelivery is caught by the
            // duplicate check at the top.
            rememberProcessedDeliveryEvent(deliveryEventId)
            socket()?.send(JSONObject().put("type", "event.ack").put("eventId", deliveryEventId).toString())
        }
        // State is published after each handled event, but not when a stale or duplicate event
        // returned early.
        publish()
}
