/*
 * Checks how SupportWorkspace moves a case between statuses as new snapshots come from a live
 * controller. Each test writes to its own randomly named preferences node, which holds both the
 * support vault and the case store and is removed afterwards. customerWrites sends a message,
 * waits until the controller's snapshot shows it as the chat's last message, and only then passes
 * that snapshot to update. Every check therefore sees the workspace after the new message.
 */
package drabenor.windows.support

import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import drabenor.windows.data.SessionVault
import drabenor.windows.state.DesktopSnapshot
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.registerAccount
import drabenor.windows.state.startedController
import drabenor.windows.state.withStandInClient

/**
 * The support desk's case rules as SupportFrame joins them: each snapshot of the @support
 * controller goes to the workspace, whose case states live in the desk's case store.
 */
class SupportWorkspaceTest {
    /**
     * A random node name keeps runs apart; removeNode in cleanUp deletes the node together with
     * its children.
     */
    private val node: Preferences = Preferences.userRoot().node("drabenor-tests/${UUID.randomUUID()}")

    @BeforeTest
    fun standIn() = assumeStandIn()

    @AfterTest
    fun cleanUp() = node.removeNode()

    @Test
    fun `an approval goes stale when the customer writes again, and a resolved case reopens`() {
        supportSession()
        val customer = registerAccount("client").session
        // use closes the controller when the block ends, even when an assertion throws.
        startedController(SessionVault(node.node("accounts/support"), "support")).use { controller ->
            controller.login("support", SUPPORT_PASSWORD)
            // The support user's id comes from the first snapshot that has a session, so the
            // customer opens the chat with the account that just signed in.
            val chat = withStandInClient { it.directConversation(customer.token, controller.awaitSnapshot { s -> s.session != null }.session!!.user.id) }
            val workspace = SupportWorkspace(SupportCaseStore(node.node("cases")))
            fun customerWrites(text: String): DesktopSnapshot {
                withStandInClient { it.sendMessage(customer.token, chat.id, text, clientId = "case-${UUID.randomUUID()}") }
                return controller.awaitSnapshot(what = text) { s -> s.conversations.any { it.id == chat.id && it.lastMessage?.text == text } }
                    .also { workspace.update(SupportAccount.SUPPORT, it) }
            }
            // single fails if the workspace holds no case or several cases for this chat.
            fun case() = workspace.cases().single { it.key.conversationId == chat.id }

            customerWrites("Верните деньги за тариф")
            assertEquals(SupportCaseStatus.NEW, case().state.status)
            workspace.requestApproval(case().key, "Возврат решает владелец", "Вернуть оплату")
            // Right after the request, the approval still matches the case's latest message.
            assertTrue(workspace.approvalIsCurrent(workspace.approvals().single()))

            customerWrites("Уже неделю жду")
            // A newer customer message makes the approval stale, and deciding a stale approval is
            // refused with IllegalArgumentException.
            assertFalse(workspace.approvalIsCurrent(case()))
            assertFailsWith<IllegalArgumentException> {
                workspace.decideApproval(case().key, case().state.approval!!.id, SupportDecision.APPROVED)
            }

            // A resolved case goes back to NEW on the next customer message, and its note is kept.
            workspace.updateCase(case().key, SupportCaseStatus.RESOLVED, "Вернули оплату")
            customerWrites("Спасибо, а ещё вопрос")
            assertEquals(SupportCaseStatus.NEW to "Вернули оплату", case().state.status to case().state.note)
        }
    }
}
