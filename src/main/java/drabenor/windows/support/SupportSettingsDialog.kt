/*
 * A non-modal Swing dialog lists support accounts on the left and edits the selected account's
 * auto-signature on the right. Settings are read from and written to the store, and the account
 * list is rebuilt from the store on each refresh. Connection, avatar and removal work is handed to
 * callbacks supplied by the owner. Two flags coordinate everything: rendering keeps listeners from
 * treating programmatic updates as user input, and dirty marks unsaved edits. Every path that
 * leaves the current account (switching, adding, removing, closing) first calls saveCurrent and
 * stops if it fails.
 */
package drabenor.windows.support

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JCheckBox
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot
import drabenor.windows.swing.Glyph
import drabenor.windows.swing.LineIcon
import drabenor.windows.swing.PalColors
import drabenor.windows.swing.confirmAction
import drabenor.windows.swing.flatButton
import drabenor.windows.swing.label
import drabenor.windows.swing.outlinedButton
import drabenor.windows.swing.palFont
import drabenor.windows.swing.primaryButton
import drabenor.windows.swing.rawLabel
import drabenor.windows.swing.rawWrapText
import drabenor.windows.swing.userAvatarIcon
import drabenor.windows.swing.wrapText

/**
 * The snapshot callback is queried for each list row and for the edited account, so it should be
 * cheap. The controller callback is used only to build the avatar icon.
 */
