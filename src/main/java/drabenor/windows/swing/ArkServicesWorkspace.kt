/*
 * Builds a services area for the desktop client: a Swing panel that loads server pages for
 * overview, mail, blog, media, store, live sessions, profile, moderation, channels and history
 * search, plus the standalone dialogs those pages open. ArkServicesWorkspace keeps the selected
 * page, a generation counter and an active flag. Every refresh bumps the generation, shows a
 * loading card and starts a chain of controller.arkObject or arkArray callbacks that ends in
 * replaceContent, which drops results whose generation is stale or whose workspace is inactive.
 * Changes go through mutateAndRefresh or dedicated dialogs and finish by reloading. The top-level
 * functions build dialogs for live sessions, uploads, overlays, store settings, member rights and
 * comments; each keeps its state in local variables shared by closures, and small result handlers
 * turn a nullable JSON response plus an error string into status text, a message box or a close.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Window
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import javax.sound.sampled.AudioSystem
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPasswordField
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.filechooser.FileNameExtensionFilter
import javazoom.jl.decoder.Bitstream
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.parseAttachment
import drabenor.windows.data.parseStoreProduct
import drabenor.windows.data.personalMediaRequestPath
import drabenor.windows.data.toJson
import drabenor.windows.live.PalNativeRoomLauncher
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalCardTextOverlay
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSellerDraft
import drabenor.windows.model.PalSellerProfile
import drabenor.windows.model.PalUser
import drabenor.windows.model.canGrantConversationAdminRight
import drabenor.windows.model.canRemoveConversationMember
import drabenor.windows.model.editedAdminPermissions
import drabenor.windows.model.palConversationAdminRights
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

/**
 * Owns one content column that is rebuilt for the selected page. The controller supplies every
 * server call, the conversation list and the session. onClose runs from the sidebar or header back
 * button, and also when an action opens a conversation, a channel discussion or a history hit.
 * With embedded set, the sidebar is left out and a back button appears in the header instead.
 * Callers are expected to call close() when discarding the panel, because the constructor opens an
 * event subscription.
 */
