/*
 * Exercises one feature at a time through the controller and freestanding panels against a running
 * test server. The features are the trend feed refresh, store search and product listing, a poll
 * inside a blog material, a bot's consent-gated chat and menu, and a tariff payment refusal. Data
 * is seeded over HTTP with ark, or by writing the server's bots.json file. The UI or the
 * controller is then driven on the Swing event thread and polled until the expected texts or
 * snapshot appear. Helpers turn callback requests into blocking calls and search component trees
 * for texts and buttons.
 */
package drabenor.windows.swing

import java.awt.Container
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.parseBlog
import drabenor.windows.model.PalBot
import drabenor.windows.model.PalConversation
import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TariffSelection
import drabenor.windows.state.TestAccount
import drabenor.windows.state.ark
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.signedInAlone
import drabenor.windows.state.signedInTogether

/** Trends, stores, blog materials, bots and tariffs as the window drives them, against the stand-in. */
class TrendsStoresBotsJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    private fun together(block: (TestAccount, DesktopController, TestAccount, DesktopController) -> Unit) = signedInTogether("tsba", "tsbb", block)

    /**
     * Turns communityRequest's callback into a blocking call. The callback completes a future with
     * the pair of value and error, and get waits at most 30 seconds, throwing TimeoutException
     * after that. A failed request leaves first as null, which several tests assert on.
     */
    private fun <T> DesktopController.community(request: suspend (drabenor.windows.data.DrabeNorApiClient, String) -> T): Pair<T?, String?> {
        val answer = CompletableFuture<Pair<T?, String?>>()
        communityRequest<T>({ value, error -> answer.complete(value to error) }, request)
        return answer.get(30, TimeUnit.SECONDS)
    }

    /**
     * Reads both label and button texts, depth first, because poll options and bot menus show
     * their choices as buttons.
     */
    private fun texts(container: Container): List<String> = container.components.flatMap { child ->
        listOfNotNull((child as? JLabel)?.text, (child as? AbstractButton)?.text) + ((child as? Container)?.let(::texts) ?: emptyList())
    }

    /**
     * Reads the texts on the event thread every 100 ms for up to 30 seconds and returns the first
     * list that accept takes. On timeout, the failure message lists what was shown.
     */
    private fun awaitTexts(container: Container, what: String, accept: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            onEdt { texts(container) }.takeIf(accept)?.let { return it }
            Thread.sleep(100)
        }
        fail("timed out waiting for $what; shown: ${onEdt { texts(container) }}")
    }

    /**
     * Searches depth first for the first button whose text matches exactly. A nested search that
     * finds nothing throws, and runCatching turns that into null so later siblings are still
     * searched; only the outermost call reports the failure.
     */
    private fun button(container: Container, text: String): AbstractButton =
        container.components.firstNotNullOfOrNull { child -> (child as? AbstractButton)?.takeIf { it.text == text } ?: (child as? Container)?.let { runCatching { button(it, text) }.getOrNull() } }
            ?: fail("no button $text")

    /**
     * Uses DRABENOR_STANDIN_HOME when it is set and not blank, and otherwise the .drabenor-standin
     * folder in the user's home.
     */
    private fun standInHome(): File = File(System.getenv("DRABENOR_STANDIN_HOME")?.takeIf(String::isNotBlank) ?: File(System.getProperty("user.home"), ".drabenor-standin").path)

    @Test
    fun `the trends feed of the Тренды tabs loads`() = signedInAlone("trnd") { _, controller ->
        val feed = controller.paidTrendFeed
        SwingUtilities.invokeAndWait { feed.refresh(true) }
        // awaitSnapshot serves here only as a wait loop: its predicate ignores the snapshot and
        // asks the feed, on the event thread, whether it is still busy.
        controller.awaitSnapshot(what = "trends feed") { onEdt { !feed.snapshot().busy } }
        assertFalse(onEdt { feed.snapshot().failed }, "Не удалось загрузить тренды")
    }

    @Test
    fun `a store made later is found by the search field and shown on return, and its product can be ordered`() = together { _, seller, _, buyer ->
        buyer.selectDestination(RootDestination.STORES)
        // A random six-letter suffix makes the word unique to this run, so the search can match
        // only this store.
        val word = "Лавка" + UUID.randomUUID().toString().filter(Char::isLetter).take(6)
        val store = seller.ark("/api/v1/me/store", "PUT", ArkServiceRequests.storeUpdateBody("$word у моста", "Сыры", null, null, "", "", JSONArray(), null, null, "#FFF4E0", null))
        seller.ark("/api/v1/me/store/products", "POST", JSONObject().put("name", "Гауда").put("price", "500").put("unit", "шт.").put("inStock", true))
        val storeId = store.getInt("id")

        // A separate list pane for the buyer, with no-op callbacks, renders the current snapshot;
        // typing into its search field is what drives the buyer's store query.
        val pane = onEdt { ExploreListPane(buyer, {}, {}, {}, { _, _ -> }).apply { render(buyer.snapshot, "") } }
        // Walks the tree one level at a time until a level holds no containers, then picks the
        // text field whose placeholder client property is the store search prompt.
        val search = onEdt { generateSequence(listOf<Container>(pane)) { level -> level.flatMap { it.components.filterIsInstance<Container>() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<JTextComponent>().first { it.getClientProperty("JTextField.placeholderText") == "Найти магазин" } }
        onEdt { search.text = word }
        buyer.awaitSnapshot(what = "store found by the search") { s -> s.stores.any { it.id == storeId } }
        // "Найти магазин" finds by a store's name and description, as the list filters: a product's name finds no store.
        onEdt { search.text = "Гауда" }
        // The wait needs the store to be absent, so a result that still lists it times the test
        // out.
        buyer.awaitSnapshot(what = "no store by a product's name") { s -> s.stores.none { it.id == storeId } }
        // Clearing the field lifts the filter before the rename.
        onEdt { search.text = "" }

        // After the rename, the buyer leaves for chats and comes back. The wait requires the new
        // name, which shows that the list is read again on return.
        seller.ark("/api/v1/me/store", "PUT", JSONObject().put("name", "$word за мостом"))
        buyer.selectDestination(RootDestination.CHATS)
        buyer.selectDestination(RootDestination.STORES)
        buyer.awaitSnapshot(what = "store list read again") { s -> s.stores.any { it.id == storeId && it.name == "$word за мостом" } }

        buyer.loadStoreDetail(storeId)
        // The wait is for a non-empty product list, which appears after loadStoreDetail, and
        // single then requires exactly the one product added above.
        val product = buyer.awaitSnapshot(what = "products") { s -> s.stores.any { it.id == storeId && it.products.isNotEmpty() } }
            .stores.first { it.id == storeId }.products.single()
        assertTrue(product.reservable, "Недоступно")
    }

    @Test
    fun `a reader votes in a material's poll, its comments open and Открыть чат opens the blog's one discussion`() = together { author, a, _, b ->
        val handle = author.handle.lowercase()
        // Creates a personal blog under the author's lower-cased handle, then a public poll
        // material with two options and comments allowed, and publishes it.
        a.ark("/api/v1/blogs", "POST", JSONObject().put("squadMode", false).put("creationId", UUID.randomUUID().toString())
            .put("handle", handle).put("title", "Опросы недели").put("kind", "personal").put("links", JSONArray()))
        val material = a.ark("/api/v1/blogs/me/materials", "POST", JSONObject().put("clientId", UUID.randomUUID().toString())
            .put("materialType", "poll").put("title", "Что выбрать?").put("allowComments", true).put("visibility", "public")
            .put("metadata", JSONObject().put("question", "Что выбрать?").put("options", JSONArray().put("Alpha").put("Beta"))))
            .getJSONObject("material")
        a.ark("/api/v1/blogs/me/materials/${material.getString("id")}/publish", "POST", JSONObject())
        // The reader fetches the blog and the published material through their public paths, so
        // the viewer sees what the reader would see.
        val blog = parseBlog(b.ark("/api/v1/blogs/$handle").getJSONObject("blog"))
        val published = b.ark("/api/v1/blog-materials/${material.getString("id")}").getJSONObject("material")
        // The discussion is recognised by its title, a fixed prefix followed by the blog title.
        // The destination is then switched to blogs, so the later return to chats can only come
        // from the button.
        b.openBlogDiscussion(blog)
        val discussion = b.awaitSnapshot(what = "the blog's discussion") { it.activeConversation?.title == "Обсуждение: Опросы недели" }.activeConversation!!
        b.selectDestination(RootDestination.BLOGS)

        // The reader view is built on the event thread inside its own visible frame. The finally
        // block disposes that frame through the host's window ancestor even when a wait fails.
        val host = onEdt {
            val host = WorkspaceReaderHost(JPanel())
            JFrame().apply { contentPane.add(host); setSize(900, 800); isVisible = true }
            showPublicBlogMaterialReader(host, b, blog, published) {}
            host
        }
        try {
            // Poll buttons read "option · count". After the click, the chosen option gains a check
            // mark and its count goes from 0 to 1, and the total line must read 1.
            awaitTexts(host, "comments") { it.contains("Комментариев: 0") }
            onEdt { button(host, "Beta · 0").doClick() }
            val shown = awaitTexts(host, "vote counted") { it.contains("✓ Beta · 1") }
            assertTrue("Голосов: 1" in shown, shown.toString())
            onEdt { button(host, "Открыть чат").doClick() }
            // The button must switch the controller to chats with the same discussion conversation
            // that was opened earlier.
            b.awaitSnapshot(what = "the blog's discussion in the main window") { it.destination == RootDestination.CHATS && it.activeConversation?.id == discussion.id }
        } finally {
            onEdt { SwingUtilities.getWindowAncestor(host).dispose() }
        }
    }

    @Test
    fun `a bot declared on the stand-in is found, opened after consent, its menu answers and the consent is revoked`() = signedInAlone("botu") { account, controller ->
        val handle = "bot" + UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(10).lowercase()
        // Adds the bot to the declared-bots file, keeping any bots already listed, with this
        // account as a subscriber. Screen start has a city input and a button, Узнать, whose reply
        // is "Завтра ясно" and which leads to screen done; done's button leads back to start.
        val file = File(standInHome(), "bots.json")
        val declared = if (file.isFile) JSONObject(file.readText()) else JSONObject().put("bots", JSONArray())
        declared.getJSONArray("bots").put(JSONObject().put("handle", handle).put("displayName", "Погодник").put("description", "Погода на завтра")
            .put("priceMinor", 19900).put("periodDays", 30).put("subscribers", JSONArray().put(account.handle))
            .put("ai", JSONObject().put("provider", "Стенд").put("model", "rules").put("revision", "r1").put("dataNotice", "Запросы видит владелец бота"))
            .put("screens", JSONArray().put(JSONObject().put("id", "start").put("title", "Где вы?").put("input", JSONObject().put("placeholder", "Город").put("maxLength", 40))
                .put("buttons", JSONArray().put(JSONObject().put("id", "ask").put("title", "Узнать").put("reply", "Завтра ясно").put("next", "done"))))
                .put(JSONObject().put("id", "done").put("title", "Готово").put("buttons", JSONArray().put(JSONObject().put("id", "again").put("title", "Ещё раз").put("next", "start"))))))
        file.writeText(declared.toString())

        // The handle search must give exactly one bot; a failed request yields an empty list,
        // which then fails through singleOrNull.
        val found = controller.community { api, token -> api.botsPage(token, handle, 0) }.first?.items.orEmpty()
        val bot: PalBot = found.singleOrNull() ?: fail("bot not listed: $found")
        // Checks the display name, that the account is subscribed, and that AI consent is not yet
        // accepted.
        assertEquals(Triple("Погодник", true, false), Triple(bot.user.displayName, bot.subscribed, bot.ai?.accepted))
        // Asking for the chat with no revision must give nothing; asking with the declared
        // revision r1 opens it.
        assertTrue(controller.community { api, token -> api.botConversation(token, bot.id, null) }.first == null, "opened without consent")
        val chat: PalConversation = controller.community { api, token -> api.botConversation(token, bot.id, "r1") }.first ?: fail("chat not opened")
        controller.openConversation(chat)
        controller.awaitSnapshot(what = "bot chat open") { it.activeConversation?.id == chat.id }

        // Fed the current snapshot, the menu panel shows the start screen's buttons. The click
        // must move the panel to its next view and deliver the button's reply as a message in the
        // chat.
        val menu = onEdt { BotFlowPanel(controller).apply { update(controller.snapshot) } }
        awaitTexts(menu, "bot menu") { "Узнать" in it }
        onEdt { button(menu, "Узнать").doClick() }
        awaitTexts(menu, "next screen") { "Меню бота" in it }
        controller.awaitSnapshot(what = "bot's reply") { s -> s.activeConversation?.id == chat.id && s.messages.any { it.text == "Завтра ясно" } }

        // Revoking must succeed, and afterwards the bot's details must report consent as not
        // accepted.
        assertTrue(controller.community { api, token -> api.revokeBotConsent(token, bot.id) }.first != null)
        assertEquals(false, controller.community { api, token -> api.botDetails(token, bot.id) }.first?.ai?.accepted)
    }

    @Test
    fun `paying a tariff with an empty e-mail names the e-mail`() = signedInAlone("tarf") { _, controller ->
        val checkout = controller.tariffCheckout() ?: fail("no checkout")
        // load and then prepare run in order and finish before the panel is built, so the panel
        // opens with the premium monthly selection ready.
        runBlocking {
            checkout.load()
            checkout.prepare(TariffSelection("premium_monthly"))
        }
        val panel = onEdt { TariffPanel(checkout, false, {}, { false }, null) }
        // No e-mail is entered anywhere, so the click must end with the panel asking to check the
        // receipt e-mail.
        onEdt { button(panel, "Перейти к оплате").doClick() }
        awaitTexts(panel, "payment refused") { "Проверьте почту для чека" in it }
        onEdt { panel.close() }
    }
}
