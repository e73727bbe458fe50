/*
 * Shows one bot's details: the name in bold at the top, a scrollable read-only text built from the
 * bot's fields in the middle, and an error text with two buttons at the bottom. The panel does not
 * act on the buttons itself; clicks go to the onOpen and onRevoke callbacks. While an action runs,
 * the caller uses setBusy to disable both buttons and showError to show or clear a message.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea
import drabenor.windows.model.PalBot

internal class BotDetailsPanel(
    bot: PalBot,
    onOpen: () -> Unit,
    onRevoke: () -> Unit,
) : JPanel(BorderLayout(0, 12)) {
    private val open: JButton
    private val revoke: JButton
    /**
     * Stays hidden until showError receives a non-null value.
     */
    private val error = JTextArea().apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
        font = palFont(12)
        foreground = PalColors.INK
        isVisible = false
    }

    init {
        open = flatButton(
            when {
                !bot.subscribed -> "Закрыть"
                bot.ai?.accepted == false -> "Согласен, открыть чат"
                else -> "Открыть чат"
            },
            onClick = onOpen,
        )
        revoke = flatButton("Отозвать согласие", onClick = onRevoke).apply {
            // Shown only when consent is explicitly true; both a null ai and false hide it.
            isVisible = bot.ai?.accepted == true
        }
        isOpaque = false
        border = BorderFactory.createEmptyBorder(16, 20, 16, 20)
        add(
            rawLabel(bot.user.displayName, 18, PalColors.INK, bold = true),
            BorderLayout.NORTH,
        )
        add(
            scrollPane(
                JTextArea(
                    buildString {
                        append("@${bot.user.handle}\n\n")
                        // A blank description is skipped so no empty paragraph appears.
                        if (bot.description.isNotBlank()) append("${bot.description}\n\n")
                        append("${bot.subscriptionLabel}\n\n")
                        bot.ai?.let { notice ->
                            append("${notice.dataNotice}\n\n")
                            if (!notice.available) append("Бот временно недоступен\n\n")
                        }
                        // Usage text is shown only for subscribed bots; a null usage adds nothing
                        // after the subscription and notice lines.
                        if (bot.subscribed) {
                            bot.usage?.let { usage -> append(usage.label) }
                        } else {
                            append("Подключение платных подписок готовится")
                        }
                    },
                ).apply {
                    isEditable = false
                    lineWrap = true
                    wrapStyleWord = true
                    font = palFont(14)
                    foreground = PalColors.INK
                    isOpaque = false
                    // Keeps the scroll position at the start of the text rather than the end.
                    caretPosition = 0
                },
            ).apply {
                isOpaque = false
                viewport.isOpaque = false
            },
            BorderLayout.CENTER,
        )
        add(
            JPanel(BorderLayout()).apply {
                isOpaque = false
                add(error, BorderLayout.NORTH)
                add(
                    JPanel(FlowLayout(FlowLayout.RIGHT, 4, 8)).apply {
                        isOpaque = false
                        // With right-aligned flow, revoke sits to the left of open.
                        add(revoke)
                        add(open)
                    },
                    BorderLayout.CENTER,
                )
            },
            BorderLayout.SOUTH,
        )
    }

    fun setBusy(busy: Boolean) {
        open.isEnabled = !busy
        revoke.isEnabled = !busy
    }

    fun showError(value: String?) {
        error.text = value.orEmpty()
        // An empty string still shows the area; only null hides it, so callers pass null to clear.
        error.isVisible = value != null
        // Needed because changing visibility changes the layout of the bottom section.
        revalidate()
        repaint()
    }
}