internal class ArkServicesWorkspace(
    private val controller: DesktopController,
    initialPage: ArkWorkspacePage,
    private val onClose: () -> Unit,
    private val embedded: Boolean = false,
) : JPanel(BorderLayout()), AutoCloseable {
    private companion object {
        /**
         * Shared formatter for the status time: hours, minutes and seconds in the system time
         * zone. For example, an update at 14:05:09 local time shows "Обновлено 14:05:09".
         */
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    }

    /**
     * Kept as a field because styleNavigation paints unselected buttons with the sidebar's own
     * background colour. It is only filled and added when the workspace is not embedded.
     */
    private val sidebar = JPanel()
    /**
     * Header labels; select writes the page's title and subtitle into them on every page change.
     */
    private val headerTitle = label("", 24, PalColors.INK, true)
    private val headerSubtitle = label("", 12, PalColors.MUTED)
    /**
     * Header status line shared by all pages. It is blue while loading or saving, green with a
     * time after replaceContent, and red on failure. Several flows write it, so the last writer
     * wins; for example, showFailure overwrites the green text that replaceContent has just set.
     */
    private val status = label("", 12, PalColors.BLUE, true)
    /**
     * The single column that every page renders into. It sits in a vertical BoxLayout inside a
     * scroll pane, so children stack top to bottom; replaceContent empties it and refills it.
     */
    private val content = JPanel()
    /**
     * Maps each page to its sidebar button, filled by buildSidebar in enum order. In embedded mode
     * it stays empty, and select then has no buttons to restyle.
     */
    private val navigation = linkedMapOf<ArkWorkspacePage, JButton>()

    /**
     * Page currently shown. refresh dispatches on it and handleArkEvent compares pushed events
     * against it.
     */
    private var page = initialPage
    /**
     * Load counter. Each refresh and each deactivate increments it. Loaders capture the value they
     * started with, and replaceContent drops their results once the counter has moved on. Example:
     * a mail load started at 4 whose answer arrives after the user switched page (counter now 5)
     * is discarded.
     */
    private var generation = 0L
    /**
     * Folder key sent with the messages request and highlighted in the folder bar. Only the value
     * inbox lets a mail.received event reload the page.
     */
    private var mailFolder = "inbox"
    /**
     * Feed key for the live sessions request, set from the feed bar. It survives page switches, so
     * returning to the live page shows the same feed again.
     */
    private var liveFeed = "mine"
    /**
     * Cart lines keyed by product id, kept in the order they were first added. addToCart keeps
     * every line from one store, and checkout reads the store id and the currency from the first
     * line.
     */
    private val storeCart = LinkedHashMap<Int, ArkCartLine>()
    /**
     * Subscribes while the panel is built. Events may arrive on another thread, so each one is
     * posted to the Swing event thread before handleArkEvent sees it. close() releases the
     * subscription.
     */
    private val arkEventWatch: AutoCloseable = controller.observeArkEvents { event ->
        SwingUtilities.invokeLater { handleArkEvent(event) }
    }
    /**
     * False after deactivate. While it is false, replaceContent discards results and
     * handleArkEvent ignores events; activate sets it back before reloading.
     */
    private var active = true
    /**
     * The sidebar is added only when not embedded. select(initialPage) runs last, after the header
     * and the content column are in place, and starts the first load.
     */
    init {
        background = PalColors.BACKGROUND
        if (!embedded) {
            add(buildSidebar(), BorderLayout.WEST)
        }
        add(buildMain(), BorderLayout.CENTER)
        select(initialPage)
    }

    /**
     * Reloads the visible page only when a pushed event concerns it. Events for other pages, or
     * mail events while a folder other than inbox is shown, are ignored, and nothing happens while
     * the workspace is inactive.
     */
    private fun handleArkEvent(event: JSONObject) {
        if (!active) return
        when (event.optString("type")) {
            "conversation.changed" -> {
                // A channel change reloads the list only when its reason is post_proposal; other
                // conversation changes leave the page as it is.
                if (page == ArkWorkspacePage.CHANNELS && event.optString("reason") == "post_proposal") refresh()
            }
            "moderation.notice" -> if (page == ArkWorkspacePage.MODERATION) refresh()
            "mail.received" -> if (page == ArkWorkspacePage.MAIL && mailFolder == "inbox") refresh()
        }
    }

    /**
     * Switches page and always reloads, even when the same page is selected again. Sidebar
     * buttons, overview feature tiles and activate all come through here.
     */
    fun select(value: ArkWorkspacePage) {
        page = value
        navigation.forEach { (candidate, button) -> styleNavigation(button, candidate == value) }
        headerTitle.text = value.title
        headerSubtitle.text = value.subtitle
        refresh()
    }

    /**
     * Reactivates a deactivated workspace and shows the given page. active must be set before
     * select, otherwise replaceContent would discard the new load's results.
     */
    fun activate(value: ArkWorkspacePage) {
        active = true
        select(value)
    }

    /**
     * Stops the workspace without disposing it, and a second call does nothing. Bumping generation
     * leaves every load still in flight holding a stale number, and any native live audio room is
     * closed.
     */
    fun deactivate() {
        if (!active) return
        active = false
        generation += 1
        closeNativeLiveAudioRoom()
    }
    private fun closeWorkspace() { onClose() }

    /**
     * Final teardown. Deactivation runs first, then the event subscription is released so that no
     * further events are queued.
     */
    override fun close() {
        deactivate()
        arkEventWatch.close()
    }

    /**
     * Builds the navigation column from top to bottom: brand logo, back button, section caption,
     * one button per ArkWorkspacePage in enum order, then glue that pushes the two footer labels
     * to the bottom. The 252-pixel preferred width sets the column's width in BorderLayout.WEST.
     */
    private fun buildSidebar(): JPanel {
        sidebar.background = Color(11, 43, 90)
        sidebar.preferredSize = Dimension(252, 100)
        sidebar.layout = BoxLayout(sidebar, BoxLayout.Y_AXIS)
        sidebar.border = BorderFactory.createEmptyBorder(24, 18, 22, 18)
        sidebar.add(JLabel(loadFullBrandLogo(166)).apply { alignmentX = Component.LEFT_ALIGNMENT })
        sidebar.add(vGap(12))
        // Leaves the services area through onClose.
        sidebar.add(flatButton("Назад в ПалКонт", LineIcon(Glyph.CHAT, Color.WHITE, 18)) { closeWorkspace() }.apply {
            foreground = Color.WHITE
            font = palFont(13, true)
            iconTextGap = 12
            horizontalAlignment = SwingConstants.LEFT
            maximumSize = Dimension(Int.MAX_VALUE, 42)
            preferredSize = Dimension(216, 42)
            putClientProperty("FlatLaf.style", "arc: 14; margin: 7,10,7,10")
        })
        sidebar.add(vGap(12))
        sidebar.add(label("СЕРВИСЫ ПАЛКОНТ", 12, Color(128, 188, 255), true))
        sidebar.add(vGap(20))
        // Each button is stored in navigation so that select can highlight it later; clicking it
        // selects that page.
        ArkWorkspacePage.entries.forEach { destination ->
            val button = flatButton(destination.title, LineIcon(destination.glyph, Color.WHITE, 18)) { select(destination) }.apply {
                foreground = Color.WHITE
                font = palFont(13, true)
                iconTextGap = 12
                horizontalAlignment = SwingConstants.LEFT
                maximumSize = Dimension(Int.MAX_VALUE, 42)
                preferredSize = Dimension(216, 42)
                putClientProperty("FlatLaf.style", "arc: 14; margin: 7,10,7,10")
            }
            navigation[destination] = button
            sidebar.add(button)
            sidebar.add(vGap(3))
        }
        // Vertical glue takes the spare height, which keeps the footer labels at the bottom of the
        // column.
        sidebar.add(Box.createVerticalGlue())
        sidebar.add(label("Windows 0.3.128", 11, Color(183, 210, 239)))
        sidebar.add(vGap(4))
        sidebar.add(label("Ваше пространство", 12, Color(127, 224, 160), true))
        return sidebar
    }

    /**
     * Builds the header and, under it, the scrolled content column. The header holds the title,
     * the subtitle, an optional back button, the status line and a refresh button.
     */
    private fun buildMain(): JPanel {
        val panel = JPanel(BorderLayout()).apply { background = PalColors.BACKGROUND }
        val top = JPanel(BorderLayout()).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
                BorderFactory.createEmptyBorder(17, 25, 16, 23),
            )
        }
        top.add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(headerTitle)
            add(vGap(3))
            add(headerSubtitle)
        }, BorderLayout.CENTER)
        val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2)).apply { isOpaque = false }
        // The header back button exists only in embedded mode, where there is no sidebar to
        // provide one.
        if (embedded) {
            actions.add(outlinedButton("Назад") { closeWorkspace() }.apply { preferredSize = Dimension(92, 38) })
        }
        actions.add(status)
        // Manual reload of the current page. It goes through refresh, so it also makes any load
        // still running stale.
        actions.add(outlinedButton("Обновить") { refresh() }.apply { preferredSize = Dimension(110, 38) })
        top.add(actions, BorderLayout.EAST)
        panel.add(top, BorderLayout.NORTH)

        content.isOpaque = false
        content.layout = BoxLayout(content, BoxLayout.Y_AXIS)
        content.border = BorderFactory.createEmptyBorder(23, 27, 34, 27)
        // Horizontal scrolling is off, so cards are laid out to the viewport width. The vertical
        // bar moves 20 pixels per unit step.
        panel.add(JScrollPane(content).apply {
            border = null
            viewport.background = PalColors.BACKGROUND
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 20
        }, BorderLayout.CENTER)
        return panel
    }

    /**
     * The selected button is filled with the highlight colour. The others are not filled and show
     * the sidebar colour behind them.
     */
    private fun styleNavigation(button: JButton, selected: Boolean) {
        button.isContentAreaFilled = selected
        button.isOpaque = selected
        button.background = if (selected) Color(22, 112, 200) else sidebar.background
        button.foreground = Color.WHITE
    }

    /**
     * Starts loading the current page. It increments generation and passes the new value down, so
     * only this load may render. The column is cleared and a loading card is shown at once, so the
     * previous page's controls are gone before the answer arrives.
     */
    private fun refresh() {
        generation += 1
        val currentGeneration = generation
        status.foreground = PalColors.BLUE
        status.text = "Загрузка…"
        content.removeAll()
        content.add(loadingCard())
        content.revalidate()
        content.repaint()
        // Each branch starts its own chain of requests. Every chain ends in replaceContent or
        // showFailure with the generation captured here.
        when (page) {
            ArkWorkspacePage.OVERVIEW -> loadOverview(currentGeneration)
            ArkWorkspacePage.MAIL -> loadMail(currentGeneration)
            ArkWorkspacePage.BLOG -> loadBlog(currentGeneration)
            ArkWorkspacePage.MEDIA -> loadMedia(currentGeneration)
            ArkWorkspacePage.STORE -> loadStore(currentGeneration)
            ArkWorkspacePage.LIVE -> loadLive(currentGeneration)
            ArkWorkspacePage.PROFILE -> loadProfile(currentGeneration)
            ArkWorkspacePage.MODERATION -> loadModeration(currentGeneration)
            ArkWorkspacePage.CHANNELS -> loadChannels(currentGeneration)
            ArkWorkspacePage.HISTORY -> renderHistory(currentGeneration)
        }
    }

    private fun replaceContent(currentGeneration: Long, block: (JPanel) -> Unit) {
        // Results of a superseded load or of an inactive workspace are dropped.
        if (currentGeneration != generation || !active) return
        // The block adds the page's components, and a 20-pixel gap is appended after them for
        // bottom spacing. The layout is then redone, and the status line shows the local time of
        // this update.
        content.removeAll()
        block(content)
        content.add(vGap(20))
        content.revalidate()
        content.repaint()
        status.text = "Обновлено ${CLOCK.format(Instant.now())}"
        status.foreground = PalColors.GREEN
    }

    /**
     * Shows the failure card with a retry button. The red status is written after replaceContent,
     * so it replaces the green "updated" text.
     */
    private fun showFailure(currentGeneration: Long, message: String) {
        replaceContent(currentGeneration) { panel -> panel.showFailureContent(message) }
        status.text = "Ошибка"
        status.foreground = PalColors.DANGER
    }

    /**
     * Fetches the current account. showOverview receives the nested user object when the response
     * has one, otherwise the response itself. A null response leads to the failure card.
     */
    private fun loadOverview(currentGeneration: Long) {
        controller.arkObject("/api/v1/me") { me, error ->
            showOverview(currentGeneration, me?.optJSONObject("user") ?: me, error)
        }
    }

    /**
     * First step of the mail page. The mailbox overview decides between the address setup view and
     * the message list.
     */
    private fun loadMail(currentGeneration: Long) {
        controller.arkObject("/api/v1/mailbox") { overview, error ->
            loadMailOverview(currentGeneration, overview, error)
        }
    }

    /**
     * Builds one message card with read, importance and archive actions. Each action sends a PATCH
     * for this delivery and then reloads the page through mutateAndRefresh.
     */
    private fun mailMessageCard(message: JSONObject): JPanel {
        // deliveryId is read first, falling back to id. The same value addresses all three PATCH
        // requests.
        val deliveryId = message.optString("deliveryId", message.optString("id"))
        // Any direction except outgoing, including a missing one, counts as incoming. Incoming
        // cards show the sender; outgoing cards show the recipients joined with commas.
        val incoming = message.optString("direction", "incoming") != "outgoing"
        val address = if (incoming) {
            message.optString("senderAddress")
        } else {
            jsonStrings(message.optJSONArray("to")).joinToString(", ")
        }
        val read = message.optBoolean("read")
        val important = message.optBoolean("important")
        // A blank address falls back to the service name. The empty detail of a message that is
        // not important is removed by dataCard.
        return dataCard(
            title = message.optString("subject", "Без темы"),
            subtitle = address.ifBlank { "Почта ПалКонт" },
            details = listOf(
                formatServerTime(message.optString("createdAt")),
                if (read) "Прочитано" else "Новое",
                if (important) "Важное" else "",
            ),
            body = message.optString("bodyPreview", message.optString("body")),
            actions = listOf(
                (if (read) "Как непрочитанное" else "Прочитано") to {
                    // Each toggle sends the opposite of the flag as it was drawn; for example, a
                    // card shown as read sends read=false. The new state appears only after the
                    // reload.
                    mutateAndRefresh("/api/v1/mail/messages/${encode(deliveryId)}", "PATCH", JSONObject().put("read", !read))
                },
                (if (important) "Снять важность" else "Важное") to {
                    mutateAndRefresh("/api/v1/mail/messages/${encode(deliveryId)}", "PATCH", JSONObject().put("important", !important))
                },
                "В архив" to {
                    // Archiving sets the folder. After the reload the message leaves the current
                    // list unless the archive folder is the one shown.
                    mutateAndRefresh("/api/v1/mail/messages/${encode(deliveryId)}", "PATCH", JSONObject().put("folder", "archive"))
                },
            ),
        )
    }

    /**
     * No request is made here. The blog panel is placed at once and SquadWorkspacePanel does its
     * own loading; replaceContent still checks the generation.
     */
    private fun loadBlog(currentGeneration: Long) {
        replaceContent(currentGeneration) { panel -> loadBlogContent(panel) }
    }

    /**
     * Placeholder shown by refresh while a page loads. Its fixed 180-pixel height keeps the scroll
     * area from collapsing.
     */
    private fun loadingCard(): JPanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        preferredSize = Dimension(800, 180)
        add(label("Получаем актуальные данные через защищённый канал…", 14, PalColors.MUTED, true), BorderLayout.NORTH)
    }

    private fun sectionHeading(value: String): JLabel = label(value, 19, PalColors.INK, true)

    /**
     * Small summary tile. A blank value shows a dash and a blank note a single space, so the tiles
     * in a row keep equal height.
     */
    private fun metricCard(title: String, value: String, note: String): JPanel = JPanel().apply {
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(16, 17, 16, 17),
        )
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(title, 11, PalColors.MUTED, true))
        add(vGap(7))
        add(label(value.ifBlank { "—" }, 18, PalColors.DEEP_BLUE, true))
        add(vGap(4))
        add(label(note.ifBlank { " " }, 10, PalColors.MUTED))
    }

    /**
     * Clickable tile for one page on the overview. Clicking it calls select, which loads that
     * page.
     */
    private fun featureCard(destination: ArkWorkspacePage): ConversationButton = ConversationButton {
        select(destination)
    }.apply {
        selectedConversation = false
        layout = BorderLayout(13, 0)
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(14, 15, 14, 15),
        )
        add(JLabel(LineIcon(destination.glyph, PalColors.BLUE, 27)), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label(destination.title, 14, PalColors.INK, true))
            add(vGap(4))
            add(label(destination.subtitle, 11, PalColors.MUTED))
        }, BorderLayout.CENTER)
        add(JLabel(LineIcon(Glyph.FORWARD, PalColors.MUTED, 17)), BorderLayout.EAST)
    }

    /**
     * Row of segment buttons in the map's iteration order. The selected key is drawn as a primary
     * button and the others as outlined ones. Every button calls onSelect with its key, the
     * selected one included.
     */
    private fun choiceBar(options: LinkedHashMap<String, String>, selected: String, onSelect: (String) -> Unit): JPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 7, 0)).apply {
            isOpaque = false
            for ((key, title) in options) {
                add(if (key == selected) primaryButton(title) { onSelect(key) } else outlinedButton(title) { onSelect(key) })
            }
        }

    /**
     * Shared list card with a title, a subtitle, an optional detail line, an optional two-line
     * body and right-aligned action buttons. A blank title is replaced by a fixed placeholder.
     */
    private fun dataCard(
        title: String,
        subtitle: String,
        details: List<String> = emptyList(),
        body: String = "",
        actions: List<Pair<String, () -> Unit>> = emptyList(),
    ): JPanel = JPanel(BorderLayout(14, 0)).apply {
        background = PalColors.SURFACE
        // The maximum height is 94 pixels without a body and 132 with one, so the column's
        // vertical BoxLayout does not stretch cards into spare space.
        maximumSize = Dimension(Int.MAX_VALUE, if (body.isBlank()) 94 else 132)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(14, 16, 14, 16),
        )
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(
                if (title.isBlank()) {
                    label("Без названия", 14, PalColors.INK, true)
                } else {
                    rawLabel(title, 14, PalColors.INK, true)
                },
            )
            add(vGap(4))
            add(rawLabel(subtitle, 11, PalColors.MUTED))
            // Blank details are dropped before joining with bullets. Example: details ("12:00",
            // "Новое", "") give "12:00  •  Новое", and the line is omitted when every detail is
            // blank.
            val cleanDetails = details.filter(String::isNotBlank)
            if (cleanDetails.isNotEmpty()) {
                add(vGap(5))
                add(label(cleanDetails.joinToString("  •  "), 10, PalColors.BLUE, true))
            }
            if (body.isNotBlank()) {
                add(vGap(7))
                add(
                    rawWrapText(body, 12, PalColors.INK, 2).apply {
                        maximumSize = Dimension(720, 42)
                    },
                )
            }
        }, BorderLayout.CENTER)
        // Each action pair becomes an outlined button whose click runs the callback.
        if (actions.isNotEmpty()) {
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                isOpaque = false
                for ((text, callback) in actions) {
                    add(outlinedButton(text, callback))
                }
            }, BorderLayout.EAST)
        }
    }

    /**
     * Sends a change and, on success, reloads the page, or opens the resulting conversation when
     * navigateConversation is set. No generation is captured here, so the result is handled even
     * after a page switch; the reload it triggers then applies to whatever page is current.
     */
    private fun mutateAndRefresh(path: String, method: String, body: JSONObject, navigateConversation: Boolean = false) {
        status.text = "Сохраняем…"
        status.foreground = PalColors.BLUE
        controller.arkObject(path, method, body) { result, error ->
            handleMutationResult(navigateConversation, result, error)
        }
    }

    /**
     * The loadX functions forward to the page functions below; refresh's when reaches every page
     * through them.
     */
    private fun loadMedia(currentGeneration: Long) {
        loadMediaPage(currentGeneration)
    }

    private fun loadStore(currentGeneration: Long) {
        loadStorePage(currentGeneration)
    }

    private fun loadLive(currentGeneration: Long) {
        loadLivePage(currentGeneration)
    }

    private fun loadProfile(currentGeneration: Long) {
        loadProfilePage(currentGeneration)
    }

    private fun loadModeration(currentGeneration: Long) {
        loadModerationPage(currentGeneration)
    }

    private fun loadChannels(currentGeneration: Long) {
        loadChannelsPage(currentGeneration)
    }

    private fun renderHistory(currentGeneration: Long) {
        renderHistoryPage(currentGeneration)
    }

    /**
     * Fetches the first page of the personal media library. loadMediaPageResult then fetches the
     * playlists.
     */
    private fun loadMediaPage(currentGeneration: Long) {
        controller.arkObject(arkMediaManagementPath()) { mediaPage, error ->
            loadMediaPageResult(currentGeneration, mediaPage, error)
        }
    }

    /**
     * Store page chain: catalog, then the user's orders, then the user's own store, and finally
     * renderStorePage. Only a missing catalog shows the failure card; the later requests give
     * empty sections when they fail.
     */
    private fun loadStorePage(currentGeneration: Long) {
        controller.arkObject("/api/v1/stores?query=") { catalog, catalogError ->
            storeCatalogLoaded(currentGeneration, catalog, catalogError)
        }
    }

    /**
     * Adds one step of a product to the cart and reloads the store page to show the new count. The
     * cart holds goods from one store only. If it has lines from another store, the user must
     * confirm clearing it; declining leaves the cart untouched.
     */
    private fun addToCart(store: JSONObject, product: JSONObject) {
        val storeId = store.optInt("id")
        if (storeCart.values.any { it.storeId != storeId }) {
            if (!confirmAction(
                    this,
                    "Очистить корзину?",
                    "Один заказ может содержать товары только одного магазина."
                )
            ) {
                return
            }
            storeCart.clear()
        }
        val productId = product.optInt("id")
        val existing = storeCart[productId]
        if (existing != null) {
            // Repeated adds raise the quantity by the product's minimum quantity, at least 0.01.
            // Example: minQuantity 0.5 gives 0.5 on the first add and 1.0 on the second; without
            // minQuantity each add counts 1.0.
            existing.quantity += product.optDouble("minQuantity", 1.0).coerceAtLeast(0.01)
        } else {
            storeCart[productId] = ArkCartLine(
                storeId = storeId,
                productId = productId,
                title = product.optString("name", "Товар"),
                price = product.optDouble("price"),
                currency = product.optString("currency", "RUB"),
                quantity = product.optDouble("minQuantity", 1.0).coerceAtLeast(0.01)
            )
        }
        // refresh redraws the store page, which updates the cart counter and enables the cart
        // button.
        controller.showNotice("Добавлено в корзину: " + product.optString("name", "товар"))
        refresh()
    }

    /**
     * Checkout dialog for the current cart; it returns at once when the cart is empty. The
     * quantity fields edit the cart lines in place, so edits stay in storeCart even if the dialog
     * is closed without ordering.
     */
    private fun showCheckout() {
        if (storeCart.isEmpty()) return
        val shell = secondaryDialog(this, "Оформить заказ", 650, 690)
        val deliveryDate = JTextField()
        val deliveryTime = JTextField()
        val deliveryAddress = JTextArea(3, 36).apply {
            lineWrap = true
            wrapStyleWord = true
        }
        val comment = JTextArea(4, 36).apply {
            lineWrap = true
            wrapStyleWord = true
        }
        val statusLabel = label(
            "После создания заказа ПалКонт покажет доступные сервером способы оплаты.",
            12,
            PalColors.MUTED
        )
        storeCart.values.forEach { line ->
            val quantity = JTextField(line.quantity.toString(), 6)
            shell.body.add(
                JPanel(BorderLayout(8, 0)).apply {
                    isOpaque = false
                    maximumSize = Dimension(Integer.MAX_VALUE, 42)
                    add(label(line.title, 13, PalColors.INK, true), BorderLayout.CENTER)
                    add(quantity, BorderLayout.EAST)
                }
            )
            quantity.document.addDocumentListener(simpleDocumentListener {
                quantity.text.toDoubleOrNull()?.takeIf { it > 0 }?.let { line.quantity = it }
            })
            shell.body.add(vGap(6))
        }
        // The total is computed from the quantities as they stand when the dialog opens, in the
        // first line's currency.
        val total = storeCart.values.sumOf { it.price * it.quantity }
        val totalLabel = label("Итого: " + formatMoney(total, storeCart.values.first().currency), 16, PalColors.DEEP_BLUE, true)
        // The click handler disables the button it belongs to. The variable is therefore declared
        // before the button is created and assigned right after it.
        lateinit var submit: JButton
        val button = primaryButton("Создать заказ") {
            submit.isEnabled = false
            val lines = JSONArray()
            storeCart.values.forEach {
                lines.put(
                    JSONObject()
                        .put("priceItemId", it.productId)
                        .put("quantity", it.quantity)
                        .put("componentIds", JSONArray())
                )
            }
            // Each press makes a new idempotency key. The same date, time and address are sent
            // both as delivery fields and as fulfillment fields, and componentIds is always an
            // empty array.
            val body = JSONObject()
                .put("storeId", storeCart.values.first().storeId)
                .put("items", lines)
                .put("idempotencyKey", "store-order:" + UUID.randomUUID())
                .put("deliveryDate", deliveryDate.text.trim())
                .put("deliveryTime", deliveryTime.text.trim())
                .put("deliveryAddress", deliveryAddress.text.trim())
                .put("fulfillmentDate", deliveryDate.text.trim())
                .put("fulfillmentTime", deliveryTime.text.trim())
                .put("fulfillmentPlace", deliveryAddress.text.trim())
                .put("comment", comment.text.trim())
            // The result handler clears the cart and closes the dialog on success. On failure it
            // enables the button again and shows the error.
            controller.arkObject("/api/v1/stores/orders", "POST", body) { result, error ->
                checkoutResultReceived(submit, statusLabel, shell, result, error)
            }
        }
        button.maximumSize = Dimension(Integer.MAX_VALUE, 44)
        submit = button
        shell.body.add(vGap(8))
        shell.body.add(totalLabel)
        shell.body.add(vGap(14))
        shell.body.add(label("Дата исполнения", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(deliveryDate)
        shell.body.add(vGap(10))
        shell.body.add(label("Время", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(deliveryTime)
        shell.body.add(vGap(10))
        shell.body.add(label("Место или адрес", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(JScrollPane(deliveryAddress))
        shell.body.add(vGap(10))
        shell.body.add(label("Комментарий", 12, PalColors.MUTED, true))
        shell.body.add(vGap(5))
        shell.body.add(JScrollPane(comment))
        shell.body.add(vGap(12))
        shell.body.add(statusLabel)
        shell.body.add(Box.createVerticalGlue())
        shell.body.add(submit)
        shell.open()
    }

    /**
     * Live page chain: the service configuration first, then the sessions of the selected feed.
     */
    private fun loadLivePage(currentGeneration: Long) {
        controller.arkObject("/api/v1/live/config") { capabilities, error ->
            liveCapabilitiesLoaded(currentGeneration, capabilities, error)
        }
    }

    /**
     * Profile page chain: avatars first; loadProfileAvatars then fetches the other sections.
     */
    private fun loadProfilePage(currentGeneration: Long) {
        controller.arkObject("/api/v1/me/avatars") { avatarsPage, avatarError ->
            loadProfileAvatars(currentGeneration, avatarsPage, avatarError)
        }
    }

    /**
     * Moderation page chain: the user's own reports first, then the decisions and, for moderators,
     * the pending queue.
     */
    private fun loadModerationPage(currentGeneration: Long) {
        controller.arkArray("/api/v1/me/reports") { reports, reportsError ->
            loadModerationReports(currentGeneration, reports, reportsError)
        }
    }

    /**
     * Last step of the moderation chain. canModerate decides whether the queue section is drawn.
     */
    private fun renderModeration(
        currentGeneration: Long,
        reports: JSONArray,
        decisions: JSONArray,
        queue: JSONArray,
        canModerate: Boolean
    ) {
        replaceContent(currentGeneration) { panel ->
            renderModerationPanel(canModerate, queue, reports, decisions, panel)
        }
    }

    /**
     * Uses the conversations the controller already holds, so no request is made. Only
     * conversations of kind channel are listed.
     */
    private fun loadChannelsPage(currentGeneration: Long) {
        val channels = controller.conversations.filter { it.kind == "channel" }
        replaceContent(currentGeneration) { panel -> channelsContent(panel, channels) }
    }

    /**
     * Initial history view: empty query, chats scope, no response and no error, so only the search
     * form is drawn.
     */
    private fun renderHistoryPage(currentGeneration: Long) {
        renderHistorySearch(currentGeneration, "", "chats", null, null)
    }

    /**
     * Draws the history page for a given query, scope and optional response. The initial view and
     * every search answer both go through here.
     */
    private fun renderHistorySearch(
        currentGeneration: Long,
        initialQuery: String,
        initialScope: String,
        response: JSONObject?,
        error: String?
    ) {
        replaceContent(currentGeneration) { panel ->
            renderHistorySearchContent(initialQuery, error, response, initialScope, currentGeneration, panel)
        }
    }

    // A search answer re-renders the page with the query and scope it was made for, unless the page
    // has been reloaded or left since.
    private fun applyHistorySearchResult(
        currentGeneration: Long,
        normalized: String,
        apiScope: String,
        value: JSONObject?,
        searchError: String?
    ) {
        if (currentGeneration != generation) return
        renderHistorySearch(currentGeneration, normalized, apiScope, value, searchError)
    }

    /**
     * Failure body: a message card and a retry button that reloads the current page.
     */
    private fun JPanel.showFailureContent(message: String) {
        add(emptyPanel("Не удалось загрузить раздел", message))
        add(vGap(12))
        add(outlinedButton("Повторить") { refresh() }.also {
            it.maximumSize = Dimension(150, 40)
        })
    }

    // Loads the live config after the profile; results of an outdated generation are dropped.
    private fun showOverview(currentGeneration: Long, me: JSONObject?, error: String?) {
        if (me == null) {
            showFailure(currentGeneration, error ?: "Профиль недоступен")
            return
        }
        controller.arkObject("/api/v1/live/config") { live, liveError ->
            if (currentGeneration != generation) return@arkObject
            replaceContent(currentGeneration) { panel -> panel.overviewContent(me, live, liveError) }
        }
    }

    /**
     * Overview body: intro text, three metric tiles (profile, account tier, live availability) and
     * a grid of feature tiles.
     */
    private fun JPanel.overviewContent(me: JSONObject, live: JSONObject?, liveError: String?) {
        add(sectionHeading("Ваш ПалКонт"))
        add(vGap(5))
        add(wrapText(
            "Управляйте своим блогом, файлами, магазином и другими разделами из одного окна.",
            13,
            PalColors.MUTED,
            3
        ).also { it.maximumSize = Dimension(900, 70) })
        add(vGap(20))

        val metrics = JPanel(GridLayout(1, 3, 12, 0)).apply {
            isOpaque = false
            add(metricCard(
                "Профиль",
                me.optString("displayName", "ПалКонт"),
                "@${me.optString("handle").removePrefix("@")}"
            ))
            // Tier mapping: premium and plus both show as Premium, business shows as Business, and
            // anything else, including a missing tier, shows as the basic tier.
            add(metricCard(
                "Тариф",
                when (me.optString("accountTier")) {
                    "premium", "plus" -> "Premium"
                    "business" -> "Business"
                    else -> "Базовый"
                },
                "Текущий тариф аккаунта"
            ))
            // The live tile says available only when the configuration reports enabled. Its note
            // carries the configuration request's error text, or nothing when that request
            // succeeded.
            add(metricCard(
                "ПалЭфир",
                if (live?.optBoolean("enabled") == true) "Доступен" else "Недоступен",
                liveError.orEmpty()
            ))
        }
        add(metrics)
        add(vGap(24))
        add(sectionHeading("Разделы ПалКонт"))
        add(vGap(10))

        // Every page except the first enum entry gets a tile, two per row. Example: with ten
        // pages, nine remain and make five rows, and the last row gets an empty filler panel so
        // its single tile keeps half width.
        ArkWorkspacePage.entries.drop(1).chunked(2).forEach { row ->
            add(JPanel(GridLayout(1, 2, 12, 0)).apply {
                isOpaque = false
                row.forEach { add(featureCard(it)) }
                if (row.size == 1) add(JPanel().apply { isOpaque = false })
            })
            add(vGap(12))
        }
    }

    /**
     * Mail list body: a header with the address, unread count and compose button, then the folder
     * bar, then one card per message or an empty-folder card.
     */
    private fun mailboxContent(items: JSONArray, mailbox: JSONObject, content: JPanel) {
        content.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(sectionHeading(mailbox.optString("address", "Почта ПалКонт")))
                add(vGap(3))
                add(label("Непрочитанные: ${mailbox.optInt("unreadCount")}", 12, PalColors.MUTED))
            }, BorderLayout.CENTER)
            add(primaryButton("Написать письмо") {
                // The composer reloads the page after a successful send.
                showMailComposer(this@ArkServicesWorkspace, controller) { refresh() }
            }.also { it.preferredSize = Dimension(165, 40) }, BorderLayout.EAST)
        })
        content.add(vGap(16))
        content.add(choiceBar(linkedMapOf(
            "inbox" to "Входящие",
            "sent" to "Отправленные",
            "archive" to "Архив",
            "trash" to "Корзина"
        ), mailFolder) {
            // Changing folder stores the key and reloads, which requests that folder's messages.
            mailFolder = it
            refresh()
        })
        content.add(vGap(16))
        if (items.length() == 0) {
            content.add(emptyPanel("В этой папке писем нет", "Новые письма появятся автоматически"))
        } else {
            for (index in 0 until items.length()) {
                // Array entries that are not JSON objects are skipped.
                val message = items.optJSONObject(index) ?: continue
                content.add(mailMessageCard(message))
                content.add(vGap(9))
            }
        }
    }

    /**
     * Shown when the account has no mailbox yet. It holds an explanation, a create button and,
     * when the server suggests one, a proposed address.
     */
    private fun mailSetupContent(overview: JSONObject, content: JPanel) {
        content.add(sectionHeading("Создайте адрес Почты ПалКонт"))
        content.add(vGap(8))
        content.add(wrapText(
            "Адрес создаётся один раз и привязывается к текущему профилю.",
            13,
            PalColors.MUTED,
            2
        ))
        content.add(vGap(16))
        content.add(primaryButton("Создать адрес") {
            // After creation the page reloads and then finds the mailbox.
            showCreateMailboxDialog(this, controller) { refresh() }
        }.also { it.maximumSize = Dimension(190, 42) })
        val suggested = overview.optString("suggestedLocalPart")
        if (suggested.isNotBlank()) {
            content.add(vGap(10))
            content.add(label(
                "Предложенный адрес: $suggested@${overview.optString("domain", "mail.example")}",
                12,
                PalColors.BLUE,
                true
            ))
        }
    }

    /**
     * Second mail step. A failed message request shows the failure card even though the mailbox
     * itself loaded.
     */
    private fun loadMailPage(currentGeneration: Long, mailbox: JSONObject, pageData: JSONObject?, pageError: String?) {
        if (pageData == null) {
            showFailure(currentGeneration, pageError ?: "Письма недоступны")
            return
        }
        val items = pageData.optJSONArray("items") ?: JSONArray()
        replaceContent(currentGeneration) { panel -> mailboxContent(items, mailbox, panel) }
    }

    /**
     * First mail step. No overview means failure; an overview without a mailbox object leads to
     * the setup view; otherwise the selected folder's messages are requested.
     */
    private fun loadMailOverview(currentGeneration: Long, overview: JSONObject?, error: String?) {
        if (overview == null) {
            showFailure(currentGeneration, error ?: "Почта недоступна")
            return
        }
        val mailbox = overview.optJSONObject("mailbox")
        if (mailbox == null) {
            replaceContent(currentGeneration) { panel -> mailSetupContent(overview, panel) }
            return
        }
        // Requests up to 50 messages of the selected folder, with the folder key URL-encoded.
        controller.arkObject("/api/v1/mail/messages?folder=${encode(mailFolder)}&limit=50") { pageData, pageError ->
            loadMailPage(currentGeneration, mailbox, pageData, pageError)
        }
    }

    /**
     * The blog panel receives !embedded as its second argument, which is true when the workspace
     * shows a sidebar.
     */
    private fun loadBlogContent(panel: JPanel) {
        panel.add(
            SquadWorkspacePanel(
                controller,
                !embedded
            )
        )
    }

    /**
     * Result of mutateAndRefresh. A null result puts the error into the status line. With
     * navigateConversation, the id is read from id with conversationId as fallback; a conversation
     * the controller already knows is opened and the workspace closes, and an unknown one just
     * reloads the page. Without it, success reloads the page.
     */
    private fun handleMutationResult(navigateConversation: Boolean, result: JSONObject?, error: String?) {
        if (result == null) {
            status.text = error ?: "Ошибка"
            status.foreground = PalColors.DANGER
        } else if (navigateConversation) {
            val conversationId = result.optString("id", result.optString("conversationId"))
            val conversation =
                controller.conversations.firstOrNull { it.id == conversationId }
            if (conversation != null) {
                controller.openConversation(conversation)
                closeWorkspace()
            } else {
                refresh()
            }
        } else {
            refresh()
        }
    }

    /**
     * Media library body: a header with counts and buttons for playlists, discussion and upload,
     * then one card per item with favourite, settings, comments, playlist and delete actions.
     */
    private fun buildMediaContent(items: JSONArray, playlists: JSONArray, panel: JPanel) {
        val hero = JPanel(BorderLayout())
        hero.isOpaque = false
        val heroText = JPanel()
        heroText.isOpaque = false
        heroText.layout = BoxLayout(heroText, BoxLayout.Y_AXIS)
        heroText.add(sectionHeading("Личная медиатека"))
        heroText.add(vGap(3))
        heroText.add(label("${items.length()} объектов · ${playlists.length()} плейлистов", 12, PalColors.MUTED))
        hero.add(heroText, BorderLayout.CENTER)
        hero.add(
            JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(outlinedButton("Плейлисты") {
                    showPlaylistManager(
                        this@ArkServicesWorkspace,
                        controller,
                        playlists
                    ) { refresh() }
                })
                add(outlinedButton("Обсуждение") {
                    showMediaDiscussionDialog(
                        this@ArkServicesWorkspace,
                        controller
                    ) { refresh() }
                })
                add(primaryButton("Загрузить") {
                    showMediaUploadDialog(
                        this@ArkServicesWorkspace,
                        controller
                    ) { refresh() }
                })
            },
            BorderLayout.EAST
        )
        panel.add(hero)
        panel.add(vGap(18))
        // An empty library shows a hint card, and the loop below adds nothing.
        if (items.length() == 0) panel.add(
            emptyPanel(
                "Медиатека пока пуста",
                "Загрузите фотографию, видео, аудио, книгу или документ"
            )
        )
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = item.optString("id")
            val favorite = item.optBoolean("favorite")
            val visibility = item.optString("visibility", "private")
            val attachment = item.optJSONObject("attachment")
            // The title falls back to the attachment's name and then to a fixed word. The subtitle
            // joins kind and visibility, which default to file and private.
            panel.add(
                dataCard(
                    item.optString("title", attachment?.optString("name") ?: "Медиа"),
                    "${item.optString("kind", "file")} · $visibility",
                    listOf(
                        item.optString("artist"),
                        "Комментарии: ${item.optInt("commentCount")}",
                        if (item.optBoolean("rightsConfirmed")) "Права подтверждены" else ""
                    ),
                    item.optString("caption"),
                    listOf(
                        (if (favorite) "Убрать из избранного" else "В избранное") to {
                            // Toggles the favourite flag by sending the opposite of the value as
                            // drawn.
                            mutateAndRefresh("/api/v1/me/media/${encode(id)}","PATCH",
                                JSONObject().put("favorite", !favorite))
                        },
                        "Настроить" to {
                            showMediaSettingsDialog(
                                this@ArkServicesWorkspace,
                                controller,
                                item
                            ) { refresh() }
                        },
                        "Комментарии" to {
                            showArkCommentThread(
                                this@ArkServicesWorkspace,
                                controller,
                                mediaCommentThreadPath(id),
                                item.optString("title", "Комментарии к медиа")
                            )
                        },
                        "В плейлист" to {
                            showAddToPlaylist(
                                this@ArkServicesWorkspace,
                                controller,
                                id,
                                playlists
                            ) { refresh() }
                        },
                        "Удалить" to {
                            // Deletion asks first; declining sends nothing.
                            if (confirmAction(
                                    this@ArkServicesWorkspace,
                                    "Удалить медиа?",
                                    "Файл исчезнет из медиатеки."
                                )
                            ) mutateAndRefresh("/api/v1/me/media/${encode(id)}", "DELETE", JSONObject())
                        },
                    ),
                ),
            )
            panel.add(vGap(9))
        }
    }

    /**
     * Last media step. A failed playlist request is tolerated, and the page renders with an empty
     * playlist array.
     */
    private fun loadMediaPlaylists(page: JSONObject, currentGeneration: Long, playlistPage: JSONObject?, pageError: String?) {
        val items = page.optJSONArray("items") ?: JSONArray()
        val playlists = playlistPage?.optJSONArray("items") ?: JSONArray()
        replaceContent(currentGeneration) { panel -> buildMediaContent(items, playlists, panel) }
    }

    /**
     * A failed library request shows the failure card; otherwise the playlists are fetched next.
     */
    private fun loadMediaPageResult(currentGeneration: Long, page: JSONObject?, error: String?) {
        if (page == null) {
            showFailure(currentGeneration, error ?: "Медиатека недоступна")
            return
        }
        controller.arkObject("/api/v1/me/media-playlists") { playlistPage, pageError ->
            loadMediaPlaylists(page, currentGeneration, playlistPage, pageError)
        }
    }

    /**
     * Starts a wallet payment for the order, with a page reload as the completion callback.
     */
    private fun payOrderThenRefresh(order: JSONObject) {
        payStoreOrderWithWallet(this, controller, order.optInt("id")
        ) { refresh() }
    }

    /**
     * Result of joining a store discussion. On success the conversation id from the response is
     * looked up in the controller's list: a known conversation is opened and the workspace closes,
     * an unknown one just reloads the page. Failures go to the status line.
     */
    private fun handleJoinResult(joined: JSONObject?, joinError: String?) {
        if (joined != null) {
            val conversationId = joined.optString("conversationId")
            val conversation =
                controller.conversations.firstOrNull { it.id == conversationId }
            if (conversation != null) {
                controller.openConversation(conversation)
                closeWorkspace()
            } else {
                refresh()
            }
        } else {
            status.text = joinError ?: "Чат недоступен"
            status.foreground = PalColors.DANGER
        }
    }

    /**
     * Last store step; it draws the header, the user's orders and the catalog. The generation
     * parameter shadows the field and carries the value captured by refresh. Inside the lambda,
     * page is the content column, not the page field.
     */
    private fun renderStorePage(
        catalog: JSONObject,
        ordersPage: JSONObject?,
        walletPage: JSONObject?,
        generation: Long,
        ownedPage: JSONObject?,
        error: String?,
    ) {
        val stores = catalog.optJSONArray("stores") ?: JSONArray()
        val orders = ordersPage?.optJSONArray("orders") ?: JSONArray()
        @Suppress("UNUSED_VARIABLE")
        val kkcAccount = walletPage?.optJSONObject("wallet")
        val ownedStore = ownedPage?.optJSONObject("store")
        replaceContent(generation) { page ->
            page.add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JPanel().apply {
                    isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(sectionHeading("Магазины и ККЦ"))
                    add(vGap(3))
                    // The counts are catalog stores, own orders and cart lines; cart lines count
                    // products, not units.
                    add(label("Каталог: ${stores.length()} · покупки: ${orders.length()} · корзина: ${storeCart.size}", 12, PalColors.MUTED))
                }, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                    isOpaque = false
                    add(outlinedButton("Тариф Business") { showBusinessTariffDialog(this@ArkServicesWorkspace, controller) })
                    // The own-store button appears only when the own-store request returned a
                    // store object.
                    if (ownedStore != null) add(outlinedButton("Мой магазин") { showOwnedStoreEditor(this@ArkServicesWorkspace, controller, ownedStore) { refresh() } })
                    // The cart button is disabled while the cart is empty, matching the early
                    // return in showCheckout.
                    add(primaryButton("Корзина (${storeCart.size})") { showCheckout() }.apply { isEnabled = storeCart.isNotEmpty() })
                }, BorderLayout.EAST)
            })
            page.add(vGap(17))
            if (orders.length() > 0) {
                page.add(sectionHeading("Мои покупки"))
                page.add(vGap(9))
                for (position in 0 until orders.length()) {
                    val order = orders.optJSONObject(position) ?: continue
                    val actions = mutableListOf<Pair<String, () -> Unit>>()
                    // Orders the server marks as payable online get a payment action. Orders
                    // already with that provider and in pending or processing payment state also
                    // get a status check, which reloads the page on success.
                    if (order.optBoolean("canPayWithYooKassa")) {
                        actions += "ЮKassa" to { payStoreOrderWithYooKassa(this@ArkServicesWorkspace, controller, order.optInt("id")) { refresh() } }
                    }
                    if (order.optString("paymentProvider") == "yookassa" && order.optString("paymentStatus") in setOf("pending", "processing")) {
                        actions += "Проверить оплату" to { mutateAndRefresh("/api/v1/stores/orders/${order.optInt("id")}/pay-yookassa/status", "POST", JSONObject()) }
                    }
                    page.add(dataCard("Заказ №${order.optInt("id")}", "${order.optJSONObject("store")?.optString("name", order.optString("storeName")) ?: order.optString("storeName")} · ${order.optString("status")}", listOf(formatServerTime(order.optString("createdAt")), formatMoney(order.optDouble("total"), order.optString("currency", "RUB")), order.optString("paymentStatus")), order.optString("comment"), actions))
                    page.add(vGap(8))
                }
                page.add(vGap(18))
            }
            page.add(sectionHeading("Каталог"))
            page.add(vGap(10))
            if (stores.length() == 0) page.add(emptyPanel("Магазины не найдены", "Каталог использует серверный индекс ПалКонт"))
            for (position in 0 until stores.length()) {
                val store = stores.optJSONObject(position) ?: continue
                val products = store.optJSONArray("products") ?: JSONArray()
                page.add(rawLabel(store.optString("name", "Магазин"), 16, PalColors.DEEP_BLUE, true))
                page.add(vGap(3))
                page.add(rawLabel(store.optString("description"), 11, PalColors.MUTED))
                page.add(vGap(8))
                for (productPosition in 0 until products.length()) {
                    val product = products.optJSONObject(productPosition) ?: continue
                    val productId = product.optInt("id")
                    val actions = mutableListOf<Pair<String, () -> Unit>>()
                    // Products count as in stock unless inStock is false; out-of-stock products
                    // get no cart action.
                    if (product.optBoolean("inStock", true)) actions += "В корзину" to { addToCart(store, product) }
                    // Only the store owner gets the card presentation and text overlay editors.
                    if (store.optBoolean("isOwner") || ownedStore?.optInt("id") == store.optInt("id")) {
                        // Ownership comes from the store's isOwner flag, or from the store id
                        // matching the user's own store.
                        actions += "Оформление карточки" to { showStoreProductPresentation(this@ArkServicesWorkspace, controller, store.optInt("id"), parseStoreProduct(product)) { refresh() } }
                        actions += "Надписи" to { showProductTextOverlayEditor(this@ArkServicesWorkspace, controller, store, product) { refresh() } }
                    }
                    actions += "Комментарии" to { showArkCommentThread(this@ArkServicesWorkspace, controller, storeProductCommentThreadPath(store.optInt("id"), productId), product.optString("name", "Комментарии к товару")) }
                    // Joins the store discussion and opens it through handleJoinResult.
                    actions += "Обсуждение" to { controller.arkObject("/api/v1/stores/${store.optInt("id")}/discussion/join", "POST", JSONObject()) { joined, joinError -> handleJoinResult(joined, joinError) } }
                    page.add(dataCard(
                        product.optString("name", "Товар"),
                        "${formatMoney(product.optDouble("price"), product.optString("currency", "RUB"))} · ${product.optString("unit", "шт.")}",
                        listOf(product.optString("category"), if (product.optBoolean("inStock", true)) "В наличии" else "Нет в наличии", "Комментарии: ${product.optInt("commentCount")}"),
                        product.optString("shortDescription"),
                        actions,
                    ))
                    page.add(vGap(7))
                }
                page.add(vGap(15))
            }
        }
    }

    // Requests the user's own store data and passes it on together with the already loaded pages.
    private fun loadOwnedStore(
        catalog: JSONObject,
        ordersPage: JSONObject?,
        currentGeneration: Long,
        walletPage: JSONObject?
    ) {
        // The own-store error is not shown. A null store page only hides the own-store button and
        // the owner actions that depend on its id.
        controller.arkObject(
            "/api/v1/me/store"
        ) { store, storeError ->
            renderStorePage(
                catalog,
                ordersPage,
                walletPage,
                currentGeneration,
                store,
                storeError
            )
        }
    }

    private fun storeWalletLoaded(
        catalog: JSONObject,
        ordersPage: JSONObject?,
        currentGeneration: Long,
        walletPage: JSONObject?,
        error: String?
    ) {
        loadOwnedStore(catalog, ordersPage, currentGeneration, walletPage)
    }

    /**
     * The orders error is not shown, and a null orders page gives an empty purchases section. No
     * wallet page is fetched on this path, so null is passed on.
     */
    private fun storeOrdersLoaded(
        catalog: JSONObject,
        currentGeneration: Long,
        ordersPage: JSONObject?,
        error: String?
    ) {
        loadOwnedStore(catalog, ordersPage, currentGeneration, null)
    }

    /**
     * The catalog is the only required part; without it the failure card is shown.
     */
    private fun storeCatalogLoaded(
        currentGeneration: Long,
        catalog: JSONObject?,
        catalogError: String?
    ) {
        if (catalog == null) {
            val message = catalogError ?: "Каталог недоступен"
            showFailure(currentGeneration, message)
            return
        }
        controller.arkObject(
            "/api/v1/me/store-orders"
        ) { ordersPage, ordersError ->
            storeOrdersLoaded(
                catalog,
                currentGeneration,
                ordersPage,
                ordersError
            )
        }
    }

    /**
     * Checkout result. On failure the button is enabled again and the error is shown in the
     * dialog. On success the cart is emptied and the dialog closed; an order that can be paid
     * online opens the payment dialog, which reloads the page when done, and otherwise the page
     * reloads at once.
     */
    private fun checkoutResultReceived(
        submit: JButton,
        statusLabel: JLabel,
        shell: SecondaryDialog,
        result: JSONObject?,
        error: String?
    ) {
        if (result == null) {
            submit.isEnabled = true
            statusLabel.foreground = PalColors.DANGER
            statusLabel.text = error ?: "Заказ не создан"
            return
        }
        storeCart.clear()
        shell.dispose()
        // The order may come wrapped in an order object or as the response itself.
        val order = result.optJSONObject("order") ?: result
        if (order.optBoolean("canPayWithYooKassa")) {
            showStoreOrderPayment(
                this,
                controller,
                order
            ) { refresh() }
            return
        }
        refresh()
    }

    /**
     * Feed bar handler: stores the feed key and reloads, which requests that feed.
     */
    private fun onLiveFeedSelected(
        it: String
    ) {
        liveFeed = it
        refresh()
    }

    /**
     * Live page body: a title with a readiness line, a create button, the feed bar and one card
     * per session. The readiness line combines server and client state.
     */
    private fun buildLivePanel(
        sessions: JSONArray,
        capabilities: JSONObject,
        clientMediaReady: Boolean,
        container: JPanel
    ) {
        val liveHeaderRow = JPanel(BorderLayout())
        liveHeaderRow.isOpaque = false
        val center = JPanel()
        center.isOpaque = false
        // Rows stack vertically.
        center.layout = BoxLayout(center, BoxLayout.Y_AXIS)
        center.add(sectionHeading("ПалЭфир"))
        center.add(vGap(3))
        // Readiness text cases, checked in order: service disabled by the server; server and
        // client media both ready; server ready but no client runtime; management allowed but
        // server media not ready. The text is green whenever the server reports mediaReady.
        center.add(
            label(
                if (!capabilities.optBoolean("enabled")) "Сервис закрыт сервером"
                else if (capabilities.optBoolean("mediaReady") && clientMediaReady) "Серверный и Windows-медиаконтуры готовы"
                else if (capabilities.optBoolean("mediaReady")) "Windows-медиаконтур недоступен"
                else "Управление доступно, медиаконтур ещё не готов",
                12,
                if (capabilities.optBoolean("mediaReady")) PalColors.GREEN else PalColors.MUTED,
                true
            )
        )
        liveHeaderRow.add(center, BorderLayout.CENTER)
        // Right-aligned, with 8 px horizontal and 0 px vertical gaps.
        val east = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0))
        east.isOpaque = false
        val button = primaryButton("Создать эфир") {
            showCreateLiveSession(this, controller) { refresh() }
        }
        // Creation needs the service enabled and creation allowed by the configuration.
        button.isEnabled = canPrepareArkLive(capabilities)
        east.add(button)
        liveHeaderRow.add(east, BorderLayout.EAST)
        container.add(liveHeaderRow)
        container.add(vGap(15))
        container.add(
            choiceBar(
                linkedMapOf("mine" to "Мои", "live" to "Сейчас", "upcoming" to "Предстоящие", "subscriptions" to "Подписки", "replays" to "Записи"),
                liveFeed
            ) { onLiveFeedSelected(it) }
        )
        container.add(vGap(17))
        // With no sessions a hint card is shown, and the loop adds nothing.
        if (sessions.length() == 0) {
            container.add(
                emptyPanel(
                    "Эфиров в этом разделе нет",
                    "Созданные и доступные сессии появятся автоматически"
                )
            )
        }
        val length = sessions.length()
        for (index in 0 until length) {
            val session = sessions.optJSONObject(index) ?: continue
            val state = session.optString("status")
            // The subtitle joins the mode and status titles. The details show the schedule, the
            // user's role and the first linked context's title. Open shows the session dialog,
            // which reloads this page when the catalog changes.
            container.add(
                dataCard(
                    session.optString("title", "ПалЭфир"),
                    "${liveModeTitle(
                        session.optString("mode")
                    )} · ${liveStatusTitle(state)}",
                    listOf(
                        formatServerTime(session.optString("scheduledAt")),
                        session.optString("role"),
                        session.optJSONArray("contexts")?.optJSONObject(0)?.optString("title") ?: ""
                    ),
                    session.optString("description"),
                    listOf(
                        ("Открыть" to {
                            showArkLiveSessionDialog(this, controller, session, capabilities) { refresh() }
                        })
                    )
                )
            )
            container.add(vGap(9))
        }
    }

    /**
     * Last live step. A missing sessions page shows the failure card; otherwise the panel is built
     * with the capabilities and client readiness captured earlier.
     */
    private fun livePageLoaded(
        currentGeneration: Long,
        capabilities: JSONObject,
        clientMediaReady: Boolean,
        pageData: JSONObject?,
        pageError: String?
    ) {
        if (pageData == null) {
            val message = pageError ?: "Каталог эфиров недоступен"
            showFailure(currentGeneration, message)
            return
        }
        val sessions = pageData.optJSONArray("items") ?: JSONArray()
        replaceContent(currentGeneration) {
            buildLivePanel(
                sessions,
                capabilities,
                clientMediaReady,
                it
            )
        }
    }

    /**
     * A missing configuration shows the failure card. Client media readiness is sampled once per
     * load, before the sessions request.
     */
    private fun liveCapabilitiesLoaded(
        currentGeneration: Long,
        capabilities: JSONObject?,
        error: String?
    ) {
        if (capabilities == null) {
            val message = error ?: "ПалЭфир недоступен"
            showFailure(currentGeneration, message)
            return
        }
        val mediaReady = PalNativeRoomLauncher.isRuntimeAvailable()
        controller.arkObject(
            "/api/v1/live-sessions?feed=" + encode(liveFeed) + "&limit=30"
        ) { pageData, pageError ->
            livePageLoaded(
                currentGeneration,
                capabilities,
                mediaReady,
                pageData,
                pageError
            )
        }
    }

    /**
     * Upload results for avatar, emoji and background follow one pattern: a failure writes the
     * error to the status line, and a success reloads the profile page.
     */
    private fun avatarLoaded(
        value: JSONObject?,
        error: String?
    ) {
        if (value == null) {
            status.text = error ?: "Аватар не загружен"
            status.foreground = PalColors.DANGER
            return
        }
        refresh()
    }

    private fun emojiLoaded(
        value: JSONObject?,
        error: String?
    ) {
        if (value == null) {
            status.text = error ?: "Эмодзи не загружен"
            status.foreground = PalColors.DANGER
            return
        }
        refresh()
    }

    private fun backgroundLoaded(
        value: JSONObject?,
        error: String?
    ) {
        if (value == null) {
            status.text = error ?: "Фон не загружен"
            status.foreground = PalColors.DANGER
            return
        }
        refresh()
    }

    /**
     * Fills the profile page: account header with promo, export and delete actions, avatars,
     * custom emojis, message backgrounds, background-training contributions, account protection
     * and device sessions.
     */
    private fun fillProfilePage(
        avatars: JSONArray,
        emojis: JSONArray,
        backgrounds: JSONArray,
        trainingItems: JSONArray,
        security: JSONObject?,
        sessions: JSONArray?,
        avatarPage: JSONObject,
        trainingPage: JSONObject?,
        content: JPanel,
    ) {
        val profile = JPanel(BorderLayout())
        profile.isOpaque = false
        val details = JPanel()
        details.isOpaque = false
        details.layout = BoxLayout(details, BoxLayout.Y_AXIS)
        // Name, handle and tier come from the controller's session, not from the loaded pages; the
        // tier shows as free when unknown.
        details.add(sectionHeading(controller.session?.user?.displayName ?: "Профиль ПалКонт"))
        details.add(vGap(3))
        details.add(
            label(
                "@${controller.session?.user?.handle.orEmpty()} · " +
                    (controller.session?.user?.accountTier ?: "free"),
                12,
                PalColors.MUTED,
            ),
        )
        profile.add(details, BorderLayout.CENTER)
        val headerActions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0))
        headerActions.isOpaque = false
        headerActions.add(
            outlinedButton("Промокод") {
                showPromoRedeem(this, controller) { refresh() }
            },
        )
        headerActions.add(
            outlinedButton("Экспорт") {
                showAccountExport(this, controller)
            },
        )
        headerActions.add(
            outlinedButton("Удалить аккаунт") {
                showAccountDeletion(this, controller)
            }.apply {
                foreground = PalColors.DANGER
            },
        )
        profile.add(headerActions, BorderLayout.EAST)
        content.add(profile)

        content.add(vGap(18))
        content.add(sectionHeading("Аватары"))
        content.add(vGap(8))
        val avatarButtons = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0))
        avatarButtons.isOpaque = false
        avatarButtons.add(
            primaryButton("Загрузить аватар") {
                // Only the first chosen file is uploaded; cancelling the chooser does nothing.
                val file = chooseFiles(this).firstOrNull() ?: return@primaryButton
                controller.arkUpload("/api/v1/me/avatars", file) { value, error -> avatarLoaded(value, error) }
            },
        )
        avatarButtons.add(
            outlinedButton("Стандартный") {
                // A null avatar id switches back to the standard avatar.
                mutateAndRefresh("/api/v1/me/avatar", "PUT", JSONObject().put("avatarId", JSONObject.NULL))
            },
        )
        content.add(avatarButtons)
        content.add(vGap(9))
        for (index in 0 until avatars.length()) {
            val avatar = avatars.optJSONObject(index) ?: continue
            val identifier = avatar.optString("id")
            // This local active shadows the workspace's active field inside the loop; it marks the
            // avatar the server reports as the current one.
            val active = avatarPage.optString("activeAvatarId") == identifier
            content.add(
                dataCard(
                    avatar.optString("name", "Аватар ${index + 1}"),
                    if (active) "Используется сейчас" else avatar.optString("mimeType"),
                    listOf(formatServerTime(avatar.optString("createdAt"))),
                    actions = listOf(
                        "Выбрать" to {
                            mutateAndRefresh(
                                "/api/v1/me/avatar",
                                "PUT",
                                JSONObject().put("avatarId", identifier),
                            )
                        },
                        "Удалить" to {
                            if (confirmAction(this, "Удалить аватар?", "Он исчезнет из галереи.")) {
                                mutateAndRefresh(
                                    "/api/v1/me/avatars/${encode(identifier)}",
                                    "DELETE",
                                    JSONObject(),
                                )
                            }
                        },
                    ),
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Пользовательские эмодзи"))
        content.add(vGap(8))
        content.add(
            outlinedButton("Загрузить эмодзи") {
                // The same single-file upload as for avatars, into the custom emoji collection.
                val file = chooseFiles(this).firstOrNull() ?: return@outlinedButton
                controller.arkUpload("/api/v1/me/custom-emojis", file) { value, error -> emojiLoaded(value, error) }
            }.apply {
                maximumSize = java.awt.Dimension(180, 38)
            },
        )
        content.add(vGap(8))
        for (index in 0 until emojis.length()) {
            val emoji = emojis.optJSONObject(index) ?: continue
            content.add(
                dataCard(
                    emoji.optString("name", emoji.optString("shortcode", "Эмодзи")),
                    emoji.optString("shortcode"),
                    listOf(emoji.optString("packName")),
                    actions = listOf(
                        "Удалить" to {
                            mutateAndRefresh(
                                "/api/v1/me/custom-emojis/${encode(emoji.optString("id"))}",
                                "DELETE",
                                JSONObject(),
                            )
                        },
                    ),
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Фон сообщений"))
        content.add(vGap(8))
        content.add(
            outlinedButton("Загрузить фон") {
                val file = chooseFiles(this).firstOrNull() ?: return@outlinedButton
                controller.arkUpload("/api/v1/me/message-backgrounds", file) { value, error -> backgroundLoaded(value, error) }
            }.apply {
                maximumSize = java.awt.Dimension(170, 38)
            },
        )
        content.add(vGap(8))
        for (index in 0 until backgrounds.length()) {
            val background = backgrounds.optJSONObject(index) ?: continue
            val identifier = background.optString("id")
            content.add(
                dataCard(
                    background.optString("name", "Фон сообщений"),
                    background.optString("mimeType"),
                    actions = listOf(
                        "Переименовать" to {
                            // Renaming prompts with the current name; cancelling the prompt sends
                            // nothing.
                            val name = promptText(this, "Переименовать фон", "Название", background.optString("name"))
                            if (name != null) {
                                mutateAndRefresh(
                                    "/api/v1/me/message-backgrounds/${encode(identifier)}",
                                    "PUT",
                                    JSONObject().put("name", name),
                                )
                            }
                        },
                        "Удалить" to {
                            mutateAndRefresh(
                                "/api/v1/me/message-backgrounds/${encode(identifier)}",
                                "DELETE",
                                JSONObject(),
                            )
                        },
                    ),
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Улучшение замены фона"))
        content.add(vGap(5))
        content.add(
            label(
                "Только выбранные вами изображения. Звонки, сообщения и личные видео не передаются.",
                11,
                PalColors.MUTED,
            ),
        )
        content.add(vGap(8))
        content.add(
            outlinedButton("Передать изображение с согласием") {
                // The consent version comes from the training page when it has one, otherwise a
                // fixed fallback. The server's consent text is passed on as given and may be
                // empty.
                val consentVersion = trainingPage?.optString("consentVersion").orEmpty().ifBlank {
                    "portrait-background-v1-2026-08-06"
                }
                showAiTrainingBackgroundContribution(
                    parent = this,
                    controller = controller,
                    consentVersion = consentVersion,
                    serverConsentText = trainingPage?.optString("consentText").orEmpty(),
                ) {
                    refresh()
                }
            }.apply {
                maximumSize = java.awt.Dimension(285, 38)
            },
        )
        content.add(vGap(8))
        if (trainingItems.length() == 0) {
            content.add(
                label(
                    "Вы ещё не передавали изображения для обучения.",
                    11,
                    PalColors.MUTED,
                ),
            )
        }
        for (index in 0 until trainingItems.length()) {
            val item = trainingItems.optJSONObject(index) ?: continue
            val identifier = item.optString("id")
            // This local status shadows the header status label for the rest of the loop. Fields
            // are read in snake_case first, with a camelCase fallback.
            val status = item.optString("review_status", item.optString("reviewStatus"))
            // Known review states get readable text; unknown states are shown as received.
            val trainingStatus = when (status) {
                "pending_review" -> "Проверяется"
                "accepted" -> "Принято"
                "rejected" -> "Отклонено"
                "withdrawn" -> "Согласие отозвано, файл удалён"
                else -> status
            }
            content.add(
                dataCard(
                    item.optString("original_name", item.optString("originalName", "Изображение")),
                    trainingStatus,
                    listOf(
                        formatFileSize(item.optLong("size_bytes", item.optLong("sizeBytes"))),
                        formatServerTime(item.optString("created_at", item.optString("createdAt"))),
                        item.optString("included_in_model_version", item.optString("includedInModelVersion")),
                    ),
                    actions = if (status in setOf("pending_review", "accepted")) {
                        listOf(
                            "Отозвать согласие" to {
                                if (
                                    confirmAction(
                                        this,
                                        "Отозвать согласие?",
                                        "ПалКонт удалит переданный файл и исключит его из будущего обучения.",
                                    )
                                ) {
                                    mutateAndRefresh(
                                        "/api/v1/me/ai-training/backgrounds/${encode(identifier)}",
                                        "DELETE",
                                        JSONObject(),
                                    )
                                }
                            },
                        )
                    } else {
                        emptyList()
                    },
                ),
            )
            content.add(vGap(7))
        }

        content.add(vGap(18))
        content.add(sectionHeading("Безопасность и устройства"))
        content.add(vGap(9))
        // Protection shows as configured only when the security page says so, so a failed security
        // request shows as not configured.
        content.add(
            metricCard(
                "Защита аккаунта",
                if (security?.optBoolean("configured") == true) "Настроена" else "Не настроена",
                security?.optString("secondaryEmail").orEmpty(),
            ),
        )
        content.add(vGap(9))
        // sessions is null when its request failed; the section then holds only the protection
        // tile.
        if (sessions != null) {
            for (index in 0 until sessions.length()) {
                val item = sessions.optJSONObject(index) ?: continue
                content.add(
                    dataCard(
                        item.optString("deviceName", "Устройство"),
                        "${item.optString("platform")} · " +
                            if (item.optBoolean("current")) "текущий сеанс" else "сеанс",
                        listOf(formatServerTime(item.optString("lastSeenAt"))),
                        actions = if (item.optBoolean("current")) {
                            emptyList()
                        } else {
                            listOf(
                                "Завершить" to {
                                    mutateAndRefresh(
                                        "/api/v1/me/sessions/${encode(item.optString("id"))}",
                                        "DELETE",
                                        JSONObject(),
                                    )
                                },
                            )
                        },
                    ),
                )
                content.add(vGap(7))
            }
        }
    }

    // Handles the avatars response of loadProfilePage and requests the remaining profile sections.
    private fun loadProfileAvatars(currentGeneration: Long, avatarsPage: JSONObject?, avatarError: String?) {
        if (avatarsPage == null) {
            showFailure(currentGeneration, avatarError ?: "Аватары недоступны")
            return
        }
        // The remaining sections are requested one after another, each inside the previous
        // callback. Their errors are discarded and missing pages become empty arrays or null, so
        // only a failed avatar request keeps the page from rendering.
        controller.arkObject("/api/v1/me/custom-emojis") { emojiPage, _ ->
            controller.arkObject("/api/v1/me/message-backgrounds") { backgroundPage, _ ->
                controller.arkObject("/api/v1/me/ai-training/backgrounds") { trainingPage, _ ->
                    controller.arkObject("/api/v1/me/security") { security, _ ->
                        controller.arkArray("/api/v1/me/sessions") { sessions, _ ->
                            val avatars = avatarsPage.optJSONArray("items") ?: JSONArray()
                            val emojis = emojiPage?.optJSONArray("items") ?: JSONArray()
                            val backgrounds = backgroundPage?.optJSONArray("items") ?: JSONArray()
                            val trainingItems = trainingPage?.optJSONArray("items") ?: JSONArray()
                            replaceContent(currentGeneration) { panel ->
                                fillProfilePage(avatars, emojis, backgrounds, trainingItems, security, sessions, avatarsPage, trainingPage, panel)
                            }
                        }
                    }
                }
            }
        }
    }
    // Handles the reports response of loadModerationPage; the pending queue is only fetched for moderators.
    private fun loadModerationReports(currentGeneration: Long, reports: JSONArray?, reportsError: String?) {
        if (reports == null) {
            showFailure(currentGeneration, reportsError ?: "Обращения недоступны")
            return
        }
        controller.arkArray("/api/v1/me/moderation/decisions") { decisions, _ ->
            val session = controller.session
            // Moderators are admins, or users with any admin permission whose name starts with
            // moderate; only they get the pending queue.
            val canModerate = session?.user?.role == "admin" ||
                controller.session?.user?.adminPermissions?.any { it.startsWith("moderate") } == true
            if (canModerate) {
                controller.arkArray("/api/v1/moderation/reports?status=pending") { queue, _ ->
                    renderModeration(currentGeneration, reports, decisions ?: JSONArray(), queue ?: JSONArray(), true)
                }
            } else {
                // Non-moderators render without a queue request, and a failed decisions request
                // shows as no decisions.
                renderModeration(currentGeneration, reports, decisions ?: JSONArray(), JSONArray(), false)
            }
        }
    }

    // Fills the moderation view: summary header, moderator queue, own reports and decisions on own content.
    private fun renderModerationPanel(
        canModerate: Boolean,
        queue: JSONArray,
        reports: JSONArray,
        decisions: JSONArray,
        replaceContent: JPanel,
    ) {
        val action = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(sectionHeading("Жалобы и решения"))
                add(vGap(3))
                add(label("Обращения: ${reports.length()} · решения: ${decisions.length()}${if (canModerate) " · очередь: ${queue.length()}" else ""}", 12, PalColors.MUTED))
            }, BorderLayout.CENTER)
            add(outlinedButton("Новая апелляция") { showModerationAppeal(this@ArkServicesWorkspace, controller) { refresh() } }, BorderLayout.EAST)
        }
        // Here the replaceContent parameter is the content column, not the workspace method of the
        // same name.
        replaceContent.add(action)
        // Queue cards appear only for moderators. Each card can be actioned or dismissed through a
        // note prompt, and the page reloads afterwards.
        if (canModerate) {
            replaceContent.add(vGap(20))
            replaceContent.add(sectionHeading("Очередь модератора"))
            replaceContent.add(vGap(8))
            if (queue.length() == 0) replaceContent.add(label("Новых обращений нет", 12, PalColors.MUTED))
            for (index in 0 until queue.length()) {
                val item = queue.optJSONObject(index) ?: continue
                val id = item.optString("id")
                replaceContent.add(dataCard(
                    moderationTargetTitle(item),
                    "${item.optString("reason")} · ${item.optString("status", "pending")}",
                    listOf(formatServerTime(item.optString("createdAt")), item.optJSONObject("reporter")?.optString("displayName").orEmpty()),
                    item.optString("details"),
                    listOf(
                        "Принять меры" to { showModerationDecision(this, controller, id, "actioned") { refresh() } },
                        "Отклонить" to { showModerationDecision(this, controller, id, "dismissed") { refresh() } },
                    ),
                ))
                replaceContent.add(vGap(8))
            }
        }
        replaceContent.add(vGap(20))
        replaceContent.add(sectionHeading("Мои обращения"))
        replaceContent.add(vGap(8))
        if (reports.length() == 0) replaceContent.add(label("Вы ещё не отправляли обращений", 12, PalColors.MUTED))
        for (index in 0 until reports.length()) {
            val item = reports.optJSONObject(index) ?: continue
            replaceContent.add(dataCard(
                moderationTargetTitle(item),
                "${item.optString("reason")} · ${item.optString("status")}",
                listOf(formatServerTime(item.optString("createdAt"))),
                item.optString("details"),
            ))
            replaceContent.add(vGap(8))
        }
        replaceContent.add(vGap(20))
        replaceContent.add(sectionHeading("Решения по моему контенту"))
        replaceContent.add(vGap(8))
        if (decisions.length() == 0) replaceContent.add(label("Решений нет", 12, PalColors.MUTED))
        for (index in 0 until decisions.length()) {
            val decision = decisions.optJSONObject(index) ?: continue
            // Decision card. Commercial listings that must move to a store get their own title and
            // subtitle, and a reversed decision shows as cancelled. The body joins the notice, the
            // appeal state and the reviewer's note, one per line and skipping blanks; the
            // effective date becomes an extra detail only when present.
            replaceContent.add(dataCard(
                if (decision.optString("action") == "require_store") "Коммерческое объявление" else "Решение модерации",
                if (decision.optBoolean("reversed")) "Отменено" else if (decision.optString("action") == "require_store") "Перенос в магазин" else "Решение принято",
                listOfNotNull(formatServerTime(decision.optString("decidedAt")), decision.optString("effectiveAt").takeIf { it.isNotBlank() }?.let { "Снятие с барахолки: ${formatServerTime(it)}" }),
                listOf(
                    decision.optString("notice"),
                    when (decision.optJSONObject("appeal")?.optString("status")) {
                        "submitted" -> "Обращение ожидает проверки"
                        "reviewing" -> "Обращение рассматривается"
                        "overturned" -> "Решение отменено"
                        "upheld" -> "Решение оставлено в силе"
                        "escalated_owner" -> "Обращение передано владельцу ПалКонт"
                        else -> ""
                    },
                    decision.optJSONObject("appeal")?.optString("reviewNote").orEmpty(),
                ).filter { it.isNotBlank() }.joinToString("\n"),
                if (!decision.optBoolean("reversed") && decision.optJSONObject("appeal") == null) {
                    // An appeal is offered only for decisions that are neither reversed nor
                    // already appealed.
                    listOf("Обжаловать решение" to {
                        val decisionCaseId = decision.getString("caseId")
                        showOwnModerationAppeal(this, controller, decisionCaseId) { refresh() }
                    })
                } else emptyList(),
            ))
            replaceContent.add(vGap(8))
        }
    }

    // Fills the content panel with the channel list: a summary header, then one card per channel.
    private fun channelsContent(content: JPanel, channels: List<PalConversation>) {
        content.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(sectionHeading("Каналы и авторские предложения"))
                add(vGap(3))
                add(label(
                    "Подписки: ${channels.size} · администрируемые: ${channels.count { it.canManage }}",
                    12,
                    PalColors.MUTED
                ))
            }, BorderLayout.CENTER)
        })
        content.add(vGap(17))
        if (channels.isEmpty()) {
            content.add(emptyPanel(
                "Каналов пока нет",
                "Найдите публичный канал через Ctrl+K или создайте свой"
            ))
        }
        // The subtitle starts with the public handle when there is one, then the subscriber count
        // and the user's role.
        channels.forEach { channel ->
            val subtitle = (channel.publicHandle?.let { "@$it" } ?: "") +
                " · ${channel.memberCount} подписчиков · ${channel.role}"
            val actions = mutableListOf<Pair<String, () -> Unit>>()
            actions += "Открыть" to {
                controller.openConversation(channel)
                closeWorkspace()
            }
            // The discussion action needs comments enabled and a non-blank linked chat id.
            if (channel.commentsEnabled && !channel.linkedChatId.isNullOrBlank()) {
                actions += "Обсуждение" to {
                    controller.openChannelDiscussion(channel)
                    closeWorkspace()
                }
            }
            // Managers get proposals, roles and author moderation. Non-managers who cannot post
            // may propose a publication; everyone else can only open the channel.
            if (channel.canManage) {
                actions += "Предложения" to { showChannelProposalQueue(this, controller, channel) }
                actions += "Роли" to { showAdvancedMemberManager(this, controller, channel) { refresh() } }
                actions += "Модерация автора" to { showAuthorModeration(this, controller, channel) }
            } else if (!channel.canPost) {
                actions += "Предложить публикацию" to { showChannelProposalComposer(this, controller, channel) }
            }
            content.add(dataCard(
                title = channel.title,
                subtitle = subtitle,
                details = listOf(
                    if (channel.commentsEnabled) "Комментарии включены" else "Комментарии выключены",
                    channel.linkedChatTitle ?: ""
                ),
                body = channel.description,
                actions = actions
            ))
            content.add(vGap(9))
        }
    }

    /**
     * History search body. It builds the form with the query and scope it was called with, then
     * lists hits from the response. Each search answer rebuilds the whole page through
     * applyHistorySearchResult, so the search button comes back enabled.
     */
    private fun renderHistorySearchContent(initialQuery: String, error: String?, response: JSONObject?, initialScope: String, currentGeneration: Long, replaceContent: JPanel) {
        val field = JTextField(initialQuery).apply {
            preferredSize = Dimension(520, 42)
            putClientProperty("JTextField.placeholderText", "Слова из сообщения")
            putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 17))
        }
        val query = field
        // Scope index 1 means channels and index 0 chats; the initial index follows the scope
        // string.
        val scope = JComboBox(arrayOf("Чаты", "Каналы")).localizeChoices().apply { selectedIndex = if (initialScope == "channels") 1 else 0; setPreferredSize(Dimension(135, 42)) }
        lateinit var search: JButton
        val button = primaryButton("Найти") {
            val normalized = query.text.trim()
            // Queries shorter than two characters after trimming are ignored.
            if (normalized.length < 2) return@primaryButton
            val button = search
            button.isEnabled = false
            status.text = "Ищем в серверной истории…"
            val apiScope = if (scope.selectedIndex == 1) "channels" else "chats"
            // At most 40 hits are requested. The captured generation lets applyHistorySearchResult
            // drop answers that arrive after the page was left or reloaded.
            controller.arkObject("/api/v1/search/history?q=${encode(normalized)}&scope=$apiScope&limit=40") { value, searchError ->
                applyHistorySearchResult(currentGeneration, normalized, apiScope, value, searchError)
            }
        }.apply { preferredSize = Dimension(100, 42) }
        search = button
        replaceContent.add(sectionHeading("Поиск по всей истории ПалКонт"))
        replaceContent.add(vGap(5))
        replaceContent.add(wrapText("Поиск выполняется на сервере и открывает точный контекст сообщения, даже если диалог сейчас не загружен.", 13, PalColors.MUTED, 2))
        replaceContent.add(vGap(15))
        replaceContent.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false; add(query); add(scope); add(search) })
        replaceContent.add(vGap(18))
        // An error shows an error card, and a response with no hits and no error shows the
        // no-match card. Before any search the response is null, so neither card appears.
        if (!error.isNullOrBlank()) replaceContent.add(emptyPanel("Поиск не выполнен", error))
        val hits = response?.optJSONArray("hits") ?: JSONArray()
        if (response != null && hits.length() == 0 && error.isNullOrBlank()) {
            replaceContent.add(emptyPanel("Совпадений нет", "Измените слова или область поиска"))
        }
        for (index in 0 until hits.length()) {
            val hit = hits.optJSONObject(index) ?: continue
            // Opening a hit hands the conversation and message ids to the controller and closes
            // the workspace.
            replaceContent.add(dataCard(hit.optString("conversationTitle", "Диалог"), if (hit.optString("conversationKind") == "channel") "Канал" else "Чат", listOf(formatServerTime(hit.optString("createdAt")), "№ ${hit.optLong("sequence")}"), hit.optString("snippet", "Сообщение"), listOf("Открыть контекст" to { controller.openHistoryHit(hit.optString("conversationId"), hit.optString("messageId")); closeWorkspace() })))
            replaceContent.add(vGap(8))
        }
        // hasMore means there were more matches than the 40 requested.
        if (response?.optBoolean("hasMore") == true) {
            replaceContent.add(vGap(6))
            replaceContent.add(label("Показаны первые 40 совпадений", 11, PalColors.MUTED))
        }
    }

    /**
     * One cart line. quantity is a var because addToCart and the checkout quantity fields change
     * it in place; price and currency are copied from the product when it is first added.
     */
    private data class ArkCartLine(
        val storeId: Int,
        val productId: Int,
        val title: String,
        val price: Double,
        val currency: String,
        var quantity: Double
    )
}

