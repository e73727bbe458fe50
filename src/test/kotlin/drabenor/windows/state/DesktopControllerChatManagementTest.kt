/*
 * Runs two signed-in DesktopController instances, one per person, through chat moderation flows,
 * and checks each result in the other person's snapshot and, where it can, on the server. Each
 * test gets its pair from signedInTogether through twoPeople and acts through one controller. It
 * then blocks in awaitSnapshot until a snapshot condition holds, so later steps act only on state
 * that has already been confirmed. Server-side reads go through the request helper, which turns
 * communityRequest callbacks into a plain return value, or through withStandInClient with the
 * first person's session token.
 */
package drabenor.windows.state

import javax.swing.JLabel
import javax.swing.JTextPane
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import drabenor.windows.data.MessageDiscussion
import drabenor.windows.data.conversationActions
import drabenor.windows.data.groupPermissionsBody
import drabenor.windows.data.managedMembers
import drabenor.windows.data.memberPermissions
import drabenor.windows.data.saveInviteLink
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationActionPage
import drabenor.windows.model.PalGlobalSearchState
import drabenor.windows.model.PalManagedInviteLink
import drabenor.windows.model.PalManagedMemberPage
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.invitationOptions
import drabenor.windows.model.parseGroupSendPermissions
import drabenor.windows.model.parsePalConversationInvitation
import drabenor.windows.swing.ConversationDetailPane
import drabenor.windows.swing.awaitUi
import drabenor.windows.swing.find
import drabenor.windows.swing.onEdt

/** Blocking, permissions, join requests, guests and channel discussions, through two controllers (two people), against the stand-in. */
class DesktopControllerChatManagementTest {
    /**
     * Runs assumeStandIn before every test in this class.
     */
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * Reorders signedInTogether's arguments into first controller, second controller and second
     * account, and drops the first account, which these tests never use.
     */
    private fun twoPeople(a: String, b: String, block: (DesktopController, DesktopController, TestAccount) -> Unit) =
        signedInTogether(a, b) { _, one, second, other -> block(one, other, second) }

    /**
     * Turns communityRequest's callback into a blocking call. The callback stores either the value
     * or the error, and awaitSnapshot on this controller waits until one of them is set. A missing
     * value then becomes an AssertionError that carries the what label and the server's error
     * text.
     */
    private fun <T> DesktopController.request(what: String, call: suspend (drabenor.windows.data.DrabeNorApiClient, String) -> T): T {
        var result: T? = null
        var failure: String? = null
        communityRequest({ value: T?, error -> result = value; failure = error }) { api, token -> call(api, token) }
        awaitSnapshot(what = what) { result != null || failure != null }
        return result ?: throw AssertionError("$what: $failure")
    }

    @Test
    fun `a blocked direct chat stays blocked on the server and the other person sees it`() = signedInTogether("lida", "oleg") { anna, first, boris, second ->
        val direct = first.directWith(boris)
        second.directWith(anna)
        // The pane is built on the EDT and given addNotify, so it is displayable and renders
        // without being placed in a window.
        val pane = onEdt { ConversationDetailPane(second).apply { addNotify() } }
        // The listener registration is closed by use when the checks finish, so it lasts only for
        // this block.
        onEdt { second.addListener(pane::render) }.use {
            first.setConversationBlocked(direct, true)
            // Both flags must hold for the same direct chat; blockedByPeer shows that the block
            // came from the other person, not from this side.
            second.awaitSnapshot(what = "blocked by the other") { s -> s.conversations.any { it.id == direct.id && it.blocked && it.blockedByPeer } }
            // The other person's composer says so and takes no text.
            awaitUi("the other's composer closed") {
                pane.find<JLabel> { it.text == "Чат заблокирован" && it.isVisible }.isNotEmpty() &&
                    pane.find<JTextPane> { it.name == "conversationComposer" && !it.isEditable }.isNotEmpty()
            }
        }
        // The server itself, not only the first controller's snapshot, must record the block as
        // the first person's own.
        assertTrue(withStandInClient { it.conversation(first.snapshot.session!!.token, direct.id).blockedByMe })
        // Blocking must not leave an error in the blocker's state.
        assertEquals(null, first.snapshot.errorMessage)
    }

    @Test
    fun `slow mode set under Разрешения reaches the members and shows in the recent actions`() = twoPeople("rita", "stas") { first, second, boris ->
        val group = first.create("group", "Книжный клуб", listOf(boris.session.user))
        // The current permissions are read first so the saved body keeps their allowed and actions
        // values; only the last argument, 30, changes, and it comes back to the member as
        // slowModeSeconds 30.
        val loaded = parseGroupSendPermissions(first.request("permissions loaded") { api, token -> api.memberPermissions(token, group.id) })
        val body = groupPermissionsBody(loaded, loaded.allowed, loaded.actions, 30)
        first.request("permissions saved") { api, token -> api.memberPermissions(token, group.id, body = body) }
        // This check runs on the member's controller, so the value must travel through the server
        // to the other person's list.
        second.awaitSnapshot(what = "slow mode seen by the member") { s -> s.conversations.any { it.id == group.id && it.slowModeSeconds == 30 } }

        val log = first.request<PalConversationActionPage>("recent actions") { api, token -> api.conversationActions(token, group.id, "permissions", null, "", null) }
        // The first two event titles are reversed before the comparison, so the expected list is
        // in the opposite order to the log page.
        assertEquals(listOf("Медленный режим", "Изменены разрешения участников"), log.events.map { it.title }.take(2).reversed())
    }

