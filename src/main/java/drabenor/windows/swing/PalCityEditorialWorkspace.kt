/*
 * Builds a modeless Swing dialog in which editorial staff sign in and then work with a remote
 * editorial service, with every backend request going through DesktopController callbacks. A
 * CardLayout switches between four cards: loading, login, forced password change and the
 * workspace. applySession decides which card follows a session restore or a login. In the
 * workspace a sidebar picks an EditorialView, switchView adjusts the header, and loadCurrentView
 * dispatches to a per-view loader whose callback renders cards into one shared scrolling panel
 * through replaceContent. Each loader that fetches data captures the current loadGeneration value,
 * and its callback does nothing once a newer load has bumped that counter, so only the latest
 * request paints the content.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.text.Charsets
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.localization.uiText
import drabenor.windows.state.DesktopController
import org.json.JSONArray
import org.json.JSONObject


/**
 * Holds one editorial dialog. parent only locates the owner window, controller performs the
 * backend calls, and onClosed runs from the dialog's windowClosed event after it has been
 * disposed.
 */
internal class PalCityEditorialWorkspace(
    parent: Component,
    private val controller: DesktopController,
    private val onClosed: () -> Unit,
) {
    /**
     * Window ancestor of parent. It owns the dialog and is the reference point for centring it in
     * init. getWindowAncestor returns null when parent is not inside a window, and then the dialog
     * has no owner and is centred on the screen.
     */
    private val owner = SwingUtilities.getWindowAncestor(parent)
    /**
     * Modeless, so the main application window stays usable while the workspace is open.
     */
    private val dialog = JDialog(
        owner,
        "Редакция ПалСити",
        Dialog.ModalityType.MODELESS,
    )
    /**
     * The four card names registered in init (loading, login, password, workspace) are the only
     * names passed to cards.show. CardLayout ignores a name it does not know, so a misspelt name
     * would leave the current card in place.
     */
    private val cards = CardLayout()
    private val root = JPanel(cards).also { container ->
        container.background = PalColors.BACKGROUND
    }
    /**
     * Shown first by open() while the saved session is being restored.
     */
    private val loadingCard = editorialCenteredCard(
        "Подключаю редакцию",
        "Проверяю защищённую редакционную сессию…",
    )
    /**
     * Shared by open(), the login form and showLogin, so every route back to the login card writes
     * its reason into this one label. A single space instead of empty text keeps the label's line
     * height, so the form does not shift when a message appears.
     */
    private val loginError = label(" ", 11, PalColors.DANGER)
    /**
     * Kept as a field because updateActorLabels searches it by component name for the actor labels
     * built in buildSidebar.
     */
    private val workspaceCard = JPanel(BorderLayout())
    /**
     * The one panel every view renders into. replaceContent empties and refills it, so a view's
     * widgets live only until the next render.
     */
    private val content = JPanel()
    private val contentScroll = JScrollPane(content)
    private val viewTitle = JLabel()
    private val viewSubtitle = JLabel()
    /**
     * Single status line under the header. setBusy, setReady and showWorkspaceError recolour it
     * muted, green or red.
     */
    private val status = JLabel(" ")
    /**
     * Header search field shared by the materials, channels, sources and monitoring views.
     * switchView clears it and swaps its placeholder, and the loaders read its trimmed text when
     * they send a request.
     */
    private val globalQuery = JTextField()
    private val globalAction = primaryButton("Найти") {
        handleContextSearch()
    }
    /**
     * Visible only in the views listed in switchView. It always opens an empty material editor
     * with no preset channel.
     */
    private val createButton = primaryButton("Новый материал") {
        openMaterialEditor()
    }
    /**
     * A LinkedHashMap keeps the buttons in EditorialView.entries order, as buildSidebar fills it.
     * switchView walks it to highlight the active view.
     */
    private val navButtons = LinkedHashMap<EditorialView, JButton>()
    /**
     * Actor object of the current session, set by applySession and cleared by showLogin. Role
     * checks against "admin" on it decide the admin-only buttons, so null or a missing role gives
     * editor behaviour.
     */
    private var actor: JSONObject? = null
    /**
     * The view the loaders render and the search that handleContextSearch runs. Only switchView
     * changes it.
     */
    private var currentView = EditorialView.TODAY
    /**
     * Monotonic counter. Each load increments it and passes the new value along, and a callback
     * whose captured value differs from the field knows a later load has started and drops its
     * result. For example, a slow materials load tagged 4 is ignored once a refresh tags the next
     * load 5.
     */
    private var loadGeneration = 0L
    /**
     * Last automation settings received by the dashboard load. It is null before that and after a
     * failed fetch.
     */
    private var automationSettings: JSONObject? = null
    /**
     * Results of the planning loads. renderPlanning reads the plans and tasks, and
     * createTaskDialog takes its assignee list from cachedTeam, so that list holds no editors
     * until the planning view has loaded.
     */
    private var cachedPlans = JSONArray()
    private var cachedTasks = JSONArray()
    private var cachedTeam = JSONArray()
    /** Status code the materials list is filtered by; blank shows every status. */
    private var materialFilter = ""
    /** Labels of the materials status filter with the status code each one selects. */
    private val materialStatuses = listOf(
        "Все статусы" to "",
        "Черновики" to "draft",
        "На проверке" to "review",
        "На доработке" to "returned",
        "Утверждённые" to "approved",
        "Запланированные" to "scheduled",
        "Опубликованные" to "published",
    )

    /**
     * Sizes the dialog to the usable screen area. On a 1280×800 work area the minimum becomes
     * 1040×680 and the size 1280×800, so the window never opens larger than the screen.
     */
    init {
        val workArea = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .maximumWindowBounds
        // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, which is what triggers
        // onClosed below.
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        dialog.minimumSize = Dimension(
            minOf(1040, workArea.width),
            minOf(680, workArea.height),
        )
        dialog.size = Dimension(
            minOf(1420, workArea.width),
            minOf(900, workArea.height),
        )
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent?) {
                onClosed()
            }
        })
        // The cards are added once; all later navigation only switches between them by name.
        root.add(loadingCard, "loading")
        root.add(buildLoginCard(), "login")
        root.add(buildPasswordCard(), "password")
        root.add(buildWorkspace(), "workspace")
        dialog.contentPane = root
        dialog.setLocationRelativeTo(owner)
    }

    /**
     * Shows the loading card and the dialog before asking the controller to restore the saved
     * session, so the user sees progress during the call. A restored actor goes through
     * applySession; otherwise the login card opens with a reason. The password card also calls
     * open() after a successful change, which restarts this same flow.
     */
    fun open() {
        cards.show(root, "loading")
        dialog.isVisible = true
        controller.restorePalCitySession { restoredActor, error ->
            if (restoredActor != null) {
                applySession(restoredActor)
            } else {
                cards.show(root, "login")
                // A null error means no saved session: the form opens without a message.
                val message = error ?: "Нужен вход редактора ПалСити"
                // The error text is matched by substring, and the first matching code wins in the
                // order written. An error containing "session_required", for instance, gives the
                // ended-session text, and one matching no known code gives the generic connection
                // message.
                loginError.text = when {
                    error == null -> " "
                    message.contains("password_reset_required") ->
                        "Завершите обновление временного пароля"
                    message.contains("session_revoked") ||
                        message.contains("session_required") ->
                        "Редакционная сессия завершилась. Войдите снова."
                    message.contains("forbidden_pal_city_role") ->
                        "Учётная запись не относится к редакционному составу ПалСити"
                    else -> "Не удалось подключить редакцию. Проверьте подключение и данные входа."
                }
            }
        }
    }

    /**
     * Lets the top-level opener tell whether this dialog still exists; it returns false after
     * disposal.
     */
    fun isDisplayable(): Boolean = dialog.isDisplayable

    /**
     * Re-shows the dialog in case it was hidden, then raises it and asks for focus.
     */
    fun bringToFront() {
        dialog.isVisible = true
        dialog.toFront()
        dialog.requestFocus()
    }

    /**
     * Builds the sign-in form. The login must be at least 3 characters after trimming and the
     * password must not be blank, both checked before any request: " ab " trims to "ab" and is
     * rejected locally. Valid input shows a progress text and hands the fields to submitLogin.
     */
    private fun buildLoginCard(): JPanel {
        val login = JTextField()
        val password = JPasswordField()
        val submit = primaryButton("Войти в редакцию") {
            if (login.text.trim().length < 3 ||
                password.password.concatToString().isBlank()
            ) {
                loginError.text = "Введите отдельный логин и пароль редакции ПалСити"
                return@primaryButton
            }
            loginError.text = "Подключаю…"
            submitLogin(login, password, loginError)
        }
        // Enter in the password field is bound to a click on the submit button, so signing in from
        // the keyboard runs the same validation.
        password.inputMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            "login",
        )
        password.actionMap.put("login", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent?) {
                submit.doClick()
            }
        })
        val panel = loginShell(
            "Редакция ПалСити",
            "Рабочее пространство редакторов и администраторов сети каналов ПалСити.",
        )
        // FlatLaf client property for a hint shown while the field is empty.
        login.putClientProperty("JTextField.placeholderText", "editor.name")
        panel.add(fieldGroup("Редакционный логин", login))
        panel.add(vGap(13))
        panel.add(fieldGroup("Пароль", password))
        panel.add(vGap(10))
        panel.add(loginError)
        panel.add(vGap(12))
        // An unbounded width with a 44-pixel cap lets the vertical BoxLayout stretch the button
        // across the form without making it taller.
        submit.maximumSize = Dimension(Int.MAX_VALUE, 44)
        panel.add(submit)
        panel.add(vGap(15))
        panel.add(
            wrapText(
                "Редакционная учётная запись отделена от обычного аккаунта ПалКонт. Доступ выдаёт владелец проекта.",
                11,
                PalColors.MUTED,
                3,
            ),
        )
        return JPanel(GridBagLikeLayout()).apply {
            background = PalColors.BACKGROUND
            add(panel)
        }
    }

    /**
     * Sends the trimmed login and the password as typed. On success the session goes to
     * applySession; otherwise the server message is matched by substring to a user-facing text,
     * with a generic unavailability text when the message is null or unknown.
     */
    private fun submitLogin(
        login: JTextField,
        password: JPasswordField,
        error: JLabel,
    ) {
        controller.loginPalCity(
            login.text.trim(),
            password.password.concatToString(),
        ) { session, message ->
            if (session != null) {
                applySession(session)
            } else {
                error.text = when {
                    message.orEmpty().contains("password_reset_required") ->
                        "Завершите обновление временного пароля"
                    message.orEmpty().contains("invalid_pal_city_credentials") ->
                        "Неверный логин или пароль"
                    message.orEmpty().contains("forbidden_pal_city_role") ->
                        "Нет активной роли редакции"
                    else -> "Редакция временно недоступна"
                }
            }
        }
    }

    /**
     * Builds the forced-change form shown when the actor must replace a temporary password. The
     * new password must be at least 12 characters long and equal in both fields before a request
     * is sent, so 11 characters, or 12 that differ from the repeat, only show the rule text.
     */
    private fun buildPasswordCard(): JPanel {
        val current = JPasswordField()
        val next = JPasswordField()
        val repeat = JPasswordField()
        val error = label(
            "Временный пароль необходимо заменить",
            11,
            PalColors.DANGER,
        )
        val submit = primaryButton("Сохранить новый пароль") {
            val currentPassword = current.password.concatToString()
            val nextPassword = next.password.concatToString()
            if (nextPassword.length < 12 ||
                nextPassword != repeat.password.concatToString()
            ) {
                error.text =
                    "Новый пароль должен содержать не менее 12 символов и совпадать в обоих полях"
                return@primaryButton
            }
            error.text = "Сохраняю…"
            // A null message from changePalCityPassword means success. The fields are cleared and
            // open() restores the session again, which reaches the workspace once
            // mustChangePassword is no longer set and lands on this card again if it still is.
            controller.changePalCityPassword(
                currentPassword,
                nextPassword,
            ) { message ->
                if (message == null) {
                    current.text = ""
                    next.text = ""
                    repeat.text = ""
                    open()
                } else {
                    // Any error other than a policy failure is shown as an expired temporary
                    // password.
                    error.text = if (message.contains("password_policy_failed")) {
                        "Пароль не соответствует требованиям"
                    } else {
                        "Временный пароль устарел. Войдите снова."
                    }
                }
            }
        }
        val panel = loginShell(
            "Обновление пароля",
            "Первый вход завершается только после замены временного пароля.",
        )
        panel.add(fieldGroup("Текущий пароль", current))
        panel.add(vGap(11))
        panel.add(fieldGroup("Новый пароль", next))
        panel.add(vGap(11))
        panel.add(fieldGroup("Повторите новый пароль", repeat))
        panel.add(vGap(10))
        panel.add(error)
        panel.add(vGap(12))
        submit.maximumSize = Dimension(Int.MAX_VALUE, 44)
        panel.add(submit)
        return JPanel(GridBagLikeLayout()).apply {
            background = PalColors.BACKGROUND
            add(panel)
        }
    }

    /**
     * Common frame for the login and password cards: logo, title and description stacked
     * vertically, with the callers appending their fields. Setting the maximum size equal to the
     * preferred size stops a parent layout from stretching the shell beyond 470×520.
     */
    private fun loginShell(title: String, description: String): JPanel {
        val panel = JPanel()
        panel.background = PalColors.SURFACE
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 24),
            BorderFactory.createEmptyBorder(30, 34, 30, 34),
        )
        panel.preferredSize = Dimension(470, 520)
        panel.maximumSize = panel.preferredSize
        val logo = JLabel(loadFullBrandLogo(190))
        logo.alignmentX = Component.LEFT_ALIGNMENT
        panel.add(logo)
        panel.add(vGap(25))
        panel.add(label(title, 25, PalColors.DEEP_BLUE, true))
        panel.add(vGap(7))
        panel.add(wrapText(description, 12, PalColors.MUTED, 3))
        panel.add(vGap(22))
        return panel
    }

    /**
     * Stacks a caption above a text field. The field takes the full width but at most 42 pixels of
     * height, so the vertical BoxLayout does not stretch it.
     */
    private fun fieldGroup(title: String, field: JTextField): JPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        add(label(title, 11, PalColors.MUTED, bold = true))
        add(vGap(5))
        field.alignmentX = Component.LEFT_ALIGNMENT
        field.maximumSize = Dimension(Int.MAX_VALUE, 42)
        field.font = palFont(13)
        field.putClientProperty(
            "FlatLaf.style",
            "arc: 18; margin: 6,10,6,10"
        )
        add(field)
    }

    /**
     * Assembles the workspace card: the sidebar on the west, and on the right the header on top
     * with the content panel inside a scroll pane that never scrolls horizontally.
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
            contentScroll.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            // Each scroll unit moves the content by 22 pixels.
            contentScroll.verticalScrollBar.unitIncrement = 22
            add(contentScroll, BorderLayout.CENTER)
        }
        workspaceCard.add(right, BorderLayout.CENTER)
        return workspaceCard
    }

    /**
     * Builds the navigation column: one button per EditorialView entry in declaration order, and
     * at the bottom the actor labels and the logout button. The actor labels get component names
     * so that updateActorLabels can find them later.
     */
    private fun buildSidebar(): JPanel {
        val sidebar = JPanel(BorderLayout()).apply {
            background = Color(0x0D2D54)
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
                maximumSize = Dimension(Int.MAX_VALUE, 1)
            })
            add(vGap(13))
            // Stays empty until updateActorLabels fills it from the session.
            add(label("", 13, Color.WHITE, bold = true).apply { name = "actor-name" })
            add(vGap(3))
            add(label("", 10, Color(0xAFC9E5)).apply { name = "actor-role" })
            add(vGap(12))
            add(flatButton(
                "Выйти из редакции",
                LineIcon(Glyph.LOGOUT, Color(0xBFD5ED), 17)
            ) {
                // Once the controller finishes logging out, showLogin clears actor and returns to
                // the login card without a message.
                controller.logoutPalCity { showLogin() }
            }.apply {
                foreground = Color(0xD6E7F8)
                font = palFont(11, bold = true)
            })
        }
        sidebar.add(bottom, BorderLayout.SOUTH)
        return sidebar
    }

    /**
     * Nav button styled for the dark sidebar. Clicking it only calls switchView, which restyles
     * all the buttons.
     */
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
            maximumSize = Dimension(Int.MAX_VALUE, 42)
            preferredSize = Dimension(212, 42)
            putClientProperty(
                "FlatLaf.style",
                "arc: 14; borderWidth: 0; focusWidth: 0; innerFocusWidth: 0; hoverBackground: #173F6D"
            )
            addActionListener { switchView(view) }
        }

    /**
     * Header with the view title on the left, the context search in the middle, the create and
     * refresh buttons on the right, and the status line underneath.
     */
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
            // Enter in the search field runs the same context search as the Find button.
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
            // Refresh reloads the current view under a new generation.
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
     * Takes the session object from a restore or a login. A missing actor becomes an empty object,
     * so it counts as an editor. When mustChangePassword is set, only the password card is shown.
     * Otherwise the labels are filled and the starting view is Today for role "admin" and Activity
     * for everyone else.
     */
    private fun applySession(session: JSONObject) {
        actor = session.optJSONObject("actor") ?: JSONObject()
        if (actor?.optBoolean("mustChangePassword") == true) {
            cards.show(root, "password")
            return
        }
        updateActorLabels()
        cards.show(root, "workspace")
        switchView(if (actor?.optString("role") == "admin") EditorialView.TODAY else EditorialView.ACTIVITY)
    }

    /**
     * Shows displayName, or login when displayName is blank, and a role text where only "admin"
     * gets the administrator title.
     */
    private fun updateActorLabels() {
        val name = actor?.optString("displayName").orEmpty().ifBlank { actor?.optString("login").orEmpty() }
        val role = if (actor?.optString("role") == "admin") "Администратор ПалСити" else "Редактор"
        findByName(workspaceCard, "actor-name")?.text = name
        findByName(workspaceCard, "actor-role")?.text = role
    }

    /**
     * Drops the actor and shows the login card. The message, when one is given, appears in the
     * shared error label; otherwise the label holds a single space.
     */
    private fun showLogin(message: String? = null) {
        actor = null
        cards.show(root, "login")
        loginError.text = message ?: " "
    }

    /**
     * Records the view, updates the title and subtitle, and repaints every nav button so that only
     * the active one is highlighted. It then sets which header controls apply, clears the search
     * text and starts a load. Create is shown for Today, Materials and Channels, and the search
     * field with its button for Materials, Channels, Sources and Monitoring.
     */
    private fun switchView(view: EditorialView) {
        currentView = view
        viewTitle.text = view.title
        viewSubtitle.text = view.subtitle
        navButtons.forEach { (item, button) ->
            button.background = if (item == view) Color(0x1769D2) else Color(0x0D2D54)
            button.foreground = Color.WHITE
            button.icon = LineIcon(item.glyph, if (item == view) Color.WHITE else Color(0xB9D0E9), 19)
        }
        createButton.isVisible = view in setOf(EditorialView.TODAY, EditorialView.MATERIALS, EditorialView.CHANNELS)
        globalQuery.isVisible = view in setOf(EditorialView.MATERIALS, EditorialView.CHANNELS, EditorialView.SOURCES, EditorialView.MONITORING)
        globalAction.isVisible = globalQuery.isVisible
        // Clearing the text before loading means the new view's first load runs without a query.
        globalQuery.text = ""
        globalQuery.putClientProperty("JTextField.placeholderText", when (view) {
            EditorialView.MATERIALS -> "Поиск материалов"
            EditorialView.CHANNELS -> "Населённый пункт или регион"
            EditorialView.SOURCES -> "Источник или издатель"
            EditorialView.MONITORING -> "Тема мониторинга"
            else -> "Поиск"
        })
        loadCurrentView()
    }

    /**
     * Increments loadGeneration before dispatching, so any load still pending for the previous
     * view or an earlier refresh is dropped when it answers. Channels has nothing to fetch until a
     * query is typed and only renders the prompt.
     */
    private fun loadCurrentView() {
        val generation = ++loadGeneration
        setBusy("Обновляю данные…")
        when (currentView) {
            EditorialView.TODAY -> loadToday(generation)
            EditorialView.MATERIALS -> loadMaterials(generation)
            EditorialView.CHANNELS -> renderChannelSearchPrompt()
            EditorialView.SOURCES -> loadSources(generation)
            EditorialView.MONITORING -> loadMonitoring(generation)
            EditorialView.ACTIVITY -> loadActivity(generation)
            EditorialView.PLANS -> loadPlanning(generation)
            EditorialView.AUDIT -> loadAudit(generation)
        }
    }

    /**
     * Runs the search of the views that have one, each under a new generation. In the other views
     * the query field is hidden and this does nothing. Only searchChannels sets a busy status
     * here; the other loaders keep the previous status until they answer.
     */
    private fun handleContextSearch() {
        when (currentView) {
            EditorialView.MATERIALS -> loadMaterials(++loadGeneration)
            EditorialView.CHANNELS -> searchChannels(++loadGeneration)
            EditorialView.SOURCES -> loadSources(++loadGeneration)
            EditorialView.MONITORING -> loadMonitoring(++loadGeneration)
            else -> Unit
        }
    }

    private fun setBusy(message: String) {
        status.foreground = PalColors.MUTED
        status.text = message
    }

    private fun setReady(message: String = "Готово") {
        status.foreground = PalColors.GREEN
        status.text = message
    }

    /**
     * Shows the message in red. If it contains either of the two case-insensitive Russian
     * substrings about signing in or the session, the session is treated as lost and the login
     * card shows the same text.
     */
    private fun showWorkspaceError(message: String) {
        status.foreground = PalColors.DANGER
        status.text = message
        if (message.contains("вход в редакцию", ignoreCase = true) || message.contains("сессия", ignoreCase = true)) {
            showLogin(message)
        }
    }

    /**
     * Replaces everything in the content panel with the given components, in order. Each one is
     * left-aligned, because a vertical BoxLayout offsets children whose alignmentX values differ.
     * The trailing glue takes the spare height, so the components stay at the top.
     */
    private fun replaceContent(vararg components: Component) {
        content.removeAll()
        components.forEach { component ->
            (component as? javax.swing.JComponent)?.alignmentX = Component.LEFT_ALIGNMENT
            content.add(component)
        }
        content.add(Box.createVerticalGlue())
        content.revalidate(); content.repaint()
        // The scroll reset is queued with invokeLater, so it runs after the revalidation requested
        // above and the new content starts at its top.
        SwingUtilities.invokeLater { contentScroll.verticalScrollBar.value = 0 }
    }

    /**
     * Starts the Today chain. loadTodayResult, loadTodayAutomationResult and loadTodayPostsResult
     * each receive the generation captured here.
     */
    private fun loadToday(generation: Long) {
        // The dashboard, the automation settings and the recent posts are loaded in sequence; each
        // step drops the answer of a load that a newer one replaced.
        controller.palCityObject("/dashboard") { dashboard, error ->
            loadTodayResult(generation, dashboard, error)
        }
    }

    private fun renderToday(dashboard: JSONObject, automation: JSONObject?, posts: JSONArray) {
        val contentSummary = dashboard.optJSONObject("tasks") ?: JSONObject()
        val materialSummary = dashboard.optJSONObject("materials") ?: JSONObject()
        val metrics = JPanel(GridLayout(1, 4, 12, 0)).apply {
            isOpaque = false
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, 112)
            add(metricCard("К работе", contentSummary.optInt("todo") + contentSummary.optInt("in_progress"), PalColors.BLUE))
            add(metricCard("На проверке", materialSummary.optInt("review"), Color(0xD17A00)))
            add(metricCard("Запланировано", materialSummary.optInt("scheduled"), Color(0x6B46D8)))
            add(metricCard("Опубликовано", materialSummary.optInt("published"), PalColors.GREEN))
        }

        val automationPanel = editorialSection("Автоматическая редакция", "Правовой фильтр всегда работает fail-closed")
        // When the automation settings failed to load, emergency reads as false and the thresholds
        // fall back to the defaults written here: 70, 65 and a 7–22 window.
        val emergency = automation?.optBoolean("emergencyStop") == true
        automationPanel.add(editorialStatusLine(
            if (emergency) "Выпуск экстренно остановлен" else "Режим: ${editorialLabel(automation?.optString("mode"))}",
            if (emergency) PalColors.DANGER else PalColors.GREEN
        ))
        automationPanel.add(vGap(8))
        automationPanel.add(label(
            "Источники от ${automation?.optInt("minSourceTrust", 70) ?: 70}/100 · новости от ${automation?.optInt("minItemScore", 65) ?: 65}/100 · окно ${automation?.optInt("publicationStartHour", 7) ?: 7}:00–${automation?.optInt("publicationEndHour", 22) ?: 22}:00",
            size = 11, color = PalColors.MUTED
        ))
        // The emergency toggle appears only for admins, and only when settings were loaded,
        // because toggleEmergencyStop sends back a modified copy of them.
        if (actor?.optString("role") == "admin" && automation != null) {
            automationPanel.add(vGap(12))
            val emergencyButton = outlinedButton(
                if (emergency) "Снять экстренную остановку" else "Экстренно остановить выпуск"
            ) { toggleEmergencyStop(automation, !emergency) }
            emergencyButton.maximumSize = java.awt.Dimension(260, 38)
            automationPanel.add(emergencyButton)
        }

        // Tasks shown here are compact: they have no status actions, and their briefs are cut to
        // 110 characters.
        val dueTasks = dashboard.optJSONArray("dueTasks") ?: JSONArray()
        val dueSection = editorialSection("Ближайшие задания", "Приоритетная очередь редакции")
        if (dueTasks.length() == 0) dueSection.add(emptyInline("Активных заданий нет"))
        dueTasks.objects().forEach { dueSection.add(taskRow(it, compact = true)) }
        val activitySection = editorialSection("Последние публикации сети", "Каналы ПалСити в реальном редакционном контуре")
        if (posts.length() == 0) activitySection.add(emptyInline("Публикаций пока нет"))
        // Each item carries separate channel and post objects. Posts without text are labelled as
        // media, and the text is cut to 180 characters.
        posts.objects().take(12).forEach { item ->
            val channel = item.optJSONObject("channel") ?: JSONObject()
            val post = item.optJSONObject("post") ?: JSONObject()
            val title = channel.optString("channelTitle", channel.optString("name", "Канал ПалСити"))
            val text = post.optString("text").ifBlank { "Медиапубликация" }
            activitySection.add(editorialCard(title, text.take(180), "@${channel.optString("channelHandle")} · ${editorialDate(post.optString("createdAt"))}"))
        }
        replaceContent(metrics, vGap(15), automationPanel, vGap(15), dueSection, vGap(15), activitySection)
    }

    /**
     * Sends the full settings object with only emergencyStop changed. The copy is parsed from the
     * object's text, so the object captured by the Today button stays unchanged. After the PUT,
     * success sets the saved message, and toggleEmergencyStopResult then reloads Today or reports
     * the error.
     */
    private fun toggleEmergencyStop(value: JSONObject, enabled: Boolean) {
        // Only stopping the automation asks for confirmation.
        if (enabled && !confirmAction(dialog, "Остановить автоматический выпуск?","Новые публикации не будут выпущены до ручного включения.")) return
        setBusy("Сохраняю режим автоматизации…")
        controller.mutatePalCity("/automation/settings", "PUT", JSONObject(value.toString()).put("emergencyStop", enabled)) { result, error -> if (result != null) setReady("Режим автоматизации сохранён"); toggleEmergencyStopResult(result, error) }
    }

    /**
     * Fetches up to 100 activity entries and, after the generation and error checks, renders one
     * card per entry.
     */
    private fun loadActivity(generation: Long) {
        controller.palCityObject("/activity?limit=100") { value, error ->
            if (generation != loadGeneration) return@palCityObject
            error?.let { return@palCityObject showWorkspaceError(it) }
            val entries = value?.optJSONArray("entries") ?: JSONArray()
            setReady("Событий: ${entries.length()}")
            replaceContent(editorialSection("Хроника действий", "Последние решения редакции, системы и подключённых каналов").also { panel ->
                if (entries.length()==0) panel.add(emptyInline("Событий пока нет"))
                entries.objects().forEach { panel.add(activityCard(it)) }
            })
        }
    }

    /**
     * An entry may carry its text under "message" or under "post", and its kind under "kind" or
     * else "activityKind". Entries without text are labelled as an attachment or system event, and
     * the text is cut to 260 characters.
     */
    private fun activityCard(value: JSONObject) : JPanel {
        val channel = value.optJSONObject("channel") ?: JSONObject()
        val post = value.optJSONObject("message") ?: value.optJSONObject("post") ?: JSONObject()
        return editorialCard(channel.optString("channelTitle",channel.optString("name","ПалСити")), post.optString("text").ifBlank{"Вложение или системное событие"}.take(260),"${editorialLabel(value.optString("kind",value.optString("activityKind")))} · @${channel.optString("channelHandle")} · ${editorialDate(post.optString("createdAt"))}")
    }

    /**
     * Fetches materials, filtered by the trimmed header query when there is one, then filters them
     * by materialFilter on the client. With the filter "review" only rows whose status is exactly
     * "review" are kept, and a blank filter keeps them all. A fresh status combo box is built for
     * each render.
     */
    private fun loadMaterials(generation: Long) {
        // Encoding a blank query gives a blank string, so input made only of spaces requests the
        // unfiltered list.
        val query = globalQuery.text.trim().let(::encodeQuery)
        controller.palCityArray(if (query.isBlank()) "/materials" else "/materials?query=$query") { rows, error ->
            if (generation != loadGeneration) return@palCityArray
            error?.let { return@palCityArray showWorkspaceError(it) }
            val selected = JSONArray((rows ?: JSONArray()).objects().filter { materialFilter.isBlank() || it.optString("status")==materialFilter })
            val filter = JComboBox(materialStatuses.map{it.first}.toTypedArray()).localizeChoices { label, _ -> label }
            // The index is set before the listener is attached; in the other order, setting it
            // would fire the listener, start a reload and build yet another combo box. A filter
            // value missing from materialStatuses gives index -1, which is raised to 0.
            filter.selectedIndex = materialStatuses.indexOfFirst { it.second == materialFilter }.coerceAtLeast(0)
            // Changing the filter reloads through loadCurrentView, which also bumps the
            // generation.
            filter.addActionListener{ materialFilter = materialStatuses[filter.selectedIndex].second; loadCurrentView() }
            renderMaterialList(selected, filter)
        }
    }

    /**
     * Puts the filter, then either the empty notice or one row per material, into a single
     * section.
     */
    private fun renderMaterialList(values: JSONArray, filter: JComboBox<String>) {
        replaceContent(editorialSection("Редакционный конвейер", "Материалы по выбранному состоянию").also { panel -> panel.add(filter); panel.add(vGap(12)); if(values.length()==0) panel.add(emptyInline("Материалов нет")); values.objects().forEach{ panel.add(materialRow(it)) } })
        setReady("Материалов: ${values.length()}")
    }

    /**
     * Row with an Open action that edits this material. The meta line shows the status, the
     * author, the number of target channels (0 when targets is absent) and the update time, and
     * the accent colour follows the status.
     */
    private fun materialRow(value: JSONObject): JPanel {
        val actions = listOf("Открыть" to { openMaterialEditor(value) })
        return editorialCard(value.optString("headline","Без заголовка"), value.optString("body").ifBlank{"Текст ещё не добавлен"}.take(190),"${editorialLabel(value.optString("status"))} · ${value.optString("authorName")} · каналов: ${value.optJSONArray("targets")?.length()?:0} · ${editorialDate(value.optString("updatedAt"))}",actions,editorialStatusColor(value.optString("status")))
    }

    /**
     * Loads plans, then tasks, then the team, starting each request only after the previous one
     * answered and checking each answer against the generation. A missing plans or tasks array
     * stops the chain with an error. A failed team request still renders, with an empty team, and
     * then reports the team error.
     */
    private fun loadPlanning(generation: Long) {
        controller.palCityArray("/plans") { plans, error ->
            if (generation != loadGeneration) return@palCityArray
            if (plans == null) {
                showWorkspaceError(error ?: "Планы не загружены")
                return@palCityArray
            }
            cachedPlans = plans
            controller.palCityArray("/tasks") { tasks, taskError ->
                if (generation != loadGeneration) return@palCityArray
                if (tasks == null) {
                    showWorkspaceError(taskError ?: "Задания не загружены")
                    return@palCityArray
                }
                cachedTasks = tasks
                controller.palCityArray("/team") { team, teamError ->
                    if (generation != loadGeneration) return@palCityArray
                    cachedTeam = team ?: JSONArray()
                    renderPlanning()
                    if (teamError == null) {
                        setReady("Планы и задания обновлены")
                    } else {
                        showWorkspaceError(teamError)
                    }
                }
            }
        }
    }

    /**
     * Renders the cached plans and tasks. Only admins get the create button for each.
     */
    private fun renderPlanning() {
        val plans = editorialSection("Планы выпуска", "Цели редакции и сроки").also { panel ->
            if(actor?.optString("role")=="admin") panel.add(primaryButton("Новый план"){ createPlanDialog() }.apply{ maximumSize=Dimension(150,38) })
            panel.add(vGap(10)); if(cachedPlans.length()==0) panel.add(emptyInline("Планов пока нет"))
            cachedPlans.objects().forEach{ panel.add(editorialCard(it.optString("title"),it.optString("description"),"${editorialLabel(it.optString("priority"))} · ${editorialLabel(it.optString("status"))} · до ${editorialDate(it.optString("dueAt"))}")) }
        }
        val tasks = editorialSection("Задания", "Назначение, приоритет и движение по конвейеру").also { panel ->
            if(actor?.optString("role")=="admin") panel.add(primaryButton("Новое задание"){ createTaskDialog() }.apply{ maximumSize=Dimension(170,38) })
            panel.add(vGap(10)); if(cachedTasks.length()==0) panel.add(emptyInline("Заданий пока нет"))
            cachedTasks.objects().forEach{ panel.add(taskRow(it)) }
        }
        replaceContent(plans, vGap(15), tasks)
    }

    /**
     * Task card. Compact rows, and tasks that are done or cancelled, get no actions; the others
     * get buttons that move the task to in_progress or to review. Briefs are cut to 110 characters
     * when compact and to 220 otherwise.
     */
    private fun taskRow(value: JSONObject, compact: Boolean = false) : JPanel {
        val actions = if(compact || value.optString("status") in setOf("done","cancelled")) emptyList() else listOf("В работу" to { updateTaskStatus(value,"in_progress") }, "На проверку" to { updateTaskStatus(value,"review") })
        return editorialCard(value.optString("title"),value.optString("brief").take(if(compact) 110 else 220),"${editorialLabel(value.optString("priority"))} · ${editorialLabel(value.optString("status"))} · ${value.optString("assigneeName","Без исполнителя")} · до ${editorialDate(value.optString("dueAt"))}",actions,editorialStatusColor(value.optString("status")))
    }

    /**
     * The task id is path-encoded, so characters such as spaces or slashes stay inside one path
     * segment.
     */
    private fun updateTaskStatus(value: JSONObject, status: String) {
        // The task cache is cleared and, while planning is still shown, it reloads under a fresh
        // loadGeneration, so older planning loads become stale.
        controller.mutatePalCity("/tasks/${encodePath(value.optString("id"))}/status","PATCH",JSONObject().put("status",status)) { _, error -> error?.let{showWorkspaceError(it)} ?: run{ setReady("Задание обновлено"); cachedTasks=JSONArray(); if (currentView == EditorialView.PLANS) loadPlanning(++loadGeneration) } }
    }

    /**
     * Asks for title, description and priority in a modal confirm dialog, and anything but OK
     * aborts. The start and due dates are sent as JSON null. On success the plan cache is emptied
     * and the current view reloads.
     */
    private fun createPlanDialog() {
        val title=JTextField(); val description=JTextArea(4,30).apply{lineWrap=true;wrapStyleWord=true}; val priority=JComboBox(arrayOf("normal","high","urgent")).localizeChoices {value,_ -> editorialLabel(value)}
        val panel=formPanel("Название" to title,"Описание" to JScrollPane(description),"Приоритет" to priority)
        if(UiDialogs.showConfirmDialog(dialog,panel,"Новый редакционный план",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION) return
        controller.mutatePalCity("/plans",body=JSONObject().put("title",title.text.trim()).put("description",description.text.trim()).put("priority",priority.selectedItem).put("startsAt",JSONObject.NULL).put("dueAt",JSONObject.NULL)) { _,error -> error?.let{showWorkspaceError(it)} ?: run{setReady("План создан");cachedPlans=JSONArray();loadCurrentView()} }
    }

    /**
     * Builds the new-task form. The assignee list starts with a no-assignee entry, followed by the
     * team members whose role is "editor", taken from the team cached by the last planning load.
     */
    private fun createTaskDialog() {
        val title = JTextField()
        val brief = JTextArea(4, 30).apply {
            lineWrap = true
            wrapStyleWord = true
        }
        val priority = JComboBox(arrayOf("normal", "high", "urgent")).localizeChoices { value, _ ->
            when (value) {
                "high" -> "Высокий"
                "urgent" -> "Срочный"
                else -> "Обычный"
            }
        }
        val editors = cachedTeam.objects().filter { it.optString("role") == "editor" }
        val assignee = localizeChoices(JComboBox(
            arrayOf("Без исполнителя") + editors.map { it.optString("displayName") }
        ), setOf(0))
        val pairs = arrayOf(
            "Название" to title,
            "Задача" to JScrollPane(brief),
            "Исполнитель" to assignee,
            "Приоритет" to priority,
        )
        val panel = formPanel(*pairs)
        if (UiDialogs.showConfirmDialog(
                dialog,
                panel,
                "Новое задание",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
            ) != JOptionPane.OK_OPTION
        ) return
        // Index 0 is the no-assignee entry, so the editor sits at the selected index minus 1:
        // selection 0 gives getOrNull(-1) = null, and selection 2 gives editors[1]. With no
        // editor, assigneeId is JSON null and scope falls back to "network:ru-localities".
        // Otherwise scope is the editor's first scope, or the same fallback when that is blank.
        val selectedEditor = editors.getOrNull(assignee.selectedIndex - 1)
        val body = JSONObject()
            .put("planId", JSONObject.NULL)
            .put("title", title.text.trim())
            .put("brief", brief.text.trim())
            .put("assigneeId", selectedEditor?.optString("id") ?: JSONObject.NULL)
            .put("scope", selectedEditor?.optJSONArray("scopes")?.optString(0)
                .orEmpty().ifBlank { "network:ru-localities" })
            .put("dueAt", JSONObject.NULL)
            .put("priority", priority.selectedItem)
        // Errors here open a modal message instead of using the status line.
        controller.mutatePalCity("/tasks", body = body) { result, error ->
            if (error != null) UiDialogs.showMessageDialog(dialog, error, "Редакция", JOptionPane.ERROR_MESSAGE)
            else if (result != null) {
                // The planning view is reloaded under a fresh generation, so it lists the new task.
                loadPlanning(++loadGeneration)
            }
        }
    }

    /**
     * The Channels view before any search: a prompt only, with no request. Focus moves to the
     * search field in a later event, so it lands after the content swap.
     */
    private fun renderChannelSearchPrompt() {
        val panel = editorialSection(
            "157 000+ каналов и связанных чатов",
            "Введите населённый пункт, регион или публичный адрес",
        )
        panel.add(emptyInline(
            "Поиск не загружает всю сеть в память и работает по территориям доступа",
        ))
        replaceContent(panel)
        setReady("Введите минимум 2 символа")
        SwingUtilities.invokeLater { globalQuery.requestFocusInWindow() }
    }

    /**
     * Searches territories by the trimmed header query. Fewer than 2 characters only sets the
     * status, so "a" sends nothing and "ab" does. A failure replaces the content with a retry
     * panel whose retry reuses this call's generation, so it renders only while no newer load has
     * started. Each result can open the channel feed or its discussion.
     */
    private fun searchChannels(generation: Long) {
        val query = globalQuery.text.trim()
        if (query.length < 2) {
            setBusy("Введите минимум 2 символа")
            return
        }
        setBusy("Ищу каналы и чаты…")
        controller.palCityArray("/territories?query=${encodeQuery(query)}") { items, error ->
            // Ignore responses to a search that has since been superseded.
            if (generation != loadGeneration) return@palCityArray
            if (error != null) {
                replaceContent(emptyState(error) { searchChannels(generation) })
                setReady(error)
                return@palCityArray
            }
            val found = items ?: JSONArray()
            val panel = editorialSection("Результаты поиска", "Показано: ${found.length()}")
            if (found.length() == 0) {
                panel.add(emptyInline("Каналы по запросу не найдены"))
            }
            for (place in found.objects()) {
                // Falls back to the place name when there is no channel title.
                val title = place.optString("channelTitle").ifBlank { place.optString("name") }
                panel.add(editorialCard(
                    title,
                    "${place.optString("name")} · ${place.optString("regionName")}",
                    "@${place.optString("channelHandle")}",
                    actions = listOf(
                        "Открыть канал" to { openChannel(place) },
                        "Чат" to { openChannelDiscussion(place) },
                    ),
                ))
            }
            replaceContent(panel)
            setReady("Найдено: ${found.length()}")
        }
    }

    /**
     * Loads the latest 40 posts of the channel addressed by the place's oktmoCode value. Errors go
     * to a modal message, and a feed is rendered by renderChannel.
     */
    private fun openChannel(place: JSONObject) {
        val id = place.optString("oktmoCode")
        setBusy("Загружаю канал и связанный чат…")
        controller.palCityObject(
            "/channels/${encodePath(id)}/feed?limit=40",
        ) { feed, error ->
            if (error != null) UiDialogs.showMessageDialog(
                dialog, error, "Канал", JOptionPane.ERROR_MESSAGE,
            )
            else if (feed != null) renderChannel(place, feed)
        }
    }

    /**
     * Shows the channel header with a New publication button preset to this place, then the posts,
     * then the linked discussion. When the feed has no channel object, the search-result place
     * supplies the header. The post comment buttons and the open-chat button appear only when the
     * feed has a discussion object.
     */
    private fun renderChannel(place: JSONObject, feed: JSONObject) {
        val channel = feed.optJSONObject("channel") ?: place
        val posts = feed.optJSONArray("posts") ?: JSONArray()
        val panel = editorialSection(
            channel.optString("channelTitle", channel.optString("name")),
            "${channel.optString("regionName")} · @${channel.optString("channelHandle")}",
        )
        panel.add(primaryButton("Новая публикация") {
            openMaterialEditor(presetTarget = place)
        }.apply { maximumSize = Dimension(170, 38) })

        val posted = editorialSection("Публикации", "Показано: ${posts.length()}")
        if (posts.length() == 0) {
            posted.add(emptyInline("В канале пока нет публикаций"))
        }
        posts.objects().forEach { post ->
            val actions = mutableListOf<Pair<String, () -> Unit>>()
            if (feed.optJSONObject("discussion") != null) {
                actions += "Комментарии" to { openPostDiscussion(place, post) }
            }
            posted.add(editorialCard(
                post.optString("senderName", "ПалСити"),
                post.optString("text").ifBlank { "Медиапубликация" }.take(280),
                editorialDate(post.optString("createdAt")),
                actions,
            ))
        }

        val discussion = feed.optJSONObject("discussion")
        val discussionSection = editorialSection(
            "Связанный чат",
            discussion?.optString("title") ?: "Чат не привязан",
        )
        if (discussion == null) {
            discussionSection.add(emptyInline(
                "У канала нет связанного чата",
            ))
        } else {
            discussionSection.add(outlinedButton("Открыть весь проходящий чат") {
                openChannelDiscussion(place)
            }.apply { maximumSize = Dimension(260, 38) })
        }
        replaceContent(panel, vGap(15), posted, vGap(15), discussionSection)
        setReady()
    }

    /**
     * Loads up to 100 messages of the channel's linked discussion and renders them under the
     * discussion title, or under a default heading when there is none.
     */
    private fun openChannelDiscussion(place: JSONObject) {
        val id = place.optString("oktmoCode")
        controller.palCityObject("/channels/${encodePath(id)}/discussion?limit=100") { result, error ->
            if (error != null) UiDialogs.showMessageDialog(
                dialog, error, "Связанный чат", JOptionPane.ERROR_MESSAGE,
            )
            else if (result != null) renderMessages(
                result.optString("title", "Связанный чат"),
                result.optJSONArray("messages") ?: JSONArray(),
            )
        }
    }

    /**
     * Works like openChannelDiscussion but loads one post's comment thread. Both the channel id
     * and the post id are path-encoded.
     */
    private fun openPostDiscussion(place: JSONObject, post: JSONObject) {
        val id = encodePath(place.optString("oktmoCode"))
        val postId = encodePath(post.optString("id"))
        controller.palCityObject("/channels/$id/posts/$postId/discussion?limit=100") { result, error ->
            if (error != null) UiDialogs.showMessageDialog(
                dialog, error, "Комментарии", JOptionPane.ERROR_MESSAGE,
            )
            else if (result != null) renderMessages(
                result.optString("title", "Комментарии"),
                result.optJSONArray("messages") ?: JSONArray(),
            )
        }
    }

    /**
     * One card per message. The heading is senderName when present, then the sender object's
     * displayName, then the participant default. Messages without text are labelled as
     * attachments.
     */
    private fun renderMessages(title: String, values: JSONArray) {
        val panel = editorialSection(title, "Сообщений: ${values.length()}")
        if (values.length() == 0) panel.add(emptyInline("Сообщений пока нет"))
        values.objects().forEach { message ->
            val sender = message.optJSONObject("sender")?.optString("displayName") ?: "Участник"
            panel.add(editorialCard(
                message.optString("senderName", sender),
                message.optString("text").ifBlank { "Вложение" },
                editorialDate(message.optString("createdAt")),
            ))
        }
        replaceContent(panel)
    }

    /**
     * Maps a session result to the next card: a session goes to applySession, and anything else
     * goes to the login card with the error, or with no message.
     */
    private fun openSessionResult(result: JSONObject?, error: String?) {
        if (result != null) applySession(result)
        else if (error != null) showLogin(error)
        else showLogin()
    }

    /**
     * Clears the password field in every case. It then either shows the error, or a default, in
     * the given label, or clears the label and applies the session.
     */
    private fun submitLoginResult(password: JPasswordField, message: JLabel, result: JSONObject?, error: String?) {
        password.text = ""
        if (result == null) {
            message.text = error ?: "Вход не выполнен"
            return
        }
        message.text = " "
        applySession(result)
    }

    /**
     * Session restore after a password change: the session is applied, and otherwise the login
     * card shows the restore error.
     */
    private fun passwordCardRestoreResult(session: JSONObject?, restoreError: String?) {
        if (session != null) applySession(session)
        else showLogin(restoreError)
    }

    /**
     * Clears all three password fields first. It then shows the error, or on success restores the
     * session through passwordCardRestoreResult.
     */
    private fun passwordChangeResult(
        current: JPasswordField,
        next: JPasswordField,
        repeat: JPasswordField,
        message: JLabel,
        error: String?,
    ) {
        current.text = ""
        next.text = ""
        repeat.text = ""
        if (error != null) {
            message.text = error
        } else {
            controller.restorePalCitySession(::passwordCardRestoreResult)
        }
    }

    /**
     * Second step of the Today chain. It keeps the settings, which may be null, and requests up to
     * 30 recent posts, carrying the automation error forward instead of stopping.
     */
    private fun loadTodayAutomationResult(
        generation: Long,
        dashboard: JSONObject,
        automation: JSONObject?,
        automationError: String?,
    ) {
        if (generation != loadGeneration) return
        automationSettings = automation
        controller.palCityArray("/channels/recent?limit=30") { posts, postsError ->
            loadTodayPostsResult(generation, dashboard, automation, automationError, posts, postsError)
        }
    }

    /**
     * Last step of the Today chain. It renders with whatever arrived, treating an absent posts
     * array as empty. It then reports the automation error in preference to the posts error, or
     * sets ready when both are null.
     */
    private fun loadTodayPostsResult(
        generation: Long,
        dashboard: JSONObject,
        automation: JSONObject?,
        automationError: String?,
        posts: JSONArray?,
        postsError: String?,
    ) {
        if (generation != loadGeneration) return
        val recentPosts = posts ?: JSONArray()
        renderToday(dashboard, automation, recentPosts)
        val message = automationError ?: postsError
        if (message == null) setReady("Оперативные данные обновлены") else showWorkspaceError(message)
    }

    /**
     * On success it bumps the generation and reloads Today, so the panel shows the new state and
     * any Today load still pending is ignored.
     */
    private fun toggleEmergencyStopResult(result: JSONObject?, error: String?) {
        if (result == null) {
            showWorkspaceError(error ?: "Настройки не сохранены")
        } else {
            loadGeneration += 1
            loadToday(loadGeneration)
        }
    }

    /**
     * First step of the Today chain. Without a dashboard nothing is rendered and the error is
     * shown; with one, the automation settings are requested next.
     */
    private fun loadTodayResult(generation: Long, dashboard: JSONObject?, error: String?) {
        // Responses from an older load are dropped.
        if (generation != loadGeneration) return
        if (dashboard == null) {
            showWorkspaceError(error ?: "Не удалось загрузить оперативный центр")
            return
        }
        controller.palCityObject("/automation/settings") { automation, automationError ->
            loadTodayAutomationResult(generation, dashboard, automation, automationError)
        }
    }

    /**
     * Requests sources, filtered by the trimmed header query when it is not blank, and passes the
     * answer to loadSourcesResult with this generation.
     */
    private fun loadSources(generation: Long) {
        val query = globalQuery.text.trim()
        val path = if (query.isBlank()) "/sources" else "/sources?query=${encodeQuery(query)}"
        controller.palCityArray(path) { sources, error ->
            loadSourcesResult(generation, sources, error)
        }
    }

    /**
     * Source card. Its subtitle shows the publisher, or the domain when the publisher is blank,
     * with the source type; its meta lists verification status, rights basis and geography.
     * Approve and reject buttons appear only for admins, and only on sources whose status is
     * "proposed".
     */
    private fun sourceRow(source: JSONObject): JPanel {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        if (actor?.optString("role") == "admin" && source.optString("verificationStatus") == "proposed") {
            actions.add("Подтвердить" to { reviewSource(source, "verified") })
            actions.add("Отклонить" to { reviewSource(source, "rejected") })
        }
        return editorialCard(
            title = source.optString("displayName"),
            subtitle = "${source.optString("publisher").ifBlank { source.optString("domain") }} · ${editorialLabel(source.optString("sourceType"))}",
            meta = "${editorialLabel(source.optString("verificationStatus"))} · ${editorialLabel(source.optString("rightsBasis"))} · ${source.optString("geography", "Вся Россия")}",
            actions = actions,
            accent = editorialStatusColor(source.optString("verificationStatus")),
        )
    }

    /**
     * Verifying uses a fixed note. Rejecting asks for a reason and returns from the method when
     * the prompt gives null. The decision is sent as a PATCH to the source's verification path.
     */
    private fun reviewSource(source: JSONObject, status: String) {
        val note = if (status == "verified") "Проверен администратором ПалСити" else promptText(dialog, "Отклонить источник", "Причина", "") ?: return
        controller.mutatePalCity(
            "/sources/${encodePath(source.optString("id"))}/verification",
            "PATCH",
            JSONObject().put("status", status).put("note", note),
        ) { result, error -> reviewSourceResult(result, error) }
    }

    /**
     * Collects URL, name, publisher and type. Geography and the rights note are sent empty, and
     * rightsBasis is always "link_only". Only OK submits.
     */
    private fun createSourceDialog() {
        val url = JTextField("https://")
        val name = JTextField()
        val publisher = JTextField()
        val type = JComboBox(arrayOf("official", "local_media", "organization", "original", "other")).localizeChoices { value, index -> createSourceTypeLabel(value, index) }
        val ok = UiDialogs.showConfirmDialog(dialog, formPanel("Адрес" to url, "Название" to name, "Издатель" to publisher, "Тип" to type), "Новый источник", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (ok != JOptionPane.OK_OPTION) return
        controller.mutatePalCity(
            "/sources",
            body = JSONObject()
                .put("url", url.text.trim())
                .put("displayName", name.text.trim())
                .put("publisher", publisher.text.trim())
                .put("sourceType", type.selectedItem)
                .put("geography", "")
                .put("rightsBasis", "link_only")
                .put("rightsNote", ""),
        ) { result, error -> createSourceResult(result, error) }
    }

    /**
     * Requests all monitoring topics and passes them to loadMonitoringResult with this generation.
     */
    private fun loadMonitoring(generation: Long) {
        controller.palCityArray("/monitoring") { values, error ->
            loadMonitoringResult(generation, values, error)
        }
    }

    /**
     * Prefills the query with the header search text. The scope is the actor's first scope, or
     * "network:ru-localities" when that is absent or blank. The region is sent as the fixed value
     * shown, and new topics are created enabled.
     */
    private fun createMonitorDialog() {
        val title = JTextField()
        val query = JTextField(globalQuery.text)
        val period = JComboBox(arrayOf("day", "2_weeks", "month", "all")).localizeChoices { value, index -> createMonitorPeriodLabel(value, index) }
        val ok = UiDialogs.showConfirmDialog(dialog, formPanel("Название" to title, "Поисковый запрос" to query, "Период" to period), "Новая тема мониторинга", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (ok != JOptionPane.OK_OPTION) return
        val scope = actor?.optJSONArray("scopes")?.optString(0).orEmpty().ifBlank { "network:ru-localities" }
        controller.mutatePalCity(
            "/monitoring",
            body = JSONObject()
                .put("title", title.text.trim())
                .put("query", query.text.trim())
                .put("scope", scope)
                .put("region", "225")
                .put("period", period.selectedItem)
                .put("enabled", true),
        ) { result, error -> createMonitorResult(result, error) }
    }

    /**
     * Triggers one run of the topic and renders its results through runMonitorResult.
     */
    private fun runMonitor(monitor: JSONObject) {
        setBusy("Запускаю мониторинг…")
        controller.mutatePalCity("/monitoring/${encodePath(monitor.optString("id"))}/run") { result, error ->
            runMonitorResult(monitor, result, error)
        }
    }

    /**
     * Generic result list. The title falls back to headline and the subtitle to description; the
     * meta shows the domain, or the formatted publishedAt when the domain key is missing.
     */
    private fun renderSearchResults(title: String, values: JSONArray) {
        val section = editorialSection(title, "Найдено: ${values.length()}")
        if (values.length() == 0) section.add(emptyInline("Совпадений нет"))
        values.objects().forEach { value ->
            section.add(
                editorialCard(
                    title = value.optString("title", value.optString("headline", "Результат")),
                    subtitle = value.optString("snippet", value.optString("description")),
                    meta = value.optString("domain", editorialDate(value.optString("publishedAt"))),
                ),
            )
        }
        replaceContent(section)
        setReady("Поиск завершён")
    }

    /**
     * Requests up to 150 audit entries.
     */
    private fun loadAudit(generation: Long) {
        controller.palCityArray("/audit?limit=150") { entries, error ->
            loadAuditResult(generation, entries, error)
        }
    }

    /**
     * Opens a separate material editor owned by this dialog, either for an existing material, for
     * a new one, or for a new one preset to a channel. Its callback reaches
     * openMaterialEditorResult.
     */
    private fun openMaterialEditor(material: JSONObject? = null, presetTarget: JSONObject? = null) {
        PalCityMaterialEditor(dialog, controller, material, presetTarget) { updated ->
            openMaterialEditorResult(updated)
        }.open()
    }

    /**
     * Renders a post's comments, or shows the error, with a default text when no error is given.
     */
    private fun openPostDiscussionCallback(result: JSONObject?, error: String?) {
        if (result == null) {
            showWorkspaceError(error ?: "Комментарии не открыты")
            return
        }
        renderMessages("Комментарии к публикации", result.optJSONArray("messages") ?: JSONArray())
    }


    /**
     * Drops stale answers and reports a missing array. Otherwise it renders an add button and one
     * row per source.
     */
    private fun loadSourcesResult(generation: Long, sources: JSONArray?, error: String?) {
        if (generation != loadGeneration) return
        if (sources == null) {
            showWorkspaceError(error ?: "Источники не загружены")
            return
        }
        val section = editorialSection(
            "Проверенные источники",
            "Правовой статус и основания использования"
        )
        section.add(primaryButton("Добавить источник", ::createSourceDialog).apply {
            maximumSize = Dimension(170, 38)
        })
        section.add(vGap(10))
        if (sources.length() == 0) section.add(emptyInline("Источников по выбранным условиям нет"))
        sources.objects().forEach { source ->
            section.add(
                sourceRow(source)
            )
        }
        replaceContent(section)
        setReady("Источников: ${sources.length()}")
    }

    /**
     * On success it bumps the generation and reloads sources, keeping the current header query.
     */
    private fun reviewSourceResult(result: JSONObject?, error: String?) {
        if (result == null) showWorkspaceError(error ?: "Решение не сохранено")
        else { loadGeneration += 1; loadSources(loadGeneration) }
    }


    /**
     * Display text for a source type code: its editorial label passed through uiText.
     */
    private fun createSourceTypeLabel(value: String, i: Int): String = editorialLabel(value).uiText()


    /**
     * On success it reloads the source list under a new generation, so the added source appears.
     */
    private fun createSourceResult(result: JSONObject?, error: String?) {
        if (result == null) showWorkspaceError(error ?: "Источник не добавлен")
        else { loadGeneration += 1; loadSources(loadGeneration) }
    }

    /**
     * Drops stale answers and reports a missing array. Otherwise it renders each topic with its
     * period, its enabled state and a Run action.
     */
    private fun loadMonitoringResult(generation: Long, values: JSONArray?, error: String?) {
        if (generation != loadGeneration) return
        if (values == null) {
            showWorkspaceError(error ?: "Мониторинг не загружен")
            return
        }
        val section = editorialSection(
            "Темы мониторинга",
            "Регулярный поиск сигналов и новостей"
        )
        section.add(primaryButton("Новая тема", ::createMonitorDialog).apply {
            maximumSize = Dimension(150, 38)
        })
        section.add(vGap(10))
        if (values.length() == 0) section.add(emptyInline("Темы ещё не созданы"))
        values.objects().forEach { monitor ->
            section.add(
                editorialCard(
                    monitor.optString("title"),
                    monitor.optString("query"),
                    editorialLabel(monitor.optString("period")) +
                        " · " +
                        (if (monitor.optBoolean("enabled")) "включено" else "выключено"),
                    listOf("Запустить" to { runMonitor(monitor) })
                )
            )
        }
        replaceContent(section)
        setReady("Тем мониторинга: ${values.length()}")
    }

    /**
     * Display text for a monitoring period code: its editorial label passed through uiText.
     */
    private fun createMonitorPeriodLabel(value: String, i: Int): String = editorialLabel(value).uiText()


    /**
     * On success it reloads the topic list under a new generation.
     */
    private fun createMonitorResult(result: JSONObject?, error: String?) {
        if (result == null) showWorkspaceError(error ?: "Тема не создана")
        else { loadGeneration += 1; loadMonitoring(loadGeneration) }
    }


    /**
     * Results come from "results" or, when that is absent, from "items"; when neither is present
     * the list is empty.
     */
    private fun runMonitorResult(monitor: JSONObject, result: JSONObject?, error: String?) {
        if (result == null) showWorkspaceError(error ?: "Мониторинг не выполнен")
        else renderSearchResults("Результаты: ${monitor.optString("title")}", result.optJSONArray("results") ?: result.optJSONArray("items") ?: JSONArray())
    }

    /**
     * One card per entry: the actor name or the system default, the action label, then the target
     * type, target id and time.
     */
    private fun loadAuditResult(generation: Long, entries: JSONArray?, error: String?) {
        if (generation != loadGeneration) return
        if (entries == null) {
            showWorkspaceError(error ?: "Журнал не загружен")
            return
        }
        val section = editorialSection(
            "Неизменяемая история действий",
            "Сотрудник, действие, объект и точное время"
        )
        if (entries.length() == 0) section.add(emptyInline("Журнал пока пуст"))
        entries.objects().forEach { item ->
            section.add(
                editorialCard(
                    item.optString("actorName", "Система ПалСити"),
                    editorialLabel(item.optString("action")),
                    item.optString("targetType") + " · " + item.optString("targetId") + " · " +
                        editorialDate(item.optString("createdAt"))
                )
            )
        }
        replaceContent(section)
        setReady("Записей: ${entries.length()}")
    }

    /**
     * Reloads materials under a new generation only when the editor returned a material and the
     * Materials view is still shown; other views are left as they are.
     */
    private fun openMaterialEditorResult(updated: JSONObject?) {
        if (updated != null && currentView == EditorialView.MATERIALS) {
            loadGeneration += 1
            loadMaterials(loadGeneration)
        }
    }
}

/**
 * The workspace opened by showPalCityEditorialWorkspace, reset to null by its onClosed callback.
 */
private var activePalCityWorkspace: PalCityEditorialWorkspace? = null

/**
 * Raises the existing workspace while its dialog is still displayable, so a second call does not
 * open a second dialog. Otherwise it creates a new workspace whose close clears this reference,
 * and opens it.
 */
fun showPalCityEditorialWorkspace(parent: Component, controller: DesktopController) {
    activePalCityWorkspace?.takeIf { it.isDisplayable() }?.let {
        it.bringToFront()
        return
    }
    activePalCityWorkspace = PalCityEditorialWorkspace(parent, controller) { activePalCityWorkspace = null }.also { it.open() }
}

/**
 * Centred message card used for the loading state: logo, title and description, all
 * centre-aligned.
 */
internal fun editorialCenteredCard(title: String, description: String): JPanel =
    JPanel(GridBagLikeLayout()).apply {
        background = PalColors.BACKGROUND
        add(JPanel().apply {
            background = PalColors.SURFACE
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createCompoundBorder(
                lineBorder(PalColors.LINE, 24),
                BorderFactory.createEmptyBorder(38, 44, 38, 44)
            )
            preferredSize = Dimension(470, 260)
            add(JLabel(loadFullBrandLogo(190)).apply { alignmentX = JComponent.CENTER_ALIGNMENT })
            add(vGap(24)); add(label(title, 22, PalColors.DEEP_BLUE, bold = true).apply { alignmentX = JComponent.CENTER_ALIGNMENT })
            add(vGap(8)); add(label(description, 12, PalColors.MUTED).apply { alignmentX = JComponent.CENTER_ALIGNMENT })
        })
    }

/**
 * Small dashboard tile with a caption and a large count, formatted by formatCount, in the accent
 * colour.
 */
internal fun metricCard(title: String, value: Int, accent: Color): JPanel =
    JPanel().apply {
        background = PalColors.SURFACE
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 18), BorderFactory.createEmptyBorder(15, 17, 15, 17))
        add(label(title, 11, PalColors.MUTED, bold = true)); add(vGap(8)); add(label(formatCount(value), 24, accent, bold = true))
    }

