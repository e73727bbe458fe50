package drabenor.windows.support

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Font

import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.border.EmptyBorder

import drabenor.windows.swing.PalColors
import drabenor.windows.swing.palFont

private class SupportCaseRenderer : JPanel(BorderLayout(0, 5)), ListCellRenderer<SupportCase> {
    private val identity = JLabel()
    private val preview = JLabel()
    private val state = JLabel()

    init {
        border = EmptyBorder(12, 11, 12, 11)
        identity.font = palFont(14).deriveFont(Font.BOLD)
        preview.font = palFont(12)
        state.font = palFont(11)
        // With HTML off, a title or message starting with "<html>" is shown as plain text.
        listOf(identity, preview, state).forEach { it.putClientProperty("html.disable", true) }
        add(identity, BorderLayout.NORTH)
        add(preview, BorderLayout.CENTER)
        add(state, BorderLayout.SOUTH)
    }

    /**
     * One panel is reused for every row, so each call resets background, colours and text.
     */
    override fun getListCellRendererComponent(
        list: JList<out SupportCase>,
        value: SupportCase,
        index: Int,
        selected: Boolean,
        focus: Boolean,
    ): Component {
        background = if (selected) Color(0xE7F0FC) else PalColors.SURFACE
        identity.foreground = PalColors.INK
        preview.foreground = PalColors.MUTED
        state.foreground = PalColors.BLUE
        identity.text = value.conversation.title
        // Newlines become spaces and the text is cut to 100 characters. Missing or blank text
        // shows the placeholder.
        preview.text = value.conversation.lastMessage?.text?.replace('\n', ' ')?.take(100)
            ?.takeIf { it.isNotBlank() } ?: "Открыть переписку"
        // The unread count is appended only when above zero.
        state.text = "@${value.key.account.handle} · ${value.state.status.title}" +
            if (value.conversation.unread > 0) " · ${value.conversation.unread}" else ""
        return this
    }
}
