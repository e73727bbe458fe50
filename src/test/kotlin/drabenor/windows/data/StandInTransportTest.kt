/*
 * Runs DesktopTransport and DrabeNorApiClient against the external program named by the
 * drabenor.transport.executable system property, and skips when its jar is not built. One test
 * checks that a started connection signs input with the Ed25519 key it announces. The other starts
 * two transports, registers two users through phone verification confirmed over HTTPS, and checks
 * that a direct message reaches the second user's live-updates socket. Both tests change JVM-wide
 * system properties, so each saves the old value, sets its own, and puts the old one back in a
 * finally block or after each test.
 */
package drabenor.windows.data

import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import drabenor.windows.model.PhoneVerificationPhase
import drabenor.windows.model.TransportPhase
import drabenor.windows.model.TransportState

/** The app's own DesktopTransport and DrabeNorApiClient against the stand-in of stubs/standin. */
class StandInTransportTest {
    /**
     * Made absolute so the path placed in the system property does not depend on the current
     * directory at the time it is read.
     */
    private val script = File("stubs/standin/bin/drabenor-transport-standin").absoluteFile
    /**
     * Read when the test instance is built, before any test sets the property, so
     * restoreExecutable can restore the outer value or clear it when there was none.
     */
    private val previousExecutable: String? = System.getProperty("drabenor.transport.executable")

    private fun useStandIn() {
        // assumeTrue marks the test as skipped rather than failed when the jar beside the script's
        // folder is missing, and the property is set only after this check passes.
        assumeTrue(File(script.parentFile, "../target/standin.jar").isFile) {
            "stand-in not built (mvn -B -q -f stubs/standin/pom.xml package)"
        }
        System.setProperty("drabenor.transport.executable", script.path)
    }

    /** Other tests decide by this property whether the stand-in is configured for them. */
    @AfterEach
    fun restoreExecutable() {
        if (previousExecutable == null) System.clearProperty("drabenor.transport.executable")
        else System.setProperty("drabenor.transport.executable", previousExecutable)
    }