/**
 * Opens the session dialog for a shared live link. The session is fetched first, then the service
 * configuration, and only then does the dialog open.
 */
fun openArkLiveLink(parent: Component, controller: DesktopController, sessionId: String) {
    controller.arkObject("/api/v1/live-sessions/${encode(sessionId)}") { response, error ->
        openArkLiveLinkResult(parent, controller, response, error)
    }
}

/**
 * Missing keys count as false.
 */
fun canPrepareArkLive(capabilities: JSONObject): Boolean =
    capabilities.optBoolean("enabled", false) &&
        capabilities.optBoolean("createEnabled", false)

/**
 * Starting needs all six conditions: start permission, group_audio mode, draft or scheduled
 * status, service enabled, server media ready and the client runtime available. Missing fields
 * count as false.
 */
fun canStartArkLive(
    session: JSONObject,
    capabilities: JSONObject,
    clientMediaReady: Boolean,
): Boolean {
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    return permissions.optBoolean("start", false) &&
        session.optString("mode") == "group_audio" &&
        session.optString("status") in setOf("draft", "scheduled") &&
        capabilities.optBoolean("enabled", false) &&
        capabilities.optBoolean("mediaReady", false) &&
        clientMediaReady
}

/**
 * Cancelling is for managers, and only while the session has not started (draft or scheduled).
 */
fun canCancelArkLive(session: JSONObject): Boolean {
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    return permissions.optBoolean("manage", false) &&
        session.optString("status") in setOf("draft", "scheduled")
}

/**
 * Ending is for managers while the session is starting or live.
 */
fun canEndArkLive(session: JSONObject): Boolean {
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    return permissions.optBoolean("manage", false) &&
        session.optString("status") in setOf("starting", "live")
}

/**
 * Joining needs join permission, group_audio mode, live status, the service enabled, server media
 * ready and the client runtime available.
 */
fun canJoinArkLive(
    session: JSONObject,
    capabilities: JSONObject,
    clientMediaReady: Boolean,
): Boolean {
    val permissions = session.optJSONObject("permissions") ?: JSONObject()
    return permissions.optBoolean("join", false) &&
        session.optString("mode") == "group_audio" &&
        session.optString("status") == "live" &&
        capabilities.optBoolean("enabled", false) &&
        capabilities.optBoolean("mediaReady", false) &&
        clientMediaReady
}

/**
 * Channel sessions are open to subscribers; every other conversation kind is open to members.
 */
fun arkLiveAccessPolicy(conversationKind: String): String =
    if (conversationKind == "channel") "subscribers" else "members"

/**
 * Dialog for one live session. Its state lives in local variables shared by the nested functions:
 * current holds the latest session copy, busy blocks a second command, closed stops late callbacks
 * once the dialog is gone, and reloadGeneration drops superseded reloads. A realtime watch feeds
 * watchArkLiveSessionUpdate, and onCatalogChanged lets the caller reload its list after a change.
 */
internal fun showArkLiveSessionDialog(
    parent: Component,
    controller: DesktopController,
    initialSession: JSONObject,
    capabilities: JSONObject,
    onCatalogChanged: () -> Unit = {},
) {
    val sessionId = initialSession.optString("id").trim()
    // Without an id no command path can be built, so only an error box is shown.
    if (sessionId.isBlank()) {
        UiDialogs.showMessageDialog(
            parent,
            "Сервер вернул эфир без идентификатора",
            "ПалЭфир", JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    val shell = secondaryDialog(
        parent = parent,
        title = initialSession.optString("title", "ПалЭфир"),
        width = 680,
        height = 680,
    )
    // Client readiness is checked once, when the dialog opens.
    val clientMediaReady = PalNativeRoomLauncher.isRuntimeAvailable()
    // A copy made through the JSON text, so reading or replacing current never touches the
    // caller's object.
    var current = JSONObject(initialSession.toString())
    var busy = false
    var closed = false
    var errorMessage: String? = null
    // The initial status text depends on whether the controller's live connection is up.
    var realtimeMessage =
        if (controller.liveConnected) "Подключается обновление состояния…"
        else "Нет связи с каналом обновлений; доступно ручное обновление"
    var reloadGeneration = 0L
    var watch: AutoCloseable? = null
    // Declared ahead so that render and reload can be used by the handlers below before either
    // lambda exists, and so they can trigger each other.
    lateinit var render: () -> Unit
    lateinit var reload: () -> Unit

    // Sends start, cancel or end. busy blocks a second command until the answer arrives, and
    // render runs first so the action buttons appear disabled. Success replaces current with the
    // returned session and tells the caller the catalog changed; failure keeps current and shows
    // the error.
    fun commandArkLiveSession(action: String) {
        if (busy) return
        busy = true
        errorMessage = null
        render()
        // Each command carries a new command id and the revision the dialog last saw, or 1 when
        // the session has none.
        controller.arkObject(
            "/api/v1/live-sessions/${encode(sessionId)}/$action",
            "POST",
            JSONObject()
                .put("commandId", "windows-live:$action:${UUID.randomUUID()}")
                .put("revision", current.optLong("revision", 1L)),
        ) { updated, error ->
            busy = false
            // Once the dialog is closed the answer is ignored; only busy is cleared.
            if (closed) return@arkObject
            if (updated == null) {
                errorMessage = error ?: "Не удалось изменить эфир"
            } else {
                val session = updated.optJSONObject("session") ?: updated
                current = JSONObject(session.toString())
                realtimeMessage = "Состояние подтверждено сервером"
                onCatalogChanged()
            }
            render()
        }
    }

    // Joins a live group audio session. On a grant, the dialog and its watch are closed and a
    // native audio room opens with a watch of its own.
    fun joinArkLiveSession() {
        if (busy || !canJoinArkLive(current, capabilities, clientMediaReady)) return
        busy = true
        errorMessage = null
        realtimeMessage = "Получаем защищённый медиадоступ…"
        render()
        controller.arkObject(
            "/api/v1/live-sessions/${encode(sessionId)}/join",
            "POST",
            JSONObject().put("requestId", "windows-live:join:${UUID.randomUUID()}"),
        ) { grant, error ->
            busy = false
            if (closed) return@arkObject
            if (grant == null) {
                errorMessage = error ?: "Не удалось войти в эфир"
                render()
                return@arkObject
            }
            // The dialog's watch is closed and closed is set before disposing, so the window
            // listener does not close the watch again and any late callbacks stop.
            watch?.close()
            closed = true
            shell.dispose()
            lateinit var roomWatch: AutoCloseable
            // The room's watch closes the audio room on an ending, ended, failed or cancelled
            // event, or when an event's session snapshot has any status other than live. It is
            // declared lateinit so the room's close callback can release it.
            roomWatch = controller.watchArkLiveSession(sessionId, current.optLong("revision", 1L)) { event ->
                val type = event.optString("type")
                val snapshotStatus = event.optJSONObject("session")?.optString("status")
                // Close the audio room once the session ends or leaves the live state.
                if (type in setOf(
                        "live.session.ending",
                        "live.session.ended",
                        "live.session.failed",
                        "live.session.cancelled",
                    ) || snapshotStatus != null && snapshotStatus != "live"
                ) {
                    closeNativeLiveAudioRoom()
                }
            }
            // When the room closes, its watch is released and the caller's catalog reloads.
            showNativeLiveAudioRoom(parent, grant, current.optString("title", "ПалЭфир")) {
                roomWatch.close()
                onCatalogChanged()
            }
        }
    }

    fun reloadArkLiveSessionResult(generation: Long, response: JSONObject?, error: String?) {
        // Ignore responses for a closed dialog or a superseded reload.
        if (closed || generation != reloadGeneration) return
        if (response == null) {
            errorMessage = error ?: "Не удалось обновить эфир"
        } else {
            val session = response.optJSONObject("session") ?: response
            current = JSONObject(session.toString())
            errorMessage = null
        }
        render()
    }

    // Rebuilds the whole dialog body from current, busy, realtimeMessage and errorMessage. Action
    // buttons follow the canX predicates; when the user holds the permission but the media
    // conditions fail, a hint takes the button's place. Every action button is disabled while
    // busy.
    fun renderArkLiveSession() {
        if (closed) {
            return
        }
        val permissions = current.optJSONObject("permissions") ?: JSONObject()
        val state = current.optString("status")
        val firstContext =
            current
                .optJSONArray("contexts")
                ?.optJSONObject(0)
                ?.optString("title")
                .orEmpty()
        // Every call rebuilds the whole body from the current values. Render can be called any
        // number of times, and each action just updates state and calls render or reload again.
        shell.body.removeAll()
        val header = JPanel(BorderLayout(8, 0)).apply { isOpaque = false }
        header.add(
            flatButton("Назад") {
                shell.dispose()
            },
            BorderLayout.WEST,
        )
        // Copies the session's public link, built from its id, and shows a confirmation without
        // refetching.
        val copyAction = outlinedButton("Копировать ссылку") {
            copyText("https://app.example/efir/$sessionId")
            realtimeMessage = "Ссылка на эфир скопирована"
            // Render runs directly so that the message shows at once without refetching the
            // session.
            render()
        }
        header.add(copyAction, BorderLayout.EAST)
        shell.body.add(header)
        shell.body.add(vGap(13))
        shell.body.add(
            rawLabel(
                current.optString("title", "ПалЭфир"),
                23,
                PalColors.INK,
                true,
            ),
        )
        shell.body.add(vGap(7))
        val modeTitle = liveModeTitle(current.optString("mode"))
        val statusTitle =
            liveStatusTitle(state)
        shell.body.add(
            label(
                "$modeTitle · $statusTitle",
                12,
                PalColors.BLUE,
                true,
            ),
        )
        val description = current.optString("description")
        if (description.isNotBlank()) {
            shell.body.add(vGap(13))
            shell.body.add(rawWrapText(description, 13, PalColors.INK, 6))
        }
        if (firstContext.isNotBlank()) {
            shell.body.add(vGap(11))
            shell.body.add(wrapText("Связан с разделом: $firstContext", 11, PalColors.MUTED, 2))
        }
        shell.body.add(vGap(11))
        shell.body.add(label(realtimeMessage, 11, PalColors.MUTED))
        errorMessage?.let { message ->
            shell.body.add(vGap(8))
            shell.body.add(wrapText(message, 11, PalColors.DANGER, 3))
        }
        shell.body.add(vGap(16))
        val actions = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        // Start button when every start condition holds; otherwise a readiness hint when only the
        // media conditions are missing.
        if (canStartArkLive(current, capabilities, clientMediaReady)) {
            val startAction = primaryButton("Запустить эфир") {
                commandArkLiveSession("start")
            }
            startAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
            startAction.isEnabled = !busy
            actions.add(startAction)
            actions.add(vGap(7))
        } else if (
            permissions.optBoolean("start") &&
            state in setOf("draft", "scheduled")
        ) {
            actions.add(
                wrapText(
                    "Запуск откроется только после готовности серверного и Windows-медиаконтура.",
                    11,
                    PalColors.MUTED,
                    3,
                ),
            )
            actions.add(vGap(7))
        }
        // Join button when every join condition holds; otherwise, for a live session the user may
        // join, a hint whose text depends on the mode.
        if (canJoinArkLive(current, capabilities, clientMediaReady)) {
            val joinAction = primaryButton("Открыть эфир") {
                joinArkLiveSession()
            }
            joinAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
            joinAction.isEnabled = !busy
            actions.add(joinAction)
            actions.add(vGap(7))
        } else if (permissions.optBoolean("join") && state == "live") {
            actions.add(
                wrapText(
                    if (current.optString("mode") == "group_audio") {
                        "Голосовая комната временно недоступна."
                    } else {
                        "Этот формат ПалЭфира ещё находится в разработке."
                    },
                    11,
                    PalColors.MUTED,
                    3,
                ),
            )
            actions.add(vGap(7))
        }
        // Cancel and end are offered for different statuses: cancel for draft or scheduled, end
        // for starting or live.
        if (canCancelArkLive(current)) {
            val cancelAction = outlinedButton("Отменить эфир") {
                commandArkLiveSession("cancel")
            }
            cancelAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
            cancelAction.isEnabled = !busy
            actions.add(cancelAction)
            actions.add(vGap(7))
        }
        if (canEndArkLive(current)) {
            val endAction = outlinedButton("Завершить эфир") {
                commandArkLiveSession("end")
            }
            endAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
            endAction.isEnabled = !busy
            actions.add(endAction)
        }
        shell.body.add(actions)
        shell.body.add(Box.createVerticalGlue())
        // Manual reload through reload, independent of the watch.
        val refreshAction = outlinedButton("Обновить состояние") {
            reload()
        }
        refreshAction.maximumSize = Dimension(Int.MAX_VALUE, 43)
        refreshAction.isEnabled = !busy
        shell.body.add(refreshAction)
        shell.revalidate()
        shell.repaint()
    }

    // Handles watch events. A subscribed event replaces current with the included snapshot,
    // connection events change only the status text, and lifecycle events reload the session and
    // notify the caller. Unsubscribed and error events update the texts; unknown types are
    // ignored, and nothing runs once the dialog is closed.
    fun watchArkLiveSessionUpdate(event: JSONObject) {
        if (closed) {
            return
        }
        when (event.optString("type")) {
            "live.subscribed" -> {
                event.optJSONObject("session")?.let { session ->
                    current = JSONObject(session.toString())
                }
                realtimeMessage = "Изменения приходят в реальном времени"
                errorMessage = null
                render()
            }

            "live.connection" -> {
                realtimeMessage =
                    if (event.optBoolean("connected")) {
                        "Подключается обновление состояния…"
                    } else {
                        "Нет связи с каналом обновлений; доступно ручное обновление"
                    }
                render()
            }

            // Session lifecycle changes reload the session and the catalog.
            "live.session.starting",
            "live.session.started",
            "live.session.ending",
            "live.session.ended",
            "live.session.failed",
            "live.session.cancelled" -> {
                realtimeMessage = "Получено новое состояние эфира"
                reload()
                onCatalogChanged()
            }

            "live.unsubscribed" -> {
                realtimeMessage = "Обновление состояния отключено"
                render()
            }

            "live.error" -> {
                val message = event.optString("message")
                errorMessage = message.ifBlank { "ПалЭфир недоступен" }
                render()
            }
        }
    }

    reload = {
        // Each reload takes a new generation number, and the handler compares it with the live
        // counter.
        reloadGeneration += 1
        val generation = reloadGeneration
        controller.arkObject("/api/v1/live-sessions/${encode(sessionId)}") { response, error ->
            reloadArkLiveSessionResult(generation, response, error)
        }
    }
    // render is assigned only after every nested function exists; calling it earlier would throw
    // because the lateinit local is not yet initialised.
    render = { renderArkLiveSession() }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            // The flag closes the watch at most once, even if windowClosed fires again, and is seen
            // by callbacks still in flight.
            if (!closed) {
                closed = true
                watch?.close()
            }
        }
    })
    // The body is drawn once before the watch starts, so the first events find a built dialog.
    render()
    // The watch starts from the revision of the session passed in, or 1 when it has none.
    watch = controller.watchArkLiveSession(sessionId, current.optLong("revision", 1L)) { event ->
        watchArkLiveSessionUpdate(event)
    }
    shell.open()
}

/**
 * Used when a payment flow returns for an order: asks the server to recheck the payment, then
 * shows the order and payment status.
 */
fun openArkPaymentReturn(parent: Component, controller: DesktopController, orderId: Int) {
    controller.arkObject(
        "/api/v1/stores/orders/$orderId/pay-yookassa/status",
        "POST", JSONObject(),
    ) { response, error -> handleArkPaymentReturn(parent, orderId, response, error) }
}
/**
 * Opens the editor for the user's own blog after fetching it; handleOwnBlogProfileLoaded treats a
 * not-found error as no blog yet.
 */