/**
 * Rounded section panel with a title and an optional subtitle; the callers append their rows. The
 * unbounded maximum size lets the vertical BoxLayout give sections the full width.
 */
internal fun editorialSection(title: String, subtitle: String = ""): JPanel =
    JPanel().apply {
        background = PalColors.SURFACE
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 20), BorderFactory.createEmptyBorder(17, 18, 18, 18))
        maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
        add(label(title, 16, PalColors.DEEP_BLUE, bold = true))
        if (subtitle.isNotBlank()) { add(vGap(4)); add(label(subtitle, 11, PalColors.MUTED)) }
        add(vGap(13))
    }

/**
 * Row with a coloured left bar, a title, an optional subtitle and meta line, and optional action
 * buttons on the right. A blank title shows a default, and the subtitle is flattened to one line
 * and cut to 280 characters. The 104-pixel height cap keeps rows from growing in a vertical
 * BoxLayout.
 */
internal fun editorialCard(title: String, subtitle: String, meta: String, actions: List<Pair<String, () -> Unit>> = emptyList(), accent: Color = PalColors.BLUE): JPanel =
    JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, accent), BorderFactory.createEmptyBorder(10, 12, 10, 4))
        maximumSize = Dimension(Int.MAX_VALUE, 104)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label(title.ifBlank { "Без названия" }, 13, PalColors.INK, bold = true))
            if (subtitle.isNotBlank()) { add(vGap(4)); add(label(subtitle.replace('\n', ' ').take(280), 11, PalColors.MUTED)) }
            if (meta.isNotBlank()) { add(vGap(4)); add(label(meta, 10, accent, bold = true)) }
        }, BorderLayout.CENTER)
        if (actions.isNotEmpty()) {
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                isOpaque = false
                actions.forEach { (label, action) -> add(outlinedButton(label, action)) }
            }, BorderLayout.EAST)
        }
    }

