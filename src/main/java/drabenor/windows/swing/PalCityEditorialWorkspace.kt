package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.LinkedHashMap
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

internal class PalCityEditorialWorkspace(
    parent: Component,
    private val controller: DesktopController,
    private val onClosed: () -> Unit,
) {
    /**
     * A null parent window is accepted by JDialog, so the dialog then has no owner and
     * setLocationRelativeTo centres it on screen.
     */
    private val owner = SwingUtilities.getWindowAncestor(parent)
    private val dialog = JDialog(
        owner,
        "Редакция ПалСити",
        Dialog.ModalityType.MODELESS,
    )
    private val cards = CardLayout()
    private val root = JPanel(cards).also { container ->
        container.background = PalColors.BACKGROUND
    }
    private val loadingCard = editorialCenteredCard(
        "Подключаю редакцию",
        "Проверяю защищённую редакционную сессию…",
    )
    /**
     * The single space reserves the label's line height, so filling in an error later does not
     * shift the form.
     */
    private val loginError = label(" ", 11, PalColors.DANGER)
    private val workspaceCard = JPanel(BorderLayout())
    private val content = JPanel()
    private val contentScroll = JScrollPane(content)
    private val viewTitle = JLabel()
    private val viewSubtitle = JLabel()
    private val status = JLabel(" ")
    private val globalQuery = JTextField()
    private val globalAction = primaryButton("Найти") {
        handleContextSearch()
    }
    private val createButton = primaryButton("Новый материал") {
        openMaterialEditor()
    }
    private val navButtons = LinkedHashMap<EditorialView, JButton>()
    private var actor: JSONObject? = null
    private var currentView = EditorialView.TODAY
    private var loadGeneration = 0L
    private var automationSettings: JSONObject? = null
    private var cachedPlans = JSONArray()
    private var cachedTasks = JSONArray()
    private var cachedTeam = JSONArray()

    /**
     * Both sizes are capped to the usable screen area. On a 1366×728 work area the minimum stays
     * 1040×680 and the initial size shrinks to 1366×728.
     */
    init {
        val workArea = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .maximumWindowBounds
        // DISPOSE_ON_CLOSE is what fires windowClosed, so onClosed runs once the dialog is
        // disposed. isDisplayable then reports false.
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
        // These card names must match the strings passed to cards.show.
        root.add(loadingCard, "loading")
        root.add(buildLoginCard(), "login")
        root.add(buildPasswordCard(), "password")
        root.add(buildWorkspace(), "workspace")
        dialog.contentPane = root
        // This runs after the size is set, so centring uses the final dimensions.
        dialog.setLocationRelativeTo(owner)
    }

    fun open() {
        // The loading card is shown before the dialog appears, so the login form never flashes
        // during session restore.
        cards.show(root, "loading")
        dialog.isVisible = true
        controller.restorePalCitySession { restoredActor, error ->
            if (restoredActor != null) {
                openWorkspace(restoredActor)
            } else {
                cards.show(root, "login")
                // A null error falls through to the generic connection message, because the
                // default text contains none of the matched codes.
                val message = error ?: "Нужен вход редактора ПалСити"
                // Codes are matched by substring, and the first matching branch wins.
                loginError.text = when {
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

    fun isDisplayable(): Boolean = dialog.isDisplayable

    fun bringToFront() {
        // Setting visibility first matters because toFront has no effect on a hidden window.
        dialog.isVisible = true
        dialog.toFront()
        dialog.requestFocus()
    }

    private fun buildLoginCard(): JPanel {
        val login = JTextField()
        val password = JPasswordField()
        val submit = primaryButton("Войти в редакцию") {
            // The trimmed login must have at least 3 characters, and the password must not be
            // blank. submitLogin sends the same trimmed login.
            if (login.text.trim().length < 3 ||
                password.password.concatToString().isBlank()
            ) {
                loginError.text = "Введите отдельный логин и пароль редакции ПалСити"
                return@primaryButton
            }
            loginError.text = "Подключаю…"
            submitLogin(login, password, loginError)
        }
        // Enter in the password field clicks the button, so keyboard submits go through the same
        // validation.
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
        login.putClientProperty("JTextField.placeholderText", "editor.name")
        panel.add(fieldGroup("Редакционный логин", login))
        panel.add(vGap(13))
        panel.add(fieldGroup("Пароль", password))
        panel.add(vGap(10))
        panel.add(loginError)
        panel.add(vGap(12))
        // The width is unbounded so BoxLayout stretches the button across the card, while the
        // height stays capped at 44.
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
                openWorkspace(session)
            } else {
                // Codes are matched by substring. Any message without a known code is shown as a
                // temporary outage.
                error.text = when {
                    message.contains("password_reset_required") ->
                        "Завершите обновление временного пароля"
                    message.contains("invalid_pal_city_credentials") ->
                        "Неверный логин или пароль"
                    message.contains("forbidden_pal_city_role") ->
                        "Нет активной роли редакции"
                    else -> "Редакция временно недоступна"
                }
            }
        }
    }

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
            // Only the new password is checked here: it needs at least 12 characters and must
            // equal the repeat field. The current password is passed through unchecked.
            if (nextPassword.length < 12 ||
                nextPassword != repeat.password.concatToString()
            ) {
                error.text =
                    "Новый пароль должен содержать не менее 12 символов и совпадать в обоих полях"
                return@primaryButton
            }
            error.text = "Сохраняю…"
            controller.changePalCityPassword(
                currentPassword,
                nextPassword,
            ) { message ->
                if (message == null) {
                    // The fields are cleared after success, then open() restarts from session
                    // restore instead of entering the workspace directly.
                    current.text = ""
                    next.text = ""
                    repeat.text = ""
                    open()
                } else {
                    // Every failure other than a policy rejection is reported as an expired
                    // temporary password.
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

    private fun loginShell(title: String, description: String): JPanel {
        val panel = JPanel()
        panel.background = PalColors.SURFACE
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 24),
            BorderFactory.createEmptyBorder(30, 34, 30, 34),
        )
        panel.preferredSize = Dimension(470, 520)
        // Capping the maximum at the preferred size keeps the card at a fixed 470×520 instead of
        // stretching with the dialog.
        panel.maximumSize = panel.preferredSize
        val logo = JLabel(loadFullBrandLogo(190))
        // A Y_AXIS BoxLayout lines children up by alignmentX, so the logo is set to left alignment
        // explicitly.
        logo.alignmentX = Component.LEFT_ALIGNMENT
        panel.add(logo)
        panel.add(vGap(25))
        panel.add(label(title, 25, PalColors.DEEP_BLUE, true))
        panel.add(vGap(7))
        panel.add(wrapText(description, 12, PalColors.MUTED, 3))
        panel.add(vGap(22))
        return panel
    }

}
