/*
 * Builds a modal Swing dialog that lists the accounts saved on this device. A left click switches
 * to an account, and a row's popup lets the user edit, remove or add a profile. render rebuilds
 * the whole body from the newest snapshot. A controller listener stores each new snapshot and
 * re-renders on the EDT while the dialog is still displayable. select asks the controller to
 * switch accounts, and on a confirmed switch it closes the dialog and may open settings; otherwise
 * it shows the returned message in the error label.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionListener
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

// Repeat of showAccountSwitcherDialog (SecondaryDialogs.kt), written against another state API; kept out of the build.

fun showAccountSwitcherDialog(
    parent: Component,
    controller: DesktopController,
    snapshot: DesktopSnapshot,
) {
    val dialog = SecondaryDialog(parent, "Аккаунты на устройстве", 520, 560)
    // Created once, outside render, so each rebuild re-adds the same label and its text survives
    // re-renders.
    val error = rawLabel("", 11, PalColors.DANGER)
    // Reassigned by the listener below, so closures read the snapshot current at click time rather
    // than the one passed in.
    var latest = snapshot
    fun select(id: String, edit: Boolean) {
        controller.switchAccount(id) { success, message ->
            if (!dialog.dialog.isDisplayable) return@switchAccount
            // A success flag alone is not enough: the session user id must also equal the
            // requested id, otherwise control falls through and the message is shown, blank if it
            // is null.
            if (success && controller.session?.user?.id == id) {
                dialog.dispose()
                if (edit) showSettingsDialog(parent, controller, latest)
                return@switchAccount
            }
            error.text = message.orEmpty()
        }
    }
    fun render() {
        // Clearing first keeps repeated renders from stacking duplicate rows and panels.
        dialog.body.removeAll()
        dialog.body.layout = BorderLayout(0, 10)
        dialog.body.add(
            rawLabel(
                "Выберите сохранённый аккаунт для быстрого входа. Старый пароль не попадает в файл устройства: при истечении api_token понадобится ввод.",
                11,
                PalColors.MUTED,
            ),
            BorderLayout.NORTH,
        )
        val list = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }
        val add = button("Добавить профиль", Glyph.PLUS).apply {
            // Adding stays possible only when the controller is idle and fewer than two accounts
            // are saved; with two saved the button is disabled.
            isEnabled = !controller.busy && latest.savedAccounts.size < 2
            // The body is rebuilt first, then the login dialog opens on the parent's top-level
            // window.
            addActionListener { render(); showLoginDialog(parent.topLevelWindow(), controller, latest) }
        }
        latest.savedAccounts.forEach { account ->
            val menuButton = iconButton(Glyph.MENU, "Действия")
            val row = JPanel(BorderLayout(12, 0)).apply {
                background = PalColors.SIDEBAR
                border = BorderFactory.createLineBorder(if (account.active) PalColors.BLUE else PalColors.BORDER)
                alignmentX = Component.LEFT_ALIGNMENT
                maximumSize = Dimension(Int.MAX_VALUE, 98)
                add(userAvatarLabel(controller, account.avatarUrl, account.displayLabel, 48), BorderLayout.WEST)
                add(
                    JPanel().apply {
                        isOpaque = false
                        layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        add(rawLabel(account.displayLabel, 12, PalColors.INK, bold = true))
                        add(rawLabel(account.handle, 10, PalColors.MUTED))
                        add(rawLabel(if (account.active) "Открыт сейчас" else "Нажмите, чтобы открыть", 10, if (account.active) PalColors.BLUE_DARK else PalColors.MUTED, account.active))
                    },
                    BorderLayout.CENTER,
                )
                add(menuButton, BorderLayout.EAST)
            }
            fun open() = select(account.userId, false)
            fun popup(anchor: Component) {
                PaletteMenuSurface.showPopup(
                    anchor,
                    {
                        buildList {
                            add(PopupAction("Изменить профиль", Glyph.EDIT, enabled = !controller.busy) { select(account.userId, true) })
                            add(
                                PopupAction("Удалить с устройства", Glyph.LOGOUT, true, !controller.busy) {
                                    // Removal happens only after confirmation, and the prompt
                                    // falls back to the handle when the display name is blank.
                                    if (confirmAction(
                                            dialog.dialog,
                                            "Удалить с устройства?",
                                            "${account.displayName.ifBlank { account.handle }}\nПрофиль и переписка останутся в ПалКонт. Для повторного входа понадобится авторизация.",
                                        )
                                    ) {
                                        controller.removeSavedAccount(account.userId)
                                    }
                                },
                            )
                            // Matches the add button's limit of fewer than two saved accounts, so
                            // the popup offers adding only when the button would allow it.
                            if (latest.savedAccounts.size < 2) {
                                add(PopupAction("Добавить профиль", Glyph.PLUS, enabled = !controller.busy) { add.doClick() })
                            }
                        }
                    },
                    width = 252,
                    itemHeight = 46,
                    modal = true,
                )
            }
            menuButton.addActionListener { popup(menuButton) }
            // The popup trigger is checked on press, release and click because platforms differ on
            // which mouse event carries it. A plain left click opens the account.
            row.addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(event: java.awt.event.MouseEvent?) {
                    // A null event stops here with an IllegalStateException.
                    val registeredEvent = checkNotNull(event)
                    if (registeredEvent.isPopupTrigger) popup(row)
                    else if (SwingUtilities.isLeftMouseButton(registeredEvent)) open()
                }

                override fun mousePressed(event: java.awt.event.MouseEvent?) = maybePopup(event)
                override fun mouseReleased(event: java.awt.event.MouseEvent?) = maybePopup(event)
                private fun maybePopup(event: java.awt.event.MouseEvent?) {
                    val registeredEvent = checkNotNull(event)
                    if (registeredEvent.isPopupTrigger) popup(row)
                }
            })
            row.toolTipText = "ЛКМ: быстрый вход · ПКМ: действия с профилем"
            // This later assignment replaces the 98 set above, so rows stretch to full width but
            // stay at most 78 pixels tall.
            row.maximumSize = Dimension(Int.MAX_VALUE, 78)
            list.add(row)
            list.add(Box.createVerticalStrut(8))
        }
        dialog.body.add(scroll(list), BorderLayout.CENTER)
            dialog.body.add(FormPanel().apply {
                fullWidth(error)
                alignStart(add)
            }, BorderLayout.SOUTH)
        // After changing children, revalidate and repaint make Swing lay out and redraw the
        // rebuilt body.
        dialog.body.revalidate(); dialog.body.repaint()
    }
    // The snapshot is stored right away, and rendering hops to the EDT and is skipped once the
    // dialog is no longer displayable.
    controller.addListener { next -> latest = next; runOnEdt { if (dialog.dialog.isDisplayable) render() } }
    // render runs before open so the dialog appears already filled.
    render(); dialog.open()
}