/**
 * Status line with a check icon and text in the same colour.
 */
internal fun editorialStatusLine(text: String, color: Color): JPanel =
    JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        add(JLabel(LineIcon(Glyph.CHECK_CIRCLE, color, 18)))
        add(hGap(8))
        add(label(text, 12, color, bold = true))
    }

/**
 * Inline placeholder with an inbox icon, used when a list is empty.
 */
internal fun emptyInline(text: String): JPanel =
    JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 2, 12, 2)
        add(JLabel(LineIcon(Glyph.INBOX, PalColors.MUTED, 20))); add(hGap(9)); add(label(text, 11, PalColors.MUTED))
    }

/**
 * A failed load in place of the content: the message and a button that runs [retry].
 */
internal fun emptyState(message: String, retry: () -> Unit): JPanel =
    editorialSection("Не удалось загрузить данные", message).apply {
        add(outlinedButton("Повторить", retry).apply { maximumSize = Dimension(160, 38) })
    }

/**
 * Caption above a component. With the height floor below, a component preferring 28 pixels gets a
 * maximum height of 40, and one preferring 80 keeps 80.
 */
internal fun formField(title: String, component: Component): JPanel =
    JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(title, 11, PalColors.MUTED, bold = true))
        add(vGap(5))
        // Let the field stretch horizontally but keep a sensible minimum height
        (component as? JComponent)?.maximumSize = Dimension(Int.MAX_VALUE, component.preferredSize.height.coerceAtLeast(40))
        add(component)
    }

