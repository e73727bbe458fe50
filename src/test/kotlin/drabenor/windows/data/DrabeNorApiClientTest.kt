/*
 * Runs the API client against MockWebServer, with every socket sent to the server's port, and
 * checks both the requests sent and how answers and errors are parsed. The transport assertion and
 * network route are AtomicReferences shared with the client, so a test can change them between
 * calls. Each test reads the recorded request after its call with taken.
 */
package drabenor.windows.data

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** The client against a local HTTP server: every socket goes to loopback through LoopbackSocketFactory. */
class DrabeNorApiClientTest {
    private val server = MockWebServer()
    /**
     * The client reads both references on every request, which the first test shows by changing
     * them partway through.
     */
    private val assertion = AtomicReference("assertion-1")
    private val route = AtomicReference(DesktopNetworkRoute.DIRECT)
    private lateinit var api: DrabeNorApiClient

    @BeforeTest
    fun start() {
        server.start()
        val transport = TransportConnection(
            localPort = server.port,
            turnPort = 0,
            installationId = "installation-1",
            publicKey = "public-key-1",
            assertion = assertion,
            networkRoute = route,
        )
        // localhost resolves without DNS; the socket factory then sends the call to the server port.
        api = DrabeNorApiClient(transport, baseUrl = "http://localhost")
    }

    @AfterTest
    fun stop() {
        api.close()
        server.shutdown()
    }

