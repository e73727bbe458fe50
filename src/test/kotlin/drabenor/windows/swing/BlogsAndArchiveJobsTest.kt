/*
 * Tests the desktop client's Swing screens for blogs and squads, a notification for the open chat,
 * and the archive dialog, with two accounts signed in together. Helpers first build server state
 * through ark and arkUpload: a blog with uploaded images, a published article, or a squad with a
 * member and a draft. Then each test opens the main window or a bare panel, clicks components it
 * finds by their text, and polls with awaitUi, awaitSnapshot or a timed loop until the UI, the
 * controller snapshot or the server shows the change. Tests that need a window skip themselves
 * when there is no display; the notification test needs none.
 */
package drabenor.windows.swing

import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeFalse

import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TestAccount
import drabenor.windows.state.ark
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.signedInTogether
import drabenor.windows.state.withStandInClient

/** Сквад (blogs and squads), a notification for the open chat, the Архив dialog: two people against the stand-in. */
class BlogsAndArchiveJobsTest {
    /**
     * assumeStandIn runs before every test, and its assumption decides whether the test runs at
     * all.
     */
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * signedInTogether receives the two handles and passes the block an account and a controller
     * for each person, in that order; tests name the slots owner, reader, guest and member.
     */
    private fun together(block: (TestAccount, DesktopController, TestAccount, DesktopController) -> Unit) = signedInTogether("blga", "blgb", block)

    /**
     * Only labels, buttons and text components count, in the order descendants() yields them;
     * mapNotNull drops every other component and any of these whose text is null.
     */
    private fun Container.texts(): List<String> = descendants().mapNotNull {
        (it as? JLabel)?.text ?: (it as? AbstractButton)?.text ?: (it as? JTextComponent)?.text
    }

    /**
     * single throws when no button has exactly this text or when more than one does, so an
     * ambiguous screen fails the test at once.
     */
    private fun Container.button(text: String): AbstractButton = descendants().filterIsInstance<AbstractButton>().single { it.text == text }

    /**
     * Turns the callback of arkUpload into a blocking call: the callback completes a future with
     * the pair (answer, error), and the test thread waits on it.
     */
    private fun DesktopController.upload(file: File): String {
        val answer = CompletableFuture<Pair<JSONObject?, String?>>()
        arkUpload("/api/v1/attachments", file) { value, error -> answer.complete(value to error) }
        // get throws TimeoutException if no answer comes within 30 seconds; a null answer fails
        // the test with the error text, otherwise the attachment's "id" is returned.
        return answer.get(30, TimeUnit.SECONDS).let { (value, error) -> value?.optString("id") ?: fail("upload: $error") }
    }

    /** A squad (or a plain blog) saved as BlogProfileEditorPanel saves a new one: the images uploaded first. */
    private fun DesktopController.createBlog(title: String, squad: Boolean = true): String {
        // Strips the dashes from a random UUID and keeps 12 characters, so the handle is always 14
        // characters long; for example "3f2a9c1e-7b4d-…" gives "bl3f2a9c1e7b4d".
        val handle = "bl" + UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(12).lowercase()
        // The temporary file is deleted when the JVM exits.
        val picture = File.createTempFile("blog", ".png").apply { deleteOnExit() }
        // A new TYPE_INT_RGB image is zero-filled, so this writes a plain black 64×32 PNG.
        ImageIO.write(java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture)
        // Both uploads run while the JSON is built, before the POST, so the same file becomes two
        // attachments: one for the avatar and one for the cover. The two categories here are what
        // later tests look for as "Горы  •  Походы" on the page and "Горы, Показы" nowhere else
        // but "Горы, Походы" in the editor. squad decides squadMode, and with it whether the blog
        // appears in the squad list.
        ark("/api/v1/blogs", "POST", JSONObject().put("squadMode", squad).put("squadId", JSONObject.NULL)
            .put("creationId", UUID.randomUUID().toString()).put("ratingPolicy", "team").put("handle", handle).put("title", title)
            .put("description", "").put("kind", "personal").put("categories", JSONArray(listOf("Горы", "Походы")))
            .put("presentation", "showcase").put("composition", "immersive").put("accentHex", "#087AF5").put("inheritTheme", true)
            .put("reactionsEnabled", true).put("phone", "").put("websiteUrl", "").put("links", JSONArray())
            .put("avatarAttachmentId", upload(picture)).put("coverAttachmentId", upload(picture)))
        // Returns the handle because later steps reach the blog by it, either through a link or
        // through GET /api/v1/blogs/{handle}.
        return handle
    }

