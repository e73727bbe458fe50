/*
 * Shared helpers for the controller tests. They register real accounts, give each test its own
 * preferences-backed vault and wait on controller snapshots. registerAccount opens a short-lived
 * client over a fresh transport, confirms a random phone on the confirmation page and registers
 * with the returned proof. The other helpers build on awaitSnapshot, which polls the controller's
 * snapshot instead of taking callbacks. The home folder's server.json supplies the page port and
 * the server's pid.
 */
package drabenor.windows.state

import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import javax.net.ssl.HttpsURLConnection
import kotlin.test.assertNotNull
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeTrue

import drabenor.windows.data.DesktopTransport
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.SessionVault
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

/**
 * Test accounts in the stand-in's world (stubs/standin, reached through DesktopTransport as the
 * program reaches it). A new account is registered the way a person does it: the phone is
 * confirmed on the stand-in's confirmation page, then the program's client registers with the proof.
 */
internal data class TestAccount(val handle: String, val password: String, val session: PalSession, val phone: String = "") {
    /**
     * Derived from the session on every read, so it always matches the signed-in user.
     */
    val userId: String get() = session.user.id
}

/**
 * These tests run against the stand-in; the build passes its location as
 * -Ddrabenor.transport.executable (see stubs/standin/README.md).
 */
internal fun assumeStandIn() {
    // A JUnit assumption: when the property is missing or does not name a file, the test is
    // reported as skipped instead of failing.
    assumeTrue(
        System.getProperty("drabenor.transport.executable")?.let { java.io.File(it).isFile } == true,
        "stand-in transport not configured (-Ddrabenor.transport.executable)",
    )
}

internal fun <T> withStandInClient(block: suspend (DrabeNorApiClient) -> T): T {
    val transport = DesktopTransport()
    try {
        // start gets an empty callback, and runBlocking waits until the connection is up.
        val connection = runBlocking { transport.start { } }
        // use closes the client, and the finally block closes the transport, even when block
        // throws.
        return DrabeNorApiClient(connection).use { client -> runBlocking { block(client) } }
    } finally {
        transport.close()
    }
}

internal fun registerAccount(prefix: String): TestAccount = withStandInClient { client ->
    val suffix = UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(10)
    val handle = "$prefix$suffix"
    val password = "pass-$suffix"
    // The same seven-digit range as in the session test, 1,000,000 to 9,999,998, follows +7900.
    val phone = "+7900" + (1_000_000 + (Math.random() * 8_999_999).toLong())
    val challenge = client.startPhoneProviderVerification("vk", phone)
    confirmOnPhonePage(assertNotNull(challenge.actionUrl))
    // The proof exists only after the page was confirmed; otherwise fail aborts the test.
    val proof = client.phoneProviderVerificationStatus(challenge.id).confirmation?.verificationToken
        ?: fail("phone not confirmed")
    // The handle is also passed as the display name.
    TestAccount(handle, password, client.register(handle, handle, password, gender = "female", verificationProof = proof), phone)
}

/** The person confirms the number on the provider's page (the stand-in's confirmation page). */
internal fun confirmOnPhonePage(actionUrl: String) {
    // The cast only works for https URLs.
    val page = URI(actionUrl).toURL().openConnection() as HttpsURLConnection
    page.requestMethod = "POST"
    page.doOutput = true
    // Closing the output stream sends an empty POST body; reading responseCode gets the answer.
    page.outputStream.close()
    // Redirects pass as well as success, since the range covers 3xx.
    check(page.responseCode in 200..399) { "phone page answered ${page.responseCode}" }
}

/** A vault of its own per test (the SupportMain form), removed afterwards. */
internal class TestVault : AutoCloseable {
    /**
     * A random node under drabenor-tests keeps tests from seeing each other's sessions.
     */
    private val node: Preferences = Preferences.userRoot().node("drabenor-tests/${UUID.randomUUID()}")
    fun vault(): SessionVault = SessionVault(node)
    override fun close() {
        // Removing the node deletes everything the vault stored.
        node.removeNode()
    }
}

/**
 * Checks the latest snapshot every 50 ms until accept holds or 60 s pass, and returns the first
 * match. A predicate may ignore the snapshot and test a variable set by a callback.
 */
internal fun DesktopController.awaitSnapshot(timeoutMillis: Long = 60_000, what: String = "state", accept: (DesktopSnapshot) -> Boolean): DesktopSnapshot {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
        snapshot.takeIf(accept)?.let { return it }
        Thread.sleep(50)
    }
    // fail throws, so the function never returns without a snapshot; the message lists session,
    // error and transport state.
    fail("timed out waiting for $what; last snapshot: session=${snapshot.session?.user?.handle} error=${snapshot.errorMessage} transport=${snapshot.transportState}")
}

internal fun startedController(vault: SessionVault): DesktopController =
    DesktopController(vault = vault).apply {
        start()
        // Callers get the controller only after it has finished initializing.
        awaitSnapshot(what = "startup") { !it.initializing }
    }