    @Test
    fun startsTheStandInAndSignsWithTheAnnouncedDeviceKey() = runBlocking {
        useStandIn()
        val states = mutableListOf<TransportState>()
        // use closes the transport even when an assertion fails, so the external process does not
        // outlive the test.
        DesktopTransport().use { transport ->
            val connection = transport.start { states += it }
            // start reports states through the callback, and by the time it returns, the last
            // reported state must be ACTIVE.
            assertEquals(TransportPhase.ACTIVE, states.last().phase)
            assertTrue(connection.localPort > 0 && connection.assertion.get().isNotBlank())
            val input = "drabenor-standin-check".toByteArray()
            // The signer takes Base64 input and returns a Base64 signature. The JDK's Ed25519
            // verifier then checks it against the X.509-encoded public key the connection
            // announced, so a signature made with any other key fails.
            val signature = connection.signer!!.signTransportInput(Base64.getEncoder().encodeToString(input))
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(connection.publicKey)))
            val verifier = Signature.getInstance("Ed25519").apply { initVerify(key); update(input) }
            assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))
        }
    }

    @Test
    fun twoRegisteredUsersExchangeAMessageLive() = runBlocking {
        useStandIn()
        // Two separate transports give each user an independent connection with its own local
        // port.
        DesktopTransport().use { first ->
            DesktopTransport().use { second ->
                val alice = first.start { }
                val bob = second.start { }
                // Reads the trust store path from the server.json of the server that alice's
                // transport points at.
                val trustStore = trustStoreOf(alice)
                // Saves both properties, null when unset, so the finally block can restore or
                // clear each one.
                val previous = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").associateWith(System::getProperty)
                System.setProperty("javax.net.ssl.trustStore", trustStore.path)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                try {
                    // localhost needs no DNS entry (api.example has none here); the stand-in's
                    // certificate names both, and the loopback socket factory picks the port.
                    DrabeNorApiClient(alice, baseUrl = "https://localhost").use { aliceApi ->
                        DrabeNorApiClient(bob, baseUrl = "https://localhost").use { bobApi ->
                            val suffix = System.nanoTime().toString().takeLast(7)
                            // The phone ends in the same seven digits as the handle, and register
                            // builds the password from the handle's last seven characters.
                            val aliceSession = register(aliceApi, "alice$suffix", "+7901$suffix", trustStore)
                            register(bobApi, "bob$suffix", "+7902$suffix", trustStore)
                            // Bob signs in again with the password register built, for example
                            // "password-1234567" for "bob1234567".
                            val bobSession = bobApi.login("bob$suffix", "password-$suffix")
                            // The listener runs on OkHttp's thread, and the blocking queue hands
                            // frames to the test thread.
                            val frames = LinkedBlockingQueue<JSONObject>()
                            // The socket is opened before Alice sends, so the message.new frame
                            // cannot arrive before anyone listens.
                            val socket = bobApi.openLiveUpdates(bobSession.token, object : WebSocketListener() {
                                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
                            })
                            try {
                                val chat = aliceApi.directConversation(aliceSession.token, bobSession.user.id)
                                aliceApi.sendMessage(aliceSession.token, chat.id, "Привет, Боб", clientId = UUID.randomUUID().toString())
                                // Each poll waits up to 20 seconds, and frames of other types are
                                // skipped. A timed-out poll returns null, which ends the sequence,
                                // so first throws NoSuchElementException instead of waiting
                                // forever.
                                val event = generateSequence { frames.poll(20, TimeUnit.SECONDS) }
                                    .first { it.optString("type") == "message.new" }
                                val message = parseMessage(event.getJSONObject("message"))
                                // Comparing pairs checks the text and the sender in one assertion.
                                assertEquals("Привет, Боб" to aliceSession.user.id, message.text to message.sender.id)
                                // single throws unless exactly one of Bob's conversations has that
                                // id; unread must be 1 because Bob never opened the chat.
                                assertEquals(1, bobApi.conversations(bobSession.token).single { it.id == chat.id }.unread)
                            } finally {
                                // 1000 is the normal-closure code, and closing in finally ends the
                                // socket even when an assertion fails.
                                socket.close(1000, null)
                            }
                        }
                    }
                } finally {
                    // A property that was unset before is cleared rather than set to null, which
                    // System.setProperty would reject.
                    previous.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
                }
            }
        }
    }

    /** Registration through the program's calls; the test confirms the number on the stand-in's page, as a browser would. */
    private suspend fun register(api: DrabeNorApiClient, handle: String, phone: String, trustStore: File): drabenor.windows.model.PalSession {
        // The challenge carries an actionUrl for confirming the number; the !! below fails the
        // test if none came back.
        val challenge = api.startPhoneProviderVerification("vk", phone)
        confirmOnPage(challenge.actionUrl!!, trustStore)
        // Status is read once, right after the POST, so the confirmation must already be recorded
        // by then.
        val status = api.phoneProviderVerificationStatus(challenge.id)
        assertEquals(PhoneVerificationPhase.VERIFIED, status.phase)
        // For handle "alice1234567" the password is "password-1234567", the same rule the login in
        // the test uses.
        val password = "password-" + handle.takeLast(7)
        // The confirmation's verificationToken is passed as the registration proof, and the handle
        // fills both of the first two arguments.
        return api.register(handle, handle, password, "female", verificationProof = status.confirmation!!.verificationToken)
    }

    private fun confirmOnPage(url: String, trustStore: File) {
        // The store is a PKCS12 file opened with "changeit", the same password the test sets for
        // javax.net.ssl.trustStorePassword.
        val keys = KeyStore.getInstance("PKCS12").apply { trustStore.inputStream().use { load(it, "changeit".toCharArray()) } }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        val connection = URI(url).toURL().openConnection() as HttpsURLConnection
        // This connection gets its own TLS context that trusts only that store, independent of the
        // JVM-wide trust store properties.
        connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        connection.requestMethod = "POST"
        connection.doOutput = true
        // doOutput with an empty, closed body makes this a POST without content, and reading
        // responseCode performs the exchange.
        connection.outputStream.close()
        assertEquals(200, connection.responseCode)
    }

    /** The state folder's trust store of the server this transport points at (server.json names it). */
    private fun trustStoreOf(connection: TransportConnection): File {
        // DRABENOR_STANDIN_HOME is used when set and not blank; otherwise .drabenor-standin under
        // the user's home folder.
        val home = System.getenv("DRABENOR_STANDIN_HOME")?.takeIf(String::isNotBlank)
            ?: File(System.getProperty("user.home"), ".drabenor-standin").path
        val info = JSONObject(File(home, "server.json").readText())
        // The port recorded in server.json must equal the transport's local port, so a file from a
        // different server fails here instead of later during TLS.
        assertEquals(connection.localPort, info.getInt("port"))
        return File(info.getString("trustStore"))
    }
}