    /** An article of the own blog, saved and published as the material editor does. */
    private fun DesktopController.publishMaterial(title: String) {
        // Takes the id of the material from the create answer and passes it to the publish call.
        // getJSONObject and getString throw if the answer lacks them.
        val material = ark("/api/v1/blogs/me/materials", "POST", JSONObject().put("clientId", UUID.randomUUID().toString())
            .put("materialType", "article").put("title", title).put("visibility", "public")).getJSONObject("material")
        ark("/api/v1/blogs/me/materials/${material.getString("id")}/publish", "POST", JSONObject())
    }

    /**
     * Only a left-button MOUSE_PRESSED at (5, 5) is dispatched, with no release and no click, so
     * the row must act on the press itself. Exactly one ConversationButton may carry the title.
     */
    private fun Container.openRow(title: String) = onEdt {
        val row = descendants().filterIsInstance<ConversationButton>().single { it.texts().contains(title) }
        row.dispatchEvent(MouseEvent(row, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1))
    }

    /**
     * Assumes exactly one ExploreDetailPane is present; single throws otherwise.
     */
    private fun Container.page(): ExploreDetailPane = descendants().filterIsInstance<ExploreDetailPane>().single()

    /** Refreshes (which reads the list of Сквад from the server again) until [accept] holds. */
    private fun DesktopController.refreshBlogsUntil(what: String, accept: (drabenor.windows.model.PalBlog) -> Boolean) {
        // The 30-second deadline is checked before each pass, and each pass refreshes on the EDT
        // and then sleeps 300 ms, so there are at most about 100 refreshes before the assertion
        // fails.
        val deadline = System.currentTimeMillis() + 30_000
        while (snapshot.blogs.none(accept)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
            onEdt { refresh() }
            Thread.sleep(300)
        }
    }

    @Test
    fun `a reader finds a squad under Сквад, opens it, subscribes, unsubscribes and joins its discussion`() = together { _, owner, _, reader ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        // The four random characters keep the title unique among squads left by earlier runs,
        // because later lookups match by title with single.
        val title = "Горный сквад " + UUID.randomUUID().toString().take(4)
        owner.createBlog(title)
        withMainWindow(reader) { app ->
            onEdt { reader.selectDestination(RootDestination.BLOGS) }
            awaitUi("the squad in the list") { title in app.texts() }
            // The material is published after the list already shows the squad but before its page
            // opens, so the count of 1 must come from the page's own read.
            owner.publishMaterial("Первый перевал")
            app.openRow(title)
            // The page shows the squad's Направление and its cover, and counts the publication its feed lists.
            awaitUi("the squad's page") { "Горы  •  Походы" in app.page().texts() }
            // Checks the counts as two separate labels: the header's publication count and the
            // line with subscribers and publications.
            awaitUi("the counts") { app.page().texts().containsAll(listOf("Публикаций: 1", "0 подписчиков · 1 публикаций")) }
            // Takes the blog from the reader's snapshot so that the server-side checks below can
            // match it by id.
            val blog = reader.snapshot.blogs.single { it.title == title }
            assertTrue(blog.avatar != null && blog.cover != null, blog.toString())
            assertTrue(app.page().descendants().any { it is MediaAttachmentPreview })

            // Subscribing changes the button to Отписаться and raises the subscriber count from 0
            // to 1 on the same page.
            onEdt { app.page().button("Подписаться").doClick() }
            awaitUi("subscribed") { app.page().texts().containsAll(listOf("Отписаться", "1 подписчиков · 1 публикаций")) }
            // The server keeps it: the list read again says so.
            reader.refreshBlogsUntil("subscription kept") { it.id == blog.id && it.subscribed && it.subscriberCount == 1 }
            // Refreshing reads the page again, so the test waits for Отписаться to show once more
            // before it clicks.
            awaitUi("page after reload") { app.page().texts().contains("Отписаться") }
            onEdt { app.page().button("Отписаться").doClick() }
            reader.refreshBlogsUntil("unsubscribed") { it.id == blog.id && !it.subscribed && it.subscriberCount == 0 }

            // The discussion button is looked up again after the unsubscribe, since the page may
            // have been rebuilt.
            awaitUi("page") { app.page().texts().contains("Обсуждение") }
            onEdt { app.page().button("Обсуждение").doClick() }
            // The discussion is a conversation titled "Обсуждение: " followed by the squad's
            // title.
            reader.awaitSnapshot(what = "discussion open") { it.activeConversation?.title == "Обсуждение: $title" }
        }
    }

