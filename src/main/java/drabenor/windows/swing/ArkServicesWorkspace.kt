package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

import org.json.JSONObject
import drabenor.windows.state.DesktopController

internal class ArkServicesWorkspace(
    private val controller: DesktopController,
    initialPage: ArkWorkspacePage,
    private val onClose: () -> Unit,
    private val embedded: Boolean = false,
) : JPanel(BorderLayout()), AutoCloseable {
    private companion object {
        /**
         * Times use the system zone, so the status reads like "Обновлено 14:05:09" in local time.
         */
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    }

    private val sidebar = JPanel()
    private val headerTitle = label("", 24, PalColors.INK, true)
    private val headerSubtitle = label("", 12, PalColors.MUTED)
    private val status = label("", 12, PalColors.BLUE, true)
    private val content = JPanel()
    private val navigation = linkedMapOf<ArkWorkspacePage, JButton>()

    private var page = initialPage
    private var generation = 0L
    private var mailFolder = "inbox"
    private var liveFeed = "mine"
    private val storeCart = LinkedHashMap<Int, ArkCartLine>()
    /**
     * Events may arrive off the Swing thread, so handling is posted to the event thread, where the
     * page and the panel are read and changed.
     */
    private val arkEventWatch: AutoCloseable = controller.observeArkEvents { event ->
        SwingUtilities.invokeLater { handleArkEvent(event) }
    }
    private var active = true
    init {
        background = PalColors.BACKGROUND
        // In embedded mode there is no sidebar, and the header's own back button takes its place.
        if (!embedded) {
            add(buildSidebar(), BorderLayout.WEST)
        }
        add(buildMain(), BorderLayout.CENTER)
        select(initialPage)
    }

    /**
     * Events only trigger a refresh when the page on screen shows that data; everything else, and
     * every event while inactive, is ignored.
     */
    private fun handleArkEvent(event: JSONObject) {
        if (!active) return
        when (event.optString("type")) {
            "conversation.changed" -> {
                if (page == ArkWorkspacePage.CHANNELS && event.optString("reason") == "post_proposal") refresh()
            }
            "moderation.notice" -> if (page == ArkWorkspacePage.MODERATION) refresh()
            "mail.received" -> if (page == ArkWorkspacePage.MAIL && mailFolder == "inbox") refresh()
        }
    }

    fun select(value: ArkWorkspacePage) {
        page = value
        navigation.forEach { (candidate, button) -> styleNavigation(button, candidate == value) }
        headerTitle.text = value.title
        headerSubtitle.text = value.subtitle
        refresh()
    }

    /**
     * Active must be set before select, because replaceContent drops every result while the
     * workspace is inactive.
     */
    fun activate(value: ArkWorkspacePage) {
        active = true
        select(value)
    }

    /**
     * Bumping the generation here also voids any load still in flight, and the early return keeps
     * a second call from closing the audio room again.
     */
    fun deactivate() {
        if (!active) return
        active = false
        generation += 1
        closeNativeLiveAudioRoom()
    }
    private fun closeWorkspace() { onClose() }

    /**
     * The workspace is deactivated before the event subscription is closed, so pending loads are
     * voided first.
     */
    override fun close() {
        deactivate()
        arkEventWatch.close()
    }

    private fun buildSidebar(): JPanel {
        sidebar.background = Color(11, 43, 90)
        sidebar.preferredSize = Dimension(252, 100)
        sidebar.layout = BoxLayout(sidebar, BoxLayout.Y_AXIS)
        sidebar.border = BorderFactory.createEmptyBorder(24, 18, 22, 18)
        sidebar.add(JLabel(loadFullBrandLogo(166)).apply { alignmentX = Component.LEFT_ALIGNMENT })
        sidebar.add(vGap(12))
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
        sidebar.add(Box.createVerticalGlue())
        sidebar.add(label("Windows 0.3.128", 11, Color(183, 210, 239)))
        sidebar.add(vGap(4))
        sidebar.add(label("Ваше пространство", 12, Color(127, 224, 160), true))
        return sidebar
    }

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
        if (embedded) {
            actions.add(outlinedButton("Назад") { closeWorkspace() }.apply { preferredSize = Dimension(92, 38) })
        }
        actions.add(status)
        actions.add(outlinedButton("Обновить") { refresh() }.apply { preferredSize = Dimension(110, 38) })
        top.add(actions, BorderLayout.EAST)
        panel.add(top, BorderLayout.NORTH)

        content.isOpaque = false
        content.layout = BoxLayout(content, BoxLayout.Y_AXIS)
        content.border = BorderFactory.createEmptyBorder(23, 27, 34, 27)
        panel.add(JScrollPane(content).apply {
            border = null
            viewport.background = PalColors.BACKGROUND
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 20
        }, BorderLayout.CENTER)
        return panel
    }

    /**
     * Unselected buttons take the sidebar colour, so the sidebar background must be set before
     * this runs; select runs only from init, after the sidebar is built.
     */
    private fun styleNavigation(button: JButton, selected: Boolean) {
        button.isContentAreaFilled = selected
        button.isOpaque = selected
        button.background = if (selected) Color(22, 112, 200) else sidebar.background
        button.foreground = Color.WHITE
    }

    /**
     * Each refresh bumps the generation and hands its own number to the loader, so only the newest
     * load may fill the panel; earlier loads that finish late are discarded by replaceContent.
     */
    private fun refresh() {
        generation += 1
        val currentGeneration = generation
        status.foreground = PalColors.BLUE
        status.text = "Загрузка…"
        // The loading card replaces the old content at once, so a stale page is never shown while
        // the new one loads.
        content.removeAll()
        content.add(loadingCard())
        content.revalidate()
        content.repaint()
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

    private fun replaceContent(currentGeneration: Long, block: JPanel.() -> Unit) {
        // Results of a superseded load or of an inactive workspace are dropped.
        if (currentGeneration != generation || !active) return
        content.removeAll()
        content.block()
        // A trailing gap keeps the last card off the bottom edge of the scroll view.
        content.add(vGap(20))
        content.revalidate()
        content.repaint()
        status.text = "Обновлено ${CLOCK.format(Instant.now())}"
        status.foreground = PalColors.GREEN
    }

}
