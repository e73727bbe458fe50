// Stand-in (not part of the product): the live WebSocket of the stand-in server
// (wss://api.example/api/v1/live). Pushes events with an eventId to every open socket of a user and
// keeps them until the client's `event.ack`; relays `call.*` signals between participants and acks
// each signal that carries a signalId with `call.server-ack`.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

const val LIVE_PATH = "/api/v1/live"

class LiveAuthConfig { var server: StandInServer? = null }

/** Refuses the WebSocket upgrade (401, contract error body) without a valid assertion and session. */
val LiveAuth = createApplicationPlugin("StandInLiveAuth", ::LiveAuthConfig) {
    val server = pluginConfig.server!!
    onCall { call ->
        if (call.request.path() != LIVE_PATH) return@onCall
        val token = server.bearer(call)
        val valid = server.assertionValid(call) && token != null &&
            synchronized(server.world) { server.world.userByToken(token) } != null
        if (!valid) {
            val body = JSONObject().put("detail", JSONObject().put("message", "Сессия истекла. Войдите снова").put("code", "session_expired"))
            call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.Unauthorized)
        }
    }
}

class LiveHub(private val server: StandInServer) {
    private class Connection(val userId: String, val token: String) {
        val outgoing = Channel<String>(Channel.UNLIMITED)
    }

    private val connections = ConcurrentHashMap<String, MutableSet<Connection>>()
    private val pending = HashMap<String, LinkedHashMap<String, String>>()

    fun isOnline(userId: String) = connections[userId]?.isNotEmpty() == true
    fun connectionCount() = connections.values.sumOf { it.size }

    fun route(routing: Route) {
        routing.webSocket(LIVE_PATH) {
            val token = server.bearer(call) ?: return@webSocket
            val userId = synchronized(server.world) { server.world.userByToken(token)?.getString("id") } ?: return@webSocket
            val connection = Connection(userId, token)
            // A sign-in request is replayed only while its challenge still waits for an answer.
            val open = synchronized(server.world) {
                server.world.root("deviceApprovals").objects()
                    .filter { it.optString("status") == "pending" && Instant.parse(it.getString("expiresAt")).isAfter(Instant.now()) }
                    .map { it.getString("id") }.toSet()
            }
            val first = synchronized(this@LiveHub) {
                val set = connections.getOrPut(userId) { ConcurrentHashMap.newKeySet() }
                set.add(connection)
                pending[userId]?.values?.removeIf { JSONObject(it).let { e -> e.optString("type") == "device_approval.requested" && e.optString("challengeId") !in open } }
                pending[userId]?.values?.forEach { connection.outgoing.trySend(it) }
                set.size == 1
            }
            if (first) presenceChanged(userId, true)
            val writer = launch { for (text in connection.outgoing) send(Frame.Text(text)) }
            try {
                for (frame in incoming) {
                    if (frame is Frame.Text) runCatching { onClientFrame(connection, JSONObject(frame.readText())) }
                }
            } finally {
                writer.cancel()
                val last = synchronized(this@LiveHub) {
                    connections[userId]?.remove(connection)
                    connections[userId]?.isEmpty() != false
                }
                if (last) presenceChanged(userId, false)
            }
        }
    }

    /** Sends [event] to every socket of [userId]; reliable events get an eventId and wait for `event.ack`. */
    fun publish(userId: String, event: JSONObject, reliable: Boolean = true) {
        synchronized(this) {
            if (reliable) {
                val eventId = newId()
                event.put("eventId", eventId)
                val queue = pending.getOrPut(userId) { LinkedHashMap() }
                queue[eventId] = event.toString()
                while (queue.size > 1000) queue.remove(queue.keys.first())
            }
            val text = event.toString()
            connections[userId]?.forEach { it.outgoing.trySend(text) }
        }
    }