    @Test
    fun `the owner opens their squad under Сквад and makes a series from its page`() = together { _, owner, _, _ ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val title = "Свой сквад " + UUID.randomUUID().toString().take(4)
        owner.createBlog(title)
        withMainWindow(owner) { app ->
            onEdt { owner.selectDestination(RootDestination.BLOGS) }
            awaitUi("the own squad in the list") { title in app.texts() }
            app.openRow(title)
            awaitUi("the owner's page") { "Новая серия" in app.page().texts() }
            // Clicked through invokeLater because the button opens a modal prompt, and a modal
            // dialog would hold the clicking thread until it closes.
            SwingUtilities.invokeLater { app.page().button("Новая серия").doClick() }
            // The prompt counts as ready only when a showing JDialog holds a text field.
            awaitUi("series prompt") { Window.getWindows().any { it is JDialog && it.isShowing && it.descendants().any { c -> c is JTextField } } }
            onEdt {
                val prompt = Window.getWindows().single { it is JDialog && it.isShowing } as JDialog
                prompt.descendants().filterIsInstance<JTextField>().single().text = "Зимние маршруты"
                // Setting the JOptionPane's value to OK_OPTION closes its dialog as if OK had been
                // pressed, with the typed name kept.
                prompt.descendants().filterIsInstance<JOptionPane>().single().value = JOptionPane.OK_OPTION
            }
            // Polls the owner's blog on the server every 100 ms for up to 30 seconds, until its
            // "series" array holds an entry with the new title.
            val deadline = System.currentTimeMillis() + 30_000
            while (owner.ark("/api/v1/blogs/me").getJSONArray("series").let { s -> (0 until s.length()).none { s.getJSONObject(it).optString("title") == "Зимние маршруты" } }) {
                assertTrue(System.currentTimeMillis() < deadline, "the series was not made")
                Thread.sleep(100)
            }
        }
    }

