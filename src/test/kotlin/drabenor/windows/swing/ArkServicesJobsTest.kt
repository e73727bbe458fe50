/*
 * Drives the Ark service requests that the workspace screens make through a signed-in
 * DesktopController, and checks the server's answers and the texts on screen. answer turns
 * callback-style controller methods into blocking calls: it completes a future from the callback
 * and waits up to 30 seconds. arkList and arkRefused build on answer for list reads and for
 * expected refusals. Tests with two people get two controllers, one acting and one observing,
 * while loaded and awaitSnapshot poll until the screen or the snapshot reaches the expected state.
 * Swing components are created, read and clicked only inside onEdt.
 */
package drabenor.windows.swing

import java.awt.Container
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JLabel
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail
import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.parseConversation
import drabenor.windows.data.parseMessageBackground
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalConversation
import drabenor.windows.model.RootDestination
import drabenor.windows.state.ChannelProposalSendSession
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TestAccount
import drabenor.windows.state.ark
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.signedInAlone
import drabenor.windows.state.signedInTogether
import drabenor.windows.state.withStandInClient

/**
 * The jobs of the Ark services workspace against the stand-in: the requests its screens make,
 * through the controller's Ark bridge with the screens' paths and bodies.
 */
class ArkServicesJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * The block receives each account together with its own controller, in the order first
     * account, its controller, second account, its controller.
     */
    private fun together(block: (TestAccount, DesktopController, TestAccount, DesktopController) -> Unit) = signedInTogether("arka", "arkb", block)

    /**
     * The callback may run on another thread. complete keeps only the first value and error it
     * receives, and get throws TimeoutException if no callback arrives within 30 seconds.
     */
    private fun <T> DesktopController.answer(call: ((T?, String?) -> Unit) -> Unit): Pair<T?, String?> {
        val answer = CompletableFuture<Pair<T?, String?>>()
        call { value, error -> answer.complete(value to error) }
        return answer.get(30, TimeUnit.SECONDS)
    }

    private fun DesktopController.arkList(path: String): JSONArray =
        answer<JSONArray> { arkArray(path, onResult = it) }.let { (value, error) -> value ?: fail("GET $path: $error") }

    /**
     * Returns the error text so callers can compare the server's refusal code; a non-null value
     * fails the first assertion before that.
     */
    private fun DesktopController.arkRefused(path: String, method: String = "GET", body: JSONObject? = null): String =
        answer<JSONObject> { arkObject(path, method, body, it) }.let { (value, error) ->
            assertEquals(null, value, "$method $path should be refused")
            assertNotNull(error)
        }

    private fun DesktopController.group(kind: String, title: String, member: TestAccount): PalConversation {
        var created = false
        // fail throws, so created becomes true only on success. The wait also needs a snapshot
        // that lists a conversation with this title.
        createConversation(kind, title, "", listOf(member.session.user), "") { ok, error -> created = ok || fail("$kind: $error") }
        return awaitSnapshot(what = "$kind created") { s -> created && s.conversations.any { it.title == title } }
            .conversations.first { it.title == title }
    }

    /**
     * Collects label texts depth-first: a child's own text if it is a JLabel, then the texts of
     * its descendants. JLabel is itself a Container, so its children are searched as well.
     */
    private fun texts(container: Container): List<String> = container.components.flatMap { child ->
        listOfNotNull((child as? JLabel)?.text) + ((child as? Container)?.let(::texts) ?: emptyList())
    }

    /** Waits until the workspace's status line reports the page loaded or failed, and returns the texts shown. */
    private fun loaded(workspace: ArkServicesWorkspace): List<String> {
        // Polling stops on a text starting with "Обновлено" or equal to "Ошибка", or after 30
        // seconds. The last texts are returned in every case, so callers must check which status
        // was reached.
        val deadline = System.currentTimeMillis() + 30_000
        // Each read of the component tree goes through onEdt, so the labels are never read while
        // the event thread changes them.
        var shown = onEdt { texts(workspace) }
        while (shown.none { it.startsWith("Обновлено") || it == "Ошибка" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shown = onEdt { texts(workspace) }
        }
        return shown
    }

    @Test
    fun `the overview shows the signed-in profile and every page loads`() = signedInAlone("arko") { account, controller ->
        val workspace = onEdt { ArkServicesWorkspace(controller, ArkWorkspacePage.OVERVIEW, onClose = {}, embedded = true) }
        try {
            val shown = loaded(workspace)
            // The overview must show the signed-in account's handle with an @ in front.
            assertTrue("@${account.handle}" in shown, shown.toString())
            // Every page after the first entry is selected in turn and must end in an "Обновлено"
            // status. An "Ошибка" status fails with the page name and the texts shown.
            for (page in ArkWorkspacePage.entries.drop(1)) {
                onEdt { workspace.select(page) }
                val status = loaded(workspace)
                assertTrue(status.any { it.startsWith("Обновлено") }, "$page: $status")
            }
        } finally {
            // The workspace is closed on the event thread even when an assertion failed.
            onEdt { workspace.close() }
        }
    }

    @Test
    fun `mail sent to a mailbox reaches its owner`() = together { first, a, second, b ->
        val events = CompletableFuture<JSONObject>()
        // The listener is registered before any mail is sent, so the mail.received event reaches a
        // live subscription; use closes the subscription when the block ends.
        a.observeArkEvents { if (it.optString("type") == "mail.received") events.complete(it) }.use {
            val address = a.ark("/api/v1/mailbox", "POST", JSONObject().put("localPart", first.handle.lowercase())).getString("email")
            // The second person also opens a mailbox; its address appears below as the sender
            // address.
            b.ark("/api/v1/mailbox", "POST", JSONObject().put("localPart", second.handle.lowercase()))
            // An empty attachmentIds array and a fresh clientId go with each send.
            b.ark("/api/v1/mail/messages", "POST", JSONObject().put("to", JSONArray(listOf(address))).put("subject", "Встреча").put("body", "В пятницу в семь")
                .put("clientId", UUID.randomUUID().toString()).put("attachmentIds", JSONArray()))
            assertEquals("Встреча", events.get(30, TimeUnit.SECONDS).optString("subject"))
        }
        // The newest delivery is expected first in the inbox. It must come from the second
        // person's address and still be unread.
        val inbox = a.ark("/api/v1/mail/messages?folder=${encode("inbox")}&limit=50").getJSONArray("items").getJSONObject(0)
        assertEquals("${second.handle.lowercase()}@mail.example" to false, inbox.optString("senderAddress") to inbox.optBoolean("read"))
        // Marking the delivery read must bring the mailbox's unreadCount down to 0.
        a.ark("/api/v1/mail/messages/${encode(inbox.getString("deliveryId"))}", "PATCH", JSONObject().put("read", true))
        assertEquals(0, a.ark("/api/v1/mailbox").getJSONObject("mailbox").optInt("unreadCount"))
    }

    @Test
    fun `a published blog material is read and reacted to by another person`() = together { first, a, _, b ->
        val handle = first.handle.lowercase()
        // The blog handle is the owner's handle in lower case, and the same value later addresses
        // the public blog page.
        a.ark("/api/v1/blogs", "POST", JSONObject().put("squadMode", true).put("squadId", JSONObject.NULL).put("creationId", UUID.randomUUID().toString())
            .put("ratingPolicy", "team").put("handle", handle).put("title", "Заметки садовода").put("description", "О грядках").put("kind", "personal")
            .put("accentHex", "#0A63F5").put("inheritTheme", true).put("reactionsEnabled", true).put("links", JSONArray()))
        // The material is created as a draft with scheduledAt null; its id is used for publishing
        // and reading.
        val material = a.ark("/api/v1/blogs/me/materials", "POST", JSONObject().put("squadId", JSONObject.NULL).put("clientId", UUID.randomUUID().toString())
            .put("seriesId", JSONObject.NULL).put("materialType", "article").put("scene", "reading").put("title", "Первые всходы")
            .put("summary", "Рассада").put("body", "Томаты взошли на пятый день.").put("metadata", JSONObject()).put("attachments", JSONArray())
            .put("mediaLayout", "grid").put("visibility", "public").put("allowComments", true).put("allowCopy", true)
            .put("scheduledAt", JSONObject.NULL)).getJSONObject("material")
        // Before publish, the public blog lists no materials to the other person.
        assertEquals(0, b.ark("/api/v1/blogs/$handle").getJSONArray("materials").length())
        a.ark("/api/v1/blogs/me/materials/${encode(material.getString("id"))}/publish", "POST", JSONObject().put("scheduledAt", JSONObject.NULL))
        // After publish, the other person can read the material by id. Its status is published and
        // the blog's publishedCount is 1.
        val read = b.ark("/api/v1/blog-materials/" + encode(material.getString("id"))).getJSONObject("material")
        assertEquals("Первые всходы" to "published", blogMaterialTitle(read) to read.optString("status"))
        assertEquals(1, b.ark("/api/v1/blogs/$handle").getJSONObject("blog").optInt("publishedCount"))
        b.ark("/api/v1/blog-materials/${encode(material.getString("id"))}/reaction", "PUT", JSONObject().put("reaction", "🔥"))
        // The owner's own blog view shows the single reaction with a count of 1.
        val seen = a.ark("/api/v1/blogs/me").getJSONArray("materials").getJSONObject(0).getJSONArray("reactions").getJSONObject(0)
        assertEquals("🔥" to 1, seen.optString("reaction") to seen.optInt("count"))
    }

    /** The upload dialog's steps for one picture: the file as an attachment, then the library entry. */
    private fun DesktopController.uploadPicture(folder: File, title: String): String {
        // An 8×8 RGB PNG is written to disk because arkUpload takes a file.
        val picture = File(folder, "$title.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The file is uploaded as an attachment first, and the attachment id then creates a
        // private library entry; the entry's id is returned.
        val uploaded = answer<JSONObject> { arkUpload("/api/v1/attachments", picture, uploadId = "media-${UUID.randomUUID()}", done = it) }
            .let { (value, error) -> value ?: fail("upload: $error") }
        return ark("/api/v1/me/media", "POST", JSONObject().put("attachmentId", uploaded.getString("id"))
            .put("thumbnailAttachmentId", JSONObject.NULL).put("title", title).put("artist", "").put("durationSeconds", 0)
            .put("visibility", "private").put("spoiler", false)).getString("id")
    }

    @Test
    fun `an uploaded media item is in the library and in a playlist`() = signedInAlone("arkm") { _, controller ->
        val folder = createTempDirectory("ark-media").toFile()
        try {
            // The media section is shown (empty) first; the upload dialog's refresh then shows the new item there.
            controller.selectDestination(RootDestination.MEDIA)
            // The library must be loaded and empty before the upload, so the later snapshot shows
            // the refreshed state, not the first load.
            controller.awaitSnapshot(what = "empty library") { !it.loadingContent && it.media.items.isEmpty() }
            val item = controller.uploadPicture(folder, "Закат")
            controller.refresh()
            // The wait ends only when the snapshot's items are exactly this one id.
            controller.awaitSnapshot(what = "library after refresh") { s -> s.media.items.map { it.id } == listOf(item) }
            val library = controller.ark(arkMediaManagementPath()).getJSONArray("items")
            assertEquals(listOf("Закат"), (0 until library.length()).map { library.getJSONObject(it).optString("title") })
            val playlist = controller.ark("/api/v1/me/media-playlists", "POST", JSONObject().put("name", "Лето")).getString("id")
            controller.ark("/api/v1/me/media-playlists/${encode(playlist)}/items", "POST", JSONObject().put("mediaItemId", item))
            val playlists = controller.ark("/api/v1/me/media-playlists").getJSONArray("items")
            // The new playlist is listed first and holds only this item.
            assertEquals(listOf(item), playlists.getJSONObject(0).getJSONArray("mediaIds").toList())
            // Making it a favourite on the media page keeps the confirmed rights.
            controller.ark("/api/v1/me/media/${encode(item)}", "PATCH", JSONObject().put("rightsConfirmed", true))
            val workspace = onEdt { ArkServicesWorkspace(controller, ArkWorkspacePage.MEDIA, onClose = {}, embedded = true) }
            try {
                loaded(workspace)
                // single fails if no card, or more than one card, offers the favourite button.
                // awaitUi then waits for the button to turn into its removal label.
                onEdt { workspace.find<AbstractButton> { it.text == "В избранное" }.single().doClick() }
                awaitUi("favourite card") { workspace.find<AbstractButton> { it.text == "Убрать из избранного" }.isNotEmpty() }
                // The rights confirmed by the earlier PATCH are still shown after the favourite
                // click.
                assertTrue(onEdt { texts(workspace) }.any { "Права подтверждены" in it })
            } finally {
                onEdt { workspace.close() }
            }
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a comment under a public media item reaches its owner`() = together { _, a, _, b ->
        val folder = createTempDirectory("ark-comments").toFile()
        try {
            val item = a.uploadPicture(folder, "Рассвет")
            // Visibility "profile" opens the item to the second person, who starts its comment
            // thread next.
            a.ark("/api/v1/me/media/${encode(item)}", "PATCH", JSONObject().put("visibility", "profile"))
            // Posting to the thread path returns the discussion conversation and its root message,
            // and the comment is sent as a reply to that root.
            val thread = b.ark(mediaCommentThreadPath(item), "POST", JSONObject())
            b.sendMessage("Какие краски!", targetConversation = parseConversation(thread.getJSONObject("discussion")),
                threadRootId = thread.getJSONObject("rootMessage").getString("id"))
            // The owner polls the same thread every 200 ms for up to 30 seconds until a message
            // appears. On timeout comments stays empty, optJSONObject(0) yields null and the
            // assertion fails.
            val deadline = System.currentTimeMillis() + 30_000
            var comments = JSONArray()
            while (comments.length() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200)
                comments = a.ark(mediaCommentThreadPath(item), "POST", JSONObject()).getJSONArray("messages")
            }
            assertEquals("Какие краски!", comments.optJSONObject(0)?.optString("text"))
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `an order placed from the store page is among the buyer's purchases`() = together { _, a, _, b ->
        // The seller's store and product (products come from the seller's web cabinet).
        b.ark("/api/v1/me/store", "PUT", ArkServiceRequests.storeUpdateBody("Пасека", "Мёд с луга", null, null, "", "", JSONArray(), null, null, "#F0F4FA", null))
        // The seller adds one product at price 450; the buyer's order uses it, and the total is
        // checked at the end.
        b.ark("/api/v1/me/store/products", "POST", JSONObject().put("name", "Мёд липовый").put("price", 450).put("unit", "банка"))
        // The buyer lists stores with an empty query and picks the one named "Пасека", then orders
        // its first product.
        val store = a.ark("/api/v1/stores?query=").getJSONArray("stores").let { stores ->
            (0 until stores.length()).map(stores::getJSONObject).first { it.optString("name") == "Пасека" }
        }
        val product = store.getJSONArray("products").getJSONObject(0)
        // The quantity is the product's minQuantity, or 1.0 when that field is missing; a quantity
        // of 1.0 at price 450 gives the 450.0 total expected below. A fresh idempotency key makes
        // each run a new order.
        val order = a.ark("/api/v1/stores/orders", "POST", JSONObject().put("storeId", store.optInt("id"))
            .put("items", JSONArray(listOf(JSONObject().put("priceItemId", product.optInt("id")).put("quantity", product.optDouble("minQuantity", 1.0)).put("componentIds", JSONArray()))))
            .put("idempotencyKey", "store-order:" + UUID.randomUUID()).put("deliveryDate", "").put("deliveryTime", "").put("deliveryAddress", "")
            .put("fulfillmentDate", "").put("fulfillmentTime", "").put("fulfillmentPlace", "").put("comment", "К субботе"))
            .getJSONObject("order")
        val purchases = a.ark("/api/v1/me/store-orders").getJSONArray("orders")
        // The buyer's purchases must hold exactly this one order.
        assertEquals(listOf(order.optInt("id")), (0 until purchases.length()).map { purchases.getJSONObject(it).optInt("id") })
        assertEquals(450.0, purchases.getJSONObject(0).optDouble("total"))
    }

    @Test
    fun `the ПалЭфир page loads and preparing a session needs a signed release`() = together { _, a, second, _ ->
        val group = a.group("group", "Хор ${UUID.randomUUID().toString().take(6)}", second)
        val capabilities = a.ark("/api/v1/live/config")
        // The live config must not allow preparing a session, and the person starts with no
        // sessions of their own.
        assertFalse(canPrepareArkLive(capabilities))
        assertEquals(0, a.ark("/api/v1/live-sessions?feed=" + encode("mine") + "&limit=30").getJSONArray("items").length())
        // The proof of a released build is made on this PC before the request leaves; a test build has no release passport.
        val refused = a.arkRefused("/api/v1/live-sessions", "POST", JSONObject().put("clientId", UUID.randomUUID().toString()).put("conversationId", group.id)
            .put("mode", "group_audio").put("title", "Репетиция").put("description", "").put("speakingPolicy", JSONObject.NULL)
            .put("accessPolicy", arkLiveAccessPolicy(group.kind)).put("recordingPolicy", "off").put("replayVisibility", "private")
            .put("scheduledAt", JSONObject.NULL))
        // The refusal must carry exactly the windows_release_missing code, not some other error.
        assertEquals("windows_release_missing", refused)
    }

    @Test
    fun `a message background is set, the account exported and then deleted after the protected action`() = signedInAlone("arkp") { account, controller ->
        val folder = createTempDirectory("ark-background").toFile()
        try {
            val picture = File(folder, "волны.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
            // Uploading the picture adds it as a message background; a null value fails with the
            // upload error as the message.
            controller.answer<JSONObject> { controller.arkUpload("/api/v1/me/message-backgrounds", picture, done = it) }.let { (value, error) -> assertNotNull(value, error) }
        } finally {
            folder.deleteRecursively()
        }
        // The background's name is the file name without its .png extension.
        assertEquals("волны", parseMessageBackground(controller.ark("/api/v1/me/message-backgrounds").getJSONArray("items").getJSONObject(0)).name)
        assertEquals(account.handle, controller.ark("/api/v1/me/export").getJSONObject("user").optString("handle"))
        // startProtectedAction with the account password opens the delete_account challenge; a
        // null result fails the test.
        val challenge = controller.answer<PalAccountSecurityChallenge> { controller.startProtectedAction("delete_account", account.password, it) }.first ?: fail("protected action")
        val token = if (challenge.required) fail("the stand-in asks no code") else ""
        // Sent on a client of its own: the controller may learn of the ended session (a 401 on another
        // request) before this reply arrives, and then it drops the reply.
        val signedIn = controller.session!!
        withStandInClient { client ->
            client.arkObject(signedIn.token, "/api/v1/me/account", "DELETE", JSONObject().put("password", account.password).put("securityToken", token))
        }
        // runCatching keeps the failed login as a value: after deletion, the old credentials must
        // no longer sign in.
        val again = withStandInClient { client -> runCatching { client.login(account.handle, account.password) } }
        assertTrue(again.isFailure)
    }

    @Test
    fun `a picture given for AI training is listed under the consent in force`() = signedInAlone("arkt") { _, controller ->
        val page = controller.ark("/api/v1/me/ai-training/backgrounds")
        val folder = createTempDirectory("ark-training").toFile()
        try {
            val picture = File(folder, "портрет.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
            controller.answer<JSONObject> {
                controller.arkUpload("/api/v1/me/ai-training/backgrounds", picture, extraFields = mapOf("consent_version" to page.getString("consentVersion")), done = it)
            }.let { (value, error) -> assertNotNull(value, error) }
        } finally {
            folder.deleteRecursively()
        }
        // The upload is listed under its original file name with the status pending_review.
        val item = controller.ark("/api/v1/me/ai-training/backgrounds").getJSONArray("items").getJSONObject(0)
        assertEquals("портрет.png" to "pending_review", item.optString("originalName") to item.optString("reviewStatus"))
    }

    @Test
    fun `an own report is listed and the moderators' queue stays closed`() = signedInAlone("arkr") { _, controller ->
        val target = UUID.randomUUID().toString()
        // The target id is random, so the report list can be matched exactly against it.
        controller.reportContent("message", target, "spam", "Реклама")
        // The notice text shows the controller has finished sending before the report list is
        // read.
        controller.awaitSnapshot(what = "report sent") { it.noticeMessage == "Жалоба отправлена" }
        val reports = controller.arkList("/api/v1/me/reports")
        assertEquals(listOf(target to "spam"), (0 until reports.length()).map { reports.getJSONObject(it).let { r -> r.optString("targetId") to r.optString("reason") } })
        // The person's own moderation decisions are empty, and the moderators' queue answers with
        // an error, seen as a non-null second element of the pair.
        assertEquals(0, controller.arkList("/api/v1/me/moderation/decisions").length())
        assertNotNull(controller.answer<JSONArray> { controller.arkArray("/api/v1/moderation/reports?status=pending", onResult = it) }.second)
    }

    @Test
    fun `a subscriber's post proposal is published into the channel and its author moderated`() = together { _, a, second, b ->
        val channel = a.group("channel", "Новости ${UUID.randomUUID().toString().take(6)}", second)
        // The subscriber must see the channel in a snapshot before proposing a post to it.
        b.awaitSnapshot(what = "channel seen") { s -> s.conversations.any { it.id == channel.id } }
        val proposed = b.answer<JSONObject> { ChannelProposalSendSession(b, channel.id) { true }.submit("Фото с субботника", emptyList(), done = it) }
        // A null value fails with the submit error as the message.
        assertNotNull(proposed.first, proposed.second)
        val queue = a.arkList("/api/v1/conversations/${encode(channel.id)}/post-proposals")
        val proposal = queue.getJSONObject(0)
        // The owner finds the proposal first in the queue, with the subscriber's display name as
        // author.
        assertEquals(second.session.user.displayName, proposal.getJSONObject("author").optString("displayName"))
        a.ark("/api/v1/conversations/${encode(channel.id)}/post-proposals/${encode(proposal.getString("id"))}/publish", "POST", JSONObject())
        // Publishing makes the proposed text the channel's last message on the subscriber's side
        // and empties the queue.
        b.awaitSnapshot(what = "published post") { s -> s.conversations.any { it.id == channel.id && it.lastMessage?.text == "Фото с субботника" } }
        assertEquals(0, a.arkList("/api/v1/conversations/${encode(channel.id)}/post-proposals").length())
        // The owner then removes the author's posts with the first action offered for that author.
        val action = channelAuthorModerationActions(channel, second.session.user, a.session?.user?.id).first()
        val moderated = a.ark("/api/v1/conversations/${encode(channel.id)}/authors/${encode(second.userId)}/moderate", "POST", action.requestBody())
        // The author's only post was the published proposal, so exactly one deletion is counted.
        assertEquals(1, moderated.optInt("deletedCount"))
    }

    @Test
    fun `the history search finds a message from another person`() = together { _, a, second, b ->
        val word = "ark" + UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(8)
        var chat: PalConversation? = null
        a.startDirectConversation(second.session.user) { chat = it }
        // chat is set by the callback, and the wait ends once it is no longer null.
        a.awaitSnapshot(what = "direct chat") { chat != null }
        a.sendMessage("Пароль от склада: $word", targetConversation = chat)
        b.awaitSnapshot(what = "message arrived") { s -> s.conversations.any { it.id == chat!!.id && it.lastMessage?.text?.contains(word) == true } }
        // The second person's history search must return the shared chat as its first hit.
        val hits = b.ark("/api/v1/search/history?q=${encode(word)}&scope=chats&limit=40").getJSONArray("hits")
        assertEquals(chat!!.id, hits.getJSONObject(0).optString("conversationId"))
    }
}
