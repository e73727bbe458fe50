/*
 * Applies a connection change from the live-update socket to the controller, ignoring events from
 * a replaced socket or an older generation. It stores the flag, emits a live.connection event to
 * the Ark listener and publishes; a disconnect schedules a reconnect, while a connect clears
 * reconnect state and resyncs local data before subscribing.
 */
package drabenor.windows.state

import kotlinx.coroutines.launch

import okhttp3.WebSocket

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun connectLiveUpdatesSession(
  generation: Long,
  controller: DesktopController,
  candidate: WebSocket?,
  connected: Boolean,
  client: DrabeNorApiClient,
  session: PalSession,
) {
        // Ignore events from a stale socket or an older connection generation.
        if (generation != controller.webSocketGeneration || controller.webSocket !== candidate) return
        controller.liveConnected = connected
        controller.arkLiveListener?.invoke(
                JSONObject().put("type", "live.connection").put("connected", connected)
        )
        controller.publish()
        if (!connected) {
                controller.scheduleLiveReconnect(generation)
                return
        }
        // Reset reconnect tracking now that the socket is up.
        controller.liveReconnectAttempt = 0
        controller.liveReconnectJob?.cancel()
        controller.liveReconnectJob = null
        controller.refreshStoriesAsync()
        controller.scope.launch { runCatching { controller.refreshConversationState(true) } }
        controller.loadContactBook { _, _ -> }
        controller.flushOutboxAsync()
        // Failures here are caught so the Ark subscription below still runs.
        runCatching { controller.flushPendingReadReceipts() }
        runCatching { controller.restorePendingConferenceInvitations(client, session) }
        controller.sendArkLiveSubscribe()
}