fun showOwnBlogProfileAction(parent: Component, controller: DesktopController) {
    controller.arkObject("/api/v1/blogs/me") { workspace, error ->
        handleOwnBlogProfileLoaded(parent, controller, workspace, error)
    }
}
/**
 * Own-store settings are for business accounts only; other tiers get the tariff dialog instead.
 * The store is fetched first, and a not-found answer opens the editor with an empty store.
 */
fun showOwnStoreProfileAction(parent: Component, controller: DesktopController) {
    if (controller.session?.user?.accountTier != "business") {
        showBusinessTariffDialog(parent, controller)
        return
    }
    controller.arkObject("/api/v1/me/store") { response, error ->
        ownStoreProfileResult(parent, controller, response, error)
    }
}

/**
 * Builds the settings dialog's JSON from a PalMediaItem and refreshes all controller data after a
 * save.
 */
fun showMediaSettingsAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
) {
    showMediaSettingsDialog(
        parent, controller,
        JSONObject()
            .put("id", item.id).put("title", item.title).put("artist", item.artist)
            .put("visibility", item.visibility).put("spoiler", item.spoiler)
            .put("rightsConfirmed", item.rightsConfirmed),
    ) { controller.refresh() }
}
/**
 * Rename dialog for a media item. A blank title is rejected locally; otherwise the button is
 * disabled until the controller reports the outcome, which mediaRenameResult turns into a close or
 * an error.
 */
fun showMediaRenameAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
) {
    val shell = secondaryDialog(parent, "Название материала", 560, 390)
    val title = JTextField(item.title)
    val artist = JTextField(item.artist)
    val status = label(
        "Внутреннее название видно в Вашей медиатеке.", 11, PalColors.MUTED,
    )
    // The click handler must disable the button it belongs to, so the button is declared first.
    lateinit var save: JButton
    save = primaryButton("Сохранить") {
        val cleanTitle = title.text.trim()
        if (cleanTitle.isBlank()) {
            status.foreground = PalColors.DANGER
            status.text = "Введите название"
            return@primaryButton
        }
        save.isEnabled = false
        controller.updateMedia(
            item, title = cleanTitle, artist = artist.text.trim(),
        ) { success, error ->
            mediaRenameResult(shell, save, status, success, error)
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    shell.body.run {
        add(label("Название", 12, PalColors.MUTED, true)); add(vGap(5)); add(title)
        add(vGap(11)); add(label("Автор или исполнитель", 12, PalColors.MUTED, true))
        add(vGap(5)); add(artist); add(vGap(12)); add(status); add(Box.createVerticalGlue())
        add(save)
    }
    shell.open()
}
/**
 * Switches a media item between profile and private visibility; only the owner may do this.
 * Opening an item whose rights are not yet confirmed first asks for that confirmation.
 */
fun showMediaVisibilityAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
    onUpdated: (PalMediaItem) -> Unit = ::ignoreMediaVisibilityUpdate,
) {
    if (controller.session?.user?.id != item.ownerId) return
    val opening = item.visibility != "profile"
    if (opening && !item.rightsConfirmed) {
        // The option dialog returns the index of the chosen option. Index 0, the confirm option,
        // equals YES_OPTION; cancel or closing the window returns another value, and the function
        // stops.
        val choice = UiDialogs.showOptionDialog(
            parent,
            "Я подтверждаю, что имею право открывать этот материал другим пользователям.\n\nОткрывайте другим только материалы, которые Вы вправе распространять.",
            "Показывать в профиле?", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE, null,
            arrayOf("Подтверждаю и открываю", "Отмена"), "Отмена",
        )
        if (choice != JOptionPane.YES_OPTION) return
    }
    // rightsConfirmed follows the direction: true when opening, false when switching back to
    // private.
    controller.updateMedia(
        item,
        visibility = if (opening) "profile" else "private",
        rightsConfirmed = opening,
        onUpdated = onUpdated,
    ) { success, error -> mediaVisibilityResult(parent, success, error) }
}

const val DRABENOR_WALLET_ENABLED = false

/**
 * Admin right keys and titles, in the order the member rights dialog lists their checkboxes.
 */
private val ADMIN_PERMISSION_OPTIONS: Map<String, String> = palConversationAdminRights.toMap()

/**
 * Request path for the media management page: 48 items from offset 0, with the arguments all, an
 * empty string and newest.
 */
fun arkMediaManagementPath(): String =
    personalMediaRequestPath("all", "", "newest", offset = 0, limit = 48)

fun mediaCommentThreadPath(mediaId: String): String =
    "/api/v1/media/${encode(mediaId)}/comments/thread"

fun storeProductCommentThreadPath(storeId: Int, productId: Int): String =
    "/api/v1/stores/$storeId/products/$productId/comments/thread"

/**
 * Visibility toggle button for the owner's media item, or null for anyone else. current follows
 * each update, so the next click starts from the new visibility, and the icon is redrawn before
 * the caller's callback runs.
 */
fun mediaVisibilityButton(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
    onUpdated: (PalMediaItem) -> Unit,
): JButton? {
    if (controller.session?.user?.id != item.ownerId) return null
    var current = item
    lateinit var button: JButton

    fun render() {
        mediaVisibilityButtonRender(current, button)
    }

    button = flatButton {
        showMediaVisibilityAction(parent, controller, current) { updated ->
            // current must be updated before rendering, because the render reads it.
            current = updated
            render()
            onUpdated(updated)
        }
    }
        .apply {
            name = "mediaVisibility-${item.id}"
            horizontalAlignment = SwingConstants.CENTER
            margin = Insets(5, 5, 5, 5)
            isFocusPainted = true
        }

    // Draws the initial icon before the button is returned.
    render()

    return button
}

/**
 * Text overlay editor for a media item. overlays is an editable copy of the item's overlays; the
 * combo lists them and the fields show the selected one. Adding stores the edited fields first,
 * and saving stores them and sends the whole list through updateMedia.
 */
fun showMediaTextOverlayAction(
    parent: Component,
    controller: DesktopController,
    item: PalMediaItem,
) {
    val dialog = secondaryDialog(
        parent,
        "Текст на карточке",
        650,
        620,
    )
    val combo = JComboBox<String>()
    val textField = JTextField()
    val xField = JTextField("0.08")
    val yField = JTextField("0.72")
    val colorField = JTextField("#FFFFFF")
    val fontField = JTextField("Segoe UI")
    val scaleField = JTextField("1.0")
    val message = label(
        "Координаты задаются от 0 до 1 относительно карточки.",
        11,
        PalColors.MUTED,
    )
    val overlays = item.textOverlays.toMutableList()

    fun loadFields() = loadOverlayFields(overlays, combo, textField, xField, yField, colorField, fontField, scaleField)

    // Selecting an overlay loads its values into the fields; an index of -1, as with an empty
    // list, is skipped.
    combo.addActionListener { if (combo.selectedIndex >= 0) loadFields() }
    rebuildOverlayPicker(combo, overlays)
    loadFields()

    val form = JPanel(GridLayout(0, 2, 8, 8)).apply {
        isOpaque = false
        add(label("Текст", 11, PalColors.MUTED, true))
        add(textField)
        add(label("X (0–1)", 11, PalColors.MUTED, true))
        add(xField)
        add(label("Y (0–1)", 11, PalColors.MUTED, true))
        add(yField)
        add(label("Цвет", 11, PalColors.MUTED, true))
        add(colorField)
        add(label("Шрифт", 11, PalColors.MUTED, true))
        add(fontField)
        add(label("Масштаб", 11, PalColors.MUTED, true))
        add(scaleField)
    }
    lateinit var save: JButton
    save = primaryButton("Сохранить надписи") {
        saveOverlayClick(save, controller, item, overlays, combo, xField, yField, scaleField, textField, message, colorField, fontField, dialog)
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
    }

    dialog.body.add(
        JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(combo, BorderLayout.CENTER)
            add(
                JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                    isOpaque = false
                    add(
                        outlinedButton("Добавить") {
                            addOverlayClick(overlays, combo, xField, yField, scaleField, textField, message, colorField, fontField)
                        },
                    )
                    add(
                        outlinedButton("Удалить") {
                            // Deleting removes the selected overlay and selects the previous one.
                            // Example: removing index 2 selects index 1, and removing index 0
                            // selects the new first overlay.
                            val index = combo.selectedIndex
                            if (index in overlays.indices) overlays.removeAt(index)
                            rebuildOverlayPicker(combo, overlays, (index - 1).coerceAtLeast(0))
                            loadFields()
                        },
                    )
                },
                BorderLayout.EAST,
            )
        },
    )
    dialog.body.add(vGap(14))
    dialog.body.add(form)
    dialog.body.add(vGap(12))
    dialog.body.add(message)
    dialog.body.add(Box.createVerticalGlue())
    dialog.body.add(save)
    dialog.open()
}

/**
 * Loads playlists, then opens the playlist manager when mediaId is null or blank, or the
 * add-or-remove choice for that media item otherwise.
 */
fun showMediaPlaylistsAction(
    parent: Component,
    controller: DesktopController,
    mediaId: String? = null,
) {
    controller.arkObject("/api/v1/me/media-playlists") { response, error ->
        mediaPlaylistsResult(parent, mediaId, controller, response, error)
    }
}

/**
 * Small menu of profile appearance collections; each row opens its manager with this dialog as the
 * owner window.
 */
fun showProfileAssetsAction(parent: Component, controller: DesktopController) {
    val dialog = secondaryDialog(
        parent,
        "Оформление профиля",
        500,
        330,
    )
    dialog.content.add(
        actionRow("Мои ПалЛики", Glyph.PERSON) {
            showProfileAvatarGallery(dialog.dialog, controller)
        },
    )
    dialog.content.add(
        actionRow("Мои эмодзи", Glyph.SMILE) {
            showCustomEmojiManager(dialog.dialog, controller)
        },
    )
    dialog.content.add(
        actionRow("Фоны сообщений", Glyph.MEDIA) {
            showMessageBackgroundManager(dialog.dialog, controller)
        },
    )
    dialog.open()
}

private fun showCustomEmojiManager(parent: Component, controller: DesktopController) {
    showAppearanceAssetsDialog(parent, controller, AppearanceAssetKind.EMOJI)
}

private fun showMessageBackgroundManager(parent: Component, controller: DesktopController) {
    showAppearanceAssetsDialog(parent, controller, AppearanceAssetKind.BACKGROUND)
}

/**
 * Reader for a public blog. The feed loads once the reader is shown. A controller listener closes
 * the reader when the session no longer matches the one captured at opening, and otherwise
 * refreshes the feed's media; closing the reader closes both the feed and the listener.
 */
fun showPublicBlogMaterialsDialog(
    parent: Component,
    controller: DesktopController,
    blog: PalBlog,
) {
    // workspaceReader may return null, in which case nothing opens.
    val dialog = workspaceReader(parent, controller, blog.title) ?: return
    val feed = PublicBlogFeedPanel(controller, blog)
    val header = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(rawLabel(blog.title, 24, PalColors.INK, true))
        // The paid trend badge needs an owner id, so it is left out for blogs without one.
        if (blog.ownerId.isNotBlank()) {
            add(PaidTrendBadge(controller, "profile", blog.ownerId))
        }
    }
    dialog.body.add(header)
    dialog.body.add(vGap(8))
    dialog.body.add(ContentBodyText(blog.description))
    dialog.body.add(vGap(16))
    dialog.body.add(feed)
    // With no session there is no fence, and every snapshot passes the check.
    val fence = controller.session?.let(DesktopSessionFence::capture)
    val listener = controller.addListener { snapshot -> publicBlogSnapshotChanged(fence, dialog, feed, snapshot) }
    dialog.onClose {
        feed.close()
        listener.close()
    }
    dialog.openAfterShown {
        feed.load()
    }
}

/**
 * Reader for one public blog material and its comment thread. The material card is rebuilt on each
 * render. When comments are allowed, an ArkCommentThreadPanel hosts the thread and also shows the
 * material as its source content.
 */
fun showPublicBlogMaterialReader(
    parent: Component,
    controller: DesktopController,
    blog: PalBlog,
    material: JSONObject,
    afterChanged: () -> Unit,
) {
    val shell = workspaceReader(
        parent,
        controller,
        blogMaterialTitle(material),
    ) ?: return
    val fence = controller.session?.let(DesktopSessionFence::capture)
    val sourceContent = ScrollableColumn().apply {
        name = "blogReaderPublication"
    }
    val readerHost = JPanel(BorderLayout())
        .apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(18, 24, 18, 24)
        }
    shell.content.add(readerHost, BorderLayout.CENTER)
    // comments holds the thread panel while comments are allowed, pals holds the current card when
    // it is a PalPalsThreadCard, and threadPayload holds the last loaded thread, which is replayed
    // into every new card.
    var comments: ArkCommentThreadPanel? = null
    var pals: PalPalsThreadCard? = null
    var threadPayload: JSONObject? = null
    // Bumped on every reload and on close so late results can tell they are stale.
    var generation = 0L

    // Redraws the reader for the given material, or an unavailable message for null. A previous
    // pals card is closed first.
    fun renderPublicBlogMaterialReader(value: JSONObject?) {
        pals?.close()
        pals = null
        sourceContent.removeAll()
        if (value == null) {
            sourceContent.add(uiBodyText("Эта публикация больше недоступна.", 16))
        } else {
            // The card's reload refetches the material. It bumps generation and keeps its own
            // number, so only the newest reload may re-render, and only while the reader is open;
            // a successful reload also runs afterChanged.
            val card = publicBlogMaterialCard(
                shell,
                controller,
                value,
                onComment = { comments?.focusComposer() },
                reload = {
                    generation += 1L
                    val revision = generation
                    controller.arkObject("/api/v1/blog-materials/" + encode(material.optString("id"))) { response, error ->
                        if (!shell.isOpen || revision != generation) return@arkObject
                        if (response == null) {
                            controller.showNotice(error ?: "Не удалось обновить публикацию")
                            return@arkObject
                        }
                        renderPublicBlogMaterialReader(response.optJSONObject("material"))
                        afterChanged()
                    }
                },
            )
            // Only pals cards accept thread payloads. A payload already loaded is passed in at
            // once so the new card matches the thread.
            pals = card as? PalPalsThreadCard
            threadPayload?.let { pals?.acceptThread(it) }
            sourceContent.add(card)
        }
        if (value != null && value.optBoolean("allowComments", true)) {
            // The thread panel is created once and then reused across renders, because it already
            // contains sourceContent. Its path uses the blog handle without a leading @ and the
            // material id.
            if (comments == null) {
                readerHost.removeAll()
                val path = "/api/v1/blogs/" + encode(blog.handle.removePrefix("@")) +
                    "/materials/" + encode(value.optString("id")) + "/comments/thread"
                val panel = ArkCommentThreadPanel(
                    controller,
                    path,
                    blogMaterialTitle(value),
                    afterOpenChat = shell::closeForChat,
                    sourceContent = sourceContent,
                    onThreadLoaded = { payload ->
                        threadPayload = payload
                        pals?.acceptThread(payload)
                    },
                )
                comments = panel
                readerHost.add(panel, BorderLayout.CENTER)
                // A panel created while the reader is already open loads now; the first panel
                // loads through openAfterShown.
                if (shell.isOpen) panel.load()
            }
        } else {
            // With comments off or the material gone, the thread panel is dropped and the card is
            // shown in a plain scroll pane.
            readerHost.removeAll()
            comments = null
            readerHost.add(scrollPane(sourceContent), BorderLayout.CENTER)
        }
        sourceContent.revalidate()
        sourceContent.repaint()
        readerHost.revalidate()
        readerHost.repaint()
    }

    // First render uses the material passed in, before any request.
    renderPublicBlogMaterialReader(material)
    val listener = controller.addListener { snapshot -> onPublicBlogReaderSnapshot(fence, shell, readerHost, snapshot) }
    // Closing bumps generation so pending reloads are dropped, closes the pals card and removes
    // the listener.
    shell.onClose {
        generation += 1
        pals?.close()
        listener.close()
    }
    shell.openAfterShown {
        // Null when comments are off or the publication is unavailable.
        comments?.load()
    }
}

/**
 * Request bodies of the Ark services that are built in more than one step.
 */
internal object ArkServiceRequests {
    /**
     * Body of PUT /api/v1/me/store. Blank links are sent as JSON null; the logo and cover are the
     * uploaded or stored attachment objects, of which only the id is sent, and a missing one clears
     * the image. The seller draft is sent only when the seller editor produced one.
     */
    fun storeUpdateBody(
        name: String,
        description: String,
        linkedChatId: String?,
        linkedChannelId: String?,
        phone: String,
        website: String,
        socialLinks: JSONArray,
        logo: JSONObject?,
        cover: JSONObject?,
        backgroundColor: String,
        sellerDraft: JSONObject?,
    ): JSONObject = JSONObject()
        .put("name", name.trim())
        .put("description", description.trim())
        .put("linkedChatId", linkedChatId?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        .put("linkedChannelId", linkedChannelId?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        .put("phone", phone.trim())
        .put("websiteUrl", website.trim())
        .put("socialLinks", socialLinks)
        .put("logoAttachmentId", logo?.optString("id")?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        .put("coverAttachmentId", cover?.optString("id")?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        .put("backgroundColor", backgroundColor.trim())
        .apply { sellerDraft?.let { put("seller", it) } }
}

/**
 * Fetches the account export from the server and saves it as a JSON file the user picks.
 */
internal fun showAccountExport(parent: Component, controller: DesktopController) {
    controller.arkObject("/api/v1/me/export") { value, error ->
        if (value == null) {
            UiDialogs.showMessageDialog(parent, error ?: "Выгрузка недоступна", "Экспорт данных", JOptionPane.ERROR_MESSAGE)
            return@arkObject
        }
        val chooser = JFileChooser().apply {
            dialogTitle = "Сохранить копию данных"
            selectedFile = File("drabenor-export.json")
            fileFilter = FileNameExtensionFilter("JSON", "json")
        }
        // Cancelling the chooser saves nothing.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return@arkObject
        val target = chooser.selectedFile
        // Written as JSON indented by two spaces, in UTF-8. A write error becomes an error box
        // with its message.
        runCatching { target.writeText(value.toString(2), Charsets.UTF_8) }
            .onSuccess {
                UiDialogs.showMessageDialog(parent, "Копия данных сохранена: ${target.name}", "Экспорт данных", JOptionPane.INFORMATION_MESSAGE)
            }
            .onFailure {
                UiDialogs.showMessageDialog(parent, it.message ?: "Не удалось сохранить файл", "Экспорт данных", JOptionPane.ERROR_MESSAGE)
            }
    }
}

/**
 * Deletes the account after a confirmation, the current password and, when the server asks for
 * it, the code and PIN of the protected action.
 */
internal fun showAccountDeletion(parent: Component, controller: DesktopController) {
    if (!confirmAction(
            parent,
            "Удалить аккаунт?",
            "Профиль, переписка и файлы будут удалены без возможности восстановления."
        )
    ) return
    val password = JPasswordField(28)
    val form = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(password)
    }
    val result = UiDialogs.showConfirmDialog(
        parent, form, "Удаление аккаунта", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
    )
    if (result != JOptionPane.OK_OPTION) return
    // The password is copied into a String for the requests, and the char array taken from the
    // field is then zeroed.
    val passwordChars = password.password
    val passwordValue = String(passwordChars)
    passwordChars.fill('\u0000')

    // Final deletion request, carrying the password and the token from the protected action; the
    // token is empty when no extra check was needed. On success the user is told, the parent is
    // disposed when it is a window, and the controller logs out.
    fun delete(securityToken: String) {
        controller.arkObject(
            "/api/v1/me/account",
            "DELETE",
            JSONObject().put("password", passwordValue).put("securityToken", securityToken),
        ) { value, error ->
            if (value == null) {
                UiDialogs.showMessageDialog(parent, error ?: "Аккаунт не удалён", "Удаление аккаунта", JOptionPane.ERROR_MESSAGE)
            } else {
                UiDialogs.showMessageDialog(parent, "Аккаунт удалён", "Удаление аккаунта", JOptionPane.INFORMATION_MESSAGE)
                // Settings, when they asked, close with the ended session, as on "Выйти из аккаунта".
                (parent as? Window)?.dispose()
                controller.logout()
            }
        }
    }

    // The protected action decides the next step. No challenge means an error. A challenge that is
    // not required deletes at once. Otherwise a code and PIN are collected and confirmed, and the
    // returned token is used for the deletion.
    controller.startProtectedAction("delete_account", passwordValue) { challenge, message ->
        if (challenge == null) {
            UiDialogs.showMessageDialog(parent, message.orEmpty(), "Аккаунт не удалён", JOptionPane.ERROR_MESSAGE)
        } else if (!challenge.required) {
            delete("")
        } else showSecurityConfirmation(parent, challenge) { code, pin ->
            controller.confirmProtectedAction(challenge.id, code, pin) { securityToken, confirmError ->
                if (securityToken == null) {
                    UiDialogs.showMessageDialog(parent, confirmError.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
                } else delete(securityToken)
            }
        }
    }
}

/**
 * Contribution of one chosen image to background training. The file is checked before any dialog
 * opens, and the upload needs the consent checkbox ticked.
 */
internal fun showAiTrainingBackgroundContribution(
    parent: Component,
    controller: DesktopController,
    consentVersion: String,
    serverConsentText: String,
    onDone: () -> Unit
) {
    val files = chooseFiles(parent)
    val file = files.firstOrNull() ?: return
    // Only the jpg, jpeg, png and webp extensions are accepted, in any letter case.
    val extension = file.extension.lowercase()
    if (extension !in setOf("jpg", "jpeg", "png", "webp")) {
        UiDialogs.showMessageDialog(
            parent,
            "Выберите JPG, PNG или WebP.",
            "Изображение не подходит",
            JOptionPane.ERROR_MESSAGE
        )
        return
    }
    // The size must be between 1 byte and 20 MiB (20 971 520 bytes), inclusive; an empty file is
    // rejected too.
    if (file.length() !in 1L..(20L * 1024L * 1024L)) {
        UiDialogs.showMessageDialog(
            parent,
            "Размер изображения должен быть не больше 20 МБ.",
            "Изображение не подходит",
            JOptionPane.ERROR_MESSAGE
        )
        return
    }

    val shell = secondaryDialog(
        parent,
        "Добровольный вклад в обучение",
        650,
        610
    )
    // The server's consent text is shown when it has one, otherwise a built-in text.
    val consentText = serverConsentText.ifBlank {
        "Я разрешаю использовать только выбранное изображение для обучения функции замены фона ПалКонт. " +
            "Мои звонки, сообщения и личные видео для этого не используются."
    }
    val consent = JCheckBox(
        "Я прочитал(а) текст и добровольно даю согласие",
        false
    ).apply { isOpaque = false }
    val status = label(
        "Файл: ${file.name} · ${formatFileSize(file.length())}",
        11,
        PalColors.MUTED
    )
    lateinit var submit: JButton
    // The upload sends the consent version as an extra form field. Its callback switches to the
    // Swing thread; on success the button stays disabled and the controller's service data is
    // refreshed.
    submit = primaryButton("Передать изображение") {
        if (!consent.isSelected) return@primaryButton
        submit.isEnabled = false
        status.text = "Защищённо передаём выбранный файл…"
        status.foreground = PalColors.BLUE
        controller.arkUpload(
            "/api/v1/me/ai-training/backgrounds",
            file,
            extraFields = mapOf("consent_version" to consentVersion)
        ) { value, error ->
            SwingUtilities.invokeLater {
                if (error != null) {
                    submit.isEnabled = true
                    status.text = error
                    status.foreground = PalColors.DANGER
                } else {
                    status.text = "Изображение получено и ожидает проверки." +
                        "\n" + (value?.optString("message") ?: "")
                    status.foreground = PalColors.TEAL
                    submit.text = "Готово"
                    submit.isEnabled = false
                    controller.refreshPalApiServicesAfterAction()
                    onDone()
                }
            }
        }
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        isEnabled = false
    }
    // The submit button follows the checkbox and starts out disabled.
    consent.addActionListener { submit.isEnabled = consent.isSelected }

    shell.body.apply {
        add(label("Что именно будет передано", 16, PalColors.INK, true))
        add(vGap(7))
        add(rawWrapText(
            "Только файл «${file.name}». Доступ к папке, камере, звонкам и переписке приложение не получает.",
            12,
            PalColors.INK,
            4
        ).apply { maximumSize = Dimension(560, 86) })
        add(vGap(14))
        add(label("Текст согласия сервера", 13, PalColors.MUTED, true))
        add(vGap(6))
        val consentArea = JTextArea(consentText, 9, 46).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            font = palFont(12)
            background = PalColors.SURFACE
            border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
        }
        add(JScrollPane(consentArea).apply { border = lineBorder(PalColors.LINE, 13) })
        add(vGap(10))
        add(label(
            "Версия согласия: $consentVersion",
            10,
            PalColors.MUTED
        ))
        add(vGap(10))
        add(consent)
        add(vGap(10))
        add(status)
        add(Box.createVerticalGlue())
        add(submit)
    }
    shell.open()
}

/**
 * Dialog for choosing a mailbox address. Typing clears availability and restarts a debounce timer.
 * When the timer fires, the text is checked locally and then against the server, and only an
 * address reported as available enables creation.
 */
fun showCreateMailboxDialog(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    val shell = secondaryDialog(
        parent,
        "Создать Почту ПалКонт",
        520,
        350
    )
    val localPart = JTextField(28).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        putClientProperty(
            "JTextField.placeholderText",
            "например, redactor"
        )
    }
    val status = label("Введите будущий адрес", 11, PalColors.MUTED)
    var available = false
    lateinit var create: JButton
    // Creation is refused unless the last check reported the name as available. The request sends
    // the trimmed, lowercased name.
    create = primaryButton("Создать адрес") {
        val requested = localPart.text.trim().lowercase()
        if (!available) return@primaryButton
        create.isEnabled = false
        status.text = "Создаём защищённый почтовый ящик…"
        status.foreground = PalColors.BLUE
        controller.arkObject(
            "/api/v1/mailbox",
            "POST",
            JSONObject().put("localPart", requested)
        ) { created, error ->
            SwingUtilities.invokeLater {
                if (error != null) {
                    create.isEnabled = true
                    status.text = error
                    status.foreground = PalColors.DANGER
                } else {
                    status.text = "Ваша почта ПалКонт: ${created?.optString("email").orEmpty()}"
                    status.foreground = PalColors.TEAL
                    create.text = "Готово"
                    create.isEnabled = false
                    onDone()
                }
            }
        }
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        isEnabled = false
    }
    // Availability check runs once typing pauses
    val timer = Timer(320) {
        val requested = localPart.text.trim().lowercase()
        available = false
        create.isEnabled = false
        // Local rule: 3 to 32 characters from lowercase Latin letters, digits, underscore, dot and
        // hyphen, checked on the trimmed, lowercased text. Example: " Ivan.P " becomes "ivan.p"
        // and passes; "ab" fails.
        val valid = Regex("[a-z0-9_.-]{3,32}").matches(requested)
        if (!valid) {
            status.text = "3–32 символа: латиница, цифры, точка, дефис или _"
            status.foreground = PalColors.DANGER
            return@Timer
        }
        status.text = "Проверяем $requested@mail.example…"
        status.foreground = PalColors.BLUE
        controller.arkObject(
            "/api/v1/mailbox/available?localPart=${encode(requested)}"
        ) { value, error ->
            SwingUtilities.invokeLater {
                // A server error, no response or available=false keeps creation off. The message
                // prefers the response's error text, then the transport error, then a fixed text.
                if (error != null || value == null || !value.optBoolean("available")) {
                    status.text = value?.optString("error")
                        ?.takeIf(String::isNotBlank)
                        ?: error
                            ?.takeIf(String::isNotBlank)
                            ?: "Этот адрес уже занят"
                    status.foreground = PalColors.DANGER
                } else {
                    available = true
                    status.text = "$requested@mail.example свободен"
                    status.foreground = PalColors.TEAL
                    create.isEnabled = true
                }
            }
        }
    }.apply { isRepeats = false }
    // Every edit invalidates the previous result and restarts the 320 ms non-repeating timer, so
    // only a pause in typing triggers a check.
    localPart.document.addDocumentListener(simpleDocumentListener {
        available = false
        create.isEnabled = false
        status.text = "Проверяем адрес…"
        status.foreground = PalColors.MUTED
        timer.restart()
    })
    shell.body.apply {
        add(label("Адрес до @mail.example", 12, PalColors.MUTED, true))
        add(vGap(7))
        add(localPart)
        add(vGap(7))
        add(status)
        add(Box.createVerticalGlue())
        add(create)
    }
    shell.open()
}

// The mail composer, the blog profile editor entry point and the blog series creation prompt.
// These members are declared elsewhere and are used here:
//   private fun uploadFiles(controller: DesktopController, files: List<File>, onDone: (List<String>, String) -> Unit)
//   fun chooseFiles(parent: Component): List<File>
//   private fun showCreateBlogSeriesResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?)
//   mailComposerUploaded, which handles the result of the attachment upload
fun showMailComposer(
    parent: Component,
    controller: DesktopController,
    initialRecipient: String = "",
    initialSubject: String = "",
    onDone: () -> Unit
) {
    val shell = secondaryDialog(parent, "Новое письмо", 620, 680)
    // The initial recipient and subject are cut to the limits that submit enforces, 512 and 240
    // characters.
    val to = JTextField(initialRecipient.take(512)).apply { maximumSize = Dimension(Int.MAX_VALUE, 42) }
    val subject = JTextField(initialSubject.take(240)).apply { maximumSize = Dimension(Int.MAX_VALUE, 42) }
    val body = JTextArea(12, 40).apply { lineWrap = true; wrapStyleWord = true; font = palFont(13) }
    // Files chosen for attachment, at most ten; they are uploaded only when the message is sent.
    val files = mutableListOf<File>()
    val fileText = label("Вложений нет", 11, PalColors.MUTED)
    val status = label(" ", 12, PalColors.DANGER)
    // Declared first because submit refers to the button, which is only created after submit
    // is defined.
    lateinit var send: JButton
    fun submit() {
        // Recipients are split on commas and semicolons, trimmed, and blanks are dropped. Example:
        // "first, ;second" gives two recipients.
        val recipients = to.text.split(',', ';').map(String::trim).filter(String::isNotBlank)
        // The length checks use the raw text: 512 characters for recipients, 240 for the subject
        // and 64 000 for the body.
        if (to.text.length > 512 || subject.text.length > 240 || body.text.length > 64_000) {
            status.text = "Превышена допустимая длина одного из полей"
            return
        }
        // A message needs a recipient and at least one of subject, body or attachment.
        if (recipients.isEmpty() || (subject.text.isBlank() && body.text.isBlank() && files.isEmpty())) {
            status.text = "Укажите получателя и добавьте тему, текст или вложение"
            return
        }
        send.isEnabled = false
        status.foreground = PalColors.BLUE
        status.text = "Подготавливаем вложения…"
        // Attachments are uploaded first; handleMailAttachments then sends the message or shows
        // the upload error.
        uploadFiles(controller, files) { attachmentIds, error ->
                handleMailAttachments(controller, recipients, subject, body, shell, status, send, onDone, attachmentIds, error)
                }
    }
    send = primaryButton("Отправить", ::submit).apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    with(shell.body) {
        add(label("Получатели", 12, PalColors.MUTED, true)); add(vGap(5)); add(to); add(vGap(11))
        add(label("Тема", 12, PalColors.MUTED, true)); add(vGap(5)); add(subject); add(vGap(11))
        add(label("Текст", 12, PalColors.MUTED, true)); add(vGap(5)); add(JScrollPane(body)); add(vGap(10))
        add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false
            add(outlinedButton("Добавить файлы") {
                    // Allows at most ten attachments and ignores files already chosen. Example:
                    // with 8 attached and 4 new files chosen, 2 are added and the limit message
                    // appears.
                    val remaining = (10 - files.size).coerceAtLeast(0)
                    val chosen = chooseFiles(parent).filterNot(files::contains)
                    val added = chosen.take(remaining)
                    files += added
                    fileText.text = if (files.isEmpty()) "Вложений нет"
                    else "Файлов: ${files.size}"
                    if (remaining == 0 || added.size < chosen.size) { status.foreground = PalColors.DANGER; status.text = "К письму можно прикрепить не более 10 файлов" }
                }); add(fileText)
        }); add(vGap(10)); add(status); add(Box.createVerticalGlue()); add(send)
    }
    shell.open()
}