/**
 * Stacks form fields with 10-pixel gaps between them and none after the last, so three fields get
 * two gaps.
 */
internal fun formPanel(vararg fields: Pair<String, Component>): JPanel =
    JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        fields.forEachIndexed { index, (title, component) ->
            add(formField(title, component))
            if (index < fields.lastIndex) add(vGap(10))
        }
    }

/**
 * Collects only the elements that are JSON objects. Numbers, strings and nulls are skipped, so an
 * array holding one object and two other values yields one element.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    buildList { for (index in 0 until length()) optJSONObject(index)?.let { add(it) } }

/**
 * Maps status, priority, type, period and role codes to display text. An unknown code is returned
 * as it is, and null or blank gives a dash. "candidate" and "proposed" share one label, as do
 * "channel_post" and "publication".
 */
internal fun editorialLabel(value: String?): String = when (value.orEmpty()) {
    "draft" -> "Черновик"; "approved" -> "Утверждён"; "rejected" -> "Отклонён"; "scheduled" -> "Запланирован"; "published" -> "Опубликован"; "withdrawn" -> "Снят"; "cancelled" -> "Отменено"
    "candidate" -> "Ожидает проверки"; "proposed" -> "Ожидает проверки"; "verified" -> "Проверен"; "quarantined" -> "Карантин"
    "review" -> "На проверке"; "in_progress" -> "В работе"; "returned" -> "На доработке"; "done" -> "Выполнено"
    "low" -> "Низкий"; "normal" -> "Обычный"; "high" -> "Высокий"; "urgent" -> "Срочный"
    "news" -> "Новость"; "official" -> "Официальный ресурс"; "chat_message" -> "Сообщение чата"; "channel_post" -> "Публикация"; "publication" -> "Публикация"; "link_only" -> "Только ссылка"
    "announcement" -> "Объявление"; "emergency" -> "Экстренное сообщение"; "comment" -> "Комментарий"; "organization" -> "Организация"; "other" -> "Другое"; "original" -> "Авторский материал"; "local_media" -> "Местное СМИ"
    "2_weeks" -> "За две недели"; "day" -> "За сутки"; "month" -> "За месяц"; "all" -> "За всё время"
    "todo" -> "К работе"; "admin" -> "Администратор"; "editor" -> "Редактор"
    "primary" -> "Первоисточник"; "report" -> "Репортаж"; "manual" -> "ручной"; "automatic" -> "автоматический"; else -> value.orEmpty().ifBlank { "—" }
}

