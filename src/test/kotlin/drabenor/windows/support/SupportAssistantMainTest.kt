/*
 * Runs SupportAssistantMain in a separate JVM for each request and checks the one JSON line it
 * prints and its exit code. assistant builds the child's command line from this JVM's own
 * java.home and class path. It forwards selected system properties, points the preferences factory
 * at SupportPreferencesFactory, and sets both environment variables to the temporary folder made
 * with this instance. ok asserts exit code 0 and status "ok" before it returns the line. The
 * end-to-end test writes the account vault and roster settings into that folder, then calls
 * status, inbox, read, prepare and send in that order: prepare needs the snapshotId from read, and
 * send needs the requestId given to prepare.
 */
package drabenor.windows.support

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject

import drabenor.windows.data.SessionVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.registerAccount
import drabenor.windows.state.withStandInClient

/**
 * SupportAssistantMain as the agent runs it: a child JVM with the environment and property the
 * bootstrap sets, one JSON request on stdin, one JSON line out. The server parts run against the
 * stand-in (stubs/standin, -Ddrabenor.transport.executable) and the DPAPI stand-in (stubs/dpapi).
 */
class SupportAssistantMainTest {
    /**
     * The folder is the assistant's source through DRABENOR_SUPPORT_SOURCE, and its "assistant"
     * subfolder is the home; cleanUp deletes it with everything the test or the child wrote there.
     */
    private val source = Files.createTempDirectory("support-source").toFile()

    @AfterTest
    fun cleanUp() {
        source.deleteRecursively()
    }

    /**
     * Pairs the child's exit code with the single JSON object parsed from its trimmed output.
     */
    private class Answer(val exitCode: Int, val line: JSONObject)

    private fun assistant(request: JSONObject): Answer = assistant(request.toString())

    private fun assistant(request: String): Answer {
        /**
         * Only properties set in this JVM become -D flags, because mapNotNull drops the unset
         * ones. The child therefore gets the same transport executable, native library path, trust
         * store and hosts file as the test run.
         */
        val passed = listOf(
            "drabenor.transport.executable", "jna.library.path", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "jdk.net.hosts.file",
        ).mapNotNull { name -> System.getProperty(name)?.let { "-D$name=$it" } }
        val process = ProcessBuilder(
            listOf(File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true") + passed + listOf(
                "-Djava.util.prefs.PreferencesFactory=${SupportPreferencesFactory::class.java.name}",
                "-cp", System.getProperty("java.class.path"),
                SupportAssistantMain::class.java.name,
            ),
        ).apply {
            environment()["DRABENOR_SUPPORT_SOURCE"] = source.path
            environment()["DRABENOR_SUPPORT_HOME"] = File(source, "assistant").path
            // Stderr is discarded, not left in a pipe, so the child can't block on a full error
            // buffer while only stdout is read.
            redirectError(ProcessBuilder.Redirect.DISCARD)
        }.start()
        /**
         * use closes stdin after the request is written, so the child sees end of input.
         */
        process.outputStream.use { it.write(request.toByteArray(Charsets.UTF_8)) }
        /**
         * Stdout is read to its end before waitFor. readBytes returns only after the child closes
         * its output, and the child never stalls on a full output pipe.
         */
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        /**
         * waitFor returns false if the child is still running after 180 seconds; check turns that
         * into an IllegalStateException instead of a hang.
         */
        check(process.waitFor(180, TimeUnit.SECONDS)) { "assistant did not finish" }
        /**
         * JSONObject throws if the trimmed output does not begin with a JSON object, so a crash
         * that prints nothing fails here.
         */
        return Answer(process.exitValue(), JSONObject(output.trim()))
    }

    private fun ok(request: JSONObject): JSONObject = assistant(request).also {
        // Exit code and status are compared as one pair, so a failure reports both, with the whole
        // reply line as the message.
        assertEquals(0 to "ok", it.exitCode to it.line.getString("status"), it.line.toString())
    }.line

