/*
 * Builds a transparent vertical Swing panel showing a message's poll: a podium icon, the question,
 * one button per option, and a footer with the vote total and, in some cases, a voters button.
 * Option clicks go to controller.votePoll together with onChanged, and the voters button opens
 * showPollVotersDialog over parent. Poll values are read once at construction, so new counts or a
 * new selection show only in a freshly built panel.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController

internal fun messagePollPanel(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    onChanged: () -> Unit = {},
): JPanel = JPanel().apply {
    isOpaque = false
    alignmentX = Component.LEFT_ALIGNMENT
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    // A message without a poll yields the empty panel as it stands.
    val poll = message.poll ?: return@apply
    add(
        JLabel(PollPodiumIcon()).apply {
            name = "pollPodium"
            alignmentX = Component.LEFT_ALIGNMENT
            accessibleContext.accessibleName = "Опрос"
        }
    )
    add(vGap(5))
    add(rawLabel(poll.question, 12, PalColors.DEEP_BLUE, bold = true))
    add(vGap(4))
    // Options appear in ascending position order whatever the list order; the option whose id
    // equals myOptionId gets a check mark and bold blue text, e.g. "✓ Yes · 3".
    poll.options.sortedBy { it.position }.forEach { option ->
        val selected = poll.myOptionId == option.id
        add(
            flatButton(
                "${if (selected) "✓" else "○"} ${option.text} · ${option.voteCount}",
                onClick = { controller.votePoll(message, option.id, onChanged) },
            ).apply {
                foreground = if (selected) PalColors.BLUE else PalColors.INK
                font = palFont(12, selected)
                // A closed poll still shows its counts but disables every option button.
                isEnabled = !poll.closed
                margin = Insets(1, 0, 1, 0)
                alignmentX = Component.LEFT_ALIGNMENT
            }
        )
    }
    add(
        JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(
                label(
                    text = if (poll.closed) "Опрос завершён · ${poll.totalVotes}" else "Голосов: ${poll.totalVotes}",
                    size = 10,
                    color = PalColors.MUTED,
                ),
                BorderLayout.WEST,
            )
            // The voters button appears only for public polls with at least one vote, once the
            // poll is closed or the user has voted.
            if ((poll.closed || poll.myOptionId != null) && poll.publicVoters && poll.totalVotes > 0) {
                add(
                    flatButton(
                        "Участники",
                        icon = LineIcon(Glyph.PEOPLE, PalColors.BLUE, 16),
                        onClick = { showPollVotersDialog(parent, controller, message) },
                    ).apply {
                        name = "pollParticipants"
                        foreground = PalColors.BLUE
                        font = palFont(11, bold = true)
                        margin = Insets(3, 2, 3, 0)
                        toolTipText = "Кто проголосовал"
                    },
                    BorderLayout.EAST,
                )
            }
            // Capping the height at the preferred height keeps BoxLayout from stretching the
            // footer vertically, while its width can still grow.
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
    )
}