    @Test
    fun `a link that asks for approval sends a join request and opens nothing`() = twoPeople("nina", "petr") { first, second, boris ->
        val group = first.create("group", "Закрытый клуб")
        // The link is saved with the true flag in invitationOptions and a fixed requestId; joining
        // through it must then create a request, not a membership.
        val link = first.request<PalManagedInviteLink>("approval link") { api, token ->
            api.saveInviteLink(token, group.id, null, invitationOptions("Для своих", null, null, true).put("requestId", "approval-1"))
        }
        var result: Pair<Boolean, String?>? = null
        // The link's url is parsed back into an invitation the same way a pasted link would be.
        // Either !! fails the test at once if there is no url or the url does not parse.
        second.acceptConversationInvitation(parsePalConversationInvitation(link.url!!)!!) { ok, error -> result = ok to error }
        // The wait needs both the callback and a notice, so the asserts below see the settled
        // state.
        val after = second.awaitSnapshot(what = "request answered") { result != null && it.noticeMessage != null }
        // A request that is only pending still counts as a successful call with no error.
        assertEquals(true to null, result)
        assertEquals("Заявка отправлена", after.noticeMessage)
        // The group must be neither listed nor open for the requester, because membership waits
        // for approval.
        assertTrue(after.conversations.none { it.id == group.id } && after.activeConversation?.id != group.id)
        val requests = first.request<PalManagedMemberPage>("requests") { api, token -> api.managedMembers(token, group.id, "requests", "") }
        assertEquals(listOf(boris.userId), requests.members.map { it.id })
    }

    @Test
    fun `a channel found by search that one has not joined comes as a guest's`() = twoPeople("vika", "yura") { first, second, _ ->
        val handle = "guest" + System.nanoTime().toString().takeLast(8)
        val channel = first.create("channel", "Городские новости", handle = handle)
        var found: PalGlobalSearchState? = null
        // Intermediate states arrive through the same callback; only a state with loading false is
        // kept.
        second.searchGlobal("@$handle", PalSearchScope.ALL) { if (!it.loading) found = it }
        second.awaitSnapshot(what = "search answered") { found != null }
        // single fails if the channel is missing or appears twice, and the searcher, who never
        // joined, must see the role guest.
        assertEquals("guest", found!!.results.conversations.single { it.id == channel.id }.role)
    }

    @Test
    fun `comments on a channel open its discussion, and a subscriber's post thread says they cannot post there`() = twoPeople("zina", "egor") { first, second, _ ->
        val handle = "talk" + System.nanoTime().toString().takeLast(8)
        val channel = first.create("channel", "Заметки", handle = handle)
        var saved = false
        // Comments have to be enabled before the post; saved tells the next wait that the update
        // was stored.
        first.updateConversation(channel.id, commentsEnabled = true, onSuccess = { saved = true })
        first.awaitSnapshot(what = "comments on") { saved }
        first.sendMessage("Первая заметка", targetConversation = channel)
        // Ids starting with local: belong to messages the server has not yet confirmed. Waiting
        // for another id gives post a server id, which messageDiscussion needs later.
        val post = first.awaitSnapshot(what = "posted") { s -> s.messages.any { it.text == "Первая заметка" && !it.id.startsWith("local:") } }
            .messages.first { it.text == "Первая заметка" }

        var joined: Boolean? = null
        var found: PalConversation? = null
        // The failure callback is left empty; only the found channel matters here.
        second.openPublicHandleLink("@$handle", { found = it }, { })
        second.awaitSnapshot(what = "channel by handle") { found != null }
        second.joinPublicConversationLink(found!!) { ok, _ -> joined = ok }
        second.awaitSnapshot(what = "subscribed") { s -> joined == true && s.activeConversation?.id == channel.id }
        // Opening the discussion switches the active conversation to a group, where a plain
        // subscriber must be able to post.
        second.openChannelDiscussion(second.snapshot.activeConversation!!)
        val discussion = second.awaitSnapshot(what = "discussion open") { s -> s.activeConversation?.kind == "group" }.activeConversation!!
        assertTrue(discussion.canPost)

        var thread: MessageDiscussion? = null
        second.messageDiscussion(channel.id, post.id, false) { value, _ -> thread = value }
        second.awaitSnapshot(what = "post thread") { thread != null }
        // The cast fails on any other MessageDiscussion case; inside the channel's own post
        // thread, canReply must be false for the subscriber.
        assertFalse((thread as MessageDiscussion.Thread).payload.getJSONObject("thread").getBoolean("canReply"))
    }
}
