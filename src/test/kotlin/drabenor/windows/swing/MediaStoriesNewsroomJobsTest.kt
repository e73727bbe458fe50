/*
 * Checks media, stories, the newsroom, calls and the cache setting through the window's own
 * classes, mostly with two people signed in together. Helpers at the top set the shared pattern:
 * twoPeople hands a test two accounts with their controllers, direct opens a direct chat and waits
 * for its callback, postStory has one controller post a picture story and the other refresh until
 * it sees it, and openViewer shows a MediaViewerDialog for a story. Tests then drive components on
 * the event thread through onEdt, use a Robot for real mouse, keyboard and screen capture, and
 * poll with awaitUi or awaitSnapshot. Viewers, dialogs and temporary folders are disposed or
 * deleted in finally blocks, so a failed wait leaves none behind.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeFalse

import drabenor.windows.model.PalStory
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController
import drabenor.windows.state.TestAccount
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.ark
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController
import drabenor.windows.state.signedInTogether
import drabenor.windows.state.startedController

/** Media, stories, the PalCity newsroom and calls, tried through the window's own classes against the stand-in. */
class MediaStoriesNewsroomJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * texts() gathers the text of every label and text component below the container, dropping
     * other components and null texts, so a check can search all wording at once.
     */
    private fun Container.texts(): List<String> = descendants().mapNotNull { (it as? JLabel)?.text ?: (it as? JTextComponent)?.text }

    /**
     * button() takes the first match and throws NoSuchElementException when no button has this
     * text.
     */
    private fun Container.button(text: String): AbstractButton = find<AbstractButton> { it.text == text }.first()

    /**
     * showing() looks through every window for a dialog with this title that is on screen, so a
     * hidden or disposed dialog of the same title is never returned.
     */
    private fun showing(title: String): JDialog? = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title }

    /** The main window of a signed-in person, shown as Main shows it; closed afterwards with every dialog. */
    private fun withFrame(controller: DesktopController, block: (DrabeNorFrame) -> Unit) {
        // The main window must really be shown, so on a headless JVM the test is skipped rather
        // than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        // The block starts only once an AppPanel in the frame is showing, so tests act on a
        // laid-out window.
        withMainWindow(controller) { frame ->
            awaitUi("main window") { frame.find<AppPanel>().any(Component::isShowing) }
            block(frame)
        }
    }

    /**
     * Both accounts are signed in together under the names msa and msb; the block receives each
     * account followed by its controller.
     */
    private fun twoPeople(block: (TestAccount, DesktopController, TestAccount, DesktopController) -> Unit) = signedInTogether("msa", "msb", block)

    private fun DesktopController.direct(with: PalUser) {
        // The wait ends on the completion callback rather than on snapshot contents; awaitSnapshot
        // only polls the flag.
        var direct = false
        startDirectConversation(with) { direct = true }
        awaitSnapshot(what = "direct chat") { direct }
    }

    /**
     * Each call writes the same file name into the folder, so a later call with the same folder
     * replaces the earlier picture; the 64×48 image is filled with one colour and its graphics
     * disposed before writing.
     */
    private fun picture(folder: File, color: Color): File = File(folder, "кадр.png").also { file ->
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { this.color = color; fillRect(0, 0, 64, 48); dispose() } }, "png", file)
    }

    /** The author posts a story; the friend's controller sees it. */
    private fun postStory(author: DesktopController, friend: DesktopController, folder: File, caption: String): PalStory {
        var posted = false
        // The story is posted from an orange picture with a fresh "story-" plus UUID string and an
        // empty JSON array, and the callback's success flag is kept.
        author.createStory(picture(folder, Color.ORANGE), caption, false, "story-${UUID.randomUUID()}", JSONArray()) { ok, _ -> posted = ok }
        // Posted means the callback reported success and the author's own list holds a story
        // marked mine.
        author.awaitSnapshot(what = "story posted") { posted && it.stories.any { s -> s.mine } }
        friend.refreshStoriesAsync()
        // The friend refreshes explicitly and waits for a non-empty list; single() then requires
        // it to hold exactly one story, the one just posted.
        return friend.awaitSnapshot(what = "story seen") { it.stories.isNotEmpty() }.stories.single()
    }

    private fun openViewer(controller: DesktopController, story: PalStory): MediaViewerDialog = onEdt {
        // The viewer has no owner and a one-story sequence, and is placed at the screen's top-left
        // and shown; disposing it is left to the caller.
        MediaViewerDialog(null, controller, story.attachment, story = story, storySequence = listOf(story)).apply { setLocation(0, 0); isVisible = true }
    }

    @Test
    fun `a call refused by the release check says why in the main window`() = twoPeople { _, caller, callee, _ ->
        withFrame(caller) { frame ->
            caller.direct(callee.session.user)
            // The call starts on the event thread; single() then requires exactly one ToastPane in
            // the frame's layered pane, where the refusal is expected.
            onEdt { caller.startProfileCall(callee.session.user, false) }
            val toast = onEdt { frame.layeredPane.find<ToastPane>().single() }
            awaitUi("the refusal toast") { toast.isVisible && "Не удалось подтвердить Windows-выпуск для звонка" in toast.texts() }
            // The cards below repaint (as the chat does all the time); the toast stays drawn above them.
            onEdt { frame.contentPane.repaint() }
            // A fixed 400 ms pause lets the repaint reach the screen, since the check below reads
            // real screen pixels rather than component state.
            Thread.sleep(400)
            // The capture covers exactly the toast's on-screen bounds, so pixels of the window
            // around it can't satisfy the check.
            val shot = onEdt { Robot().createScreenCapture(Rectangle(toast.locationOnScreen, toast.size)) }
            // A pixel counts as red when red is above 150 and green and blue are both below 110,
            // e.g. (200, 80, 80); one such pixel anywhere in the capture is enough.
            val red = (0 until shot.width).any { x -> (0 until shot.height).any { y -> Color(shot.getRGB(x, y)).let { it.red > 150 && it.green < 110 && it.blue < 110 } } }
            assertTrue(red, "the refusal is drawn over the window")
        }
    }

    @Test
    fun `a comment under a story is reached by scrolling down in the author's open viewer`() = twoPeople { _, author, _, friend ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val folder = createTempDirectory("story-comments").toFile()
        author.direct(friend.session!!.user)
        val story = postStory(author, friend, folder, "Закат")
        // The author's viewer opens on the author's own copy of the story from their snapshot, not
        // on the friend's copy returned by postStory.
        val viewer = openViewer(author, author.snapshot.stories.single())
        try {
            val thread = CompletableFuture<JSONObject>()
            friend.arkObject("/api/v1/stories/${story.id}/comments/thread", "POST", JSONObject()) { value, _ -> thread.complete(value) }
            // The friend creates the comment thread through the API; its callback completes the
            // future, and get waits up to 30 seconds and throws TimeoutException if nothing
            // arrives.
            val root = thread.get(30, TimeUnit.SECONDS)
            // The reply goes into the discussion parsed from the thread response, under its root
            // message by id, which makes it a comment on the story.
            friend.sendMessage("Красиво!", targetConversation = drabenor.windows.data.parseConversation(root.getJSONObject("discussion")),
                threadRootId = root.getJSONObject("rootMessage").getString("id"))
            fun comment() = viewer.find<JTextComponent> { it.text == "Красиво!" }.firstOrNull()
            awaitUi("the comment in the author's viewer") { comment() != null }
            // An empty visible rectangle means the comment is laid out but not in sight, below the
            // story.
            assertTrue(onEdt { comment()!!.visibleRect.isEmpty }, "below the story at first")
            val robot = Robot()
            // The mouse is placed at the viewer's horizontal middle, a third of its height down,
            // and 40 wheel notches of one unit follow 15 ms apart, about 600 ms of scrolling.
            val centre = onEdt { viewer.locationOnScreen.let { java.awt.Point(it.x + viewer.width / 2, it.y + viewer.height / 3) } }
            robot.mouseMove(centre.x, centre.y)
            repeat(40) { robot.mouseWheel(1); robot.delay(15) }
            awaitUi("the comment scrolled into view") { !comment()!!.visibleRect.isEmpty }
        } finally {
            onEdt { viewer.dispose() }
            folder.deleteRecursively()
        }
    }

    @Test
    fun `Открыть чат under a story's comments opens the discussion in the main window, and it stays open`() = twoPeople { _, author, _, friend ->
        val folder = createTempDirectory("story-chat").toFile()
        author.direct(friend.session!!.user)
        val story = postStory(author, friend, folder, "Закат")
        // No headless check is written here because withFrame makes it.
        withFrame(friend) { frame ->
            val viewer = openViewer(friend, story)
            try {
                fun openChat() = viewer.find<AbstractButton> { it.name == "arkCommentOpenChat" }.single()
                // The button is found by component name; waiting until it is enabled covers the
                // comments still loading.
                awaitUi("the comments") { openChat().isEnabled }
                onEdt { openChat().doClick() }
                friend.awaitSnapshot(what = "the discussion open") { it.activeConversation?.title == "Комментарии к истории" }
                // The list read again (as a live event makes it) keeps the discussion open.
                onEdt { friend.refresh() }
                onEdt { } // the reading has begun (loadingContent)
                // Waiting for loadingContent to be false again ends only after the reading started
                // above has finished.
                friend.awaitSnapshot(what = "the list read again") { !it.loadingContent }
                assertEquals("Комментарии к истории", friend.snapshot.activeConversation?.title)
                // After the reread, the frame must show no label with the text Выберите чат.
                assertTrue(onEdt { frame.find<JLabel> { it.text == "Выберите чат" && it.isShowing }.isEmpty() })
            } finally {
                onEdt { viewer.dispose() }
                folder.deleteRecursively()
            }
        }
    }

    @Test
    fun `a story's viewer sees its view count from the server`() = twoPeople { _, author, _, friend ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val folder = createTempDirectory("story-counts").toFile()
        author.direct(friend.session!!.user)
        val story = postStory(author, friend, folder, "Закат")
        friend.ark("/api/v1/stories/${story.id}/view", "POST", JSONObject())
        // The story seen before the view was counted (0); the viewer's button shows the server's count.
        val viewer = openViewer(friend, story)
        try {
            // The button named storyViews must come to read 1, the view just recorded, although
            // the story object passed in was fetched before that view.
            awaitUi("the view count") { viewer.find<AbstractButton> { it.name == "storyViews" }.single().text == "1" }
        } finally {
            onEdt { viewer.dispose() }
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a story's new caption shows in its open viewer and on the root message of its comments`() = twoPeople { _, author, _, friend ->
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        val folder = createTempDirectory("story-caption").toFile()
        author.direct(friend.session!!.user)
        postStory(author, friend, folder, "Закат")
        // The author's own copy from the snapshot is both opened and edited, so the viewer shows
        // the story object whose caption changes.
        val mine = author.snapshot.stories.single()
        val viewer = openViewer(author, mine)
        try {
            awaitUi("the caption") { "Закат" in viewer.find<StoryCaptionPanel>().single().texts() }
            // The call takes no callback; polling the open viewer is the only check that the new
            // caption reached it.
            author.updateStoryCaption(mine, "Рассвет над рекой")
            awaitUi("the new caption in the open viewer") { "Рассвет над рекой" in viewer.find<StoryCaptionPanel>().single().texts() }
            val thread = CompletableFuture<JSONObject>()
            friend.arkObject("/api/v1/stories/${mine.id}/comments/thread", "POST", JSONObject()) { value, _ -> thread.complete(value) }
            // The thread is created only after the caption change, so its root message must
            // already carry the new caption.
            assertEquals("Рассвет над рекой", thread.get(30, TimeUnit.SECONDS).getJSONObject("rootMessage").optString("text"))
        } finally {
            onEdt { viewer.dispose() }
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a picture sent in a chat shows in both bubbles without reopening the chat`() = twoPeople { _, sender, receiver, other ->
        val folder = createTempDirectory("bubble").toFile()
        sender.direct(receiver.session.user)
        other.direct(sender.session!!.user)
        // One detail pane per side, each made displayable with addNotify and subscribed to its own
        // controller's snapshots through render.
        val panes = listOf(sender, other).map { controller -> onEdt { ConversationDetailPane(controller).apply { addNotify(); controller.addListener(::render) } } }
        try {
            // A message with empty text and a single red picture.
            sender.sendMessage("", files = listOf(picture(folder, Color.RED)))
            for (pane in panes) {
                // A 60-second limit is passed to each pane's wait in turn, the sender's pane
                // first.
                awaitUi("the picture drawn in the bubble", 60_000) {
                    pane.find<MediaAttachmentPreview>().any { preview ->
                        preview.size = preview.preferredSize
                        val image = BufferedImage(preview.width, preview.height, BufferedImage.TYPE_INT_RGB)
                        preview.paint(image.createGraphics())
                        Color(image.getRGB(image.width / 2, image.height / 2)).let { it.red > 200 && it.green < 60 }
                    }
                }
            }
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `the newsroom opened from the settings takes input and its sign-in shows no error before any attempt`() {
        val account = registerAccount("desk")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                // No newsroom session is kept from before.
                CompletableFuture<Unit>().also { done -> controller.logoutPalCity { done.complete(Unit) } }.get(30, TimeUnit.SECONDS)
                withFrame(controller) { frame ->
                    val app = onEdt { frame.find<AppPanel>().single() }
                    // invokeLater lets the test carry on if showing the dialog blocks the caller,
                    // as setVisible on a modal dialog does; the test then polls for the dialog.
                    SwingUtilities.invokeLater { showSettingsDialog(app, controller, controller.snapshot) }
                    awaitUi("settings") { showing("Настройки ПалКонт") != null }
                    onEdt { showing("Настройки ПалКонт")!!.button("Редакция ПалСити").doClick() }
                    // Ready when a showing button in the newsroom dialog reads Войти в редакцию.
                    awaitUi("the newsroom's sign-in") { showing("Редакция ПалСити")?.let { "Войти в редакцию" in it.find<AbstractButton>(Component::isShowing).map(AbstractButton::getText) } == true }
                    // Before any sign-in attempt, no text in the dialog may start with the
                    // connection-failure wording.
                    assertFalse(onEdt { showing("Редакция ПалСити")!!.texts().any { it.startsWith("Не удалось подключить редакцию") } })
                    // A click and typing reach the login field: nothing modal blocks the newsroom.
                    val field = onEdt { showing("Редакция ПалСити")!!.find<JTextField> { it.isShowing }.first() }
                    val robot = Robot()
                    // The Robot clicks 10 pixels into the first showing text field at half its
                    // height and waits for the event queue to drain, then types E and D, which
                    // must arrive as "ed".
                    onEdt { field.locationOnScreen }.let { robot.mouseMove(it.x + 10, it.y + field.height / 2) }
                    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK); robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                    robot.waitForIdle()
                    for (key in listOf(KeyEvent.VK_E, KeyEvent.VK_D)) { robot.keyPress(key); robot.keyRelease(key) }
                    awaitUi("typing in the newsroom") { field.text == "ed" }
                }
            }
        }
    }

    @Test
    fun `the newsroom's channel and material editor leave their loading messages once done`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (DISPLAY unset)")
        // A fresh login: "desk" followed by the first 8 characters of a random UUID.
        val login = "desk" + UUID.randomUUID().toString().take(8)
        // code is "99" followed by a number from 1,000,000 to 9,999,998; with Math.random() at 0.5
        // the number is 1,000,000 + 4,499,999 = 5,499,999, giving "995499999".
        val code = "99" + (1_000_000 + (Math.random() * 8_999_999).toLong())
        // The folder named by DRABENOR_STANDIN_HOME, or .drabenor-standin under the user's home
        // when that variable is unset or blank.
        val home = System.getenv("DRABENOR_STANDIN_HOME")?.takeIf(String::isNotBlank) ?: File(System.getProperty("user.home"), ".drabenor-standin").path
        // An existing palcity.json is read so earlier entries are kept; the new editor and
        // territory are appended to their arrays, which are created when missing.
        val grants = File(home, "palcity.json").let { if (it.isFile) JSONObject(it.readText()) else JSONObject() }
        (grants.optJSONArray("editors") ?: JSONArray().also { grants.put("editors", it) })
            .put(JSONObject().put("login", login).put("displayName", "Редактор").put("role", "admin").put("temporaryPassword", "temporary-1"))
        (grants.optJSONArray("territories") ?: JSONArray().also { grants.put("territories", it) })
            .put(JSONObject().put("oktmoCode", code).put("name", "Лесогорск$code").put("regionName", "Северный край").put("channelTitle", "Лесогорск сегодня").put("channelHandle", "les$code"))
        // The file is written before any sign-in below.
        File(home, "palcity.json").writeText(grants.toString())
        val folder = createTempDirectory("newsroom").toFile()
        val file = File(folder, "сводка.txt").apply { writeText("Сводка погоды") }
        TestVault().use { store ->
            startedController(store.vault()).use { controller ->
                val signed = CompletableFuture<Unit>()
                // The sign-in uses the temporary password and changes it in its callback; the
                // future completes only in the password-change callback, so both steps are done
                // before the workspace opens.
                controller.loginPalCity(login, "temporary-1") { _, _ -> controller.changePalCityPassword("temporary-1", "editorial-pass-2") { signed.complete(Unit) } }
                signed.get(30, TimeUnit.SECONDS)
                try {
                    // A bare JLabel is passed as the component to show the workspace from.
                    onEdt { showPalCityEditorialWorkspace(JLabel(), controller) }
                    fun desk() = showing("Редакция ПалСити")!!
                    awaitUi("the workspace") { showing("Редакция ПалСити")?.find<AbstractButton> { it.text == "Каналы и чаты" && it.isShowing }?.isNotEmpty() == true }
                    onEdt { desk().button("Каналы и чаты").doClick() }
                    onEdt {
                        // The search field is told apart by its placeholder client property; the
                        // territory name is typed and the search run in the same event-thread
                        // step.
                        desk().find<JTextField> { it.isShowing && it.getClientProperty("JTextField.placeholderText") == "Населённый пункт или регион" }.single().text = "Лесогорск$code"
                        desk().button("Найти").doClick()
                    }
                    awaitUi("the channel found") { desk().find<AbstractButton> { it.text == "Открыть канал" }.isNotEmpty() }
                    onEdt { desk().button("Открыть канал").doClick() }
                    awaitUi("the channel shown") { "Лесогорск сегодня" in desk().texts() }
                    awaitUi("no loading message left on the channel") { desk().texts().none { it.startsWith("Загружаю канал") } }

                    // Queued with invokeLater so the click can't hold up the test if the material
                    // editor blocks the event thread while it opens.
                    SwingUtilities.invokeLater { desk().button("Новая публикация").doClick() }
                    awaitUi("the material editor") { showing("Материал ПалСити") != null }
                    onEdt {
                        val editor = showing("Материал ПалСити")!!
                        editor.find<JTextField>().first().text = "Погода на неделю"
                        // The click that opens the file chooser is queued in turn, so this block
                        // returns before the chooser shows.
                        SwingUtilities.invokeLater { editor.button("Добавить файлы").doClick() }
                    }
                    awaitUi("the file chooser") { Window.getWindows().any { it.isShowing && it is JDialog && it.find<JFileChooser>().isNotEmpty() } }
                    onEdt {
                        val chooser = Window.getWindows().filter { it.isShowing && it is JDialog }.flatMap { (it as JDialog).find<JFileChooser>() }.single()
                        chooser.selectedFiles = arrayOf(file)
                        // The chooser is filled directly: selectedFiles gets the summary file and
                        // approveSelection confirms it as the approve button would.
                        chooser.approveSelection()
                    }
                    awaitUi("the file listed in the material") { showing("Материал ПалСити")!!.texts().any { "сводка.txt" in it } }
                    // No text may still start with the progress wording for one upload of one.
                    assertTrue(onEdt { showing("Материал ПалСити")!!.texts().none { it.startsWith("Загружаю 1 из 1") } })
                } finally {
                    // Every displayable dialog is disposed, including any left open by a failure,
                    // before the newsroom session is logged out.
                    onEdt { Window.getWindows().filter { it is JDialog && it.isDisplayable }.forEach(Window::dispose) }
                    CompletableFuture<Unit>().also { done -> controller.logoutPalCity { done.complete(Unit) } }.get(30, TimeUnit.SECONDS)
                    folder.deleteRecursively()
                }
            }
        }
    }

    @Test
    fun `clearing the cache in the settings shows its size counted again`() {
        val account = registerAccount("cache")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                withFrame(controller) { frame ->
                    val app = onEdt { frame.find<AppPanel>().single() }
                    SwingUtilities.invokeLater { showSettingsDialog(app, controller, controller.snapshot) }
                    awaitUi("settings") { showing("Настройки ПалКонт") != null }
                    // The size label is matched in any of its states, clearing, counting or a
                    // counted size containing both " · " and файл, and single() requires exactly
                    // one such label.
                    fun sizeLabel() = showing("Настройки ПалКонт")!!.find<JLabel> { it.text == "Кэш очищается…" || it.text == "Подсчитываю…" || it.text.orEmpty().contains(" · ") && it.text.orEmpty().contains("файл") }.single()
                    awaitUi("the cache counted") { sizeLabel().text.contains("файл") }
                    // Queued with invokeLater because the confirmation that follows is modal and
                    // would block an onEdt call.
                    SwingUtilities.invokeLater { showing("Настройки ПалКонт")!!.button("Очистить кэш").doClick() }
                    awaitUi("the confirmation") { Window.getWindows().any { it.isShowing && it is JDialog && it.find<JOptionPane>().isNotEmpty() } }
                    // Setting the option pane's value to OK_OPTION answers the confirmation
                    // without clicking a button.
                    onEdt { Window.getWindows().filter { it.isShowing && it is JDialog }.flatMap { (it as JDialog).find<JOptionPane>() }.single().value = JOptionPane.OK_OPTION }
                    // After clearing, the recounted size must start with "0 ".
                    awaitUi("the cache counted again") { sizeLabel().text.startsWith("0 ") }
                }
            }
        }
    }
}