    @Test
    fun `Мой сквад ▸ ⋮ ▸ Профиль opens with the squad's images and Направление, and saving keeps them and lists the new name`() = together { _, owner, _, _ ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val handle = owner.createBlog("Сквад с шапкой")
        // The panel sits alone in a bare frame, with showCreateAction set to false, instead of
        // inside the main window.
        val frame = onEdt { JFrame().apply { contentPane.add(SquadWorkspacePanel(owner, showCreateAction = false)); setSize(900, 700); isVisible = true } }
        try {
            awaitUi("the squad's menu") { frame.find<AbstractButton> { it.text == "⋮" }.isNotEmpty() }
            onEdt { frame.find<AbstractButton> { it.text == "⋮" }.single().doClick() }
            val profile = shownMenuItem("Профиль")
            // Clicked later on the EDT because the item opens the editor in its own window.
            SwingUtilities.invokeLater { profile.doClick() }
            // Searches every showing window for exactly one BlogProfileEditorPanel and yields null
            // when there is none, or more than one.
            fun editor() = Window.getWindows().filter { it.isShowing }.flatMap { it.find<BlogProfileEditorPanel>() }.singleOrNull()
            awaitUi("the editor") { editor() != null }
            val shown = onEdt { editor()!!.texts() }
            // The editor must show the categories joined by a comma, and exactly two "Установлено"
            // markers: one for the avatar and one for the cover.
            assertTrue("Горы, Походы" in shown && shown.count { it == "Установлено" } == 2, shown.toString())
            onEdt { editor()!!.find<JTextField> { it.text == "Сквад с шапкой" }.single().text = "Сквад с новой шапкой" }
            onEdt { editor()!!.button("Сохранить").doClick() }
            // The editor's window closing counts as the save having finished.
            awaitUi("saved") { editor() == null }
            // Сквад's list (Мой сквад) is read again: it shows the new name.
            owner.awaitSnapshot(what = "the new name listed") { s -> s.blogs.any { it.title == "Сквад с новой шапкой" } }
            // Reads the blog from the server by its handle to prove that the rename kept the
            // images and the categories. JSONArray.toList gives plain strings here, so it compares
            // equal to the list.
            val blog = owner.ark("/api/v1/blogs/$handle").getJSONObject("blog")
            assertTrue(blog.has("avatar") && blog.has("cover"), blog.toString())
            assertEquals(listOf("Горы", "Походы"), blog.getJSONArray("categories").toList())
        } finally {
            // The frame is disposed even when an assertion fails.
            onEdt { frame.dispose() }
        }
    }

    /**
     * The same colour paints the draft's picture and is then compared with a sampled pixel, so the
     * two must stay one value.
     */
    private val red = java.awt.Color(200, 30, 30)

    /** The menu item [text] once its popup is on screen. */
    private fun shownMenuItem(text: String): JMenuItem {
        // A menu item counts only once it is showing; singleOrNull also gives null when two
        // showing items share the text.
        fun item() = Window.getWindows().flatMap { it.descendants() }.filterIsInstance<JMenuItem>().singleOrNull { it.text == text && it.isShowing }
        awaitUi("the menu item $text") { item() != null }
        return onEdt { item()!! }
    }

