package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import java.io.File
import java.util.UUID
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.awaitWorld
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController
import drabenor.windows.state.standInHome

/** The sponsored card of a conversation (job 37), in the program's own pane. */
class ModerationJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private fun Container.descendants(): List<Component> =
        components.flatMap { child -> listOf(child) + ((child as? Container)?.descendants() ?: emptyList()) }

    private inline fun <reified T : Component> Container.find(accept: (T) -> Boolean = { true }): List<T> =
        descendants().filterIsInstance<T>().filter(accept)

    private fun Container.texts(): List<String> =
        find<JLabel>().mapNotNull { it.text } + find<JTextComponent>().mapNotNull { it.text }

    private fun awaitUi(what: String, timeoutMillis: Long = 30_000, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!onEdt(check)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Two signed-in people; the first has a direct chat with the second open. */
    private fun twoPeople(block: (DesktopController, DesktopController, PalConversation) -> Unit) {
        val first = registerAccount("moda")
        val second = registerAccount("modb")
        TestVault().use { firstStore ->
            TestVault().use { secondStore ->
                signedInController(firstStore, first).use { one ->
                    signedInController(secondStore, second).use { two ->
                        one.startDirectConversation(second.session.user)
                        val chat = one.awaitSnapshot(what = "direct chat") { it.activeConversation?.otherUser?.id == second.userId }.activeConversation!!
                        block(one, two, chat)
                    }
                }
            }
        }
    }

    @Test
    fun `the open conversation's sponsored card shows, and its impression and click reach the ad source`() {
        val ads = File(standInHome(), "ads.json")
        val adId = "ad-${UUID.randomUUID()}"
        ads.writeText(JSONObject().put("ads", JSONArray().put(JSONObject().put("id", adId).put("campaignId", "spring").put("title", "Курсы английского")
            .put("description", "Первый урок бесплатно").put("ctaLabel", "Записаться").put("ctaUrl", "https://ads.example/english")
            .put("advertiser", "ООО «Лингва»").put("erid", "2VtzqwXYZ"))).toString())
        try {
            twoPeople { controller, _, chat ->
                val pane = onEdt { ConversationDetailPane(controller).apply { addNotify() } }
                onEdt { controller.addListener(pane::render) }.use {
                    awaitUi("the sponsored card") { pane.texts().containsAll(listOf("Курсы английского", "Реклама · ООО «Лингва» · erid: 2VtzqwXYZ")) }
                    onEdt { pane.find<JButton> { it.text == "Записаться" }.single().doClick() }
                    val events = awaitWorld("adEvents", "the click") { kept -> kept.keySet().any { kept.getJSONObject(it).let { e -> e.optString("adId") == adId && e.optString("type") == "click" } } }
                    assertEquals(
                        setOf("impression", "click"),
                        events.keySet().map(events::getJSONObject).filter { it.optString("adId") == adId && it.optString("conversationId") == chat.id }.map { it.optString("type") }.toSet(),
                    )
                    ads.delete()
                    controller.openConversation(chat)
                    awaitUi("no card once the source has none") { "Курсы английского" !in pane.texts() }
                }
            }
        } finally {
            ads.delete()
        }
    }
}