class SupportSettingsDialog(
    owner: JFrame,
    private val store: SupportAccountStore,
    private val controller: (SupportAccount) -> DesktopController?,
    private val snapshot: (SupportAccount) -> DesktopSnapshot?,
    private val onAdd: (String) -> SupportAccount,
    private val onRemove: (SupportAccount) -> Boolean,
    private val onConnect: (SupportAccount) -> Unit,
    private val onAvatar: (SupportAccount, java.awt.Component) -> Unit,
) : JDialog(owner, "Настройки аккаунтов", false) {

    /**
     * The model mirrors store.accounts() in order; refresh replaces it only when the two lists
     * differ.
     */
    private val model = DefaultListModel<SupportAccount>()
    private val accounts = JList(model)
    private val title = rawLabel("Выберите аккаунт", 21, PalColors.INK, bold = true)
    private val portrait = JLabel().apply { preferredSize = Dimension(64, 64) }
    private val connection = label("", 13, PalColors.MUTED)
    private val signatureEnabled = JCheckBox("Добавлять автоподпись").apply {
        isOpaque = false; font = palFont(14)
    }
    private val signature = JTextArea(5, 30).apply {
        lineWrap = true; wrapStyleWord = true; font = palFont(14)
        accessibleContext.accessibleName = "Текст автоподписи"
    }
    private val example = rawWrapText("Ваш ответ абоненту", 13, PalColors.MUTED, 4)
    private val status = label("", 12, PalColors.MUTED)
    private val save = primaryButton("Сохранить") { saveCurrent() }
    /**
     * The connect and avatar buttons both save pending edits first and run their callback only on
     * success, so an unsaved signature cannot be lost behind a login or avatar flow.
     */
    private val connect = outlinedButton("Войти") { edited?.let { if (saveCurrent()) onConnect(it) } }
    private val avatar = outlinedButton("Изменить ПалЛик") { edited?.let { if (saveCurrent()) onAvatar(it, this) } }
    private val remove = flatButton(
        "Удалить аккаунт",
        LineIcon(Glyph.DELETE, PalColors.DANGER, 18),
    ) { removeSelected() }

    /**
     * This is the account whose settings the form shows. It can briefly differ from the list
     * selection while a switch is being decided.
     */
    private var edited: SupportAccount? = null
    /**
     * Set around programmatic changes to the selection, checkbox and text, so that listeners
     * neither mark the form dirty nor trigger another load.
     */
    private var rendering = false
    /**
     * True after a user edit until a successful save or a fresh load.
     */
    private var dirty = false

    init {
        // Closing is handled in windowClosing, so that a failed save keeps the dialog open instead
        // of discarding the edits.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        minimumSize = Dimension(790, 630)
        size = Dimension(880, 680)
        setLocationRelativeTo(owner)

        val body = JPanel(BorderLayout(20, 0)).apply {
            background = PalColors.SURFACE
            border = javax.swing.border.EmptyBorder(20, 20, 18, 20)
        }
        contentPane = body

        val list = JPanel(BorderLayout(0, 12)).apply {
            isOpaque = false
            preferredSize = Dimension(235, 0)
            add(label("Аккаунты", 19, PalColors.INK, bold = true), BorderLayout.NORTH)
        }
        accounts.selectionMode = ListSelectionModel.SINGLE_SELECTION
        accounts.fixedCellHeight = 66
        accounts.background = PalColors.SURFACE
        accounts.accessibleContext.accessibleName = "Аккаунты ТехПоддержки"
        // A new row panel is built for each paint. Its second line shows the connection text
        // derived from that account's current snapshot, so repainting the list refreshes the
        // states.
        accounts.cellRenderer = ListCellRenderer { _, value, _, selectedRow, _ ->
            JPanel(GridLayout(2, 1, 0, 4)).apply {
                background = if (selectedRow) PalColors.SURFACE_BLUE else PalColors.SURFACE
                border = javax.swing.border.EmptyBorder(10, 10, 10, 10)
                add(rawLabel(value.toString(), 15, PalColors.INK, bold = true))
                add(label(supportConnectionText(snapshot(value)), 12, PalColors.MUTED))
            }
        }
        list.add(JScrollPane(accounts).apply { border = BorderFactory.createLineBorder(PalColors.LINE) }, BorderLayout.CENTER)
        list.add(outlinedButton("Добавить аккаунт", { addAccount() }).apply {
            icon = LineIcon(Glyph.PLUS, PalColors.BLUE, 18)
        }, BorderLayout.SOUTH)
        body.add(list, BorderLayout.WEST)

        val form = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        val header = JPanel(GridLayout(2, 1, 0, 6)).apply { isOpaque = false; add(title); add(connection) }
        form.addRow(JPanel(BorderLayout(14, 0)).apply { isOpaque = false; add(portrait, BorderLayout.WEST); add(header) }, 70)
        form.add(Box.createVerticalStrut(16))
        form.addRow(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false; add(connect); add(Box.createHorizontalStrut(10)); add(avatar)
        }, 42)
        form.add(Box.createVerticalStrut(20))
        form.addRow(label("Автоподпись", 17, PalColors.INK, bold = true), 28)
        form.addRow(signatureEnabled, 32)
        form.add(Box.createVerticalStrut(6))
        form.addRow(JScrollPane(signature), 120)
        form.add(Box.createVerticalStrut(8))
        form.addRow(wrapText(
            "До 500 символов. Добавляется к тексту сообщений и подписям вложений, отправленных из ТехПоддержки.",
            12,
            PalColors.MUTED,
            2,
        ), 44)
        form.add(Box.createVerticalStrut(12))
        form.addRow(label("Так увидит абонент", 12, PalColors.INK, bold = true), 22)
        form.addRow(
            JScrollPane(example).apply {
                border = javax.swing.border.EmptyBorder(8, 10, 8, 10)
                viewport.background = PalColors.BACKGROUND
            },
            108,
        )
        form.add(Box.createVerticalStrut(12))
        form.addRow(status, 24)
        form.add(Box.createVerticalGlue())
        form.addRow(JPanel(BorderLayout()).apply { isOpaque = false; add(remove, BorderLayout.WEST); add(save, BorderLayout.EAST) }, 40)
        body.add(form, BorderLayout.CENTER)

        // On a user selection change, the current edits are saved before the new account is
        // loaded. If the save fails, the selection is put back on the edited account under the
        // rendering flag, so this listener does not react to its own revert.
        accounts.addListSelectionListener {
            if (!it.valueIsAdjusting && !rendering && accounts.selectedValue != edited) {
                if (saveCurrent()) loadAccount(accounts.selectedValue) else {
                    rendering = true
                    accounts.setSelectedValue(edited, true)
                    rendering = false
                }
            }
        }
        // Toggling the checkbox and every kind of text change route through changed(), which
        // ignores them while rendering is set.
        signatureEnabled.addActionListener { changed() }
        signature.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(event: DocumentEvent?) = changed()
            override fun removeUpdate(event: DocumentEvent?) = changed()
            override fun changedUpdate(event: DocumentEvent?) = changed()
        })
        // Closing the window and pressing Escape both dispose only after saveCurrent succeeds;
        // otherwise the error is left in the status line.
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent?) {
                if (saveCurrent()) dispose()
            }
        })
        rootPane.registerKeyboardAction(
            { if (saveCurrent()) dispose() },
            KeyStroke.getKeyStroke("ESCAPE"),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        refresh()
    }

    /**
     * The method rebuilds the list only when the store's accounts differ from the model, then
     * recomputes labels, button states and the portrait from the edited account's snapshot. It is
     * public so the owner can call it when account state changes.
     */
    fun refresh() {
        val newValues = store.accounts()
        if (newValues != (0 until model.size).map { model.get(it) }) {
            rendering = true
            model.clear()
            newValues.forEach(model::addElement)
            // The edited account stays selected if it still exists, otherwise the first account is
            // chosen. With an empty store the selection becomes null, which loads blank settings
            // and disables the form.
            accounts.setSelectedValue(edited?.takeIf(newValues::contains) ?: newValues.firstOrNull(), true)
            rendering = false
            // loadAccount calls refresh again. By then the model already matches the store, so the
            // nested call only updates the controls.
            if (accounts.selectedValue != edited) loadAccount(accounts.selectedValue)
        }
        accounts.repaint()

        val state = edited?.let(snapshot)
        val session = state?.session
        connection.text = when {
            edited == null -> "Добавьте аккаунт, чтобы начать работу"
            else -> supportConnectionText(state)
        }
        connect.text = when {
            session != null -> "Открыть обращения"
            state?.hasStoredSession == true -> "Повторить"
            else -> "Войти"
        }
        // Connecting is blocked while the account is initializing or busy. Removal is blocked
        // while it is busy, initializing, or sending a message.
        connect.isEnabled = edited != null && state?.initializing != true && state?.busy != true
        avatar.isEnabled = session != null && state?.busy != true
        remove.isEnabled = edited != null && state?.busy != true && state?.initializing != true && state?.sendingMessage != true
        portrait.icon = if (session != null) {
            // A non-null session implies a non-null snapshot and therefore a non-null edited
            // account. If the controller callback returns null, the portrait is left without an
            // icon.
            controller(requireNotNull(edited))?.let { userAvatarIcon(it, session.user, 64, false) }
        } else {
            LineIcon(Glyph.PERSON, PalColors.MUTED, 48)
        }

        signatureEnabled.isEnabled = edited != null
        signature.isEnabled = edited != null
        // The save button reflects dirty here, while changed() enables it directly after each
        // edit.
        save.isEnabled = edited != null && dirty
    }

    /**
     * Failing to read an account's settings keeps the previous account in the form. The list
     * selection is reverted to it and the error appears in red.
     */
    private fun loadAccount(account: SupportAccount?) {
        val loaded = try {
            account?.let(store::settings) ?: SupportAccountSettings()
        } catch (failure: Exception) {
            rendering = true
            accounts.setSelectedValue(edited, true)
            rendering = false
            status.text = failure.message
            status.foreground = PalColors.DANGER
            return
        }
        // The fields are filled under the rendering flag so that setting the checkbox and text
        // does not mark the new account as dirty.
        rendering = true
        edited = account
        title.text = account?.toString() ?: "Нет аккаунтов"
        signatureEnabled.isSelected = loaded.signatureEnabled
        signature.text = loaded.signature
        dirty = false
        status.text = ""
        rendering = false
        updateExample()
        refresh()
    }

    /**
     * The status shows the character count against 500. For example, a 510-character signature
     * shows 510/500 in the danger colour. The limit is signalled only by colour, and the save
     * button stays enabled.
     */
    private fun changed() {
        if (rendering) return
        dirty = true
        status.text = "${signature.text.length}/500 · есть несохранённые изменения"
        status.foreground = if (signature.text.length > 500) PalColors.DANGER else PalColors.MUTED
        updateExample()
        save.isEnabled = edited != null
    }

    /**
     * A suffix is added only when the checkbox is on and the text is not blank. The suffix is
     * trimmed and placed after a blank line: enabled text "  Иван " gives "Ваш ответ
     * абоненту\n\nИван". The caret is reset so the preview scrolls to the top.
     */
    private fun updateExample() {
        val suffix = signature.text.takeIf { signatureEnabled.isSelected && it.isNotBlank() }?.trim()
            ?.let { "\n\n$it" }.orEmpty()
        example.text = "Ваш ответ абоненту$suffix"
        example.caretPosition = 0
    }

    /**
     * The method returns true when nothing needs saving: no account is edited or the form is
     * clean. It returns false only when the store throws, leaving dirty set and the message shown.
     */
    private fun saveCurrent(): Boolean {
        val account = edited ?: return true
        if (!dirty) return true
        return try {
            store.saveSettings(
                account,
                SupportAccountSettings(signatureEnabled.isSelected, signature.text),
            )
            dirty = false
            save.isEnabled = false
            status.text = "Сохранено"
            status.foreground = PalColors.BLUE
            true
        } catch (failure: Exception) {
            status.text = failure.message ?: "Не удалось сохранить настройки"
            status.foreground = PalColors.DANGER
            false
        }
    }

    /**
     * Lets the owner run the same save check before closing the dialog from outside.
     */
    fun saveBeforeClosing(): Boolean = saveCurrent()

    /**
     * Pending edits are saved before the login prompt appears. The text entered is passed to onAdd
     * unchanged, and any exception it throws is shown in a message box.
     */
    private fun addAccount() {
        if (!saveCurrent()) return
        val field = JTextField().apply { putClientProperty("JTextField.placeholderText", "@логин"); preferredSize = Dimension(320, 36) }
        if (JOptionPane.showConfirmDialog(this, field, "Добавить аккаунт", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        try {
            val created = onAdd(field.text)
            refresh()
            // Selecting the created account fires the selection listener, which loads its
            // settings. onConnect then starts the connection for it.
            accounts.setSelectedValue(created, true)
            onConnect(created)
        } catch (failure: Exception) {
            JOptionPane.showMessageDialog(this, failure.message ?: "Не удалось добавить аккаунт", "Добавить аккаунт", JOptionPane.ERROR_MESSAGE)
        }
    }

    /**
     * Edits are saved before the confirmation, so a failed save cancels removal. The list is
     * refreshed only when onRemove reports true, after which the first remaining account is
     * selected.
     */
    private fun removeSelected() {
        val account = edited ?: return
        if (!saveCurrent()) return
        if (!confirmAction(
                this,
                "Удалить ${account} из ТехПоддержки?",
                "Подключение на этом ноутбуке будет завершено. Сам аккаунт и переписка в ПалКонт сохранятся.",
            )
        ) return
        try {
            if (onRemove(account)) refresh()
        } catch (failure: Exception) {
            status.text = failure.message ?: "Не удалось отключить аккаунт"
            status.foreground = PalColors.DANGER
        }
    }

    /**
     * BoxLayout sizes children up to their maximum size, so capping the height keeps each row
     * fixed while letting it span the full width. Left alignment keeps all rows flush with the
     * left edge.
     */
    private fun JPanel.addRow(component: JComponent, height: Int) {
        component.alignmentX = Component.LEFT_ALIGNMENT
        component.maximumSize = Dimension(Int.MAX_VALUE, height)
        add(component)
    }
}
