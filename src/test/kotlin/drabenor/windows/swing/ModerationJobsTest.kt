package drabenor.windows.swing

import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.io.File
import java.net.URI
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeFalse

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.awaitWorld
import drabenor.windows.state.directWith
import drabenor.windows.state.signedInTogether
import drabenor.windows.state.standInHome

/** The sponsored card of a conversation (job 37) and moderation decisions with appeals (job 35), in the program's own panes. */
class ModerationJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * Collects the non-null texts of labels and then of text components under the container.
     * Button captions are not included, so buttons are looked up with find<JButton> instead.
     */
    private fun Container.texts(): List<String> =
        find<JLabel>().mapNotNull { it.text } + find<JTextComponent>().mapNotNull { it.text }

    /** Two signed-in people; the first has a direct chat with the second open. */
    private fun twoPeople(block: (DesktopController, DesktopController, PalConversation) -> Unit) =
        signedInTogether("moda", "modb") { _, one, second, two -> block(one, two, one.directWith(second)) }

    private fun standInPage(path: String, form: String? = null): String {
        val port = JSONObject(File(standInHome(), "server.json").readText()).getInt("pagePort")
        val page = URI(if (port == 443) "https://localhost$path" else "https://localhost:$port$path").toURL().openConnection() as HttpsURLConnection
        if (form != null) {
            page.requestMethod = "POST"
            page.doOutput = true
            page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            page.outputStream.use { it.write(form.toByteArray()) }
        }
        // Reading the input stream sends the request and throws an IOException on an error status,
        // so a refused request fails the test here.
        return page.inputStream.use { String(it.readAllBytes()) }
    }

    @Test
    fun `the open conversation's sponsored card shows, and its impression and click reach the ad source`() {
        // Writes one ad into ads.json. The random adId tells this run's events apart from earlier
        // ones, and the finally block deletes the file even if the test fails.
        val ads = File(standInHome(), "ads.json")
        val adId = "ad-${UUID.randomUUID()}"
        ads.writeText(JSONObject().put("ads", JSONArray().put(JSONObject().put("id", adId).put("campaignId", "spring").put("title", "Курсы английского")
            .put("description", "Первый урок бесплатно").put("ctaLabel", "Записаться").put("ctaUrl", "https://ads.example/english")
            .put("advertiser", "ООО «Лингва»").put("erid", "2VtzqwXYZ"))).toString())
        try {
            twoPeople { controller, _, chat ->
                val pane = onEdt { ConversationDetailPane(controller).apply { addNotify() } }
                // The value returned by addListener is closed when this block ends, so the pane
                // stops being re-rendered from controller snapshots once the test is done.
                onEdt { controller.addListener(pane::render) }.use {
                    // The card's label joins a fixed word, the advertiser and the erid with middle
                    // dots; both that label and the title must be present.
                    awaitUi("the sponsored card") { pane.texts().containsAll(listOf("Курсы английского", "Реклама · ООО «Лингва» · erid: 2VtzqwXYZ")) }
                    onEdt { pane.find<JButton> { it.text == "Записаться" }.single().doClick() }
                    // Waits until the kept adEvents hold a click for this ad, then returns the
                    // whole record.
                    val events = awaitWorld("adEvents", "the click") { kept -> kept.keySet().any { kept.getJSONObject(it).let { e -> e.optString("adId") == adId && e.optString("type") == "click" } } }
                    // Only events for this ad and this conversation count. Types are gathered into
                    // a set, so repeated impressions still compare equal to one impression and one
                    // click.
                    assertEquals(
                        setOf("impression", "click"),
                        events.keySet().map(events::getJSONObject).filter { it.optString("adId") == adId && it.optString("conversationId") == chat.id }.map { it.optString("type") }.toSet(),
                    )
                    // With the file gone, reopening the conversation must make the card disappear
                    // from the pane.
                    ads.delete()
                    controller.openConversation(chat)
                    awaitUi("no card once the source has none") { "Курсы английского" !in pane.texts() }
                }
            }
        } finally {
            ads.delete()
        }
    }

    @Test
    fun `a report decided on the moderators' page shows in the author's window, and an appeal against it is filed and listed`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        twoPeople { author, reader, chat ->
            val text = "Заработок без вложений, пиши в личку ${UUID.randomUUID().toString().take(6)}"
            author.sendMessage(text, targetConversation = chat)
            // Waits for a server-assigned id, not a local: one, with the message marked sent; the
            // report target below needs that server id.
            val message: PalMessage = author.awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text == text && it.localDeliveryState == "sent" && !it.id.startsWith("local:") } }
                .messages.first { it.text == text && !it.id.startsWith("local:") }
            val workspace = onEdt { ArkServicesWorkspace(author, ArkWorkspacePage.MODERATION, onClose = {}, embedded = true) }
            try {
                awaitUi("no decisions yet") { "Решений нет" in workspace.texts() }
                reader.reportContent("message", "${chat.id}/${message.id}", "spam", "Навязчивая реклама")
                reader.awaitSnapshot(what = "report sent") { it.noticeMessage == "Жалоба отправлена" }
                val reportId = awaitWorld("reports", "the report") { kept -> kept.keySet().any { kept.getJSONObject(it).optString("targetId") == "${chat.id}/${message.id}" } }
                    .let { kept -> kept.keySet().single { kept.getJSONObject(it).optString("targetId") == "${chat.id}/${message.id}" } }
                assertTrue("/standin/moderation/$reportId" in standInPage("/standin/moderation"))
                // Posting status=actioned with a URL-encoded note decides the report, and the
                // response page must confirm the decision.
                assertTrue("Решение принято" in standInPage("/standin/moderation/$reportId", "status=actioned&note=" + java.net.URLEncoder.encode("Реклама в личных сообщениях запрещена", Charsets.UTF_8)))

                // The decision reaches the author live, and the open page shows it.
                awaitUi("the decision") { workspace.texts().let { "Решение модерации" in it && "Реклама в личных сообщениях запрещена" in it } }
                // Queued with invokeLater rather than onEdt, so the test thread is not held on the
                // click while the appeal dialog opens. The dialog is then found among the showing
                // windows by its title.
                SwingUtilities.invokeLater { workspace.find<JButton> { it.text == "Обжаловать решение" }.single().doClick() }
                awaitUi("the appeal dialog") { Window.getWindows().any { it.isShowing && it is JDialog && it.title == "Обжаловать решение" } }
                onEdt {
                    val dialog = Window.getWindows().single { it.isShowing && it is JDialog && it.title == "Обжаловать решение" } as JDialog
                    dialog.find<JTextArea> { it.isEditable }.single().text = "Я отправил это знакомому по его просьбе"
                    dialog.find<JButton> { it.text == "Отправить обращение" }.single().doClick()
                }
                // The texts are joined into one string so the status is matched inside a longer
                // text, not only as a whole label.
                awaitUi("the appeal listed") { "Обращение ожидает проверки" in workspace.texts().joinToString("\n") }
                // Once an appeal is pending, the workspace no longer offers the appeal button.
                assertTrue(onEdt { workspace.find<JButton> { it.text == "Обжаловать решение" }.isEmpty() })
            } finally {
                onEdt {
                    // Any dialog still showing, such as an appeal dialog left open by a failed
                    // step, is disposed before the workspace is closed.
                    Window.getWindows().filter { it is JDialog && it.isShowing }.forEach(Window::dispose)
                    workspace.close()
                }
            }
        }
    }
}