internal fun signedInController(store: TestVault, account: TestAccount): DesktopController =
    startedController(store.vault()).apply {
        login(account.handle, account.password)
        // A sign-in counts only when the session belongs to this account and the live connection
        // is up.
        awaitSnapshot(what = "sign-in of ${account.handle}") { it.session?.user?.id == account.userId && it.liveConnected }
    }

/** One person signed in, in a vault of their own: [block] gets the account and its controller. */
internal fun signedInAlone(prefix: String, block: (TestAccount, DesktopController) -> Unit) {
    val account = registerAccount(prefix)
    TestVault().use { store -> signedInController(store, account).use { block(account, it) } }
}

/** Two people signed in at once, each in a vault of their own: [block] gets each account with its controller. */
internal fun signedInTogether(first: String, second: String, block: (TestAccount, DesktopController, TestAccount, DesktopController) -> Unit) {
    val a = registerAccount(first)
    val b = registerAccount(second)
    TestVault().use { aStore ->
        TestVault().use { bStore ->
            signedInController(aStore, a).use { one -> signedInController(bStore, b).use { two -> block(a, one, b, two) } }
        }
    }
}

/**
 * DRABENOR_STANDIN_HOME wins when it is set and not blank; otherwise the folder is
 * .drabenor-standin in the user's home.
 */
internal fun standInHome(): java.io.File =
    java.io.File(System.getenv("DRABENOR_STANDIN_HOME")?.takeIf(String::isNotBlank) ?: java.io.File(System.getProperty("user.home"), ".drabenor-standin").path)

/** The latest code "e-mailed" to [address], read from the stand-in's mailbox page as a person would. */
internal fun standInMailCode(address: String): String {
    val port = org.json.JSONObject(java.io.File(standInHome(), "server.json").readText()).getInt("pagePort")
    // Port 443 is left out of the URL; any other page port is written explicitly.
    val url = if (port == 443) "https://localhost/standin/email/$address" else "https://localhost:$port/standin/email/$address"
    val page = (URI(url).toURL().openConnection() as HttpsURLConnection).inputStream.use { String(it.readAllBytes()) }
    // The first <code> element holding digits is returned; a page without one fails the test.
    return Regex("<code>([0-9]+)</code>").find(page)?.groupValues?.get(1) ?: fail("no letter for $address")
}

/** Ends the stand-in's server process (its pid is in server.json of the state dir); the next transport start brings it back. */
internal fun stopStandInServer() {
    val pid = org.json.JSONObject(java.io.File(standInHome(), "server.json").readText()).getLong("pid")
    // orElseThrow throws if no process has that pid.
    val server = ProcessHandle.of(pid).orElseThrow()
    server.destroy()
    // Waits up to ten seconds for the process to end; get throws on timeout.
    server.onExit().get(10, java.util.concurrent.TimeUnit.SECONDS)
}

/** Opens the direct chat with [other]. */
internal fun DesktopController.directWith(other: TestAccount): PalConversation {
    var opened = false
    startDirectConversation(other.session.user) { opened = true }
    // The callback must have fired and the active conversation must be with other before the chat
    // is returned.
    return awaitSnapshot(what = "direct chat") { opened && it.activeConversation?.otherUser?.id == other.userId }.activeConversation!!
}

/** Sends [text] to [chat] and waits until the server has it. */
internal fun DesktopController.sent(text: String, chat: PalConversation): PalMessage {
    sendMessage(text, targetConversation = chat)
    // A message counts as delivered when its id lacks the local: prefix and its delivery state is
    // sent.
    return awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text == text && !it.id.startsWith("local:") && it.localDeliveryState == "sent" } }
        .messages.first { it.text == text }
}

/** The other side opens the chat and sees [message]. */
internal fun DesktopController.opened(chat: PalConversation, message: PalMessage): PalMessage {
    val listed = awaitSnapshot(what = "chat listed") { s -> s.conversations.any { it.id == chat.id } }
    // The chat is opened from the listed copy, which the wait above guarantees is present.
    openConversation(listed.conversations.first { it.id == chat.id })
    return awaitSnapshot(what = "history") { s -> s.messages.any { it.id == message.id } }.messages.first { it.id == message.id }
}

/** Creates a [kind] conversation titled [title] and waits until it is the open one. */
internal fun DesktopController.create(kind: String, title: String, members: List<PalUser> = emptyList(), handle: String = ""): PalConversation {
    var created = false
    // The description is passed empty.
    createConversation(kind, title, "", members, handle) { ok, _ -> created = ok }
    return awaitSnapshot(what = "$title created") { created && it.activeConversation?.title == title }.activeConversation!!
}

/** The answer of the controller's Ark bridge to [method] [path]; an error fails the test. */
internal fun DesktopController.ark(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
    val answer = CompletableFuture<Pair<JSONObject?, String?>>()
    arkObject(path, method, body) { value, error -> answer.complete(value to error) }
    // Blocks the calling thread for up to 30 seconds, and get throws on timeout; an answer without
    // a value fails the test with the method, path and error.
    return answer.get(30, TimeUnit.SECONDS).let { (value, error) -> value ?: fail("$method $path: $error") }
}