    /** [member] (invited as [guest]) joins the owner's new squad [title], which holds a draft with a red picture. */
    private fun squadWithPictureDraft(title: String, owner: DesktopController, guest: TestAccount, member: DesktopController) {
        // The guest's userId is invited, but member reads and answers its invitations, so guest
        // and member must be the same person. The invitation list must hold exactly this one
        // invitation.
        owner.createBlog(title)
        val squadId = owner.ark("/api/v1/squads/mine?offset=0&limit=100").items().single { it.optString("title") == title }.getString("id")
        owner.ark("/api/v1/squads/$squadId/invitations", "POST", JSONObject().put("userId", guest.userId))
        val invite = member.ark("/api/v1/squads/invitations?offset=0&limit=100").items().single()
        member.ark("/api/v1/squads/invitations/${invite.getString("id")}/answer", "POST", JSONObject().put("accept", true))
        val picture = File.createTempFile("draft", ".png").apply { deleteOnExit() }
        // A 32×32 PNG filled with red, so any pixel of the picture drawn on the tile reads red.
        ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = red; fillRect(0, 0, 32, 32) } }, "png", picture)
        // The article is created with the squad's id and the picture attached, but it is never
        // published, so it stays a draft.
        owner.ark("/api/v1/blogs/me/materials", "POST", JSONObject().put("clientId", UUID.randomUUID().toString()).put("squadId", squadId)
            .put("materialType", "article").put("title", "Черновик").put("attachments", JSONArray().put(JSONObject().put("id", owner.upload(picture)))))
    }

    /** The picture is downloaded after the tile is built; it shows once it has loaded, with nothing rebuilding the tile. */
    private fun SquadWorkspacePanel.awaitPictureOnTile() = awaitUi("the picture on the draft's tile") {
        // Paints each tile off screen into a 300×145 image and samples its centre at (150, 72).
        // The wait passes once any tile's centre is red, which happens only after the download has
        // finished.
        find<BlogMaterialThumbnail>().any { tile -> BufferedImage(300, 145, BufferedImage.TYPE_INT_RGB).also { tile.paint(it.graphics) }.getRGB(150, 72) == red.rgb }
    }

    @Test
    fun `a squad's member sees a draft's picture on its tile, leaves from Мой сквад ▸ ⋮ after reading why, and the list drops the squad`() = together { _, owner, guest, member ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val title = "Сквад на выход " + UUID.randomUUID().toString().take(4)
        squadWithPictureDraft(title, owner, guest, member)
        withMainWindow(member) { app ->
            fun list() = app.find<ExploreListPane>().single()
            fun panel() = app.find<SquadWorkspacePanel>().single()
            onEdt { member.selectDestination(RootDestination.BLOGS) }
            // Waits for a showing Мой сквад button, because buttons with the same text may exist
            // on hidden screens.
            awaitUi("Мой сквад") { app.find<AbstractButton> { it.text == "Мой сквад" && it.isShowing }.isNotEmpty() }
            onEdt { app.find<AbstractButton> { it.text == "Мой сквад" && it.isShowing }.single().doClick() }
            awaitUi("the squad in the list and its menu") { title in list().texts() && panel().find<AbstractButton> { it.text == "⋮" }.isNotEmpty() }
            // The panel is found on the EDT, while the wait for its picture runs on the test
            // thread.
            onEdt { panel() }.awaitPictureOnTile()
            onEdt { panel().button("⋮").doClick() }
            val leave = shownMenuItem("Выйти из сквада")
            // Clicked through invokeLater because the item opens a modal confirmation.
            SwingUtilities.invokeLater { leave.doClick() }
            fun dialog() = Window.getWindows().filterIsInstance<JDialog>().singleOrNull { it.isShowing && it.title == "Выйти из сквада?" }
            awaitUi("the leave dialog") { dialog() != null }
            // The squad's rule is shown above the button, not hidden behind it.
            onEdt { dialog()!!.find<JTextComponent> { "Опубликованные палсы остаются в команде." in it.text }.single().run { assertTrue(width > 0 && height > 0, "$bounds") } }
            onEdt { dialog()!!.button("Выйти из сквада").doClick() }
            // Passes only when both hold: the dialog has closed and the squad's title has left the
            // list.
            awaitUi("the squad gone from Мой сквад") { dialog() == null && title !in list().texts() }
        }
    }

    @Test
    fun `Мой сквад opened from Чаты ▸ Сервисы shows a draft's picture on its tile`() = together { _, owner, guest, member ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        squadWithPictureDraft("Сквад в сервисах", owner, guest, member)
        withMainWindow(member) { app ->
            onEdt { member.selectDestination(RootDestination.CHATS) }
            awaitUi("Сервисы") { app.find<AbstractButton> { it.text == "Сервисы" && it.isShowing }.isNotEmpty() }
            // first() is used because more than one showing Сервисы button may match.
            onEdt { app.find<AbstractButton> { it.text == "Сервисы" && it.isShowing }.first().doClick() }
            awaitUi("the Мой сквад row") { app.find<ConversationButton> { it.isShowing && "Мой сквад" in it.texts() }.isNotEmpty() }
            app.openRow("Мой сквад")
            // Waits for exactly one workspace panel holding at least one tile before it looks for
            // the picture.
            awaitUi("the squad's tile") { app.find<SquadWorkspacePanel>().singleOrNull()?.find<BlogMaterialThumbnail>()?.isNotEmpty() == true }
            onEdt { app.find<SquadWorkspacePanel>().single() }.awaitPictureOnTile()
        }
    }

    @Test
    fun `a blog link opens that blog's page under Сквад with its publications`() = together { _, owner, _, reader ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        // A plain blog (no squad) is not in the squad list: only the link reaches it.
        val handle = owner.createBlog("Дневник путника", squad = false)
        owner.publishMaterial("Первый привал")
        withMainWindow(reader) { frame ->
            onEdt { reader.openBlogLink("https://portal.example/@$handle") }
            // The page shows the title, the handle with "@", and a subscribe button, which proves
            // the reader is not the owner.
            awaitUi("the blog's page") { frame.page().texts().containsAll(listOf("Дневник путника", "@$handle", "Подписаться")) }
            assertEquals(RootDestination.BLOGS, reader.snapshot.destination)
            awaitUi("its publications") { "Публикаций: 1" in frame.page().texts() }
        }
    }

    @Test
    fun `a message to the chat that is open notifies, for the window decides whether it is showing`() = together { _, first, boris, _ ->
        var opened = false
        first.startDirectConversation(boris.session.user) { opened = true }
        val chat = first.awaitSnapshot(what = "direct chat") { opened && it.activeConversation != null }.activeConversation!!
        // Sends as boris straight through the client, using his token, with a clientId built from
        // the chat's id.
        withStandInClient { client -> client.sendMessage(boris.session.token, chat.id, "Ты тут?", clientId = "open-${chat.id}") }
        // The notification is raised even though this chat is the active one; the test reads it
        // from the snapshot, with no window open.
        val notification = first.awaitSnapshot(what = "notification") { it.notification?.conversationId == chat.id }.notification!!
        assertEquals("Ты тут?", notification.preview)
    }

    @Test
    fun `Вернуть из архива takes the chat out of the open Архив dialog`() = together { _, first, boris, _ ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        var opened = false
        first.startDirectConversation(boris.session.user) { opened = true }
        val chat = first.awaitSnapshot(what = "direct chat") { opened && it.activeConversation != null }.activeConversation!!
        first.updateConversationState(chat, archived = true)
        // Keeps every archived conversation of the snapshot, not only this chat, because that is
        // what the dialog receives.
        val archived = first.awaitSnapshot(what = "archived") { s -> s.conversations.any { it.id == chat.id && it.archived } }.conversations.filter { it.archived }
        val owner = onEdt { javax.swing.JFrame().apply { isVisible = true } }
        try {
            // Shown through invokeLater so that a modal dialog cannot hold the EDT call.
            SwingUtilities.invokeLater { showArchivedConversationsDialog(owner, first, archived) }
            // Only a showing dialog owned by this frame counts, which keeps other windows out of
            // the search.
            fun dialog() = Window.getWindows().firstOrNull { it is JDialog && it.isShowing && it.owner === owner } as JDialog?
            awaitUi("the archive with the chat") { dialog()?.descendants()?.any { it is ConversationButton } == true }
            onEdt {
                val row = dialog()!!.descendants().filterIsInstance<ConversationButton>().single()
                // popupActions builds the row's context actions; exactly one must be titled
                // Вернуть из архива, and it is run directly.
                row.popupActions!!.invoke().single { it.title == "Вернуть из архива" }.action()
            }
            // dialog()!! requires the dialog to stay open while its row disappears.
            awaitUi("the chat gone from the archive") { dialog()!!.descendants().none { it is ConversationButton } }
            first.awaitSnapshot(what = "unarchived") { s -> s.conversations.any { it.id == chat.id && !it.archived } }
        } finally {
            // Disposes the dialogs owned by the frame before the frame itself, even when the test
            // fails.
            onEdt { Window.getWindows().filter { it is JDialog && it.owner === owner }.forEach(Window::dispose); owner.dispose() }
        }
    }
}