    @Test
    fun `malformed JSON gets its error line and exit code 2`() {
        // The request is cut off after its first field, so it cannot be parsed as JSON.
        val answer = assistant("""{"command":"status",""")
        assertEquals(2, answer.exitCode)
        // toMap compares the whole reply, so any extra key in the error line also fails the test.
        assertEquals(mapOf("status" to "error", "code" to "INVALID_REQUEST_OR_STATE"), answer.line.toMap())
    }

    @Test
    fun `a request naming an account outside the support accounts gets its error line and exit code 2`() {
        assumeStandIn()
        // "nobody" is not one of the support accounts, so even a plain status request is refused.
        val answer = assistant(JSONObject().put("command", "status").put("account", "nobody"))
        assertEquals(2, answer.exitCode)
        assertEquals(mapOf("status" to "error", "code" to "ACCOUNT_NOT_ALLOWED"), answer.line.toMap())
    }

    @Test
    fun `the assistant reads a case and sends a signed reply that the customer receives`() {
        assumeStandIn()
        val support = supportSession()
        val customer = registerAccount("client").session
        // What SupportMain leaves in its home: the account's vault (with its binding) and its signature.
        val root = SupportPreferences(null, "", SupportPreferenceStore(File(source, "preferences.dpapi")), "user")
        SessionVault(root.node("support/accounts/support"), "support").saveSession(support)
        // true enables the signature. Its text is the suffix that the reply from prepare must end
        // with.
        SupportAccountStore(root.node("support/roster")).saveSettings(SupportAccount.SUPPORT, SupportAccountSettings(true, "— Служба поддержки"))
        // The customer opens a direct chat with the support user and writes one message with a
        // fresh clientId; the block returns the conversation for its id.
        val chat = withStandInClient { client ->
            client.directConversation(customer.token, support.user.id).also {
                client.sendMessage(customer.token, it.id, "Не приходит код", clientId = "case-${UUID.randomUUID()}")
            }
        }

        // status is expected to put the one requested account first, with both connected and
        // signatureEnabled true.
        val status = ok(JSONObject().put("command", "status").put("account", "support")).getJSONArray("accounts").getJSONObject(0)
        assertEquals(true to true, status.getBoolean("connected") to status.getBoolean("signatureEnabled"))
        val inbox = ok(JSONObject().put("command", "inbox").put("account", "support"))
            .getJSONArray("accounts").getJSONObject(0).getJSONArray("conversations")
        // supportSession reuses the same support account on later runs, so the inbox may also hold
        // older chats; the test only requires this chat to be among them.
        assertTrue((0 until inbox.length()).any { inbox.getJSONObject(it).getString("conversationId") == chat.id })

        val read = ok(JSONObject().put("command", "read").put("account", "support").put("conversationId", chat.id))
        assertTrue(read.getBoolean("canReply"))
        // The test expects the newest message last in the read page, and that message is the
        // customer's text.
        assertEquals("Не приходит код", read.getJSONArray("messages").let { it.getJSONObject(it.length() - 1).getString("text") })
        // The same requestId ties the later send to this prepared reply.
        val requestId = "reply-" + UUID.randomUUID()
        val prepared = ok(
            JSONObject().put("command", "prepare").put("requestId", requestId)
                .put("snapshotId", read.getString("snapshotId")).put("text", "Отправили код ещё раз"),
        )
        // The prepared text must start with the typed reply and end with the saved signature.
        assertTrue(prepared.getString("text").startsWith("Отправили код ещё раз") && prepared.getString("text").endsWith("— Служба поддержки"))
        val sent = ok(JSONObject().put("command", "send").put("requestId", requestId))
        assertEquals("sent", sent.getString("state"))

        // The message is read back on the customer's side and found by the id that send returned;
        // single fails if it appears zero times or more than once.
        val received = withStandInClient { client -> client.messagePage(customer.token, chat.id).messages }
            .single { it.id == sent.getString("messageId") }
        // The customer must see exactly the prepared text, signature included, from the support
        // user.
        assertEquals(prepared.getString("text") to support.user.id, received.text to received.sender.id)
    }
}
