/*
 * Exercises community management end to end with two signed-in DesktopController instances. One
 * person creates and manages groups, channels and topics, and the other person's controller must
 * show each change without doing anything itself. Each step acts through a controller and then
 * waits with awaitSnapshot or listed until the matching state appears on one or both sides.
 * Results of callback-based calls are kept in local vars that the wait conditions read. Direct API
 * work goes through communityRequest with a typed callback, and withStandInClient gives a
 * server-side view for facts that a snapshot alone might not show. Order within each test matters,
 * because later steps rely on state that earlier waits confirmed.
 */
package drabenor.windows.state

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import drabenor.windows.data.configureTopics
import drabenor.windows.data.conversationTopics
import drabenor.windows.data.managedMembers
import drabenor.windows.data.saveGeneralTopic
import drabenor.windows.data.saveTopic
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationInviteCode
import drabenor.windows.model.PalConversationTopic
import drabenor.windows.model.PalConversationTopicPage
import drabenor.windows.model.PalGeneralTopic
import drabenor.windows.model.PalManagedMemberPage
import drabenor.windows.model.parsePalConversationInvitation

/** Managing chats and communities through two controllers (two people), against the stand-in. */
class DesktopControllerCommunityTest {
    /**
     * Runs assumeStandIn before every test in this class.
     */
    @BeforeTest
    fun standIn() = assumeStandIn()

    /** Two signed-in people for one test: the first's controller, the second's, and the second's account. */
    private fun twoPeople(a: String, b: String, block: (DesktopController, DesktopController, TestAccount) -> Unit) =
        signedInTogether(a, b) { _, first, boris, second -> block(first, second, boris) }

    /**
     * Waits until this controller lists id with accept true and returns that entry. The default
     * accept waits only for presence, and first reads the snapshot the wait returned, so it always
     * finds the entry.
     */
    private fun DesktopController.listed(id: String, what: String, accept: (PalConversation) -> Boolean = { true }): PalConversation =
        awaitSnapshot(what = what) { s -> s.conversations.any { it.id == id && accept(it) } }.conversations.first { it.id == id }

    @Test
    fun `a message moved to another group leaves the first and reaches the other member there`() = twoPeople("sonya", "timur") { first, second, boris ->
        val from = first.create("group", "Черновики", listOf(boris.session.user))
        val to = first.create("group", "Чистовики", listOf(boris.session.user))
        first.openConversation(from)
        first.sendMessage("Глава первая", targetConversation = from)
        // A local: id marks a message the server has not confirmed yet; waiting for a server id
        // gives moveMessage a real message.
        val sent = first.awaitSnapshot(what = "delivered") { s -> s.messages.any { it.text == "Глава первая" && !it.id.startsWith("local:") } }
            .messages.first { it.text == "Глава первая" }

        // The second person opens the source group only once its last message is the new one, so
        // the history wait below has something to find.
        second.openConversation(second.listed(from.id, "message in the other list") { it.lastMessage?.text == "Глава первая" })
        second.awaitSnapshot(what = "history") { s -> s.messages.any { it.id == sent.id } }

        var changed = false
        // The callback only sets changed; the wait also needs the message gone from the first
        // person's open history.
        first.moveMessage(sent, to) { changed = true }
        first.awaitSnapshot(what = "moved") { s -> changed && s.messages.none { it.id == sent.id } }
        // The second person still has the source group open, so the message must disappear from
        // that history while the active conversation stays the same.
        second.awaitSnapshot(what = "gone from the open group") { s -> s.activeConversation?.id == from.id && s.messages.none { it.text == "Глава первая" } }
        // The target group's last message, seen from the other member's list, must now be the
        // moved text.
        second.listed(to.id, "moved message in the other list") { it.lastMessage?.text == "Глава первая" }
    }