    /**
     * Queues one JSON answer; MockWebServer replies to requests in the order the answers were
     * queued.
     */
    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body))

    /**
     * Waits at most 5 s, and requireNotNull fails the test if no request arrived.
     */
    private fun taken(): RecordedRequest = requireNotNull(server.takeRequest(5, TimeUnit.SECONDS))

    @Test
    fun `sign in sends the transport headers and the device, later calls carry the bearer token`() = runBlocking {
        reply("""{"token":"t-1","user":{"id":"u1","handle":"ann","displayName":"Ann"}}""")
        // A handle with surrounding spaces arrives trimmed in the body.
        val session = api.login(" ann ", "secret")
        assertEquals("t-1", session.token)
        assertEquals("u1", session.user.id)
        val login = taken()
        assertEquals("POST", login.method)
        assertEquals("/api/v1/auth/login", login.path)
        assertEquals("assertion-1", login.getHeader("X-DrabeNor-Transport-Assertion"))
        assertEquals("direct", login.getHeader("X-DrabeNor-Network-Route"))
        assertEquals("DrabeNor-Windows/0.3.128 (133)", login.getHeader("User-Agent"))
        assertEquals("no-store", login.getHeader("Cache-Control"))
        // Sign-in has no token yet, so it carries no Authorization header.
        assertNull(login.getHeader("Authorization"))
        val body = JSONObject(login.body.readUtf8())
        assertEquals("ann", body.getString("login"))
        assertEquals("installation-1", body.getString("installationId"))
        assertEquals("public-key-1", body.getString("publicKey"))

        // A new assertion is picked up per call, and an unknown route sends no route header.
        assertion.set("assertion-2")
        // With UNKNOWN the route header is left out entirely rather than sent with some value.
        route.set(DesktopNetworkRoute.UNKNOWN)
        reply("""{"user":{"id":"u1","handle":"ann"}}""")
        assertEquals("u1", api.me("t-1").id)
        val me = taken()
        assertEquals("/api/v1/me", me.path)
        // Calls after sign-in carry the token as a Bearer Authorization header.
        assertEquals("Bearer t-1", me.getHeader("Authorization"))
        assertEquals("assertion-2", me.getHeader("X-DrabeNor-Transport-Assertion"))
        assertNull(me.getHeader("X-DrabeNor-Network-Route"))
    }

    @Test
    fun `a blank transport assertion stops the call before it is sent`() = runBlocking {
        // An empty assertion counts as blank, and the call fails before any request is made, so
        // requestCount stays 0.
        assertion.set("")
        // OkHttp reports an interceptor failure of an enqueued call as a cancellation carrying it.
        val error = assertFailsWith<java.io.IOException> { api.me("t-1") }
        assertTrue("Защищённый транспорт не подтвердил устройство" in error.message.orEmpty())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun `error answers become DrabeNorApiException with status, code and Retry-After`() = runBlocking {
        // A detail object supplies both the message and the code; the plain string detail below
        // gives only the message.
        reply("""{"detail":{"message":"Неверный логин или пароль","code":"invalid_credentials"}}""", 401)
        val wrong = assertFailsWith<DrabeNorApiException> { api.login("ann", "bad") }
        assertEquals("Неверный логин или пароль", wrong.message)
        assertEquals(401, wrong.statusCode)
        assertEquals("invalid_credentials", wrong.errorCode)
        assertNull(wrong.retryAfterSeconds)

        // Retry-After 7 parses to 7 seconds.
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "7").setBody("""{"detail":"Слишком часто"}"""))
        val limited = assertFailsWith<DrabeNorApiException> { api.phoneVerificationMethods() }
        assertEquals("Слишком часто", limited.message)
        assertEquals(7, limited.retryAfterSeconds)
        assertNull(limited.errorCode)

        // A non-JSON body falls back to a generic message that names the status, here 502.
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        val gateway = assertFailsWith<DrabeNorApiException> { api.conversations("t-1") }
        assertEquals("Сервер ПалКонт вернул ошибку 502", gateway.message)
        assertEquals(502, gateway.statusCode)
    }

    @Test
    fun `the thread discussion conflict keeps the server text so the existing comments are shown`() = runBlocking {
        // A 409 with code discussion_exists becomes ExistingComments instead of being thrown.
        reply("""{"detail":{"message":"У сообщения уже есть специальное обсуждение","code":"discussion_exists"}}""", 409)
        assertEquals(MessageDiscussion.ExistingComments, api.messageDiscussion("t-1", "c1", "m1", opened = false))
        val request = taken()
        assertEquals("POST", request.method)
        assertEquals("/api/v1/conversations/c1/messages/m1/thread", request.path)
    }

    @Test
    fun `a message is sent as the outgoing payload and pages are read with their query`() = runBlocking {
        reply("""{"id":"m9","conversationId":"c 1","text":"hi","sequence":9}""")
        // The conversation id "c 1" has its space encoded as + in the path, and the text " hi " is
        // sent trimmed as "hi".
        val sent = api.sendMessage("t-1", "c 1", " hi ", replyToId = "m1", threadPostId = "p1", clientId = "cl-1")
        assertEquals("m9", sent.id)
        val post = taken()
        assertEquals("/api/v1/conversations/c+1/messages", post.path)
        val payload = JSONObject(post.body.readUtf8())
        assertEquals("hi", payload.getString("text"))
        assertEquals("m1", payload.getString("replyToId"))
        assertEquals("p1", payload.getString("threadPostId"))
        assertEquals("cl-1", payload.getString("clientId"))

        reply("""{"messages":[{"id":"m1","conversationId":"c1","sequence":1}],"hasMore":true,"changeCursor":12}""")
        // beforeSequence and limit become the before and limit query parameters.
        val page = api.messagePage("t-1", "c1", beforeSequence = 40, limit = 50)
        assertEquals(listOf("m1"), page.messages.map { it.id })
        assertTrue(page.hasMore)
        assertEquals(12L, page.changeCursor)
        assertEquals("/api/v1/conversations/c1/messages?before=40&limit=50", taken().path)
    }

    @Test
    fun `an upload carries its client id and a lost upload is looked up by it`() = runBlocking {
        // deleteOnExit removes the three-byte file when the JVM ends.
        val file = File.createTempFile("clip", ".mov").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        reply("""{"id":"a1","name":"clip.mov","mimeType":"video/quicktime","size":3}""")
        // The upload id and the presentation travel as headers. The file goes as the multipart
        // part named file, typed video/quicktime for the .mov name.
        val uploaded = api.uploadAttachment("t-1", file, "clip.mov", "up-1", presentation = "document")
        assertEquals("a1", uploaded.id)
        val upload = taken()
        assertEquals("/api/v1/attachments", upload.path)
        assertEquals("up-1", upload.getHeader("X-DrabeNor-Upload-Id"))
        assertEquals("document", upload.getHeader("X-DrabeNor-Media-Presentation"))
        assertEquals("Bearer t-1", upload.getHeader("Authorization"))
        val form = upload.body.readUtf8()
        assertTrue("name=\"file\"; filename=\"clip.mov\"" in form)
        assertTrue("Content-Type: video/quicktime" in form)

        // A 404 on the lookup means there is no such upload and yields null rather than an
        // exception.
        reply("""{"detail":"Не найдено"}""", 404)
        assertNull(api.attachmentByClientId("t-1", "up-2"))
        assertEquals("/api/v1/attachments/by-client-id/up-2", taken().path)
    }

    @Test
    fun `pass-through calls stay inside the API and call operations need the installed release`() = runBlocking {
        // A parent-directory step, an absolute URL to another host, another API version and a
        // fragment are each refused before anything is sent.
        for (path in listOf("/api/v1/../admin", "https://elsewhere.example/api/v1/me", "/api/v2/me", "/api/v1/me#x")) {
            assertFailsWith<IllegalArgumentException>(path) { api.arkObject("t-1", path) }
        }
        // Off an installed release the proof cannot be made, so nothing reaches the server.
        val proof = assertFailsWith<IllegalArgumentException> {
            api.arkObject("t-1", "/api/v1/call-conferences/s1/link", "POST", JSONObject())
        }
        assertEquals("windows_release_missing", proof.message)
        // A requestCount of 0 here also covers the refused paths above.
        assertEquals(0, server.requestCount)

        reply("""{"ok":true}""")
        // The invitation response is allowed without a proof, so it is sent with no proof header
        // and with the body as given.
        assertTrue(api.arkObject("t-1", "/api/v1/call-conferences/s1/invitations/respond", "POST", JSONObject().put("decision", "decline")).getBoolean("ok"))
        val decline = taken()
        assertNull(decline.getHeader("X-DrabeNor-Client-Proof"))
        assertEquals("""{"decision":"decline"}""", decline.body.readUtf8())
    }

    @Test
    fun `live updates open a socket on the live path with the token`() {
        val opened = java.util.concurrent.CountDownLatch(1)
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // The mock side answers a close by closing with the same code, so closing from the
            // client finishes on both ends.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }))
        val socket = api.openLiveUpdates("t-1", object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
        })
        // onOpen runs only after the upgrade succeeds, so the latch proves the socket opened
        // within 5 s.
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        val handshake = taken()
        assertEquals("/api/v1/live", handshake.path)
        assertEquals("Bearer t-1", handshake.getHeader("Authorization"))
        assertEquals("assertion-1", handshake.getHeader("X-DrabeNor-Transport-Assertion"))
        // Expects syncNetworkRouteNotice to return true on the freshly opened socket.
        assertTrue(api.syncNetworkRouteNotice(socket))
        // 1000 is the WebSocket code for a normal closure.
        socket.close(1000, null)
    }
}