/**
 * Accent colour for a status code. Finished or verified states are green; rejected, failed and
 * withdrawn use the danger colour; in-progress and attention states each get a fixed colour;
 * anything else is the default blue.
 */
internal fun editorialStatusColor(value: String): Color = when (value) {
    "published", "done", "verified", "active" -> PalColors.GREEN
    "rejected", "failed", "withdrawn" -> PalColors.DANGER
    "review", "in_progress", "scheduled" -> Color(0x6B46D8)
    "quarantined", "urgent", "returned" -> Color(0xD17A00)
    else -> PalColors.BLUE
}

/**
 * Formats an ISO instant as day.month.year hours:minutes in the system time zone, and reads blank
 * input as having no deadline. A value that Instant.parse rejects, such as a date-time without an
 * offset, keeps its first 16 characters with the T replaced by a space.
 */
internal fun editorialDate(value: String?): String {
    if (value.isNullOrBlank()) return "без срока"
    return try { DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value)) }
    catch (_: Throwable) { value.take(16).replace('T', ' ') }
}

/**
 * Query parameters use form encoding, in which a space becomes "+".
 */
internal fun encodeQuery(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
/**
 * In a path segment "+" is literal, so spaces are turned into %20: "a b" becomes "a+b" and then
 * "a%20b". A real plus was already encoded as %2B, so the replace never touches it.
 */
internal fun encodePath(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

// Depth-first walk over every nested component of the container
private fun descendants(root: Container): Sequence<Component> = sequence {
    for (child in root.components) { yield(child); if (child is Container) yieldAll(descendants(child)) }
}
/**
 * Returns the first JLabel with that component name in the depth-first order of descendants. It
 * returns null when none matches, which makes the safe-call assignments in updateActorLabels do
 * nothing.
 */
internal fun findByName(root: Container, name: String): JLabel? = descendants(root).filterIsInstance<JLabel>().firstOrNull { it.name == name }