fun showBlogProfileEditor(
    parent: Component,
    controller: DesktopController,
    current: JSONObject?,
    onDone: () -> Unit
) {
    openBlogProfileEditor(parent, controller, current, onDone)
}

fun showCreateBlogSeries(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    val title = promptText(parent, "Новая серия", "Название серии", "")
        ?: return
    // Slug from the title: lowercased, each run of characters outside a-z, 0-9, underscore and
    // hyphen replaced by one underscore, outer underscores trimmed, at most 80 characters.
    // Example: "My Trip 2!" gives "my_trip_2". A title without Latin letters or digits gives a
    // blank slug, which is replaced by series_ plus the current milliseconds.
    val slug = title.lowercase().replace(Regex("[^a-z0-9_-]+"), "_").trim('_').take(80)
        .ifBlank { "series_${System.currentTimeMillis()}" }
    // New series are public, at position 0, with no description and no cover.
    controller.arkObject(
        "/api/v1/blogs/me/series",
        "POST",
        JSONObject()
            .put("title", title)
            .put("slug", slug)
            .put("description", "")
            .put("coverAttachmentId", JSONObject.NULL)
            .put("position", 0)
            .put("visibility", "public")
    ) { value, error ->
        handleBlogSeriesCreated(parent, onDone, value, error)
    }
}

/**
 * Editor for a new or existing blog material. It validates text, poll and rights input locally,
 * uploads any new files, and then hands every field to showBlogMaterialEditorSave.
 */
