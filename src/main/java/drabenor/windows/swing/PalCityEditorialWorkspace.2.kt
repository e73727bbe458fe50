package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import org.json.JSONObject
import drabenor.windows.state.DesktopController

internal class PalCityEditorialWorkspace(private val controller: DesktopController) {
    private val cards = CardLayout()
    private val root = JPanel(cards)
    private val workspaceCard = JPanel(BorderLayout())
    private val content = JPanel()
    private val contentScroll = JScrollPane(
        content,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
    )
    private val viewTitle = JLabel("Сегодня")
    private val viewSubtitle = JLabel()
    private val status = JLabel("Подключено к newsroom.example")
    private val globalQuery = JTextField("")
    private val globalAction = palIconButton("Искать", Glyph.GLOBE)
    private val createButton = accentButton("Создать", Glyph.PLUS)
    /**
     * A linked map keeps the buttons in EditorialView declaration order, with one button per view.
     */
    private val navButtons = linkedMapOf<EditorialView, JButton>()
    private var actor: JSONObject? = null

    private fun fieldGroup(title: String, field: JTextField): JPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        add(label(title, 11, PalColors.MUTED, bold = true))
        add(vGap(5))
        field.alignmentX = Component.LEFT_ALIGNMENT
        // An unbounded width with a fixed height lets BoxLayout stretch the field across the panel
        // but never make it taller than 42 px.
        field.maximumSize = Dimension(Int.MAX_VALUE, 42)
        field.font = palFont(13)
        field.putClientProperty(
            "FlatLaf.style",
            "arc: 18; margin: 6,10,6,10"
        )
        add(field)
    }

    /**
     * The header sits above the scrollable content area, and the sidebar sits to their left.
     */
    private fun buildWorkspace(): JPanel {
        workspaceCard.background = PalColors.BACKGROUND
        workspaceCard.add(buildSidebar(), BorderLayout.WEST)
        val right = JPanel(BorderLayout()).apply {
            background = PalColors.BACKGROUND
            add(buildHeader(), BorderLayout.NORTH)
            content.background = PalColors.BACKGROUND
            content.layout = BoxLayout(content, BoxLayout.Y_AXIS)
            content.border = BorderFactory.createEmptyBorder(20, 24, 30, 24)
            contentScroll.border = null
            contentScroll.viewport.background = PalColors.BACKGROUND
            // This replaces the AS_NEEDED horizontal policy given to the constructor.
            contentScroll.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            // Each scroll-arrow or wheel step moves the content 22 px.
            contentScroll.verticalScrollBar.unitIncrement = 22
            add(contentScroll, BorderLayout.CENTER)
        }
        workspaceCard.add(right, BorderLayout.CENTER)
        return workspaceCard
    }

    private fun buildSidebar(): JPanel {
        val sidebar = JPanel(BorderLayout()).apply {
            background = Color(0x0D2D54)
            // BorderLayout.WEST uses only the preferred width (246) and stretches the height, so
            // the 100 has no effect.
            preferredSize = Dimension(246, 100)
            border = BorderFactory.createEmptyBorder(22, 16, 18, 16)
        }
        val top = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(JLabel(loadFullBrandLogo(174)).apply { alignmentX = Component.LEFT_ALIGNMENT })
            add(vGap(8))
            add(label("РЕДАКЦИЯ ПАЛСИТИ", 10, Color(0x9FC2E9), bold = true))
            add(vGap(24))
            // Every view gets a button, so adding an EditorialView entry also adds it to the
            // sidebar.
            EditorialView.entries.forEach { view ->
                val button = editorialNavButton(view)
                navButtons[view] = button
                add(button)
                add(vGap(4))
            }
        }
        sidebar.add(top, BorderLayout.NORTH)
        val bottom = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(JSeparator().apply {
                foreground = Color(0x315378)
                // Keeps the separator one pixel high under BoxLayout while it spans the full
                // width.
                maximumSize = Dimension(Int.MAX_VALUE, 1)
            })
            add(vGap(13))
            // Both actor labels start empty. No field holds them, so their names are the only
            // handle left to reach them later.
            add(label("", 13, Color.WHITE, bold = true).apply { name = "actor-name" })
            add(vGap(3))
            add(label("", 10, Color(0xAFC9E5)).apply { name = "actor-role" })
            add(vGap(12))
            add(flatButton(
                "Выйти из редакции",
                LineIcon(Glyph.LOGOUT, Color(0xBFD5ED), 17)
            ) {
                // Returns to the login screen only through the controller's callback, once logout
                // has been handed off.
                controller.logoutPalCity { showLogin() }
            }.apply {
                foreground = Color(0xD6E7F8)
                font = palFont(11, bold = true)
            })
        }
        sidebar.add(bottom, BorderLayout.SOUTH)
        return sidebar
    }

    private fun editorialNavButton(view: EditorialView): JButton =
        JButton(view.title, LineIcon(view.glyph, Color(0xB9D0E9), 19)).apply {
            horizontalAlignment = SwingConstants.LEFT
            iconTextGap = 12
            font = palFont(12, bold = true)
            foreground = Color(0xDCEBFA)
            isContentAreaFilled = true
            background = Color(0x0D2D54)
            isBorderPainted = false
            isFocusPainted = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // This lets the button fill the sidebar width while its height stays at 42 px.
            maximumSize = Dimension(Int.MAX_VALUE, 42)
            preferredSize = Dimension(212, 42)
            putClientProperty(
                "FlatLaf.style",
                "arc: 14; borderWidth: 0; focusWidth: 0; innerFocusWidth: 0; hoverBackground: #173F6D"
            )
            addActionListener { switchView(view) }
        }

    private fun buildHeader(): JPanel = JPanel(BorderLayout(18, 0)).apply {
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
            BorderFactory.createEmptyBorder(15, 24, 15, 24)
        )
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            viewTitle.font = palFont(21, bold = true)
            viewTitle.foreground = PalColors.DEEP_BLUE
            add(viewTitle)
            add(vGap(3))
            viewSubtitle.font = palFont(11)
            viewSubtitle.foreground = PalColors.MUTED
            add(viewSubtitle)
        }, BorderLayout.WEST)
        add(JPanel(BorderLayout(7, 0)).apply {
            isOpaque = false
            globalQuery.preferredSize = Dimension(300, 40)
            globalQuery.font = palFont(12)
            globalQuery.putClientProperty(
                "JTextField.leadingIcon",
                LineIcon(Glyph.SEARCH, PalColors.MUTED, 17)
            )
            globalQuery.putClientProperty(
                "FlatLaf.style",
                "arc: 18; margin: 5,9,5,9"
            )
            // Binds Enter in the search field to the context search, so Enter runs
            // handleContextSearch instead of the field's default action.
            globalQuery.inputMap.put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "context-search"
            )
            globalQuery.actionMap.put("context-search", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent) {
                    handleContextSearch()
                }
            })
            add(globalQuery, BorderLayout.CENTER)
            globalAction.preferredSize = Dimension(76, 40)
            add(globalAction, BorderLayout.EAST)
        }, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            isOpaque = false
            createButton.preferredSize = Dimension(148, 40)
            add(createButton)
            add(flatButton(
                icon = LineIcon(Glyph.REFRESH, PalColors.BLUE, 20)
            ) { loadCurrentView() }.apply {
                preferredSize = Dimension(40, 40)
                toolTipText = "Обновить"
            })
        }, BorderLayout.EAST)
        status.font = palFont(10, bold = true)
        status.foreground = PalColors.MUTED
        status.border = BorderFactory.createEmptyBorder(7, 0, 0, 0)
        add(status, BorderLayout.SOUTH)
    }

    /**
     * Shows the password card when the actor must change the password, and returns before the
     * actor labels or any view are set. A session without an "actor" object becomes an empty
     * object, so it counts as a non-admin.
     */
    private fun applySession(session: JSONObject) {
        actor = session.optJSONObject("actor") ?: JSONObject()
        if (actor?.optBoolean("mustChangePassword") == true) {
            cards.show(root, "password")
            return
        }
        updateActorLabels()
        cards.show(root, "workspace")
        // Only the role "admin" opens on TODAY. Every other role, including a missing one, opens
        // on ACTIVITY.
        switchView(if (actor?.optString("role") == "admin") EditorialView.TODAY else EditorialView.ACTIVITY)
    }

}