    @Test
    fun `a renamed, archived, cleared and deleted group shows so in both lists`() = twoPeople("ulyana", "fedor") { first, second, boris ->
        val group = first.create("group", "Дача", listOf(boris.session.user))
        first.sendMessage("Кто везёт мангал?", targetConversation = group)
        second.openConversation(second.listed(group.id, "message arrived") { it.lastMessage?.text == "Кто везёт мангал?" })
        second.awaitSnapshot(what = "history") { s -> s.messages.any { it.text == "Кто везёт мангал?" } }

        // The owner renames the group, and the new title must reach the member's list.
        first.renameConversation(group, "Дача летом")
        second.listed(group.id, "new title seen") { it.title == "Дача летом" }

        // Archiving applies to one person only: the owner's entry becomes archived, and a later
        // check confirms the member's entry does not.
        first.updateConversationState(first.snapshot.conversations.first { it.id == group.id }, archived = true)
        first.listed(group.id, "archived in own list") { it.archived }

        first.clearConversationHistory(first.snapshot.conversations.first { it.id == group.id })
        // Clearing must empty the open history on both sides, while both people still have the
        // group active.
        first.awaitSnapshot(what = "history cleared") { s -> s.activeConversation?.id == group.id && s.messages.isEmpty() }
        second.awaitSnapshot(what = "cleared for the other member") { s -> s.activeConversation?.id == group.id && s.messages.isEmpty() }
        val token = first.snapshot.session!!.token
        // The server must still report archived after the clear, so clearing does not reset the
        // archive state.
        assertTrue(withStandInClient { it.conversation(token, group.id).archived })
        assertTrue(!second.snapshot.conversations.first { it.id == group.id }.archived)

        // Deleting must remove the group from both people's lists, not only the owner's.
        first.deleteConversation(first.snapshot.conversations.first { it.id == group.id })
        first.awaitSnapshot(what = "gone from own list") { s -> s.conversations.none { it.id == group.id } }
        second.awaitSnapshot(what = "gone from the other list") { s -> s.conversations.none { it.id == group.id } }
    }

    @Test
    fun `an added member sees the group, a removed and banned one loses it, is listed as blocked and cannot come back`() = twoPeople("vera", "gleb") { first, second, boris ->
        val group = first.create("group", "Соседи")
        var code: PalConversationInviteCode? = null
        // The invite link is fetched before the ban, so it can be used afterwards to try to come
        // back.
        first.conversationInvitation(group.id, null) { value, _ -> code = value }
        first.awaitSnapshot(what = "invite link") { code != null }
        var added: Boolean? = null
        first.addConversationMembers(group, listOf(boris.session.user)) { ok, _ -> added = ok }
        first.awaitSnapshot(what = "added") { added == true }
        second.listed(group.id, "group in the new member's list")

        var removed: PalConversation? = null
        // ban = true removes and blocks the member in one call; removed receives the updated
        // conversation from the callback.
        first.removeConversationMember(first.snapshot.conversations.first { it.id == group.id }, boris.session.user, ban = true) { updated, _ -> removed = updated }
        first.awaitSnapshot(what = "removed") { removed != null }
        second.awaitSnapshot(what = "group gone from the removed member's list") { s -> s.conversations.none { it.id == group.id } }

        var blocked: PalManagedMemberPage? = null
        // Reads the blocked section of the managed members, which must hold exactly the second
        // person's id.
        first.communityRequest({ page: PalManagedMemberPage?, _ -> blocked = page }) { api, token -> api.managedMembers(token, group.id, "blocked", "") }
        first.awaitSnapshot(what = "blocked list") { blocked != null }
        assertEquals(listOf(boris.userId), blocked!!.members.map { it.id })

        var refusal: String? = null
        // Only a failure sets refusal, so the wait below can end only on a refused rejoin and
        // never on a successful one.
        second.acceptConversationInvitation(parsePalConversationInvitation(code!!.url)!!) { ok, error -> if (!ok) refusal = error }
        second.awaitSnapshot(what = "coming back refused") { refusal != null }
        assertEquals("Вы заблокированы в этом пространстве", refusal)
    }