fun showBlogMaterialEditor(
    parent: Component,
    controller: DesktopController,
    current: JSONObject?,
    squadId: String?,
    onDone: () -> Unit,
) {
    val shell = secondaryDialog(
        parent,
        if (current == null) "Новый материал" else "Редактировать материал",
        760,
        860,
    )
    // The type starts as the material's own type; for a new material it is video when a squad id
    // is given, and article otherwise.
    val type = JComboBox(arrayOf("article", "photo", "video", "video_note", "audio", "live", "report", "product", "poll"))
        .localizeChoices { value, index -> materialTypeLabel(value, index) }.apply {
        selectedItem = current?.optString("materialType", "article")
            ?: if (squadId != null) "video" else "article"
    }
    val title = JTextField(current?.optString("title") ?: "")
    val summary = JTextArea(current?.optString("summary") ?: "", 3, 45).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
    }
    val body = JTextArea(current?.optString("body") ?: "", 11, 45).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
    }
    val visibility = JComboBox(arrayOf("public", "subscribers", "private"))
        .localizeChoices { value, index -> visibilityLabel(value, index) }
        .apply { selectedItem = current?.optString("visibility", "public") ?: "public" }
    val mediaLayout = JComboBox(arrayOf("grid", "carousel"))
        .localizeChoices { value, index -> layoutLabel(value, index) }.apply {
        selectedItem = current?.optString("mediaLayout", "grid") ?: "grid"
    }
    val allowComments = JCheckBox("Разрешить комментарии", current?.optBoolean("allowComments", true) ?: true)
    val allowCopy = JCheckBox("Разрешить копирование", current?.optBoolean("allowCopy", true) ?: true)

    // Work on a copy so edits to the poll fields never touch the original material.
    val metadata = current?.optJSONObject("metadata")?.let { JSONObject(it.toString()) } ?: JSONObject()
    val pollQuestion = JTextField(metadata.optString("question"))
    val pollOptions = JTextArea(jsonStrings(metadata.optJSONArray("options")).joinToString("\n"), 4, 36).apply {
        lineWrap = true
        wrapStyleWord = true
    }
    val publicVoters = JCheckBox("Показывать проголосовавших", metadata.optBoolean("publicVoters"))
    val audience = JComboBox(arrayOf("all", "ru"))
        .localizeChoices { value, index -> rightsLabel(value, index) }
        .apply { selectedItem = metadata.optString("audienceScope", "all") }
    val pollPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Вопрос", 11, PalColors.MUTED, true)); add(vGap(4)); add(pollQuestion)
        add(vGap(7)); add(label("Варианты · по одному в строке", 11, PalColors.MUTED, true))
        add(vGap(4)); add(JScrollPane(pollOptions)); add(vGap(5))
        add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false; add(publicVoters); add(audience)
        })
    }

    // The rights basis values are shown as their raw keys; no label function is applied to them.
    val rightsBasis = JComboBox(arrayOf("own", "quotation", "link", "permission", "open_license", "public_domain"))
        .apply { selectedItem = current?.optString("rightsBasis", "own") ?: "own" }
    val sourceUrl = JTextField(current?.optString("sourceUrl") ?: "")
    val sourceTitle = JTextField(current?.optString("sourceTitle") ?: "")
    val aiDisclosure = JCheckBox("Материал создан или существенно изменён ИИ", current?.optBoolean("aiDisclosure") ?: false)
    val commercial = JCheckBox("Коммерческий материал", current?.optBoolean("commercial") ?: false)
    val scheduledAt = JTextField(current?.optString("scheduledAt") ?: "").apply {
        putClientProperty("JTextField.placeholderText", "ISO-время или пусто")
    }

    // One client id per dialog, so repeated saves of a new material send the same id; an existing
    // material keeps its own.
    val creationId = UUID.randomUUID().toString()
    val existingAttachments = current?.optJSONArray("attachments") ?: JSONArray()
    // Keeping the existing attachments is offered only when there are some, and it is on by
    // default.
    val keepExisting = JCheckBox("Сохранить текущие вложения (${existingAttachments.length()})", true).apply {
        isVisible = existingAttachments.length() > 0
    }
    val files = mutableListOf<File>()
    val fileLabel = label("Без вложений", 11, PalColors.MUTED)
    val status = label(" ", 12, PalColors.DANGER)
    lateinit var save: JButton
    save = primaryButton(if (current == null) "Сохранить черновик" else "Сохранить изменения") {
        // A material needs a title or a body.
        if (title.text.isBlank() && body.text.isBlank()) {
            status.text = "Введите заголовок или текст"
            return@primaryButton
        }
        if (type.selectedItem == "poll") {
            // Options are the trimmed, non-blank lines. "Yes" and "yes" count as duplicates, so
            // that pair is refused.
            val options = pollOptions.text.lines().map { it.trim() }.filter { it.isNotBlank() }
            // A poll needs a question and 2 to 10 options that differ ignoring case.
            if (pollQuestion.text.isBlank() ||
                options.size !in 2..10 ||
                options.distinctBy { it.lowercase() }.size != options.size
            ) {
                status.text = "Для опроса укажите вопрос и 2–10 разных вариантов"
                return@primaryButton
            }
        }
        // The link, open license and public domain bases require a source URL; own, quotation and
        // permission do not.
        if (rightsBasis.selectedItem.toString() in setOf("link", "open_license", "public_domain") &&
            sourceUrl.text.isBlank()
        ) {
            status.text = "Для выбранного основания нужна ссылка на источник"
            return@primaryButton
        }
        // The button stays disabled until the save result enables it again or closes the dialog.
        save.isEnabled = false
        status.foreground = PalColors.BLUE
        status.text = "Загружаем вложения…"
        uploadFiles(controller, files) { uploaded, error ->
            showBlogMaterialEditorSave(
                save, status, type, squadId, metadata, keepExisting, existingAttachments,
                current, title, summary, body, mediaLayout, visibility, allowComments,
                allowCopy, sourceUrl, sourceTitle, rightsBasis, aiDisclosure, commercial,
                scheduledAt, controller, pollQuestion, pollOptions, publicVoters, audience,
                creationId, shell, onDone, uploaded, error,
            )
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 45) }

    shell.body.add(label("Формат", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(type); shell.body.add(vGap(10))
    shell.body.add(label("Заголовок", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(title); shell.body.add(vGap(10))
    shell.body.add(label("Краткое описание", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(JScrollPane(summary)); shell.body.add(vGap(10))
    shell.body.add(label("Материал", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(JScrollPane(body)); shell.body.add(vGap(9))
    shell.body.add(pollPanel); shell.body.add(vGap(10))
    shell.body.add(label("Видимость", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(visibility); shell.body.add(vGap(8))
    shell.body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false; add(mediaLayout); add(allowComments); add(allowCopy)
    })
    shell.body.add(vGap(8)); shell.body.add(keepExisting)
    shell.body.add(vGap(8))
    shell.body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Добавить файлы") { showBlogMaterialEditorPickFiles(parent, fileLabel, files) })
        add(fileLabel)
    })
    shell.body.add(vGap(10))
    shell.body.add(label("Права и источник", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(rightsBasis); shell.body.add(vGap(6)); shell.body.add(sourceUrl)
    shell.body.add(vGap(6)); shell.body.add(sourceTitle); shell.body.add(vGap(7))
    shell.body.add(aiDisclosure); shell.body.add(commercial); shell.body.add(vGap(8))
    shell.body.add(label("Запланировать", 11, PalColors.MUTED, true))
    shell.body.add(vGap(4)); shell.body.add(scheduledAt); shell.body.add(vGap(8))
    shell.body.add(status)
    shell.body.add(Box.createVerticalGlue())
    shell.body.add(save)
    // A type change shows the poll fields only for polls and ticks the commercial box for
    // products; the call below applies the starting type.
    type.addActionListener { updateTypeFields(pollPanel, type, commercial, shell) }
    updateTypeFields(pollPanel, type, commercial, shell)
    shell.open()
}

/**
 * Video note capture. A recorded file is uploaded as owned, so it is deleted afterwards; an
 * existing file chosen from disk is not owned and is kept.
 */
fun showMediaVideoNoteUploadAction(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit,
) {
    val dialog = MediaCaptureDialog(
        owner = SwingUtilities.getWindowAncestor(parent),
        video = true,
        onCreated = { file -> uploadGeneratedVideoNote(parent, controller, onDone, file) },
        onChooseFile = {
            chooseFiles(parent).firstOrNull()?.let { file ->
                uploadVideoNote(parent, controller, onDone, file, false)
            }
        },
    )
    // The capture dialog is tied to the current account and closes when the account changes.
    closeMessageDialogOnAccountChange(dialog, controller)
    dialog.isVisible = true
}

/**
 * Upload dialog for the media library. Files are deduplicated, limited to 50 and filtered to the
 * given section, and the accepted ones are uploaded one at a time. Owned files are discarded when
 * the dialog closes with no upload running, after a failed upload once the dialog is closed, or
 * after the last file succeeds.
 */
fun showMediaUploadDialog(
    parent: Component,
    controller: DesktopController,
    initialFiles: List<File>? = null,
    kind: String? = null,
    presentation: String? = null,
    ownedFiles: List<File> = emptyList(),
    onDone: () -> Unit,
) {
    // Owned files are also marked for deletion when the virtual machine exits.
    ownedFiles.forEach { file -> file.deleteOnExit() }
    // Duplicates by absolute path are removed and only the first 50 are kept. With no initialFiles
    // the chooser opens, and cancelling it ends the function here.
    val files = (initialFiles ?: chooseFiles(parent))
        .distinctBy { file -> file.absolutePath }
        .take(50)
    if (files.isEmpty()) {
        discardOwnedFiles(ownedFiles)
        return
    }
    // Only files that fit the section kind are accepted; the status line reports how many other
    // files were skipped.
    val acceptedFiles = files.filter { file -> file.belongsToMediaSection(kind) }
    if (acceptedFiles.isEmpty()) {
        val sectionName = mediaLibrarySections.firstOrNull { section -> section.key == kind }?.title
            ?: "этот раздел"
        UiDialogs.showMessageDialog(
            parent,
            "Выбранные файлы не подходят для раздела «$sectionName».",
            "Неверный тип файла",
            JOptionPane.ERROR_MESSAGE,
        )
        discardOwnedFiles(ownedFiles)
        return
    }
    val ignoredCount = files.size - acceptedFiles.size
    val dialog = secondaryDialog(
        parent,
        if (presentation == "video_note") "Добавить ПалКруг" else "Загрузить в медиатеку",
        620,
        610,
    )
    var uploading = false
    var dialogClosed = false
    // Owned temporary files are discarded when the dialog closes without an upload in progress.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        // dialogClosed lets a failure that arrives after closing discard the owned files itself.
        override fun windowClosed(event: WindowEvent) {
            dialogClosed = true
            if (!uploading) discardOwnedFiles(ownedFiles)
        }
    })

    // The name field is editable only for a single file; batch uploads use each file's metadata
    // title.
    val nameField = JTextField(acceptedFiles.singleOrNull()?.nameWithoutExtension.orEmpty()).apply {
        isEnabled = acceptedFiles.size == 1
        toolTipText = if (acceptedFiles.size == 1) "Название материала" else "Для пакетной загрузки используются названия файлов"
    }
    val artistField = JTextField()
    val spoilerCheckbox = JCheckBox("Скрыть превью как спойлер")
    val filesText = JTextArea(acceptedFiles.joinToString(separator = "\n") { file -> file.name }).apply {
        isEditable = false
        lineWrap = false
        font = palFont(11)
        background = PalColors.BACKGROUND
        border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
    }
    val status = label(
        if (ignoredCount > 0) {
            "Подходящих файлов: ${acceptedFiles.size}; пропущено другого типа: $ignoredCount"
        } else if (acceptedFiles.size == 1) {
            "Файл: ${acceptedFiles.single().name}"
        } else {
            "Выбрано файлов: ${acceptedFiles.size} из 50"
        },
        12,
        PalColors.MUTED,
    )
    lateinit var uploadButton: JButton

    // Ends an upload run with an error: the button is enabled again, and owned files are discarded
    // if the dialog has already been closed.
    fun failMediaUpload(message: String?) {
        uploading = false
        if (dialogClosed) discardOwnedFiles(ownedFiles)
        uploadButton.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = message
    }

    // Uploads the files one after another, starting at index; each file gets an attachment, an
    // optional thumbnail and a media entry.
    fun uploadFromIndex(index: Int) {
        // Past the last file the run is complete: owned files are discarded, the dialog closes and
        // the notice counts every accepted file.
        if (index >= acceptedFiles.size) {
            uploading = false
            discardOwnedFiles(ownedFiles)
            dialog.dispose(); controller.showNotice(
            if (acceptedFiles.size == 1) "Материал добавлен" else "Добавлено материалов: ${acceptedFiles.size}"
        ); onDone(); return
        }
        val file = acceptedFiles[index]
        status.text = "Подготавливаю ${index + 1} из ${acceptedFiles.size}: ${file.name}"
        // Metadata and thumbnail are computed on a background thread. done() runs on the Swing
        // thread and continues with the uploads.
        object : SwingWorker<PreparedPersonalMedia, Unit>() {
            override fun doInBackground() = PreparedPersonalMedia(
                metadata = selectedMediaMetadata(file),
                thumbnail = createPersonalMediaThumbnail(file),
            )

            override fun done() {
                val prepared = runCatching { get() }.getOrElse { error ->
                    failMediaUpload(error.cause?.message ?: error.message ?: "Не удалось подготовить ${file.name}")
                    return
                }
                // Ids uploaded for this file only. On failure they are deleted on the server, so a
                // failed file leaves no stray attachments; files finished earlier are kept.
                val uploadedAttachmentIds = mutableListOf<String>()
                fun cleanupUploaded() {
                    uploadedAttachmentIds.forEach { id ->
                        controller.arkObject(
                            path = "/api/v1/attachments/${encode(id)}",
                            method = "DELETE",
                            body = JSONObject(),
                        ) { _, _ -> }
                    }
                }

                fun fail(message: String) {
                    prepared.thumbnail?.delete()
                    cleanupUploaded()
                    failMediaUpload(message)
                }

                // Creates the library entry, which is always private. The title is the name field
                // for a single file when not blank, else the metadata title; the artist is the
                // field, else the metadata artist. Success moves on to the next index.
                fun createEntry(attachmentId: String, thumbnailAttachmentId: String?) {
                    status.text = "Добавляю ${index + 1} из ${acceptedFiles.size} в медиатеку…"
                    controller.arkObject(
                        path = "/api/v1/me/media",
                        method = "POST",
                        body = JSONObject()
                            .put("attachmentId", attachmentId)
                            .put("thumbnailAttachmentId", thumbnailAttachmentId ?: JSONObject.NULL)
                            .put("title", nameField.text.trim().takeIf { acceptedFiles.size == 1 && it.isNotBlank() } ?: prepared.metadata.title)
                            .put("artist", artistField.text.trim().ifBlank { prepared.metadata.artist })
                            .put("durationSeconds", prepared.metadata.durationSeconds)
                            .put("visibility", "private")
                            .put("spoiler", spoilerCheckbox.isSelected),
                    ) { created, error ->
                        prepared.thumbnail?.delete()
                        if (created == null) fail(error ?: "Не удалось добавить ${file.name}")
                        else uploadFromIndex(index + 1)
                    }
                }

                // Without a thumbnail the entry is created at once; otherwise the thumbnail is
                // uploaded and its id attached.
                fun uploadThumbnail(attachmentId: String) {
                    val thumbnail = prepared.thumbnail ?: return createEntry(attachmentId, null)
                    status.text = "Загружаю миниатюру ${index + 1} из ${acceptedFiles.size}…"
                    controller.arkUpload(
                        path = "/api/v1/attachments",
                        file = thumbnail,
                        uploadId = "media-${UUID.randomUUID()}-thumbnail",
                    ) { uploadedThumbnail, thumbnailError ->
                        val thumbnailAttachmentId = uploadedThumbnail?.optString("id").orEmpty()
                        if (thumbnailAttachmentId.isBlank()) fail(thumbnailError ?: "Не удалось загрузить миниатюру ${file.name}")
                        else {
                            uploadedAttachmentIds += thumbnailAttachmentId
                            createEntry(attachmentId, thumbnailAttachmentId)
                        }
                    }
                }

                status.text = "Загружаю ${index + 1} из ${acceptedFiles.size}: ${file.name}"
                // The main file upload; presentation defaults to standard.
                controller.arkUpload(
                    path = "/api/v1/attachments",
                    file = file,
                    uploadId = "media-${UUID.randomUUID()}",
                    presentation = presentation ?: "standard",
                ) { uploaded, uploadError ->
                    val attachmentId = uploaded?.optString("id").orEmpty()
                    if (attachmentId.isBlank()) {
                        prepared.thumbnail?.delete()
                        failMediaUpload(uploadError ?: "Не удалось загрузить ${file.name}")
                    } else {
                        uploadedAttachmentIds += attachmentId
                        uploadThumbnail(attachmentId)
                    }
                }
            }
        }.execute()
    }

    // Starts the run at the first file. uploading keeps the window listener from discarding owned
    // files in the middle of a run.
    uploadButton = primaryButton("Загрузить") {
        uploading = true
        uploadButton.isEnabled = false
        status.foreground = PalColors.BLUE
        uploadFromIndex(0)
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
    }

    dialog.body.apply {
        add(label("Название", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(nameField)
        add(vGap(11))
        add(label("Автор или исполнитель", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(artistField)
        add(vGap(11))
        add(label("Выбранные файлы", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(JScrollPane(filesText).apply { preferredSize = Dimension(540, 105); maximumSize = Dimension(Int.MAX_VALUE, 105) })
        add(vGap(10))
        add(spoilerCheckbox)
        add(vGap(14))
        add(status)
        add(Box.createVerticalGlue())
        add(uploadButton)
    }
    dialog.open()
}

/**
 * Reads title, artist and duration from a local file, falling back to the file name, an empty
 * artist and 0. Audio tries the Java Sound properties, then frame count divided by frame rate,
 * then, for MP3, the sum of frame lengths; MP4-family files use the longest track duration. Every
 * step is wrapped in runCatching, so a failure keeps the earlier values, and durations are clamped
 * to 0 to 86 400 seconds.
 */
internal fun selectedMediaMetadata(file: File): DesktopSelectedMediaMetadata {
    val fileTitle = file.nameWithoutExtension.trim().ifBlank { "Без названия" }
    var title = fileTitle
    var artist = ""
    var durationSeconds = 0
    file.run {
        val audioTechnicalExtensions = setOf("mp3", "wav", "wave", "aif", "aiff", "au")
        val videoTechnicalExtensions = setOf("mp4", "m4v", "mov", "m4a")
        if (extension.lowercase(Locale.ROOT) in audioTechnicalExtensions) {
            runCatching {
                val format = AudioSystem.getAudioFileFormat(this)
                val properties = format.properties()
                title = properties["title"]?.toString()?.trim().orEmpty().ifBlank { fileTitle }
                artist = (properties["artist"] ?: properties["author"])?.toString()?.trim().orEmpty()
                // The "duration" property is given in microseconds.
                durationSeconds = ((properties["duration"] as? Number)?.toLong()?.div(1_000_000L) ?: 0L)
                    .coerceIn(0, 86_400)
                    .toInt()
            }
            // Fallback when the property is missing: frames divided by frame rate. Example: 441
            // 000 frames at 44 100 frames per second give 10 seconds. A non-positive rate or
            // length gives 0.
            if (durationSeconds == 0) {
                durationSeconds = runCatching {
                    AudioSystem.getAudioInputStream(this).use { stream ->
                        val frameRate = stream.format.frameRate.takeIf { it > 0f } ?: return@use 0
                        val frames = stream.frameLength.takeIf { it > 0L } ?: return@use 0
                        (frames.toDouble() / frameRate).toInt().coerceIn(0, 86_400)
                    }
                }.getOrDefault(0)
            }
            // Without a duration property, sum up the lengths of all MP3 frames.
            if (durationSeconds == 0 && extension.equals("mp3", ignoreCase = true)) {
                // The bitstream is closed in finally even when reading a frame fails. Milliseconds
                // are summed and truncated to whole seconds.
                durationSeconds = runCatching {
                    val bitstream = Bitstream(BufferedInputStream(FileInputStream(this)))
                    var totalMilliseconds = 0.0
                    try {
                        while (true) {
                            val header = bitstream.readFrame() ?: break
                            totalMilliseconds += header.ms_per_frame().toDouble()
                            bitstream.closeFrame()
                        }
                    } finally {
                        bitstream.close()
                    }
                    (totalMilliseconds / 1_000.0).toInt().coerceIn(0, 86_400)
                }.getOrDefault(0)
            }
        } else if (extension.lowercase(Locale.ROOT) in videoTechnicalExtensions) {
            // Durations of video and audio tracks are compared, and the largest, truncated to an
            // integer, is used. Channel and demuxer are closed in finally blocks.
            durationSeconds = runCatching {
                val channel = NIOUtils.readableChannel(this)
                try {
                    val demuxer = MP4Demuxer.createMP4Demuxer(channel)
                    try {
                        val trackDurations = demuxer.videoTracks.map { it.meta.totalDuration } +
                            demuxer.audioTracks.map { it.meta.totalDuration }
                        trackDurations.maxOrNull()?.toInt()?.coerceIn(0, 86_400) ?: 0
                    } finally {
                        demuxer.close()
                    }
                } finally {
                    NIOUtils.closeQuietly(channel)
                }
            }.getOrDefault(0)
        }
    }
    return DesktopSelectedMediaMetadata(title, artist, durationSeconds)
}

/**
 * Makes a JPEG thumbnail at most 720 pixels on its longer side, or returns null for unsupported
 * extensions or when no source image is obtained. ImageIO is tried first, then
 * loadWindowsShellThumbnail with 960 by 960 as its size. Failing to write the JPEG throws.
 */
internal fun createPersonalMediaThumbnail(file: File): File? {
    val extension = file.extension.lowercase(Locale.ROOT)
    if (extension !in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "mp4", "m4v", "mov", "webm")) return null
    val imageSource = runCatching { ImageIO.read(file) }.getOrNull()
    val source = imageSource ?: loadWindowsShellThumbnail(file, 960, 960) ?: return null
    val maxSide = 720
    val largestSide = max(source.width, source.height).coerceAtLeast(1)
    // The scale never exceeds 1, so small images are not enlarged. Example: 1920x1080 gives 0.375
    // and a 720x405 thumbnail, while 400x300 stays 400x300.
    val scale = (maxSide.toDouble() / largestSide.toDouble()).coerceAtMost(1.0)
    val targetWidth = (source.width * scale).toInt().coerceAtLeast(1)
    val targetHeight = (source.height * scale).toInt().coerceAtLeast(1)
    val output = BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB)
    val graphics = output.createGraphics()
    try {
        // The RGB target has no alpha channel, so it is painted white first and transparent areas
        // end up white.
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, targetWidth, targetHeight)
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null)
    } finally {
        graphics.dispose()
        source.flush()
    }
    val temporaryFile = Files.createTempFile("drabenor-media-thumbnail-", ".jpg").toFile()
    if (!ImageIO.write(output, "jpeg", temporaryFile)) {
        output.flush()
        temporaryFile.delete()
        error("Не удалось подготовить миниатюру")
    }
    output.flush()
    // The temporary file is marked for deletion at exit; the upload flow also deletes it once
    // used.
    temporaryFile.deleteOnExit()
    return temporaryFile
}

/**
 * Settings for one media item. Profile visibility requires the rights box. The PATCH sends all
 * five fields, and success closes the dialog and runs onDone.
 */
private fun showMediaSettingsDialog(
    parent: Component,
    controller: DesktopController,
    item: JSONObject,
    onDone: () -> Unit
) {
    val shell = secondaryDialog(parent, "Настройки медиа", 560, 540)
    val title = JTextField(item.optString("title"))
    val artist = JTextField(item.optString("artist"))
    val visibility = JComboBox(arrayOf("private", "profile")).localizeChoices { value, _ ->
        when (value) {
            "private" -> "Приватно"
            "profile" -> "В профиле"
            else -> value
        }
    }.apply {
        selectedItem = item.optString("visibility", "private")
    }
    val spoiler = JCheckBox("Показывать как спойлер", item.optBoolean("spoiler"))
    val rights = JCheckBox("Подтверждаю права на публикацию", item.optBoolean("rightsConfirmed"))
    val status = label(" ", 12, PalColors.DANGER)
    lateinit var save: JButton
    save = primaryButton("Сохранить") {
        if (visibility.selectedItem == "profile" && !rights.isSelected) {
            status.text = "Публикация в профиле требует подтверждения прав"
            return@primaryButton
        }
        save.isEnabled = false
        controller.arkObject(
            "/api/v1/me/media/${encode(item.optString("id"))}",
            "PATCH",
            JSONObject()
                .put("title", title.text.trim())
                .put("artist", artist.text.trim())
                .put("visibility", visibility.selectedItem.toString())
                .put("spoiler", spoiler.isSelected)
                .put("rightsConfirmed", rights.isSelected)
        ) { updated, error ->
            save.isEnabled = true
            // The error text, possibly empty, replaces the status.
            if (updated == null) status.text = error.orEmpty()
            else {
                shell.dispose()
                onDone()
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    shell.body.apply {
        add(label("Название", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(title)
        add(vGap(11))
        add(label("Автор", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(artist)
        add(vGap(11))
        add(label("Видимость", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(visibility)
        add(vGap(12))
        add(spoiler)
        add(rights)
        add(vGap(12))
        add(status)
        add(Box.createVerticalGlue())
        add(save)
    }
    shell.open()
}

/**
 * Comment thread for a channel post, loaded from the channel's linked discussion chat. Nothing
 * opens unless comments are on, a linked chat exists and the post belongs to this channel.
 */
fun showChannelCommentThread(
    parent: Component,
    controller: DesktopController,
    channel: PalConversation,
    post: PalMessage,
) {
    if (!channel.commentsEnabled || channel.linkedChatId.isNullOrBlank() || post.conversationId != channel.id) return
    val shell = workspaceReader(parent, controller, "Комментарии · ${channel.title}") ?: return
    val source = ScrollableColumn()
    source.name = "channelCommentSource"
    source.add(rawLabel(post.sender.displayName, 13, PalColors.BLUE, true))
    source.add(vGap(8))
    if (post.text.isNotBlank()) {
        source.add(threadMessageText(controller, post.toJson(), post.text))
    }
    post.poll?.let { source.add(messagePollPanel(source, controller, post)) }
    // Images and videos get inline previews; other attachments get a button that opens a preview.
    // Export is allowed for the user's own posts or when the sender allows copying.
    post.attachments.forEach { attachment ->
        if (attachment.mimeType.startsWith("image/") || attachment.mimeType.startsWith("video/")) {
            source.add(
                MediaAttachmentPreview(
                    controller = controller,
                    attachment = attachment,
                    previewWidth = 620,
                    previewHeight = 330,
                    allowExport = post.mine || post.sender.allowContentCopy,
                ),
            )
        } else {
            source.add(
                outlinedButton(attachment.userFacingAttachmentName()) {
                    openAttachmentPreview(source, controller, attachment, post.mine || post.sender.allowContentCopy)
                },
            )
        }
    }
    // openPath is a local key built from the channel and post ids; loading goes through
    // channelCommentThreadLoader instead.
    val panel = ArkCommentThreadPanel(
        controller = controller,
        openPath = "channel:${channel.id}:${post.id}",
        sourceTitle = channel.title,
        sourceContent = source,
        loadThread = { complete -> channelCommentThreadLoader(controller, channel, shell, post, complete) },
        onOpenChat = { controller.openChannelDiscussion(channel) },
        afterOpenChat = shell::dispose,
    ).apply { border = BorderFactory.createEmptyBorder(18, 24, 18, 24) }
    shell.content.add(panel, BorderLayout.CENTER)
    shell.openAfterShown { panel.load() }
}

/**
 * Generic comment thread window for a server path; loading starts after the window is shown.
 */
fun showArkCommentThread(
    parent: Component,
    controller: DesktopController,
    openPath: String,
    sourceTitle: String,
    configureLabel: String? = null,
    onConfigure: ((Component, () -> Unit) -> Unit)? = null,
) {
    val shell = workspaceReader(parent, controller, sourceTitle) ?: return
    val panel = ArkCommentThreadPanel(
        controller = controller,
        openPath = openPath,
        sourceTitle = sourceTitle,
        configureLabel = configureLabel,
        onConfigure = onConfigure,
        afterOpenChat = shell::dispose,
    ).apply { border = BorderFactory.createEmptyBorder(18, 24, 18, 24) }
    shell.content.add(panel, BorderLayout.CENTER)
    shell.openAfterShown { panel.load() }
}

/**
 * Inline media thread. It is embedded when source content is supplied, and its configure action
 * opens the media discussion setting.
 */
internal fun inlineMediaCommentsPanel(
    controller: DesktopController,
    mediaId: String,
    sourceTitle: String,
    onClose: (() -> Unit)? = null,
    onCommentCountChanged: (Int) -> Unit = {},
    sourceContent: JComponent? = null,
): ArkCommentThreadPanel = ArkCommentThreadPanel(
    controller = controller,
    openPath = mediaCommentThreadPath(mediaId),
    sourceTitle = sourceTitle,
    configureLabel = "Настроить обсуждение",
    onConfigure = { parent, reload -> showMediaDiscussionDialog(parent, controller, reload) },
    embedded = sourceContent != null,
    onClose = onClose,
    onCommentCountChanged = onCommentCountChanged,
    sourceContent = sourceContent,
)

fun showMediaComments(
    parent: Component,
    controller: DesktopController,
    mediaId: String,
    sourceTitle: String = "Комментарии",
) {
    showArkCommentThread(
        parent,
        controller,
        mediaCommentThreadPath(mediaId),
        sourceTitle,
        "Настроить обсуждение",
    ) { configureParent, reload ->
        showMediaDiscussionDialog(configureParent, controller, reload)
    }
}

/**
 * Playlist actions chosen from a list. Rename and delete pick a playlist by name, and the id is
 * read from the playlist at the same position in the playlists array as the chosen name has in
 * names.
 */
private fun showPlaylistManager(parent: Component, controller: DesktopController, playlists: JSONArray, onDone: () -> Unit) {
    val names = jsonObjectTitles(playlists, "name")
    val choice = UiDialogs.showInputDialog(
        parent,
        "Действие с плейлистами",
        "Плейлисты",
        javax.swing.JOptionPane.PLAIN_MESSAGE,
        null,
        arrayOf("Создать", "Переименовать", "Удалить"),
        "Создать",
        null,
    ) as? String ?: return
    // Every branch returns on a cancelled prompt, and rename and delete do nothing when there are
    // no named playlists.
    when (choice) {
        "Создать" -> {
            val name = promptText(parent, "Новый плейлист", "Название", "") ?: return
            controller.arkObject("/api/v1/me/media-playlists", "POST", JSONObject().put("name", name)) { response, error ->
                parent.runUi { if (error != null) errorAlert(parent, error) else onDone() }
            }
        }
        "Переименовать" -> {
            if (names.isEmpty()) return
            val selected = UiDialogs.showInputDialog(parent, "Плейлист", "Переименовать", javax.swing.JOptionPane.PLAIN_MESSAGE, null, names.toTypedArray<Any?>(), names.first()) as? String ?: return
            val id = playlists.optJSONObject(names.indexOf(selected))?.optString("id").orEmpty()
            val name = promptText(parent, "Переименовать", "Новое название", selected) ?: return
            controller.arkObject("/api/v1/me/media-playlists/${encode(id)}", "PATCH", JSONObject().put("name", name)) { response, error ->
                parent.runUi { if (error != null) errorAlert(parent, error) else onDone() }
            }
        }
        "Удалить" -> {
            if (names.isEmpty()) return
            val selected = UiDialogs.showInputDialog(parent, "Плейлист", "Удалить", javax.swing.JOptionPane.WARNING_MESSAGE, null, names.toTypedArray<Any?>(), names.first()) as? String ?: return
            val id = playlists.optJSONObject(names.indexOf(selected))?.optString("id").orEmpty()
            if (!confirmAction(parent, "Удалить плейлист?", "Файлы останутся в медиатеке.")) return
            controller.arkObject("/api/v1/me/media-playlists/${encode(id)}", "DELETE", JSONObject()) { response, error ->
                parent.runUi { if (error != null) errorAlert(parent, error) else onDone() }
            }
        }
    }
}

/**
 * Adds the media item to a playlist or removes it from one. Removal sends DELETE to the item's
 * path; adding POSTs the media id to the playlist's items.
 */
private fun showAddToPlaylist(parent: Component, controller: DesktopController, mediaId: String, playlists: JSONArray, onDone: () -> Unit) {
    val names = jsonObjectTitles(playlists, "name")
    if (names.isEmpty()) {
        UiDialogs.showMessageDialog(parent, "Сначала создайте плейлист", "Плейлисты", javax.swing.JOptionPane.INFORMATION_MESSAGE)
        return
    }
    val mode = UiDialogs.showInputDialog(parent, "Что сделать с аудиозаписью?", "Плейлисты", javax.swing.JOptionPane.PLAIN_MESSAGE, null, arrayOf("Добавить", "Убрать"), "Добавить", null) as? String ?: return
    val selected = UiDialogs.showInputDialog(parent, "Выберите плейлист", mode, javax.swing.JOptionPane.PLAIN_MESSAGE, null, names.toTypedArray<Any?>(), names.first()) as? String ?: return
    val id = playlists.optJSONObject(names.indexOf(selected))?.optString("id").orEmpty()
    val remove = mode == "Убрать"
    controller.arkObject(
        if (remove) "/api/v1/me/media-playlists/${encode(id)}/items/${encode(mediaId)}" else "/api/v1/me/media-playlists/${encode(id)}/items",
        if (remove) "DELETE" else "POST",
        if (remove) JSONObject() else JSONObject().put("mediaItemId", mediaId),
    ) { response, error -> parent.runUi { if (error != null) errorAlert(parent, error) else onDone() } }
}

/**
 * Reads the main media discussion setting and lets the user switch between open commenting and
 * read-only, where the first option means enabled. Errors from either request show an alert.
 */
fun showMediaDiscussionDialog(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    controller.arkObject("/api/v1/me/media-discussion") { response, error ->
        parent.runUi {
            if (error != null) {
                errorAlert(parent, error)
                return@runUi
            }
            val enabled = booleanFrom(response ?: JSONObject(), "enabled")
            val select = UiDialogs.showInputDialog(
                parent, "", "Настройка главного обсуждения",
                javax.swing.JOptionPane.PLAIN_MESSAGE, null,
                arrayOf("Комментировать могут все участники", "Только просмотр"),
                if (enabled) "Комментировать могут все участники" else "Только просмотр"
            ) as? String ?: return@runUi
            controller.arkObject(
                "/api/v1/me/media-discussion", "PATCH",
                JSONObject().put("enabled", select == "Комментировать могут все участники")
            ) { _, patchError ->
                parent.runUi {
                    if (patchError != null) errorAlert(parent, patchError) else onDone()
                }
            }
        }
    }
}

// Builds the settings dialog for a store the current user owns: its fields, image pickers,
// linked chat and channel choices, seller details and the save action.
internal fun showOwnedStoreEditor(
    parent: Component,
    controller: DesktopController,
    store: JSONObject,
    onDone: () -> Unit
) {
    // The editor needs a signed-in user; the id captured here lets save detect an account switch.
    val me = controller.session?.user?.id ?: return
    val shell = secondaryDialog(parent, "Настройки магазина", 650, 690)

    val name = JTextField(store.optString("name"))
    val description = JTextArea(store.optString("description"), 7, 38).apply {
        lineWrap = true
        wrapStyleWord = true
    }
    val phone = JTextField(store.optString("phone"))
    val website = JTextField(store.optString("websiteUrl"))
    val background = JTextField(store.optString("backgroundColor", "#FFFFFF"))

    var selectedLogo: File? = null
    var selectedCover: File? = null
    var sellerDraftForSave: JSONObject? = null

    val currentLogo = store.optJSONObject("logo")
    val logoLabel = label(
        currentLogo?.optString("name")?.takeIf { it.isNotBlank() } ?: "Используется текущий логотип",
        11,
        PalColors.MUTED
    )
    val currentCover = store.optJSONObject("cover")
    val coverLabel = label(
        currentCover?.optString("name")?.takeIf { it.isNotBlank() } ?: "Используется текущая обложка",
        11,
        PalColors.MUTED
    )

    // Only groups and channels the user can manage may be linked.
    val chats = controller.conversations.filter { it.kind == "group" && it.canManage }
    val channels = controller.conversations.filter { it.kind == "channel" && it.canManage }
    // Option 0 means not linked, so option n maps to list item n-1. For option 0, getOrNull(-1)
    // gives null, which is sent as JSON null.
    val chatOptions = listOf("Не привязан") + chats.map { it.title }
    val channelOptions = listOf("Не привязан") + channels.map { it.title }
    val chat = JComboBox(chatOptions.toTypedArray()).apply {
        selectedItem = chats.firstOrNull { it.id == store.optString("linkedChatId") }?.title ?: chatOptions.first()
    }
    val channel = JComboBox(channelOptions.toTypedArray()).apply {
        selectedItem = channels.firstOrNull { it.id == store.optString("linkedChannelId") }?.title ?: channelOptions.first()
    }

    val status = label(" ", 12, PalColors.DANGER)
    lateinit var save: JButton
    save = primaryButton("Сохранить магазин") {
        // The session may have switched to another account while the dialog was open.
        if (controller.session?.user?.id != me) {
            shell.dispose()
            return@primaryButton
        }
        if (name.text.isBlank()) {
            status.text = "Укажите название"
            return@primaryButton
        }
        save.isEnabled = false
        status.foreground = PalColors.BLUE
        status.text = "Подготавливаем оформление…"

        // Images are prepared synchronously before any upload. A failure enables the button again
        // and shows its message, and a failed cover also deletes the prepared logo.
        val logoResult = runCatching { selectedLogo?.let { prepareStoreProfileImage(it, 1024, 1024, "store-logo") } }
        val logoError = logoResult.exceptionOrNull()
        if (logoError != null) {
            save.isEnabled = true
            status.foreground = PalColors.DANGER
            status.text = logoError.message ?: "Не удалось подготовить логотип"
            return@primaryButton
        }
        val preparedLogo = logoResult.getOrNull()
        val coverResult = runCatching { selectedCover?.let { prepareStoreProfileImage(it, 1600, 600, "store-cover") } }
        val coverError = coverResult.exceptionOrNull()
        if (coverError != null) {
            preparedLogo?.delete()
            save.isEnabled = true
            status.foreground = PalColors.DANGER
            status.text = coverError.message ?: "Не удалось подготовить обложку"
            return@primaryButton
        }
        val preparedCover = coverResult.getOrNull()
        // The chain is: logo upload when a logo was picked, cover upload when a cover was picked,
        // then the PUT.
        fun uploadCover(uploadedLogo: JSONObject?) {
            fun finish(uploadedCover: JSONObject?) {
                // For each image, the uploaded attachment is sent when there is one, the stored
                // image when nothing was picked, and null otherwise.
                val body = ArkServiceRequests.storeUpdateBody(
                    name.text,
                    description.text,
                    chats.getOrNull(chat.selectedIndex - 1)?.id,
                    channels.getOrNull(channel.selectedIndex - 1)?.id,
                    phone.text,
                    website.text,
                    store.optJSONArray("socialLinks") ?: JSONArray(),
                    uploadedLogo
                        ?: if (preparedLogo == null) store.optJSONObject("logo") else null,
                    uploadedCover
                        ?: if (preparedCover == null) store.optJSONObject("cover") else null,
                    background.text,
                    sellerDraftForSave
                )
                // The temporary images are deleted whatever the outcome; success runs onDone
                // before closing.
                controller.arkObject("/api/v1/me/store", "PUT", body) { result, error ->
                    preparedLogo?.delete()
                    preparedCover?.delete()
                    save.isEnabled = true
                    if (result != null) {
                        onDone()
                        shell.dispose()
                    } else {
                        status.foreground = PalColors.DANGER
                        status.text = error ?: "Не удалось сохранить магазин"
                    }
                }
            }
            if (preparedCover == null) {
                finish(null)
            } else {
                status.text = "Загружаем обложку…"
                controller.arkUpload(
                    path = "/api/v1/attachments",
                    file = preparedCover,
                    uploadId = "store-cover-${UUID.randomUUID()}"
                ) { uploaded, error ->
                    uploaded?.takeIf { it.optString("id").isNotBlank() }
                        ?.let(::finish)
                        ?: run {
                            preparedLogo?.delete()
                            preparedCover.delete()
                            save.isEnabled = true
                            status.foreground = PalColors.DANGER
                            status.text = error ?: "Не удалось загрузить обложку"
                        }
                }
            }
        }
        if (preparedLogo == null) {
            uploadCover(null)
        } else {
            status.text = "Загружаем логотип…"
            controller.arkUpload(
                path = "/api/v1/attachments",
                file = preparedLogo,
                uploadId = "store-logo-${UUID.randomUUID()}"
            ) { uploaded, error ->
                uploaded?.takeIf { it.optString("id").isNotBlank() }
                    ?.let(::uploadCover)
                    ?: run {
                        preparedLogo.delete()
                        preparedCover?.delete()
                        save.isEnabled = true
                        status.foreground = PalColors.DANGER
                        status.text = error ?: "Не удалось загрузить логотип"
                    }
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }

    val body = shell.body
    body.add(label("Название", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(name)
    body.add(vGap(10)); body.add(label("Описание", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(JScrollPane(description))
    body.add(vGap(10)); body.add(label("Связанный чат", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(chat)
    body.add(vGap(10)); body.add(label("Связанный канал", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(channel)
    body.add(vGap(10)); body.add(label("Телефон", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(phone)
    body.add(vGap(10)); body.add(label("Сайт", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(website)
    body.add(vGap(10))
    body.add(label("Логотип · квадрат 1024 × 1024", 12, PalColors.MUTED, true)); body.add(vGap(5))
    body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Выбрать логотип") {
            chooseStoreImage(parent)?.let {
                selectedLogo = it
                logoLabel.text = it.name
            }
        })
        add(logoLabel)
    })
    body.add(vGap(10))
    body.add(label("Обложка · 1600 × 600", 12, PalColors.MUTED, true)); body.add(vGap(5))
    body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Выбрать обложку") {
            chooseStoreImage(parent)?.let {
                selectedCover = it
                coverLabel.text = it.name
            }
        })
        add(coverLabel)
    })
    body.add(vGap(10))
    body.add(outlinedButton("Сведения о продавце") {
        // The seller editor starts from the last draft made in this dialog, else the stored seller
        // profile, else an empty draft. Its result is sent with the next save.
        val current = sellerDraftForSave?.let { PalSellerDraft.parse(it) }
            ?: PalSellerProfile.parse(store.optJSONObject("seller"))?.draft()
            ?: PalSellerDraft()
        showSellerEditor(shell.dialog, current) { sellerDraftForSave = it }
    })
    body.add(vGap(10)); body.add(label("Цвет фона", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(background)
    body.add(vGap(10)); body.add(status)
    body.add(Box.createVerticalGlue()); body.add(save)
    shell.open()
}

// Dialog for placing text overlays on a card's media; the result is handed to saveAction.
fun showCardTextOverlayEditor(parent: Component, title: String, assets: List<JSONObject>, legacy: JSONArray, saveLabel: String, onDone: () -> Unit, whiteBackground: Boolean = false, previewLoader: (() -> BufferedImage?)? = null, saveAction: (JSONObject, JSONArray, (Boolean, String?) -> Unit) -> Unit) {
    // Preview of the selected asset with the overlays drawn on top. It holds a live reference to
    // the overlay list, so a repaint shows edits at once.
    class OverlayPreviewPanel(private val overlays: List<JSONObject>) : JPanel() {
        // Set once the preview loader has finished; null shows the hint text instead.
        var image: BufferedImage? = null

        init {
            background = PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(PalColors.LINE), BorderFactory.createEmptyBorder(7, 7, 7, 7))
            preferredSize = Dimension(1, 360)
            isOpaque = true
        }

        /**
         * Area where the media is drawn: the panel minus a 9-pixel inset, letterboxed to the
         * image's aspect ratio. Example: a 618x360 panel gives 600x342; a 1920x1080 image then
         * scales by 0.3125 to 600x337 and is placed at (9, 11).
         */
        fun mediaBounds(): Rectangle {
            val b = bounds
            val w = (b.width - 18).coerceAtLeast(1)
            val h = (b.height - 18).coerceAtLeast(1)
            val source = image
            if (source == null) {
                return Rectangle(9, 9, w, h)
            } else {
                val scale = min(
                    w.toDouble() / source.width,
                    h.toDouble() / source.height
                )
                val iw = (source.width * scale).toInt().coerceAtLeast(1)
                val ih = (source.height * scale).toInt().coerceAtLeast(1)
                return Rectangle(9 + (w - iw) / 2, 9 + (h - ih) / 2, iw, ih)
            }
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g as Graphics2D
            g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            g2.color = Color.BLACK
            g2.fillRect(9, 9, width - 18, height - 18)
            val rectangle = mediaBounds()
            val source = image
            if (source != null) {
                g2.drawImage(source, rectangle.x, rectangle.y, rectangle.width, rectangle.height, null)
            } else {
                g2.color = Color.WHITE
                g2.font = Font("Segoe UI", Font.PLAIN, 13)
                g2.drawString("Выберите видео или загрузите фотографию", 18, 29)
            }
            for (o in overlays) {
                // The font size is 14 times the overlay scale, clamped to 0.55 to 1.85, then
                // fitted through arkFitOverlayFontSize with the text and the media width.
                val font =
                    Font(arkOverlayFont(o.optString("fontFamily", "sans")), Font.BOLD, 14).deriveFont(arkFitOverlayFontSize((14f * o.optDouble("scale", 1.0).toFloat().coerceIn(0.55f, 1.85f)), o.optString("text"), rectangle.width))
                g2.font = font
                // The position is x and y as fractions of the media area, with defaults 0.08 and
                // 0.72; the text baseline sits there.
                val px = (rectangle.x + rectangle.width * o.optDouble("x", 0.08).toFloat()).toInt()
                val py = (rectangle.y + rectangle.height * o.optDouble("y", 0.72).toFloat()).toInt()
                g2.color = Color(0, 0, 0, 170)
                // A translucent rounded box behind the text keeps it readable on any media.
                g2.fillRoundRect(px - 8, py - 22, g2.fontMetrics.stringWidth(o.optString("text")) + 16, 31, 16, 16)
                // Colour strings that fail to decode fall back to white.
                g2.color = runCatching { Color.decode(o.optString("color", "#FFFFFF")) }.getOrDefault(Color.WHITE)
                g2.drawString(o.optString("text"), px, py)
            }
        }
    }
    val shell = secondaryDialog(parent, title, 690, 690)
    if (whiteBackground) {
        shell.dialog.contentPane.background = Color.WHITE
        shell.body.background = Color.WHITE
        shell.body.isOpaque = true
        shell.content.background = Color.WHITE
    }
    val titles = assets.mapIndexed { index: Int, value: JSONObject ->
        value.optString("title").ifBlank { "Медиа ${index + 1}" }
    }
    // Blank asset titles become a numbered default name, counted from 1.
    val asset = JComboBox(titles.toTypedArray()).localizeChoices(assets.indices.filter { assets[it].optString("title").isBlank() }.toSet())
    val overlay = JComboBox<String>()
    val textField = JTextField()
    val x = JTextField("0.08")
    val y = JTextField("0.72")
    val color = JTextField("#FFFFFF")
    val font = JComboBox(arrayOf("sans", "serif", "mono", "cursive"))
    val scale = JTextField("1.0")
    val status = label(" ", 11, PalColors.DANGER)
    // Editable overlays of the selected asset, deep-copied from the asset and shared with the
    // preview.
    val values = mutableListOf<JSONObject>()
    val preview: OverlayPreviewPanel = OverlayPreviewPanel(values)
    // Dragging on the preview moves the selected overlay; coordinates are stored relative to the media (0..1).
    preview.addMouseMotionListener(object : MouseMotionAdapter() {
        override fun mouseDragged(event: MouseEvent) {
            val selected = values.getOrNull(overlay.selectedIndex) ?: return
            val rectangle = preview.mediaBounds()
            if (rectangle.width <= 0 || rectangle.height <= 0) return
            // Example: a drag at the centre of the media area stores x=0.5 and y=0.5; positions
            // outside the area are clamped to its edges.
            val px = ((event.x - rectangle.x).toDouble() / rectangle.width).coerceIn(0.0, 1.0)
            val py = ((event.y - rectangle.y).toDouble() / rectangle.height).coerceIn(0.0, 1.0)
            selected.put("x", px).put("y", py)
            x.text = px.toString(); y.text = py.toString(); preview.repaint()
        }
    })
    // The preview frame loads off the Swing thread. A null or failed result shows a status message
    // and leaves the hint text in place.
    previewLoader?.let {
        object : SwingWorker<BufferedImage?, Unit>() {
            override fun doInBackground(): BufferedImage? {
                return it()
            }

            override fun done() {
                preview.image = runCatching { get() }.getOrNull()
                if (preview.image == null) {
                    status.text = "Не удалось загрузить кадр для предпросмотра"
                    status.foreground = PalColors.DANGER
                }
                preview.repaint()
            }
        }.execute()
    }
    asset.addActionListener { loadCardOverlayAsset(assets, asset, legacy, values, textField, x, y, color, scale, preview, overlay, font) }
    overlay.addActionListener {
        if (overlay.selectedIndex >= 0) {
            loadCardOverlayFields(values, textField, x, y, color, font, scale, overlay)
        }
    }
    val fields = JPanel(GridLayout(0, 2, 8, 8)).apply {
        isOpaque = false
        add(label("Текст", 11, PalColors.MUTED, true))
        add(textField)
        add(label("X (0–1)", 11, PalColors.MUTED, true))
        add(x)
        add(label("Y (0–1)", 11, PalColors.MUTED, true))
        add(y)
        add(label("Цвет", 11, PalColors.MUTED, true))
        add(color)
        add(label("Шрифт", 11, PalColors.MUTED, true))
        add(font)
        add(label("Масштаб", 11, PalColors.MUTED, true))
        add(scale)
    }
    // Declared first so the button's own action can reach the button, which does not exist yet
    // while its lambda is built.
    lateinit var save: JButton
    save = primaryButton(saveLabel) {
        saveCardOverlayEditor(save, assets, asset, saveAction, values, textField, x, y, scale, color, status, font, overlay, preview, shell, onDone)
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    shell.body.apply {
        // The preview is added only when a loader is given.
        if (previewLoader != null) {
            add(preview)
            add(vGap(10))
        }
        add(label("Медиа карточки", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(asset)
        add(vGap(12))
        add(JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(overlay, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                isOpaque = false
                add(outlinedButton("Добавить") {
                    // At most six overlays per asset. New ones start with default text, position,
                    // colour, font and scale, and become selected.
                    if (values.size < 6) {
                        values.add(JSONObject().put("id", UUID.randomUUID().toString()).put("text", "Новая надпись").put("x", 0.08).put("y", 0.72).put("color", "#FFFFFF").put("fontFamily", "sans").put("scale", 1.0))
                        rebuildCardOverlayPicker(preview, overlay, values, values.lastIndex)
                        loadCardOverlayFields(values, textField, x, y, color, font, scale, overlay)
                    }
                })
                add(outlinedButton("Удалить") {
                    if (values.isNotEmpty()) {
                        // Removes the selected overlay (index 0 when nothing is selected) and then
                        // selects the first one left.
                        values.removeAt(cardOverlayCurrentIndex(overlay))
                        rebuildCardOverlayPicker(preview, overlay, values)
                        if (values.isNotEmpty()) {
                            loadCardOverlayFields(values, textField, x, y, color, font, scale, overlay)
                        }
                    }
                })
            }, BorderLayout.EAST)
        })
        add(vGap(13))
        add(fields)
        add(flatButton("Смайлики") { EmojiPickerPopup { insertOverlayText(textField, it) }.show(textField, 0, textField.height) })
        add(vGap(9))
        add(outlinedButton("Применить к надписи") { storeCardOverlayFields(values, textField, x, y, scale, color, status, font, overlay, preview) }.apply { maximumSize = Dimension(210, 38) })
        add(vGap(8))
        add(status)
        add(Box.createVerticalGlue())
        add(save)
    }
    // Initial load of the first asset's overlays.
    loadCardOverlayAsset(assets, asset, legacy, values, textField, x, y, color, scale, preview, overlay, font)
    shell.open()
}

private fun showStoreComments(
    parent: Component,
    controller: DesktopController,
    storeId: Int,
    productId: Int,
    sourceTitle: String = "Комментарии товара"
) {
    showArkCommentThread(parent, controller, storeProductCommentThreadPath(storeId, productId), sourceTitle)
}

// This file shows part of the ArkServicesWorkspace class: the dialogs for creating live sessions,
// redeeming promo codes, filing moderation appeals and decisions, and the channel proposal queue.
// Members used here but declared in other parts:
//   fun arkLiveAccessPolicy(conversationKind: String): String
//   fun encode(value: String): String
//   fun showCreateLiveSessionConversationLabel(conversations: List<PalConversation>, s: String, index: Int): String
//   fun showCreateLiveSessionResult(save: JButton, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, created: JSONObject?, error: String?)
//   fun showPromoRedeemResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?)
//   fun showModerationAppealResult(send: JButton, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, value: JSONObject?, error: String?)
//   fun showModerationDecisionResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?)
//   fun showChannelProposalQueueResult(parent: Component, channel: PalConversation, controller: DesktopController, proposals: JSONArray?, error: String?)
internal fun showCreateLiveSession(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    // Only groups and channels the user manages can host a session. With none, the picker and the
    // save button are disabled and a warning appears.
    val shell = secondaryDialog(parent, "Подготовить ПалЭфир", 650, 650)
    val conversations = controller.conversations.filter { it.kind in setOf("group", "channel") && it.canManage }
    val conversation = JComboBox(conversations.map { "${if (it.kind == "channel") "Канал" else "Группа"} · ${it.title}" }.toTypedArray()).localizeChoices { s, index -> liveSessionConversationTitle(conversations, s, index) }.apply { isEnabled = conversations.isNotEmpty() }
    val title = JTextField()
    val description = JTextArea(6, 38).apply { lineWrap = true; wrapStyleWord = true }
    val status = label(" ", 12, PalColors.DANGER)
    lateinit var save: JButton
    save = primaryButton("Сохранить черновик") {
        val linked = conversations.getOrNull(conversation.selectedIndex)
        val cleanTitle = title.text.trim()
        val cleanDescription = description.text.trim()
        // Validation order: linked conversation, non-blank title, title of at most 160 characters,
        // description of at most 2000.
        when {
            linked == null -> status.text = "Выберите группу или канал"
            cleanTitle.isBlank() -> status.text = "Укажите название эфира"
            cleanTitle.length > 160 -> status.text = "Название не должно быть длиннее 160 символов"
            cleanDescription.length > 2000 -> status.text = "Описание не должно быть длиннее 2000 символов"
            else -> {
                save.isEnabled = false
                // New sessions are group audio drafts with no speaking policy, no recording,
                // private replays and no schedule; the access policy depends on the conversation
                // kind.
                controller.arkObject("/api/v1/live-sessions", "POST", JSONObject()
                    .put("clientId", UUID.randomUUID().toString())
                    .put("conversationId", linked.id)
                    .put("mode", "group_audio").put("title", cleanTitle)
                    .put("description", cleanDescription)
                    .put("speakingPolicy", JSONObject.NULL)
                    .put("accessPolicy", arkLiveAccessPolicy(linked.kind))
                    .put("recordingPolicy", "off")
                    .put("replayVisibility", "private")
                    .put("scheduledAt", JSONObject.NULL)
                ) { created, error -> liveSessionCreated(save, status, shell, onDone, created, error) }
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44); isEnabled = conversations.isNotEmpty() }
    shell.body.add(wrapText("Выберите группу или канал, участникам которого будет доступен эфир.", 12, PalColors.MUTED, 3)); shell.body.add(vGap(9))
    shell.body.add(wrapText("Групповое видео и публичные трансляции будут подключены следующим этапом.", 11, PalColors.BLUE, 3)); shell.body.add(vGap(12))
    shell.body.add(label("Группа или канал", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(conversation)
    if (conversations.isEmpty()) shell.body.add(vGap(8)).also { shell.body.add(wrapText("Нет группы или канала, где у Вас есть право управлять трансляциями.", 11, PalColors.DANGER, 3)) }
    shell.body.add(vGap(10)); shell.body.add(label("Название", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(title)
    shell.body.add(vGap(10)); shell.body.add(label("Описание", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(JScrollPane(description))
    shell.body.add(vGap(10)); shell.body.add(status); shell.body.add(Box.createVerticalGlue()); shell.body.add(save)
    shell.open()
}
internal fun showPromoRedeem(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    // Cancelling the prompt sends nothing.
    val code = promptText(parent, "Промокод ПалКонт", "Код", "") ?: return
    controller.arkObject("/api/v1/monetization/promo/redeem", "POST", JSONObject().put("code", code)) { value, error ->
        promoRedeemResult(parent, onDone, value, error)
    }
}
/**
 * Display title of a report target: targetTitle, else targetType, else a default word, followed by
 * up to 18 characters of targetId. Example: type post with a 36-character id gives "post · " and
 * the first 18 characters of the id.
 */
private fun moderationTargetTitle(report: JSONObject): String =
    buildString {
        append(report.optString("targetTitle").ifBlank { report.optString("targetType", "Контент") })
        report.optString("targetId").takeIf(String::isNotBlank)?.let { append(" · ").append(it.take(18)) }
    }
/**
 * Appeal dialog; the case number and the reasons are both required.
 */
internal fun showModerationAppeal(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    val shell = secondaryDialog(parent, "Апелляция", 570, 520)
    val caseId = JTextField()
    val reason = JTextArea(8, 36).apply { lineWrap = true; wrapStyleWord = true }
    val status = label(" ", 12, PalColors.DANGER)
    lateinit var send: JButton
    send = primaryButton("Отправить апелляцию") {
        if (caseId.text.isBlank() || reason.text.isBlank()) {
            status.text = "Укажите номер дела и основания"
        } else {
            send.isEnabled = false
            controller.arkObject("/api/v1/moderation/appeals", "POST", JSONObject().put("caseId", caseId.text.trim()).put("reason", reason.text.trim())) { value, error ->
                moderationAppealSent(send, status, shell, onDone, value, error)
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    shell.body.add(label("Номер дела", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(caseId)
    shell.body.add(vGap(11)); shell.body.add(label("Основания для пересмотра", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(JScrollPane(reason))
    shell.body.add(vGap(11)); shell.body.add(status); shell.body.add(Box.createVerticalGlue()); shell.body.add(send)
    shell.open()
}
/**
 * Moderator decision on a queued report: a note prompt, then a PUT with the status (actioned or
 * dismissed) and the note.
 */
private fun showModerationDecision(parent: Component, controller: DesktopController, reportId: String, decision: String, onDone: () -> Unit) {
    val note = promptText(parent, "Решение модерации", "Комментарий", "") ?: return
    controller.arkObject("/api/v1/moderation/reports/${encode(reportId)}", "PUT", JSONObject().put("status", decision).put("note", note)) { value, error ->
        moderationDecisionResult(parent, onDone, value, error)
    }
}
/**
 * Fetches the channel's post proposals and opens the queue dialog.
 */
internal fun showChannelProposalQueue(parent: Component, controller: DesktopController, channel: PalConversation) {
    controller.arkArray("/api/v1/conversations/${encode(channel.id)}/post-proposals") { proposals, error ->
        channelProposalQueueResult(parent, channel, controller, proposals, error)
    }
}

/**
 * Member rights editor. Only owners or users holding manage_admins may open it. The session token
 * is captured and rechecked after each modal step, and the dialog closes when the account changes.
 */
fun showAdvancedMemberManager(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    selectedMember: PalUser? = null,
    onDone: () -> Unit
) {
    if (conversation.role == "guest") return
    if (conversation.role != "owner" && "manage_admins" !in conversation.adminPermissions) return
    val accountToken = controller.session?.token
    val currentUserId = controller.session?.user?.id
    val member = selectedMember ?: chooseConversationMember(
        parent,
        controller,
        conversation,
        if (conversation.kind == "channel") "Роли канала" else "Роли группы"
    ) ?: return
    // The member chooser is modal; an account switch while it is open aborts.
    if (controller.session?.token != accountToken) return
    val shell = secondaryDialog(parent, "Права · ${member.displayName}", 590, 660)
    val isOwner = member.role == "owner"
    // An owner's entry cannot be edited by others, but an owner editing their own entry may change
    // the anonymous flag.
    val canEditOwner = isOwner && member.id == currentUserId
    // Editing needs manage_admins, a target that is not an owner, and either an owner as editor, a
    // target that is not an admin, or the editor's own entry. Example: an admin holding
    // manage_admins can edit a plain member but not another admin.
    val canEdit =
        "manage_admins" in conversation.adminPermissions && !isOwner &&
            (conversation.role == "owner" || member.role != "admin" || member.id == currentUserId)
    val asAdmin = JCheckBox("Администратор", member.role in setOf("owner", "admin"))
    asAdmin.isEnabled = canEdit
    val anonymous = JCheckBox("Публиковать анонимно", member.adminAnonymous)
    // The topic management right is offered only in groups.
    val rightOptions = ADMIN_PERMISSION_OPTIONS.filterKeys { it != "manage_topics" || conversation.kind == "group" }
    val rightControls = rightOptions.map { (key, title) ->
        key to JCheckBox(title, key in member.adminPermissions)
    }
    fun updatePermissionControls() =
        updatePermissionControls(rightControls, anonymous, canEditOwner, canEdit, asAdmin, isOwner, conversation)
    asAdmin.addActionListener { updatePermissionControls() }
    updatePermissionControls()
    val status = label(" ", 12, PalColors.DANGER)
    lateinit var save: JButton
    save = primaryButton("Сохранить права") {
        val permissions = rightControls.filter { it.second.isSelected }.map { it.first }
        // An administrator must keep at least one permission.
        if (asAdmin.isEnabled && !isOwner && asAdmin.isSelected && permissions.isEmpty()) {
            status.text = "Выберите хотя бы одно разрешение администратора"
            return@primaryButton
        }
        saveMemberRights(controller, accountToken, shell, save, rightControls, member, isOwner, asAdmin, conversation, anonymous, status, onDone)
    }
    save.maximumSize = Dimension(Int.MAX_VALUE, 44)
    save.isEnabled = canEditOwner || canEdit
    shell.body.add(asAdmin)
    shell.body.add(anonymous)
    shell.body.add(vGap(10))
    shell.body.add(JSeparator())
    rightControls.forEach { (_, checkbox) -> shell.body.add(checkbox) }
    // Ownership transfer is offered only to the owner, for a member who is not the owner; it
    // rechecks the token and that the dialog still exists before sending.
    if (!isOwner && conversation.role == "owner") {
        shell.body.add(vGap(10))
        val transfer = outlinedButton("Передать владение") {
            val confirmed = confirmAction(
                shell.dialog,
                "Передать владение?",
                "Вы перестанете быть владельцем ${if (conversation.kind == "channel") "канала" else "группы"}."
            )
            if (!confirmed || controller.session?.token != accountToken) return@outlinedButton
            if (shell.dialog.isDisplayable) {
                controller.arkObject(
                    "/api/v1/conversations/${encode(conversation.id)}/members/${encode(member.id)}/transfer-ownership",
                    "POST",
                    JSONObject()
                ) { value, error -> memberOwnershipResult(shell, status, onDone, value, error) }
            }
        }
        transfer.maximumSize = Dimension(210, 38)
        shell.body.add(transfer)
    }
    shell.body.add(vGap(10))
    shell.body.add(status)
    shell.body.add(Box.createVerticalGlue())
    shell.body.add(save)
    // Close the editor once the signed-in account changes.
    val subscription = controller.addListener { snapshot -> closeOnSessionChange(accountToken, shell, snapshot) }
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) { subscription.close() }
    })
    shell.open()
}

/**
 * Lists the author moderation actions the user may apply. There are none for guests, for other
 * conversation kinds or for the user's own messages. The user needs delete_messages, and actions
 * that block the author also need the right to remove that member.
 */
internal fun channelAuthorModerationActions(
    channel: PalConversation,
    author: PalUser,
    currentUserId: String?
): List<ChannelAuthorModerationAction> {
    if (channel.kind !in setOf("channel", "group") || channel.role == "guest") return emptyList()
    return if (
        author.id != currentUserId &&
        "delete_messages" in channel.adminPermissions
    ) {
        val canBlock = canRemoveConversationMember(channel, author, currentUserId, true)
        ChannelAuthorModerationAction.entries.filter { !it.blockUser || canBlock }
    } else {
        emptyList()
    }
}

/**
 * Picks an author other than the user, then an action and a confirmation, rechecking the session
 * token after the modal steps, and finally sends the action's request body.
 */
fun showAuthorModeration(parent: Component, controller: DesktopController, channel: PalConversation) {
    if (channel.role == "guest" || "delete_messages" !in channel.adminPermissions) return
    val accountToken = controller.session?.token
    val currentUserId = controller.session?.user?.id
    val author = chooseConversationMember(parent, controller, channel, "Модерация автора") { member ->
        member.id != currentUserId
    } ?: return
    if (controller.session?.token != accountToken) return
    val actions = channelAuthorModerationActions(channel, author, currentUserId).toTypedArray<Any?>()
    if (actions.isEmpty()) return
    val action = UiDialogs.showInputDialog(
        parent,
        "Действие",
        "Модерация автора",
        JOptionPane.WARNING_MESSAGE,
        null,
        actions,
        actions.first(),
        null
    ) as? ChannelAuthorModerationAction ?: return
    if (!confirmAction(
            parent,
            "Применить действие?",
            "Изменение затронет сообщения выбранного автора в канале."
        ) ||
        controller.session?.token != accountToken
    ) return
    controller.arkObject(
        "/api/v1/conversations/${encode(channel.id)}/authors/${encode(author.id)}/moderate",
        "POST",
        action.requestBody()
    ) { json, error -> authorModerationResult(parent, controller, json, error) }
}

/**
 * Unknown modes show the service name.
 */
private fun liveModeTitle(value: String) = when (value) {
    "broadcast" -> "Трансляция"
    "group_audio" -> "Голосовая комната"
    "group_video" -> "Групповой разговор"
    else -> "ПалЭфир"
}

/**
 * Unknown statuses are shown as received.
 */
private fun liveStatusTitle(value: String) = when (value) {
    "draft" -> "черновик"
    "scheduled" -> "запланирован"
    "starting" -> "запускается"
    "live" -> "в эфире"
    "ending" -> "завершается"
    "ended" -> "завершён"
    "failed" -> "ошибка"
    "cancelled" -> "отменён"
    else -> value
}

/**
 * Uploads files one after another and reports every attachment id; an empty list completes at once
 * with no error.
 */
private fun uploadFiles(
    controller: DesktopController,
    files: List<File>,
    onDone: (List<String>, String?) -> Unit
) {
    if (files.isEmpty()) {
        onDone(emptyList(), null)
        return
    }
    uploadFilesNext(files, onDone, mutableListOf(), controller, 0)
}

/**
 * Multi-select file chooser; cancelling gives an empty list.
 */
private fun chooseFiles(parent: Component): List<File> {
    val chooser = JFileChooser().apply {
        dialogTitle = "Выберите файлы"
        isMultiSelectionEnabled = true
    }
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.toList() else emptyList()
}

/**
 * Form encoding in UTF-8, used for path segments and query values; a space becomes +. Example: "a
 * b/c" gives "a+b%2Fc".
 */
fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

/**
 * Non-blank strings of a JSON array, in order; null gives an empty list.
 */
private fun jsonStrings(values: JSONArray?): List<String> =
    if (values == null) emptyList() else (0 until values.length()).mapNotNull { values.optString(it).takeIf(String::isNotBlank) }

/**
 * Non-blank values of key across the array's objects; entries without a value are skipped.
 */
private fun jsonObjectTitles(values: JSONArray, key: String): List<String> = buildList {
    for (index in 0 until values.length()) {
        values.optJSONObject(index)?.optString(key)?.takeIf(String::isNotBlank)?.let { add(it) }
    }
}

/**
 * Formats an ISO-8601 instant as day.month.year hours:minutes in the local zone. Input that does
 * not parse, the empty string included, is returned unchanged.
 */
fun formatServerTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrElse { value }

/**
 * Two decimals in the Russian locale, so a comma separates them, followed by a symbol for EUR, RUB
 * and USD or the code otherwise. Example: 1234.5 RUB gives "1234,50 ₽", and 10 CHF gives "10,00
 * CHF".
 */
internal fun formatMoney(value: Double, currency: String): String {
    val russian = Locale.forLanguageTag("ru")
    val symbol = when (currency.uppercase(Locale.ROOT)) {
        "EUR" -> "\u20ac"
        "RUB" -> "\u20bd"
        "USD" -> "$"
        else -> currency
    }
    return String.format(russian, "%.2f %s", value, symbol)
}

/**
 * Converts minor units; for example 12345 becomes 123.45 before formatting.
 */
private fun formatMinor(value: Long, currency: String): String = formatMoney(value / 100.0, currency)

/**
 * Second step of openArkLiveLink: unwraps a nested session object, then needs the live
 * configuration before the dialog can open.
 */
private fun openArkLiveLinkResult(
    parent: java.awt.Component,
    controller: DesktopController,
    response: JSONObject?,
    error: String?,
    ) {
    if (response == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Эфир недоступен", "ПалЭфир", JOptionPane.ERROR_MESSAGE)
        return
    }
    val session = response.optJSONObject("session") ?: response
    controller.arkObject("/api/v1/live/config") { capabilities, capabilitiesError ->
        if (capabilities == null) {
            UiDialogs.showMessageDialog(
                parent,
                capabilitiesError ?: "ПалЭфир недоступен",
                "ПалЭфир",
                JOptionPane.ERROR_MESSAGE,
            )
        } else {
            showArkLiveSessionDialog(parent, controller, session, capabilities)
        }
    }
}






/**
 * Shows the order's status and payment status, with a dash for missing values.
 */
private fun handleArkPaymentReturn(
    parent: Component,
    orderId: Int,
    response: JSONObject?,
    error: String?,
) {
    if (response == null) {
        UiDialogs.showMessageDialog(
            parent,
            error ?: "Статус оплаты недоступен",
            "Заказ №$orderId",
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    val order = response.optJSONObject("order") ?: response
    UiDialogs.showMessageDialog(
        parent,
        "Статус заказа: ${order.optString("status", "—")}\nОплата: ${order.optString("paymentStatus", "—")}",
        "Заказ №$orderId",
        JOptionPane.INFORMATION_MESSAGE,
    )
}

/**
 * A missing workspace is an error unless the error text contains 404; then the editor opens with
 * null, for a new blog.
 */
private fun handleOwnBlogProfileLoaded(
    parent: Component,
    controller: DesktopController,
    workspace: JSONObject?,
    error: String?,
) {
    if (workspace == null && error?.contains("404") != true) {
        UiDialogs.showMessageDialog(
            parent,
            error ?: "Блог недоступен",
            "Блог",
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    val blog = workspace?.optJSONObject("blog") ?: workspace
    showBlogProfileEditor(parent, controller, blog) {
        controller.refresh()
    }
}

/**
 * The same not-found rule applies to the store: a 404 opens the editor with an empty store object.
 * After a save, the owned store is reloaded by force and the controller refreshes.
 */
private fun ownStoreProfileResult(parent: Component, controller: DesktopController, response: JSONObject?, error: String?) {
    if (response == null && !(error?.contains("404") ?: false)) {
        UiDialogs.showMessageDialog(parent, error ?: "Магазин недоступен", "Магазин", JOptionPane.ERROR_MESSAGE)
        return
    }
    val store = response?.optJSONObject("store") ?: response ?: JSONObject()
    showOwnedStoreEditor(parent, controller, store) {
        controller.loadOwnedStore(force = true)
        controller.refresh()
    }
}

/**
 * Success closes the dialog; failure enables save again and shows the error.
 */
private fun mediaRenameResult(shell: SecondaryDialog, save: JButton, status: JLabel, success: Boolean, error: String?) {
    if (success) {
        shell.dispose()
    } else {
        save.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Не удалось сохранить название"
    }
}

private fun ignoreMediaVisibilityUpdate(item: PalMediaItem) {}

/**
 * Only failures are reported here; success shows through the onUpdated callback.
 */
private fun mediaVisibilityResult(parent: Component, success: Boolean, error: String?) {
    if (!success) UiDialogs.showMessageDialog(parent, error ?: "Не удалось изменить видимость", "Видимость материала", JOptionPane.ERROR_MESSAGE)
}


/**
 * Profile visibility shows the open icon and a close-access tooltip, private the reverse. The
 * accessible name starts with the current state.
 */
private fun mediaVisibilityButtonRender(current: PalMediaItem, button: JButton) {
    val open = current.visibility == "profile"
    button.icon = LineIcon(if (open) Glyph.VISIBILITY else Glyph.VISIBILITY_OFF, PalColors.BLUE, 22)
    button.toolTipText = if (open) "Закрыть доступ" else "Открыть доступ"
    button.accessibleContext.accessibleName = if (open) "Открыто. ${button.toolTipText}" else "Закрыто. ${button.toolTipText}"
}

private fun overlaySaveResult(shell: SecondaryDialog, save: JButton, status: JLabel, success: Boolean, error: String?) {
    if (success) {
        shell.dispose()
    } else {
        save.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Надписи не сохранены"
    }
}

/**
 * Add in the media overlay editor. The current overlay is saved first, and if its fields are
 * invalid nothing is added.
 */
private fun addOverlayClick(
    values: MutableList<PalCardTextOverlay>,
    overlayPicker: JComboBox<String>,
    x: JTextField,
    y: JTextField,
    scale: JTextField,
    textField: JTextField,
    status: JLabel,
    color: JTextField,
    fontFamily: JTextField,
) {
    if (!storeOverlayFields(overlayPicker, values, x, y, scale, textField, status, color, fontFamily)) return
    val id = UUID.randomUUID().toString()
    values += PalCardTextOverlay(id, "Новая надпись")
    rebuildOverlayPicker(overlayPicker, values, values.lastIndex)
    loadOverlayFields(values, overlayPicker, textField, x, y, color, fontFamily, scale)
}

/**
 * Lists labels of up to 38 characters, with numbered placeholders for blank texts. The picker is
 * disabled when empty, and the selection is clamped to the list.
 */
private fun rebuildOverlayPicker(
    overlayPicker: JComboBox<String>,
    values: List<PalCardTextOverlay>,
    selected: Int = 0,
) {
    overlayPicker.removeAllItems()
    values.forEachIndexed { index, overlay ->
        val label = overlay.text.take(38).ifBlank { "Надпись ${index + 1}" }
        overlayPicker.addItem(label)
    }
    overlayPicker.isEnabled = values.isNotEmpty()
    if (values.isNotEmpty()) overlayPicker.selectedIndex = selected.coerceIn(0, values.lastIndex)
}

/**
 * Loads the selected overlay into the fields, or default values when none is selected.
 */
private fun loadOverlayFields(
    values: List<PalCardTextOverlay>,
    overlayPicker: JComboBox<String>,
    textField: JTextField,
    x: JTextField,
    y: JTextField,
    color: JTextField,
    fontFamily: JTextField,
    scale: JTextField,
) {
    val overlay = values.getOrNull(overlayPicker.selectedIndex)
    if (overlay == null) {
        textField.text = ""
        x.text = "0.08"
        y.text = "0.72"
        color.text = "#FFFFFF"
        fontFamily.text = "Segoe UI"
        scale.text = "1.0"
        return
    }
    textField.text = overlay.text
    x.text = overlay.x.toString()
    y.text = overlay.y.toString()
    color.text = overlay.color
    fontFamily.text = overlay.fontFamily
    scale.text = overlay.scale.toString()
}

/**
 * Writes the fields back to the selected overlay, returning true when nothing is selected. The
 * numbers must parse; x and y are clamped to 0 to 1, scale to 0.65 to 3, and text is cut to 240
 * characters. Example: x "1.4" stores 1.0 and scale "0.2" stores 0.65.
 */
private fun storeOverlayFields(
    overlayPicker: JComboBox<String>,
    values: MutableList<PalCardTextOverlay>,
    x: JTextField,
    y: JTextField,
    scale: JTextField,
    textField: JTextField,
    status: JLabel,
    color: JTextField,
    fontFamily: JTextField,
): Boolean {
    val index = overlayPicker.selectedIndex
    if (index !in values.indices) return true
    val nextX = x.text.toFloatOrNull()
    val nextY = y.text.toFloatOrNull()
    val nextScale = scale.text.toFloatOrNull()
    if (textField.text.trim().isBlank() || nextX == null || nextY == null || nextScale == null) {
        status.foreground = PalColors.DANGER
        status.text = "Заполните текст, координаты и масштаб"
        return false
    }
    values[index] = values[index].copy(
        text = textField.text.trim().take(240),
        x = nextX.coerceIn(0f, 1f),
        y = nextY.coerceIn(0f, 1f),
        color = color.text.trim().ifBlank { "#FFFFFF" },
        fontFamily = fontFamily.text.trim().ifBlank { "Segoe UI" },
        scale = nextScale.coerceIn(0.65f, 3f),
    )
    return true
}

/**
 * Stores the current fields, then sends the whole overlay list; the button stays disabled until
 * the result arrives.
 */
private fun saveOverlayClick(
    save: JButton,
    controller: DesktopController,
    item: PalMediaItem,
    values: MutableList<PalCardTextOverlay>,
    overlayPicker: JComboBox<String>,
    x: JTextField,
    y: JTextField,
    scale: JTextField,
    textField: JTextField,
    status: JLabel,
    color: JTextField,
    fontFamily: JTextField,
    shell: SecondaryDialog,
) {
    if (!storeOverlayFields(overlayPicker, values, x, y, scale, textField, status, color, fontFamily)) return
    save.isEnabled = false
    controller.updateMedia(item, overlays = values.toList()) { success, error ->
        overlaySaveResult(shell, save, status, success, error)
    }
}

private fun mediaPlaylistsResult(parent: Component, mediaId: String?, controller: DesktopController, response: JSONObject?, error: String?) {
    if (response == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Плейлисты недоступны", "Плейлисты", JOptionPane.ERROR_MESSAGE)
        return
    }
    val playlists = response.optJSONArray("items") ?: JSONArray()
    if (mediaId.isNullOrBlank()) {
        showPlaylistManager(parent, controller, playlists) { controller.refresh() }
    } else {
        showAddToPlaylist(parent, controller, mediaId, playlists) { controller.refresh() }
    }
}

/**
 * A changed session closes the reader; otherwise the feed reloads its media.
 */
private fun publicBlogSnapshotChanged(fence: DesktopSessionFence?, shell: WorkspaceReaderPage, feed: PublicBlogFeedPanel, value: DesktopSnapshot) {
    if (fence != null && !fence.matches(value.session)) {
        shell.dispose()
        return
    }
    feed.refreshMedia()
}




/**
 * Walks the component tree and refreshes every MediaRefreshable it finds.
 */
private fun refreshPublicBlogMaterialImages(component: Component) {
    if (component is MediaRefreshable) component.refreshMedia()
    if (component is Container) {
        component.components.forEach(::refreshPublicBlogMaterialImages)
    }
}

/**
 * A changed session closes the reader; otherwise the images inside the reader are refreshed.
 */
private fun onPublicBlogReaderSnapshot(fence: DesktopSessionFence?, shell: WorkspaceReaderPage, readerHost: JPanel, snapshot: DesktopSnapshot) {
    if (fence != null && !fence.matches(snapshot.session)) {
        shell.dispose()
        return
    }
    refreshPublicBlogMaterialImages(readerHost)
}

/**
 * Poll, reaction and progress results share one shape: ignored once the reader is closed, an error
 * box on failure, a reload on success.
 */
private fun handlePublicBlogPollVote(shell: WorkspaceReaderPage, reload: () -> Unit, value: JSONObject?, error: String?) {
    if (!shell.isOpen) return
    if (value == null) {
        UiDialogs.showMessageDialog(shell.component, error ?: "Голос не сохранён", "Опрос", JOptionPane.ERROR_MESSAGE)
    } else {
        reload()
    }
}

private fun handlePublicBlogReaction(shell: WorkspaceReaderPage, reload: () -> Unit, value: JSONObject?, error: String?) {
    if (!shell.isOpen) return
    if (value == null) {
        UiDialogs.showMessageDialog(shell.component, error ?: "Реакция не сохранена", "Блог", JOptionPane.ERROR_MESSAGE)
    } else {
        reload()
    }
}

private fun handlePublicBlogProgress(shell: WorkspaceReaderPage, reload: () -> Unit, value: JSONObject?, error: String?) {
    if (!shell.isOpen) return
    if (value == null) {
        UiDialogs.showMessageDialog(shell.component, error ?: "Прогресс не сохранён", "Блог", JOptionPane.ERROR_MESSAGE)
    } else {
        reload()
    }
}

/**
 * Closes the dialog and shows a notice saying whether the server already had this image.
 */
private fun handleAiTrainingContribution(
    status: JLabel,
    submit: JButton,
    shell: SecondaryDialog,
    controller: DesktopController,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        submit.isEnabled = true
        status.text = error ?: "Изображение не передано"
        status.foreground = PalColors.DANGER
    } else {
        shell.dispose()
        controller.showNotice(
            if (value.optBoolean("duplicate")) {
                "Это изображение уже находится на проверке"
            } else {
                "Изображение передано на проверку"
            },
        )
        onDone()
    }
}

private fun handleMailboxCreated(
    status: JLabel,
    create: JButton,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    created: JSONObject?,
    error: String?,
) {
    if (created == null) {
        create.isEnabled = true
        status.text = error ?: "Не удалось создать адрес"
        status.foreground = PalColors.DANGER
    } else {
        shell.dispose()
        onDone()
    }
}

/**
 * The return value is true or false after the button and status are updated. The success text
 * prefers the address from the response.
 */
private fun handleMailboxAvailability(
    localPart: JTextField,
    requested: String,
    shell: SecondaryDialog,
    create: JButton,
    status: JLabel,
    value: JSONObject?,
    error: String?,
): Boolean? {
    // Responses for text the user has since changed, or for a disposed dialog, are dropped (null).
    // The comparison uses the same trimmed, lowercased form.
    if (localPart.text.trim().lowercase() != requested || !shell.dialog.isDisplayable) return null
    val available = value?.optBoolean("available") == true
    create.isEnabled = available
    status.text = if (available) {
        value?.optString("address").orEmpty().ifBlank { "$requested@mailbox.example свободен" }
    } else if (value != null) {
        value.optString("reason", "Этот адрес уже занят")
    } else {
        error ?: "Не удалось проверить адрес"
    }
    status.foreground = if (available) PalColors.GREEN else PalColors.DANGER
    return available
}

private fun handleMailSent(
    status: JLabel,
    send: JButton,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    sent: JSONObject?,
    error: String?,
) {
    if (sent == null) {
        send.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Письмо не отправлено"
    } else {
        shell.dispose()
        onDone()
    }
}

/**
 * Stops on an upload error; otherwise sends the recipients, the trimmed subject, the raw body, a
 * new client id and the attachment ids.
 */
private fun handleMailAttachments(
    controller: DesktopController,
    to: List<String>,
    subject: JTextField,
    body: JTextArea,
    shell: SecondaryDialog,
    status: JLabel,
    send: JButton,
    onDone: () -> Unit,
    attachmentIds: List<String>,
    uploadError: String?,
) {
    if (uploadError != null) {
        send.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = uploadError
        return
    }
    val request = JSONObject().put("to", JSONArray(to))
        .put("subject", subject.text.trim())
        .put("body", body.text)
        .put("clientId", UUID.randomUUID().toString())
        .put("attachmentIds", JSONArray(attachmentIds))
    controller.arkObject("/api/v1/mail/messages", "POST", request) { sent, error ->
        handleMailSent(status, send, shell, onDone, sent, error)
    }
}

private fun handleBlogSeriesCreated(
    parent: Component,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Не удалось создать серию", "Блог", JOptionPane.ERROR_MESSAGE)
    } else {
        onDone()
    }
}

private fun handleBlogMaterialSaved(
    status: JLabel,
    save: JButton,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        save.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = error ?: "Материал не сохранён"
    } else {
        shell.dispose()
        onDone()
    }
}

// Workspace helpers: saving a blog material (building its JSON payload and posting it),
// picking files for a material, the label helpers for its combo boxes, and the media upload handling.

private fun showBlogMaterialEditorSave(
    save: JButton,
    status: JLabel,
    type: JComboBox<String>,
    squadId: String?,
    metadata: JSONObject,
    keepExisting: JCheckBox,
    existingAttachments: JSONArray,
    current: JSONObject?,
    title: JTextField,
    summary: JTextArea,
    body: JTextArea,
    mediaLayout: JComboBox<String>,
    visibility: JComboBox<String>,
    allowComments: JCheckBox,
    allowCopy: JCheckBox,
    sourceUrl: JTextField,
    sourceTitle: JTextField,
    rightsBasis: JComboBox<String>,
    aiDisclosure: JCheckBox,
    commercial: JCheckBox,
    scheduledAt: JTextField,
    controller: DesktopController,
    pollQuestion: JTextField,
    pollOptions: JTextArea,
    publicVoters: JCheckBox,
    audience: JComboBox<String>,
    creationId: String,
    shell: SecondaryDialog,
    onDone: () -> Unit,
    attachmentIds: List<String>,
    uploadError: String?
) {
    // An upload error stops before saving and enables the button again.
    if (uploadError != null) {
        save.isEnabled = true
        status.foreground = PalColors.DANGER
        status.text = uploadError
        return
    }
    val typeValue = type.selectedItem.toString()
    // Default scene for the material type, used when the material has none yet
    val scene = when (typeValue) {
        "photo" -> "gallery"
        "audio" -> "audio"
        "poll" -> "poll"
        "video" -> if (squadId != null) "vertical" else "theater"
        "live" -> "live"
        "product" -> "catalog"
        "report" -> "timeline"
        "video_note" -> "circle"
        else -> "reading"
    }
    // The metadata is copied again, so a failed save leaves the editor's copy unchanged.
    val nextMetadata = JSONObject(metadata.toString())
    // Live materials start in the announcement phase unless a phase is already set.
    if (typeValue == "live" && !nextMetadata.has("phase")) nextMetadata.put("phase", "announcement")
    if (typeValue == "poll") {
        nextMetadata.put("question", pollQuestion.text.trim())
            .put("options", JSONArray(pollOptions.text.lines().map(String::trim).filter(String::isNotBlank)))
            .put("publicVoters", publicVoters.isSelected)
            .put("audienceScope", audience.selectedItem.toString())
        // New polls start open; an existing closed flag is kept.
        if (!nextMetadata.has("closed")) nextMetadata.put("closed", false)
    }
    val attachments = JSONArray()
    // Kept attachments keep their id, caption and alt text; a missing role becomes cover for the
    // first and content for the rest.
    if (keepExisting.isSelected) {
        for (index in 0 until existingAttachments.length()) {
            val item = existingAttachments.optJSONObject(index) ?: continue
            attachments.put(
                JSONObject()
                    .put("id", item.optString("id"))
                    .put("role", item.optString("role", if (index == 0) "cover" else "content"))
                    .put("caption", item.optString("caption"))
                    .put("altText", item.optString("altText"))
            )
        }
    }
    // The first new upload becomes the cover only when no existing attachment is kept
    attachmentIds.forEachIndexed { index, id ->
        attachments.put(JSONObject().put("id", id).put("role", if (index == 0 && attachments.length() == 0) "cover" else "content").put("caption", summary.text.take(1000)).put("altText", title.text.take(500)))
    }
    val locator = current?.optString("id").orEmpty()
    // Squad id from the argument, else the blog id. Client id kept, else the dialog's id. Scene
    // kept, else the default. Summary falls back to the first 500 characters of the body. Products
    // are always commercial, and a blank schedule becomes null.
    val payload = JSONObject()
        .put("squadId", squadId ?: current?.optString("blogId") ?: JSONObject.NULL)
        .put("clientId", current?.optString("clientId").orEmpty().ifBlank { creationId })
        .put("seriesId", current?.optJSONObject("series")?.optString("id") ?: JSONObject.NULL)
        .put("materialType", typeValue)
        .put("scene", current?.optString("scene").orEmpty().ifBlank { scene })
        .put("title", title.text.trim())
        .put("summary", summary.text.trim().ifBlank { body.text.trim().take(500) })
        .put("body", body.text)
        .put("blocks", current?.optJSONArray("blocks") ?: JSONArray())
        .put("entities", current?.optJSONArray("entities") ?: JSONArray())
        .put("metadata", nextMetadata)
        .put("attachments", attachments)
        .put("mediaLayout", mediaLayout.selectedItem.toString())
        .put("visibility", visibility.selectedItem.toString())
        .put("allowComments", allowComments.isSelected)
        .put("allowCopy", allowCopy.isSelected)
        .put("sourceUrl", sourceUrl.text.trim())
        .put("sourceTitle", sourceTitle.text.trim())
        .put("rightsBasis", rightsBasis.selectedItem.toString())
        .put("aiDisclosure", aiDisclosure.isSelected)
        .put("commercial", commercial.isSelected || typeValue == "product")
        .put("scheduledAt", scheduledAt.text.trim().ifBlank { JSONObject.NULL })
    // The version is sent only when it is positive.
    if (current != null && current.optInt("version", 0) > 0) payload.put("version", current.optInt("version"))
    // New materials are POSTed to the collection; existing ones are PUT to their own path.
    val path = if (current == null || locator.isNullOrBlank()) "/api/v1/blogs/me/materials" else "/api/v1/blogs/me/materials/${encode(locator)}"
    controller.arkObject(path, if (current == null) "POST" else "PUT", payload) { value, error ->
        handleBlogMaterialSaved(status, save, shell, onDone, value, error)
    }
}

/**
 * Adds the chosen files, skipping duplicates, with no upper limit.
 */
private fun showBlogMaterialEditorPickFiles(parent: Component, fileLabel: JLabel, files: MutableList<File>) {
    chooseFiles(parent).forEach { file -> if (!files.contains(file)) files.add(file) }
    fileLabel.text = "Файлов: ${files.size}"
}

/**
 * Unknown values show as a general publication.
 */
private fun materialTypeLabel(value: String?, index: Int) = uiText(
    when (value) {
        "photo" -> "Фото"
        "video" -> "Видео или палс"
        "video_note" -> "ПалКруг"
        "audio" -> "Аудио или подкаст"
        "live" -> "Трансляция"
        "poll" -> "Опрос"
        "report" -> "Репортаж"
        "product" -> "Товар или услуга"
        else -> "Публикация"
    }
)

private fun visibilityLabel(value: String, index: Int) = uiText(
    when (value) {
        "public" -> "Для всех"
        "subscribers" -> "Для подписчиков"
        else -> "Только мне"
    }
)

private fun layoutLabel(value: String, index: Int) = uiText(
    when (value) {
        "carousel" -> "С листанием"
        else -> "Сеткой"
    }
)

private fun rightsLabel(value: String, index: Int) = uiText(
    when (value) {
        "ru" -> "Россия"
        else -> "Все страны"
    }
)

/**
 * Commercial can only be switched on here, never off.
 */
private fun updateTypeFields(pollPanel: JPanel, type: JComboBox<String>, commercial: JCheckBox, shell: SecondaryDialog) {
    pollPanel.isVisible = type.selectedItem == "poll"
    commercial.isSelected = commercial.isSelected || type.selectedItem == "product"
    shell.dialog.revalidate()
    shell.dialog.repaint()
}

/**
 * Video notes are uploaded with kind video and presentation video_note; generated files are passed
 * as owned.
 */
private fun uploadVideoNote(parent: Component, controller: DesktopController, onDone: () -> Unit, video: File, generated: Boolean) {
    showMediaUploadDialog(
        parent,
        controller,
        listOf(video),
        "video",
        "video_note",
        if (generated) listOf(video) else emptyList(),
        onDone
    )
}

private fun uploadGeneratedVideoNote(parent: Component, controller: DesktopController, onDone: () -> Unit, video: File) {
    uploadVideoNote(parent, controller, onDone, video, true)
}


// Uploads the files one after another, starting at index; each file gets an attachment, an optional thumbnail and a media entry.

private fun discardOwnedFiles(ownedFiles: List<File>) = ownedFiles.forEach { file ->
    file.delete()
    // A parent folder whose name starts with .draft- is removed too; File.delete removes a folder
    // only when it is empty.
    file.parentFile?.takeIf { it.name.startsWith(".draft-") }?.delete()
}

private fun fileName(it: File) = it.name

private fun settingsSaveResult(save: JButton, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, updated: JSONObject?, error: String?) {
    if (updated == null) {
        save.isEnabled = true
        status.text = error ?: "Не удалось сохранить"
    } else {
        shell.dispose()
        onDone()
    }
}

private fun settingsScopeLabel(value: String, index: Int) =
    uiText(if (value == "profile") "В профиле" else "Только мне")

/**
 * Loads a channel post's thread. The channel's discussion must be the linked chat and of kind
 * group; then up to 100 messages for the post are fetched and shaped into the payload the thread
 * panel expects, with posting enabled. A closed reader stops both steps.
 */
private fun channelCommentThreadLoader(
    controller: DesktopController,
    channel: PalConversation,
    shell: WorkspaceReaderPage,
    post: PalMessage,
    complete: (JSONObject?, String?) -> Unit,
) {
    controller.arkObject("/api/v1/conversations/${encode(channel.id)}/discussion") { discussion, discussionError ->
        if (!shell.isOpen) return@arkObject

        if (discussion == null || discussion.optString("id") != channel.linkedChatId || discussion.optString("kind") != "group") {
            complete(null, discussionError ?: "Привязанный чат недоступен")
            return@arkObject
        }

        controller.arkObject("/api/v1/conversations/${encode(channel.linkedChatId)}/messages?threadPostId=${encode(post.id)}&limit=100") { history, historyError ->
            if (!shell.isOpen) return@arkObject

            if (history == null) {
                complete(null, historyError)
            } else {
                complete(
                    JSONObject()
                        .put("discussion", JSONObject(discussion.toString()).put("canPost", true))
                        .put("rootMessage", JSONObject().put("id", post.id))
                        .put("messages", history.optJSONArray("messages") ?: JSONArray()),
                    null,
                )
            }
        }
    }
}

private fun ignoreIndex(it: Int) {
}

private fun inlineCommentsReload(controller: DesktopController, parent: Component, reload: () -> Unit) {
    showMediaDiscussionDialog(parent, controller) {
        controller.refresh(); reload()
    }
}

private fun mediaCommentsReload(controller: DesktopController, dialog: Component, reload: () -> Unit) {
    showMediaDiscussionDialog(dialog, controller) {
        controller.refresh(); reload()
    }
}

private fun playlistCreated(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        UiDialogs.showMessageDialog(
            parent,
            error ?: "Не удалось создать плейлист",
            "Плейлисты",
            JOptionPane.ERROR_MESSAGE,
        )
    } else {
        onDone()
    }
}


private fun payStoreOrderFromShell(shell: SecondaryDialog, controller: DesktopController, order: JSONObject, onDone: () -> Unit) {
    payStoreOrderWithWallet(shell.dialog, controller, order.optInt("id")) {
        shell.dispose()
        onDone()
    }
}

/**
 * The wallet result text uses paymentStatus, falling back to status.
 */
private fun walletPaymentResult(parent: Component, orderId: Int, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Оплата из кошелька не выполнена", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
    } else {
        val order = value.optJSONObject("order") ?: value
        UiDialogs.showMessageDialog(parent, "Сумма зарезервирована.\nСтатус: ${order.optString("paymentStatus", order.optString("status"))}", "Заказ №$orderId", JOptionPane.INFORMATION_MESSAGE)
        onDone()
    }
}

/**
 * Online payment result. An already confirmed order only shows a notice. Otherwise the
 * confirmation URL must pass secureYooKassaUri and the browser must open; test mode is announced
 * before onDone.
 */
private fun yooKassaPaymentResult(parent: Component, orderId: Int, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "ЮKassa недоступна", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
        return
    }
    val order = value.optJSONObject("order") ?: JSONObject()
    if (order.optString("paymentStatus") == "confirmed") {
        UiDialogs.showMessageDialog(parent, "Оплата уже подтверждена", "Заказ №$orderId", JOptionPane.INFORMATION_MESSAGE)
        onDone()
        return
    }
    val url = secureYooKassaUri(value.optString("confirmationUrl"))
    if (url == null) {
        UiDialogs.showMessageDialog(parent, "Сервер не вернул безопасную страницу оплаты", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
        return
    }
    if (runCatching { Desktop.getDesktop().browse(url) }.isFailure) {
        UiDialogs.showMessageDialog(parent, "Не удалось открыть браузер", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
        return
    }
    if (value.optBoolean("testMode")) {
        UiDialogs.showMessageDialog(parent, "Открыт тестовый режим ЮKassa: деньги не списываются", "ЮKassa", JOptionPane.INFORMATION_MESSAGE)
    }
    onDone()
}

/**
 * Saves the overlays of one product asset; done receives whether any response came back.
 */
private fun saveProductTextOverlays(controller: DesktopController, store: JSONObject, product: JSONObject, selected: JSONObject, values: JSONArray, done: (Boolean, String?) -> Unit) {
    controller.arkObject("/api/v1/stores/${store.optInt("id")}/products/${product.optInt("id")}/text-overlays", "PATCH", JSONObject().put("assetId", selected.optInt("id")).put("textOverlays", values)) { value, error ->
        done(value != null, error)
    }
}

private fun insertOverlayText(textField: JTextField, it: String) {
    textField.replaceSelection(it)
    textField.requestFocusInWindow()
}

/**
 * A selection of -1 becomes 0, so callers check that the list is not empty.
 */
private fun cardOverlayCurrentIndex(overlay: JComboBox<String>): Int = overlay.selectedIndex.coerceAtLeast(0)

/**
 * Rebuilds the picker in the same way as rebuildOverlayPicker, and repaints the preview.
 */
private fun rebuildCardOverlayPicker(preview: Component, overlay: JComboBox<String>, values: MutableList<JSONObject>, selected: Int = 0) {
    preview.repaint()
    overlay.removeAllItems()
    values.forEachIndexed { index, item ->
        val text = item.optString("text").take(38)
        overlay.addItem(text.ifBlank { "Надпись ${index + 1}" })
    }
    overlay.isEnabled = values.isNotEmpty()
    if (values.isNotEmpty()) overlay.selectedIndex = selected.coerceIn(0, values.lastIndex)
}

private fun loadCardOverlayFields(values: MutableList<JSONObject>, textField: JTextField, x: JTextField, y: JTextField, color: JTextField, font: JComboBox<String>, scale: JTextField, overlay: JComboBox<String>) {
    val value = values.getOrNull(cardOverlayCurrentIndex(overlay)) ?: return
    textField.text = value.optString("text")
    x.text = value.optDouble("x", 0.08).toString()
    y.text = value.optDouble("y", 0.72).toString()
    color.text = value.optString("color", "#FFFFFF")
    font.selectedItem = value.optString("fontFamily", "sans")
    scale.text = value.optDouble("scale", 1.0).toString()
}

/**
 * Validates the fields and stores them into the selected overlay. Out-of-range values are
 * rejected, not clamped: text of 1 to 280 code points, x and y within 0 to 1, scale within 0.65 to
 * 2.4, colour #RRGGBB after upper-casing. Example: "#ff00aa" becomes "#FF00AA" and passes; "#fff"
 * fails.
 */
private fun storeCardOverlayFields(values: MutableList<JSONObject>, textField: JTextField, x: JTextField, y: JTextField, scale: JTextField, color: JTextField, status: JLabel, font: JComboBox<String>, overlay: JComboBox<String>, preview: Component): Boolean {
    val value = values.getOrNull(cardOverlayCurrentIndex(overlay)) ?: return true
    val normalizedText = textField.text.trim()
    val xValue = x.text.toDoubleOrNull()
    val yValue = y.text.toDoubleOrNull()
    val scaleValue = scale.text.toDoubleOrNull()
    val colorValue = color.text.trim().uppercase()
    if (normalizedText.isBlank() || normalizedText.codePointCount(0, normalizedText.length) > 280 || xValue == null || xValue !in 0.0..1.0 || yValue == null || yValue !in 0.0..1.0 || scaleValue == null || scaleValue !in 0.65..2.4 || !Regex("#[0-9A-F]{6}").matches(colorValue)) {
        status.text = "Проверьте текст, координаты 0–1, цвет #RRGGBB и масштаб 0,65–2,4"
        return false
    }
    value.put("text", normalizedText).put("x", xValue).put("y", yValue).put("color", colorValue).put("fontFamily", font.selectedItem.toString()).put("scale", scaleValue)
    val selected = cardOverlayCurrentIndex(overlay)
    rebuildCardOverlayPicker(preview, overlay, values, selected)
    status.text = "Надпись обновлена в макете"
    status.foreground = PalColors.GREEN
    return true
}

/**
 * Loads the selected asset's overlays as deep copies, replacing the working list; with none, the
 * fields reset to defaults.
 */
private fun loadCardOverlayAsset(assets: List<JSONObject>, asset: JComboBox<String>, legacy: JSONArray, values: MutableList<JSONObject>, textField: JTextField, x: JTextField, y: JTextField, color: JTextField, scale: JTextField, preview: Component, overlay: JComboBox<String>, font: JComboBox<String>) {
    val selectedAsset = assets[asset.selectedIndex.coerceAtLeast(0)]
    // Only the first asset falls back to the legacy overlay list.
    val raw = selectedAsset.optJSONArray("textOverlays") ?: if (asset.selectedIndex == 0) legacy else JSONArray()
    values.clear()
    values += buildList {
        for (i in 0 until raw.length()) {
            raw.optJSONObject(i)?.let { add(JSONObject(it.toString())) }
        }
    }
    rebuildCardOverlayPicker(preview, overlay, values)
    if (values.isNotEmpty()) loadCardOverlayFields(values, textField, x, y, color, font, scale, overlay)
    else {
        textField.text = ""; x.text = "0.08"; y.text = "0.72"; color.text = "#FFFFFF"; scale.text = "1.0"
    }
}

/**
 * Stores the fields, then saves the list for the selected asset. Failure enables save again;
 * success closes the dialog and runs onDone.
 */
private fun saveCardOverlayEditor(save: JButton, assets: List<JSONObject>, asset: JComboBox<String>, saveAction: (JSONObject, JSONArray, (Boolean, String?) -> Unit) -> Unit, values: MutableList<JSONObject>, textField: JTextField, x: JTextField, y: JTextField, scale: JTextField, color: JTextField, status: JLabel, font: JComboBox<String>, overlay: JComboBox<String>, preview: Component, shell: SecondaryDialog, onDone: () -> Unit) {
    if (!storeCardOverlayFields(values, textField, x, y, scale, color, status, font, overlay, preview)) return
    save.isEnabled = false
    val selectedAsset = assets[asset.selectedIndex.coerceAtLeast(0)]
    saveAction(selectedAsset, JSONArray(values)) { success, error ->
        if (!success) {
            save.isEnabled = true
            status.text = error ?: "Надписи не сохранены"
            status.foreground = PalColors.DANGER
        } else {
            shell.dispose()
            onDone()
        }
    }
}

private fun liveSessionCreated(save: JButton, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, created: JSONObject?, error: String?) {
    if (created == null) {
        save.isEnabled = true
        status.text = error ?: "Не удалось создать эфир"
    } else {
        shell.dispose()
        onDone()
    }
}

/**
 * Builds the label from the conversation at the given index.
 */
private fun liveSessionConversationTitle(conversations: List<PalConversation>, s: String, index: Int): String {
    val value = conversations[index]
    val type = if (value.kind == "channel") "Канал" else "Группа"
    return "${uiText(type)} · ${value.title}"
}

/**
 * Success shows the access end date from accessUntil, falling back to premiumUntil.
 */
private fun promoRedeemResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) UiDialogs.showMessageDialog(parent, error ?: "Промокод не применён", "Промокод", JOptionPane.ERROR_MESSAGE)
    else {
        UiDialogs.showMessageDialog(parent, "Доступ активирован до ${formatServerTime(value.optString("accessUntil", value.optString("premiumUntil")))}", "Промокод", JOptionPane.INFORMATION_MESSAGE)
        onDone()
    }
}

private fun moderationAppealSent(send: JButton, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        send.isEnabled = true
        status.text = error ?: "Апелляция не отправлена"
    } else {
        shell.dispose()
        onDone()
    }
}

// This file shows part of the top-level functions of the Ark services workspace. It holds the
// helpers for moderation decisions, channel post proposals, admin rights of members, author
// moderation and uploads.
// Members declared elsewhere in the file and used here:
//   fun showChannelProposalQueue(parent: Component, controller: DesktopController, channel: PalConversation)
//   fun encode(value: String): String
//   fun formatServerTime(value: String): String
private fun moderationDecisionResult(
    parent: Component,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Решение не сохранено", "Модерация", JOptionPane.ERROR_MESSAGE)
    } else {
        onDone()
    }
}
/**
 * Queue dialog with one card per proposal and publish and reject buttons. After either succeeds,
 * the dialog closes and a fresh queue opens, so the list reflects the change.
 */
private fun channelProposalQueueResult(
    parent: Component,
    channel: PalConversation,
    controller: DesktopController,
    proposals: JSONArray?,
    error: String?,
) {
    if (proposals == null) { UiDialogs.showMessageDialog(parent, error ?: "Очередь недоступна", "Предложения", JOptionPane.ERROR_MESSAGE); return }
    val shell = secondaryDialog(parent, "Предложения · ${channel.title}", 720, 720)
    if (proposals.length() == 0) shell.body.add(emptyPanel("Новых предложений нет", "Предложения подписчиков появятся здесь"))
    for (index in 0 until proposals.length()) {
        val proposal = proposals.optJSONObject(index) ?: continue
        val id = proposal.optString("id")
        val author = proposal.optJSONObject("author")
        shell.body.add(JPanel(BorderLayout(12, 0)).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 17), BorderFactory.createEmptyBorder(13, 15, 13, 15))
            maximumSize = Dimension(Int.MAX_VALUE, 125)
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(boundLabel(13, PalColors.BLUE, true) { author?.optString("displayName", null) ?: uiText("Подписчик") })
                add(vGap(5))
                // Proposals without text carry only an attachment.
                add(
                    if (proposal.optString("text").isBlank()) wrapText("Предложение с вложением", 12, PalColors.INK, 3)
                    else rawWrapText(proposal.optString("text"), 12, PalColors.INK, 3),
                )
                add(vGap(5))
                add(label(formatServerTime(proposal.optString("scheduledAt", proposal.optString("createdAt"))), 10, PalColors.MUTED))
            }, BorderLayout.CENTER)
            add(JPanel().apply {
                isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(primaryButton("Опубликовать") { controller.arkObject("/api/v1/conversations/${encode(channel.id)}/post-proposals/${encode(id)}/publish", "POST", JSONObject()) { value, publishError ->
                    if (value == null) UiDialogs.showMessageDialog(shell.dialog, publishError ?: "Не удалось опубликовать", "Предложения", JOptionPane.ERROR_MESSAGE) else { shell.dispose(); showChannelProposalQueue(parent, controller, channel) }
                } })
                add(vGap(6))
                add(outlinedButton("Отклонить") { controller.arkObject("/api/v1/conversations/${encode(channel.id)}/post-proposals/${encode(id)}/reject", "POST", JSONObject()) { value, rejectError ->
                    if (value == null) UiDialogs.showMessageDialog(shell.dialog, rejectError ?: "Не удалось отклонить", "Предложения", JOptionPane.ERROR_MESSAGE) else { shell.dispose(); showChannelProposalQueue(parent, controller, channel) }
                } })
            }, BorderLayout.EAST)
        })
        shell.body.add(vGap(8))
    }
    shell.open()
}
/**
 * An owner's entry has every right disabled. Otherwise, when editable, a right is enabled if admin
 * is ticked (pin_messages even without it) and the editor may grant it; unticking admin clears
 * every right except pin_messages. Anonymous is editable for an owner's own entry or for an
 * editable admin.
 */
private fun updatePermissionControls(
    checks: List<Pair<String, JCheckBox>>,
    anonymous: JCheckBox,
    ownerSelfEditable: Boolean,
    editable: Boolean,
    administrator: JCheckBox,
    immutableOwner: Boolean,
    conversation: PalConversation,
) {
    for ((permission, check) in checks) {
        check.isEnabled = when {
            immutableOwner -> false
            editable -> (administrator.isSelected || permission == "pin_messages") && canGrantConversationAdminRight(conversation.role, conversation.adminPermissions, permission)
            else -> false
        }
        if (editable && !administrator.isSelected && permission != "pin_messages") check.isSelected = false
    }
    anonymous.isEnabled = ownerSelfEditable || editable && administrator.isSelected
    if (editable && !administrator.isSelected) anonymous.isSelected = false
}
/**
 * Saves role, permissions and anonymity. Ticked rights count only when they fit the chosen role,
 * and editedAdminPermissions merges them with the member's current set. The role is owner, admin
 * or member, and anonymous can be true only for owners or admins.
 */
private fun saveMemberRights(
    controller: DesktopController,
    accountToken: String?,
    shell: SecondaryDialog,
    save: JButton,
    checks: List<Pair<String, JCheckBox>>,
    member: PalUser,
    immutableOwner: Boolean,
    administrator: JCheckBox,
    conversation: PalConversation,
    anonymous: JCheckBox,
    status: JLabel,
    onDone: () -> Unit,
) {
    if (controller.session?.token != accountToken || !shell.dialog.isDisplayable) return
    save.isEnabled = false
    val checkedPermissions = checks.filter { (permission, check) ->
        check.isSelected && (immutableOwner || administrator.isSelected || permission == "pin_messages")
    }.map { it.first }.toSet()
    val allowedPermissions = member.adminPermissions
    val requestedPermissions = editedAdminPermissions(
        allowedPermissions,
        checks.map { it.first }.toSet(),
        checkedPermissions,
        immutableOwner || administrator.isSelected,
    )
    controller.arkObject(
        "/api/v1/conversations/${encode(conversation.id)}/members/${encode(member.id)}/admin",
        "PUT",
        JSONObject()
            .put("role", when { immutableOwner -> "owner"; administrator.isSelected -> "admin"; else -> "member" })
            .put("permissions", JSONArray(requestedPermissions))
            .put("anonymous", (immutableOwner || administrator.isSelected) && anonymous.isSelected),
    ) { value, error ->
        if (!shell.dialog.isDisplayable) return@arkObject
        if (value == null) {
            save.isEnabled = true; status.text = error ?: "Права не сохранены"
        } else {
            shell.dispose(); onDone()
        }
    }
}
/**
 * Ignored once the dialog is gone; success closes the dialog and runs onDone.
 */
private fun memberOwnershipResult(
    shell: SecondaryDialog,
    status: JLabel,
    onDone: () -> Unit,
    value: JSONObject?,
    error: String?,
) {
    if (!shell.dialog.isDisplayable) return
    if (value == null) {
        status.text = error ?: "Владение не передано"
    } else {
        shell.dispose(); onDone()
    }
}
/**
 * Closes the dialog when the snapshot's session token differs from the captured one.
 */
private fun closeOnSessionChange(accountToken: String?, shell: SecondaryDialog, it: DesktopSnapshot) {
    if (it.session?.token != accountToken) {
        shell.dispose()
    }
}
private fun isOtherUser(currentUserId: String, it: PalUser) = it.id != currentUserId
private fun authorModerationResult(
    parent: Component,
    controller: DesktopController,
    value: JSONObject?,
    error: String?,
) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Действие не выполнено", "Модерация", JOptionPane.ERROR_MESSAGE)
    } else {
        controller.showNotice("Удалено сообщений: ${value.optInt("deletedCount")}")
    }
}
/**
 * Uploads the file at index, adds its id and recurses. The first failure reports an empty list
 * with the error, so the ids uploaded before it are not passed on.
 */
private fun uploadFilesNext(
    files: List<File>,
    onDone: (List<String>, String?) -> Unit,
    ids: MutableList<String>,
    controller: DesktopController,
    index: Int,
) {
    if (index >= files.size) {
        onDone(ids, null)
        return
    }
    val uploadId = UUID.randomUUID().toString()
    controller.arkUpload("/api/v1/attachments", files[index], uploadId = uploadId) { value, error ->
        val id = value?.optString("id").orEmpty()
        if (id.isBlank()) {
            onDone(emptyList(), error ?: "Сервер не подтвердил загрузку ${files[index].name}")
        } else {
            ids.add(id)
            uploadFilesNext(files, onDone, ids, controller, index + 1)
        }
    }
}

/*
 * This file is one part of a larger set of top-level declarations. It builds the
 * card panel for a public blog material, including its poll, attachment,
 * reaction and progress controls, and wires their actions to the server.
 */

internal fun publicBlogMaterialCard(
    shell: WorkspaceReaderPage,
    controller: DesktopController,
    material: JSONObject,
    onComment: () -> Unit = {},
    reload: () -> Unit,
): JPanel {
  // Squad live streams and published vertical videos get their own card layouts.
  if (material.optJSONObject("squadLive") != null) return PalSquadLiveCard(controller, material, onComment)
  // Published vertical videos with an available video attachment get the pals card; a missing
  // status counts as published.
  val publicPalPostWithVideo = material.optString("status", "published") ==
      "published" &&
      material.optString("materialType") == "video" &&
      material.optString("scene") == "vertical" &&
      blogMaterialAttachments(material).any { item ->
          item.available && item.mimeType.startsWith("video/")
      }
  if (publicPalPostWithVideo) return PalPalsCard(controller, material, onComment)
  // Generic card: title and type line, optional series title, body, poll, attachments, trend
  // badge, reaction and progress buttons, source button and flags.
  val id = material.optString("id")
  val type = material.optString("materialType", "article")
  val metadata = material.optJSONObject("metadata") ?: JSONObject()
  val poll = material.optJSONObject("pollResults")
  val attachments = material.optJSONArray("attachments") ?: JSONArray()
  val reactions = material.optJSONArray("reactions") ?: JSONArray()
  val myReaction = material.optString("myReaction")
  val card = object : ScrollableColumn() {
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
  }.apply {
    background = PalColors.SURFACE
    border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 19), BorderFactory.createEmptyBorder(16, 18, 16, 18))
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  card.add(
      object : JPanel(BorderLayout()) {
        override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
      }.apply {
        isOpaque = false
        add(
            JPanel().apply {
              isOpaque = false
              layout = BoxLayout(this, BoxLayout.Y_AXIS)
              add(ContentBodyText(
                  blogMaterialTitle(material),
                  size = 20).apply { font = palFont(20, true) })
              add(vGap(4))
              add(label(
                  text =
                      "${blogMaterialTypeTitle(material)} · ${formatServerTime(material.optString("publishedAt", material.optString("createdAt")))}",
                  size = 13,
                  color = PalColors.BLUE,
                  bold = true))
            }, BorderLayout.CENTER)
        material.optJSONObject("series")?.optString("title")?.takeIf { it.isNotBlank() }?.let {
          add(rawLabel(it, size = 13, bold = true, color = PalColors.MUTED), BorderLayout.EAST)
        }
      })

  val summary = material.optString("summary")
  val body = material.optString("body")
  if (summary.isNotBlank() || body.isNotBlank()) {
    card.add(vGap(12))
    card.add(BlogMaterialBody(controller, material))
  }

  // Poll options become buttons with counts, and the user's choice is marked with a check. A vote
  // PUTs the option index and reloads on success. Closed polls disable the buttons.
  if (type == "poll") {
    val options = metadata.optJSONArray("options") ?: JSONArray()
    val counts = poll?.optJSONArray("counts") ?: JSONArray()
    val myOption = poll?.optInt("myOption", -1) ?: -1
    card.add(vGap(10))
    card.add(
        rawLabel(
            metadata.optString("question", "Опрос"), size = 14, bold = true, color = PalColors.DEEP_BLUE))
    card.add(vGap(6))
    for (itemIndex in 0 until options.length()) {
      val option = options.optString(itemIndex)
      card.add(
          outlinedButton(
                  "${if (itemIndex == myOption) "✓ " else ""}$option · ${counts.optInt(itemIndex)}") {
                    controller.arkObject(
                        "/api/v1/blog-materials/${encode(id)}/poll/vote",
                        "PUT",
                        JSONObject().put("optionIndex", itemIndex)) { _, pollError ->
                      SwingUtilities.invokeLater {
                        if (pollError.isNullOrBlank()) reload() else JOptionPane.showMessageDialog(shell.component, pollError)
                      }
                    }
                  }.apply {
                    maximumSize = Dimension(Int.MAX_VALUE, 36)
                    isEnabled = poll?.optBoolean("closed") != true
                  })
      card.add(vGap(4))
    }
    card.add(label(
        if (poll?.optBoolean("closed") == true) {
          "Опрос завершён · ${poll.optInt("total")}"
        } else {
          "Голосов: ${poll?.optInt("total") ?: 0}"
        },
        size = 13,
        color = PalColors.MUTED))
  }

  // Images and videos get a preview and every attachment gets a button; export follows allowCopy,
  // which defaults to true.
  if (attachments.length() > 0) {
    card.add(vGap(10))
    card.add(object : ScrollableColumn() {
      override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
    }.apply {
      for (attachmentIndex in 0 until attachments.length()) {
        val raw = attachments.optJSONObject(attachmentIndex) ?: continue
        val attachment = runCatching { parseAttachment(raw) }.getOrNull() ?: continue
        if (attachment.mimeType.startsWith("image/") || attachment.mimeType.startsWith("video/")) {
          add(MediaAttachmentPreview(
              controller,
              attachment,
              620,
              330,
              allowExport = material.optBoolean("allowCopy", true)))
          add(vGap(6))
        }
        add(outlinedButton(raw.optString("name", "Вложение ${attachmentIndex + 1}").take(60)) {
          openAttachmentPreview(shell.component, controller, attachment, material.optBoolean("allowCopy", true))
        }.apply {
          isEnabled = attachment.available
          font = palFont(14)
        })
        add(vGap(10))
      }
    })
  }

  card.add(vGap(10))
  val actions = mutableListOf<JButton>()
  // The trend badge appears only for public, published materials.
  if (material.optString("visibility", "public") == "public" &&
      material.optString("status", "published") == "published") {
    card.add(
        PaidTrendBadge(
            controller,
            "blog_material",
            id))
  }
  // Count per reaction. Tapping the user's current reaction sends null, which removes it.
  val reactionCounts = buildMap {
    for (itemIndex in 0 until reactions.length()) {
      val item = reactions.optJSONObject(itemIndex) ?: continue
      put(item.optString("reaction"), item.optInt("count"))
    }
  }
  listOf("👍", "\u2764\ufe0f", "😂", "🔥", "👏").forEach { reaction ->
    actions += outlinedButton("$reaction ${reactionCounts[reaction] ?: 0}") {
      controller.arkObject(
          "/api/v1/blog-materials/${encode(id)}/reaction",
          "PUT",
          JSONObject().put("reaction", if (myReaction == reaction) JSONObject.NULL else reaction)) { _, reactionError ->
        SwingUtilities.invokeLater {
          if (reactionError.isNullOrBlank()) reload() else JOptionPane.showMessageDialog(shell.component, reactionError)
        }
      }
    }.apply { foreground = if (myReaction == reaction) PalColors.BLUE else PalColors.INK }
  }
  // Progress is offered for articles, reports, audio and video. The button toggles completed and
  // always sends the same position value.
  if (type in setOf("article", "report", "audio", "video")) {
    val completed = material.optJSONObject("progress")?.optBoolean("completed") == true
    actions += outlinedButton(
        if (completed) "Прочитано ✓" else "Отметить прочитанным") {
      controller.arkObject(
          "/api/v1/blog-materials/${encode(id)}/progress",
          "PUT",
          JSONObject()
              .put("positionKind", "percent")
              .put("positionValue", 10000)
              .put("completed", !completed)) { _, progressError ->
        SwingUtilities.invokeLater {
          if (progressError.isNullOrBlank()) reload() else JOptionPane.showMessageDialog(shell.component, progressError)
        }
      }
    }
  }
  material.optString("sourceUrl").takeIf { it.isNotBlank() }?.let { source ->
    actions += outlinedButton("Источник") { openRichTextLink(controller, source) }
  }
  // Reaction, progress and source buttons share one strip.
  card.add(storefrontNavigationStrip(actions))

  if (material.optBoolean("aiDisclosure")) {
    card.add(vGap(7))
    card.add(label(
        "Материал содержит вклад ИИ", size = 12, color = PalColors.MUTED, bold = true))
  }
  if (material.optBoolean("commercial")) {
    card.add(vGap(4))
    card.add(label(
        "Коммерческий материал", size = 12, color = PalColors.MUTED, bold = true))
  }
  return card
}

/**
 * Single-image chooser limited to common image extensions; returns null on cancel.
 */
fun chooseStoreImage(
    parent: Component,
    title: String = "Выберите изображение магазина"
): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = title; isMultiSelectionEnabled = false
        fileFilter = FileNameExtensionFilter(
            "Изображения",
            "jpg", "jpeg", "png", "webp", "gif", "bmp"
        )
    }
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile
    } else {
        null
    }
}

/**
 * Centre-crops and scales an image to exactly the target size, then writes it to a temporary WebP
 * file when a WebP writer exists, else PNG. It throws with a message for a missing file, a bad
 * size, an unreadable image, an image over 100 million pixels or a failed PNG write.
 */
fun prepareStoreProfileImage(
    sourceFile: File,
    targetWidth: Int,
    targetHeight: Int,
    prefix: String
): File {
    require(sourceFile.isFile) { "Изображение не найдено" }
    require(targetWidth > 0 && targetHeight > 0) { "Некорректный размер изображения" }
    val source = ImageIO.read(sourceFile)
        ?: error("Выбранный файл не является корректным изображением")
    require(source.width.toLong() * source.height <= 100_000_000L) {
        "Изображение слишком большое"
    }
    // Centre-crop the source to the target aspect ratio.
    val targetRatio = targetWidth.toDouble() / targetHeight.toDouble()
    val sourceRatio = source.width.toDouble() / source.height.toDouble()
    val sourceX: Int
    val sourceY: Int
    val sourceWidth: Int
    val sourceHeight: Int
    // Example: 4000x3000 to 1600x600 (ratio about 2.67). The source is relatively narrower, so its
    // width of 4000 is kept, the height becomes 1500 and the crop starts at y 750.
    if (sourceRatio > targetRatio) {
        sourceHeight = source.height
        sourceWidth = (source.height * targetRatio).toInt().coerceIn(1, source.width)
        sourceX = (source.width - sourceWidth) / 2
        sourceY = 0
    } else {
        sourceWidth = source.width
        sourceHeight = (source.width / targetRatio).toInt().coerceIn(1, source.height)
        sourceX = 0
        sourceY = (source.height - sourceHeight) / 2
    }
    val rendered = BufferedImage(
        targetWidth,
        targetHeight,
        BufferedImage.TYPE_INT_ARGB
    )
    rendered.createGraphics().also { graphics ->
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC
            )
            graphics.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY
            )
            graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            graphics.drawImage(
                source,
                0,
                0,
                targetWidth,
                targetHeight,
                sourceX,
                sourceY,
                sourceX + sourceWidth,
                sourceY + sourceHeight,
                null
            )
        } finally {
            graphics.dispose()
            source.flush()
        }
    }
    // The WebP file is used only when writing succeeded and produced bytes; otherwise it is
    // deleted and PNG is used.
    val webpTarget = Files.createTempFile("drabenor-$prefix-", ".webp").toFile()
    val hasWebpWriter = runCatching { ImageIO.write(rendered, "webp", webpTarget) }
        .getOrDefault(false)
    if (hasWebpWriter && webpTarget.length() > 0L) {
        rendered.flush()
        webpTarget.deleteOnExit()
        return webpTarget
    }
    webpTarget.delete()

    val pngTarget = Files.createTempFile("drabenor-$prefix-", ".png").toFile()
    if (!ImageIO.write(rendered, "png", pngTarget)) {
        rendered.flush()
        pngTarget.delete()
        error("Не удалось подготовить изображение магазина")
    }
    rendered.flush()
    pngTarget.deleteOnExit()
    return pngTarget
}

/* ============================ БИЗНЕС-ТАРИФ ============================ */
fun showBusinessTariffDialog(parent: Component, controller: DesktopController) {
    showTariffsDialog(parent, controller, true)
}

/* ============================ ОПЛАТА ЗАКАЗА МАГАЗИНА ============================ */
private fun showStoreOrderPayment(parent: Component, controller: DesktopController,
                       order: JSONObject, onDone: () -> Unit) {
    // Payment dialog for a new order. The online payment button appears only when the order allows
    // it, and its label depends on whether that provider was already started.
    val d = secondaryDialog(parent, "Оплата заказа №${order.optInt("id")}", 590, 500)
    val status = label("ПалКонт не получает и не хранит реквизиты карты.", 11, PalColors.MUTED)
    val buttons = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
        if (order.optBoolean("canPayWithYooKassa")) {
            val label = if (order.optString("paymentProvider") == "yookassa") "Продолжить в ЮKassa" else "Оплатить через ЮKassa"
            add(primaryButton(label) {
                payStoreOrderWithYooKassa(d.dialog, controller, order.optInt("id")) {
                    d.dispose(); onDone()
                }
            }.apply { maximumSize = Dimension(Int.MAX_VALUE, 43) })
        }
    }
    d.body.apply {
        add(label(
            order.optString("number", "Заказ №${order.optInt("id")}"),
            20,
            PalColors.INK,
            true
        )); add(vGap(7))
        add(label("К оплате: ${formatMoney(order.optDouble("total"),
            order.optString("currency", "RUB"))}", 15, PalColors.DEEP_BLUE, true))
        add(vGap(12))
        add(wrapText("ЮKassa открывается отдельно по HTTPS; реквизиты не проходят через клиент ПалКонт.", 12,
            PalColors.MUTED, 4)); add(vGap(12))
        add(status); add(Box.createVerticalGlue()); add(buttons)
    }
    d.open()
}

/**
 * Wallet payment only shows an unavailable message.
 */
private fun payStoreOrderWithWallet(parent: Component, controller: DesktopController,
                                 orderId: Int, onDone: () -> Unit) {
    UiDialogs.showMessageDialog(
        parent,
        "Кошелёк пока недоступен: пополнение, переводы и оплата не выполняются.",
        "Кошелёк ПалКонт",
        JOptionPane.INFORMATION_MESSAGE
    )
}

/**
 * The idempotency key is fixed per order, so repeated attempts for one order share it.
 */
private fun payStoreOrderWithYooKassa(parent: Component, controller: DesktopController,
                                   orderId: Int, onDone: () -> Unit) {
    controller.arkObject(
        "/api/v1/stores/orders/$orderId/pay-yookassa",
        "POST",
        JSONObject().put("idempotencyKey", "yookassa:order:$orderId")
    ) { payment, error -> yooKassaPaymentResult(parent, orderId, onDone, payment, error) }
}

/**
 * Accepts only https URIs whose host is one of the two provider domains or a subdomain of one;
 * anything else, or a string that does not parse, gives null.
 */
private fun secureYooKassaUri(value: String): URI? = runCatching { URI(value.trim()) }.getOrNull()?.takeIf {
    val host = it.host?.lowercase().orEmpty()
    it.scheme.equals("https", true) && (host == "yookassa.ru" || host.endsWith(".yookassa.ru") || host == "yoomoney.ru" || host.endsWith(".yoomoney.ru"))
}

/**
 * Only image and video assets can carry overlays; a product without any gets a notice instead of
 * the editor.
 */
private fun showProductTextOverlayEditor(
    parent: Component,
    controller: DesktopController,
    store: JSONObject,
    product: JSONObject,
    onDone: () -> Unit
) {
    val sourceAssets = product.optJSONArray("assets") ?: JSONArray()
    val assets = (0 until sourceAssets.length()).mapNotNull(sourceAssets::optJSONObject)
        .filter { it.optString("kind") in setOf("image", "video") }
    if (assets.isEmpty()) {
        UiDialogs.showMessageDialog(
            parent,
            "У товара нет изображения или видео для надписи",
            "Надписи",
            JOptionPane.INFORMATION_MESSAGE
        )
        return
    }
    showCardTextOverlayEditor(
        parent,
        "Надписи на карточке товара",
        assets,
        product.optJSONArray("textOverlays") ?: JSONArray(),
        "Сохранить на карточке",
        onDone
    ) { selected, values, done ->
        saveProductTextOverlays(controller, store, product, selected, values, done)
    }
}