    /** Builds the event for each user from their own view (mine/read/unread differ per viewer). */
    fun publishEach(userIds: Collection<String>, build: (String) -> JSONObject?) {
        // An event left without a message (not meant for that user) is not sent.
        val events = synchronized(server.world) { userIds.associateWith(build) }
        events.forEach { (userId, event) -> event?.takeIf { !it.has("type") || it.optString("type") != "message.new" || it.has("message") }?.let { publish(userId, it) } }
    }

    private fun onClientFrame(connection: Connection, frame: JSONObject) {
        val type = frame.optString("type")
        when {
            type == "event.ack" -> synchronized(this) { pending[connection.userId]?.remove(frame.optString("eventId")) }
            type == "network.route.changed" -> Unit
            type.startsWith("call.") -> relayCallSignal(connection, frame)
            type.startsWith("live.") -> publish(
                connection.userId,
                JSONObject().put("type", "live.error").put("sessionId", frame.optString("sessionId"))
                    .put("message", "ПалЭфир недоступен на этом сервере").put("code", "live_unavailable"),
                reliable = false,
            )
        }
    }

    /** Forwards a call signal to the other participants of its conversation (or to toUserId), marked with fromUserId and fromUser. */
    private fun relayCallSignal(connection: Connection, frame: JSONObject) {
        val world = server.world
        val targets = synchronized(world) {
            val conversation = frame.optString("conversationId").takeIf { it.isNotBlank() }?.let { world.conversation(it) }
                ?.takeIf { world.memberOf(it, connection.userId) != null }
            val participants = conversation?.let { world.memberIds(it) }
                ?: world.conversationsOf(connection.userId).flatMap { world.memberIds(it) }.distinct()
            val toUserId = frame.optString("toUserId").takeIf { it.isNotBlank() }
            participants.filter { it != connection.userId && (toUserId == null || it == toUserId) }
        }
        val fromUser = synchronized(world) { server.views.userById(connection.userId, null) }
        val relayed = JSONObject(frame.toString()).put("fromUserId", connection.userId).put("fromUser", fromUser)
        val delivered = targets.filter { isOnline(it) }
        delivered.forEach { publish(it, JSONObject(relayed.toString()), reliable = false) }
        // The sending socket learns whether anyone of the addressees had a socket open.
        frame.optString("signalId").takeIf { it.isNotBlank() }?.let { signalId ->
            connection.outgoing.trySend(
                JSONObject().put("type", "call.server-ack").put("signalId", signalId).put("callId", frame.optString("callId"))
                    .put("conversationId", frame.optString("conversationId")).put("delivered", delivered.isNotEmpty()).toString(),
            )
        }
        if (delivered.isEmpty() && frame.optString("type") == "call.invite") {
            publish(
                connection.userId,
                JSONObject()
                    .put("type", "call.unavailable")
                    .put("callId", frame.optString("callId"))
                    .put("conversationId", frame.optString("conversationId"))
                    .put("reason", "offline"),
                reliable = false,
            )
        }
        // Other devices of the caller learn that this device took the call.
        if (frame.optString("type") == "call.accept") {
            connections[connection.userId]?.filter { it !== connection }?.forEach {
                it.outgoing.trySend(
                    JSONObject().put("type", "call.claimed").put("callId", frame.optString("callId"))
                        .put("conversationId", frame.optString("conversationId")).toString(),
                )
            }
        }
    }

    private fun presenceChanged(userId: String, online: Boolean) {
        val world = server.world
        val contacts = synchronized(world) {
            world.userById(userId)?.put("lastSeenAt", now())
            world.changed()
            world.conversationsOf(userId).flatMap { world.memberIds(it) }.filter { it != userId }.distinct()
        }
        val lastSeenAt = synchronized(world) { world.userById(userId)?.optString("lastSeenAt").orEmpty() }
        contacts.forEach {
            publish(
                it,
                JSONObject().put("type", "presence.changed").put("userId", userId).put("online", online).put("lastSeenAt", lastSeenAt),
                reliable = false,
            )
        }
    }
}
