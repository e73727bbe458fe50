// Stand-in (not part of the product): replacement for the messenger server. HTTPS + WebSocket on
// one loopback port, with a self-signed certificate for api.example and localhost that it makes
// itself; writes truststore.p12 (password changeit) for the app's JVM and server.json with its port.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val STORE_PASSWORD = "changeit"
private const val KEY_ALIAS = "standin"

class StandInServer(val state: StateDir, private val exitWhenIdle: Boolean) {
    val world by lazy { World(state) }
    val live = LiveHub(this)
    val views by lazy { Views(world) { live.isOnline(it) } }
    private val secret = state.secret()
    /** Port on which the browser pages (phone confirmation) are reached; 443 when it could be had. */
    @Volatile var pagePort = 0

    fun run() {
        val lock = RandomAccessFile(state.serverLock, "rw").channel
        if (lock.tryLock() == null) {
            System.err.println("another stand-in server already runs for ${state.root}")
            exitProcess(1)
        }
        val keyStore = prepare()
        requireNotNull(world) // loaded before the first request (only serve mode owns world.json)
        val port = freePort(0)
        val page = if (freePortAvailable(443)) 443 else null
        pagePort = page ?: port
        val server = embeddedServer(
            Netty,
            applicationEnvironment { },
            configure = {
                enableHttp2 = false
                for (each in listOfNotNull(port, page)) {
                    sslConnector(keyStore, KEY_ALIAS, { STORE_PASSWORD.toCharArray() }, { STORE_PASSWORD.toCharArray() }) {
                        host = "127.0.0.1"
                        this.port = each
                    }
                }
            },
        ) { module() }
        server.start(wait = false)
        writeAtomically(
            state.serverInfo,
            JSONObject()
                .put("port", port)
                .put("pagePort", pagePort)
                .put("pid", ProcessHandle.current().pid())
                .put("jarStamp", jarStamp())
                .put("trustStore", state.trustStore.path)
                .toString(2),
        )
        System.err.println("stand-in server on https://127.0.0.1:$port (pages on $pagePort), state ${state.root}")
        Runtime.getRuntime().addShutdownHook(Thread {
            state.serverInfo.delete()
            // A shutdown that hangs (e.g. the jar was rebuilt under the running server) must not keep the lock.
            daemon("standin-halt") { Thread.sleep(5_000); Runtime.getRuntime().halt(0) }
            server.stop(500, 2_000)
        })
        if (exitWhenIdle) watchIdle()
        publishScheduled()
        Thread.currentThread().join()
    }

    /** Makes the state folder's certificate, trust store and hosts file (also `standin.jar prepare`, before any app JVM starts). */
    fun prepare(): KeyStore {
        state.attachments.mkdirs()
        // OkHttp resolves the URL host before the loopback socket factory replaces the address;
        // this file lets the app's JVM resolve api.example without a DNS entry.
        writeAtomically(state.hosts, "127.0.0.1 api.example\n127.0.0.1 localhost\n::1 localhost\n")
        return loadOrCreateKeyStore()
    }

    private fun Application.module() {
        install(WebSockets) {
            pingPeriodMillis = 20_000
            timeoutMillis = 60_000
            maxFrameSize = 4L * 1024 * 1024
        }
        install(LiveAuth) { server = this@StandInServer }
        routing {
            live.route(this)
            apiRoutes(this, this@StandInServer)
            pageRoutes(this, this@StandInServer)
            moderationPageRoutes(this, this@StandInServer)
        }
    }

    /** Scheduled messages whose time came: the sender's view updates, the others receive them. */
    private fun publishScheduled() = daemon("standin-scheduled") {
        while (true) {
            Thread.sleep(1_000)
            val due = runCatching { synchronized(world) { world.publishDue().map { it.getString("id") to it.getString("conversationId") } } }.getOrDefault(emptyList())
            due.forEach { (messageId, conversationId) ->
                val senderId = synchronized(world) { world.message(messageId)?.optString("senderId") }
                messageUpdated(this, conversationId, messageId, only = setOfNotNull(senderId))
                val others = synchronized(world) { world.conversation(conversationId)?.let { world.memberIds(it) }.orEmpty() - setOfNotNull(senderId) }
                live.publishEach(others) { memberId ->
                    val message = world.message(messageId) ?: return@publishEach null
                    JSONObject().put("type", "message.new").put("conversationId", conversationId)
                        .put("message", views.message(message, memberId))
                        .put("conversation", views.conversation(world.conversation(conversationId)!!, memberId))
                }
            }
        }
    }

    /** Exits when no transport of this folder has been alive and no live socket open for a while. */
    private fun watchIdle() = daemon("standin-idle") {
        val idleMillis = (System.getenv("DRABENOR_STANDIN_IDLE_SECONDS")?.toLongOrNull() ?: 300L) * 1000
        var idleSince = System.currentTimeMillis()
        while (true) {
            Thread.sleep(5_000)
            val transports = state.transports.listFiles().orEmpty().filter { marker ->
                val alive = marker.name.toLongOrNull()?.let { ProcessHandle.of(it).map(ProcessHandle::isAlive).orElse(false) } ?: false
                if (!alive) marker.delete()
                alive
            }
            if (transports.isNotEmpty() || live.connectionCount() > 0) {
                idleSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - idleSince > idleMillis) {
                world.save()
                exitProcess(0)
            }
        }
    }