    @Test
    fun `a channel found by its handle is joined and its discussion opens`() = twoPeople("zlata", "ilya") { first, second, _ ->
        val handle = "news" + System.nanoTime().toString().takeLast(8)
        val channel = first.create("channel", "Новости двора", handle = handle)
        val chat = first.create("group", "Двор обсуждает")
        var linked = false
        // Links the new group to the channel as its discussion chat; onSuccess sets linked.
        first.updateConversation(channel.id, linkedChatId = chat.id, onSuccess = { linked = true })
        first.awaitSnapshot(what = "discussion linked") { linked }

        var found: PalConversation? = null
        // The handle is resolved before joining, and the failure callback is empty.
        second.openPublicHandleLink("@$handle", { found = it }, { })
        second.awaitSnapshot(what = "channel by handle") { found != null }
        assertEquals(channel.id, found!!.id)
        var joined: Boolean? = null
        second.joinPublicConversationLink(found!!) { ok, _ -> joined = ok }
        // Joining must also make the channel the active conversation, which openChannelDiscussion
        // then starts from.
        second.awaitSnapshot(what = "joined") { s -> joined == true && s.activeConversation?.id == channel.id }

        second.openChannelDiscussion(second.snapshot.activeConversation!!)
        // The discussion must open as the linked group, and that group must also appear in the
        // second person's list.
        second.awaitSnapshot(what = "discussion open") { s -> s.activeConversation?.id == chat.id && s.conversations.any { it.id == chat.id } }
    }

    @Test
    fun `topics switched on, a new topic reaches the other member's list and goes when deleted`() = twoPeople("yana", "kostya") { first, second, boris ->
        val group = first.create("group", "Клуб рыбаков", listOf(boris.session.user))
        var settings: PalConversationTopicPage? = null
        // Topics are switched on with membersCanCreate false, and the page that comes back must
        // report enabled.
        first.communityRequest({ page: PalConversationTopicPage?, _ -> settings = page }) { api, token -> api.configureTopics(token, group.id, enabled = true, membersCanCreate = false) }
        first.awaitSnapshot(what = "topics on") { settings != null }
        assertTrue(settings!!.enabled)

        var topic: PalConversationTopic? = null
        first.communityRequest({ saved: PalConversationTopic?, _ -> topic = saved }) { api, token -> api.saveTopic(token, group.id, "Зимняя рыбалка", "", "topic-1") }
        first.awaitSnapshot(what = "topic saved") { topic != null }
        // The saved topic is passed to noteSavedTopic before the other person's list is read.
        first.noteSavedTopic(group.id, topic!!)

        // Each call reads the topic page again as the second person, so every check sees the
        // server's current list and not an earlier result.
        fun othersPage(): PalConversationTopicPage {
            var page: PalConversationTopicPage? = null
            second.communityRequest({ value: PalConversationTopicPage?, _ -> page = value }) { api, token -> api.conversationTopics(token, group.id) }
            second.awaitSnapshot(what = "topic list") { page != null }
            return page!!
        }
        fun othersTopics(): List<String> = othersPage().topics.map { it.title }
        assertEquals(listOf("Зимняя рыбалка"), othersTopics())
        var general: PalGeneralTopic? = null
        // The general topic is saved as a copy of the one from the settings page with only its
        // title changed; !! fails the test if that page had no general topic.
        first.communityRequest({ saved: PalGeneralTopic?, _ -> general = saved }) { api, token ->
            api.saveGeneralTopic(token, group.id, settings!!.general!!.copy(title = "Обо всём"))
        }
        first.awaitSnapshot(what = "general topic saved") { general != null }
        assertEquals("Обо всём", othersPage().general?.title)

        var deleted: Boolean? = null
        // Only a true result from the delete callback ends the wait.
        first.deleteConversationTopic(group.id, topic!!) { ok, _ -> deleted = ok }
        first.awaitSnapshot(what = "topic deleted") { deleted == true }
        // A fresh page read by the member must now hold no topics at all.
        assertEquals(emptyList(), othersTopics())
    }

    @Test
    fun `a member's rename that the server refuses is put back with the error`() = twoPeople("alla", "boris") { first, second, boris ->
        val group = first.create("group", "Школьный чат", listOf(boris.session.user))
        // The member, not the owner, tries the rename, which the server refuses.
        second.renameConversation(second.listed(group.id, "group in the member's list"), "Мой чат")
        // Both conditions must hold: an error message is set and the member's list shows the
        // original title again.
        second.awaitSnapshot(what = "rename put back") { s -> s.errorMessage != null && s.conversations.any { it.id == group.id && it.title == "Школьный чат" } }
    }
}