    fun assertionValid(call: ApplicationCall): Boolean = assertionPayload(call) != null

    /** installationId and publicKey of the transport that made this request. */
    fun assertionPayload(call: ApplicationCall): JSONObject? =
        Assertions.verify(secret, call.request.headers["X-DrabeNor-Transport-Assertion"])

    fun bearer(call: ApplicationCall): String? =
        call.request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    /** Runs one API handler: checks the transport assertion, reads the body, answers JSON or the contract's error. */
    suspend fun dispatch(call: ApplicationCall, authenticated: Boolean, multipart: Boolean, handler: suspend Request.() -> Any?) {
        try {
            if (!assertionValid(call)) throw ApiError(401, "Защищённый транспорт не подтвердил устройство", "transport_assertion_invalid")
            val text = if (!multipart && call.request.httpMethod != HttpMethod.Get) call.receiveText() else ""
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { badRequest("Некорректный JSON") }
            val request = Request(this, call, body)
            if (authenticated) request.requireUser()
            when (val result = request.handler()) {
                is Responded -> Unit
                is JSONObject -> call.respondText(result.toString(), ContentType.Application.Json)
                is JSONArray -> call.respondText(result.toString(), ContentType.Application.Json)
                else -> call.respondText("{}", ContentType.Application.Json)
            }
        } catch (error: ApiError) {
            respondError(call, error)
        } catch (error: JSONException) {
            respondError(call, ApiError(400, "Некорректный запрос: ${error.message}", "invalid_request"))
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Throwable) {
            error.printStackTrace()
            respondError(call, ApiError(500, "Внутренняя ошибка сервера", "internal_error"))
        }
    }

    suspend fun respondError(call: ApplicationCall, error: ApiError) {
        // server.log names every refused request, so a path the stand-in lacks shows up there.
        System.err.println("${now()} ${call.request.httpMethod.value} ${call.request.local.uri} -> ${error.status} ${error.code}")
        error.retryAfter?.let { call.response.header("Retry-After", it.toString()) }
        val body = JSONObject().put("detail", JSONObject().put("message", error.message).put("code", error.code))
        call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(error.status))
    }

    private fun loadOrCreateKeyStore(): KeyStore {
        if (state.keyStore.isFile && state.trustStore.isFile) {
            return KeyStore.getInstance("PKCS12").apply { state.keyStore.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        }
        val generated = buildKeyStore {
            certificate(KEY_ALIAS) {
                password = STORE_PASSWORD
                domains = listOf("api.example", "localhost")
                ipAddresses = listOf(InetAddress.getByName("127.0.0.1"))
                daysValid = 3650
                keySizeInBits = 2048
            }
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry(
                KEY_ALIAS,
                generated.getKey(KEY_ALIAS, STORE_PASSWORD.toCharArray()),
                STORE_PASSWORD.toCharArray(),
                generated.getCertificateChain(KEY_ALIAS),
            )
        }
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(KEY_ALIAS, generated.getCertificate(KEY_ALIAS))
        }
        saveStore(keyStore, state.keyStore)
        saveStore(trustStore, state.trustStore)
        return keyStore
    }

    private fun saveStore(store: KeyStore, file: File) {
        val temporary = File(file.parentFile, ".${file.name}.tmp")
        temporary.outputStream().use { store.store(it, STORE_PASSWORD.toCharArray()) }
        java.nio.file.Files.move(temporary.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    private fun freePort(port: Int): Int = ServerSocket().use {
        it.reuseAddress = true
        it.bind(InetSocketAddress("127.0.0.1", port))
        it.localPort
    }

    private fun freePortAvailable(port: Int) = runCatching { freePort(port) }.isSuccess
}

/** Marker: the handler already answered (bytes, redirects). */
object Responded

class Request(val server: StandInServer, val call: ApplicationCall, val body: JSONObject) {
    val world get() = server.world
    val views get() = server.views
    private var currentUser: JSONObject? = null
    var token: String? = null; private set

    fun requireUser(): JSONObject {
        currentUser?.let { return it }
        val bearer = server.bearer(call) ?: throw ApiError(401, "Требуется вход", "unauthorized")
        val user = synchronized(world) { world.userByToken(bearer) } ?: throw ApiError(401, "Сессия истекла. Войдите снова", "session_expired")
        token = bearer
        currentUser = user
        return user
    }

    val user get() = requireUser()
    val userId get() = requireUser().getString("id")
    fun path(name: String): String = call.parameters[name] ?: badRequest("Нет параметра $name")
    fun query(name: String): String? = call.request.queryParameters[name]?.takeIf { it.isNotBlank() }

    suspend fun bytes(bytes: ByteArray, contentType: ContentType): Responded {
        call.respondBytes(bytes, contentType)
        return Responded
    }
}

fun Route.api(
    server: StandInServer,
    method: HttpMethod,
    path: String,
    authenticated: Boolean = true,
    multipart: Boolean = false,
    handler: suspend Request.() -> Any?,
) {
    route(path, method) {
        handle { server.dispatch(call, authenticated, multipart, handler) }
    }
}
