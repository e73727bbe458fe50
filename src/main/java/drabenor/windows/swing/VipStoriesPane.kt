/*
 * Shows two tabs above a fixed-height card area. One card is a row of VIP story buttons and the
 * other is a paid-trends pane. Clicking a tab calls selectTrends, which swaps the card, recolors
 * both tabs and tells the trends pane whether it is active. Long-pressing a tab opens a grid,
 * either through openGrid or through a default dialog. render takes each new DesktopSnapshot and
 * rebuilds the story row only when a text fingerprint of the visible stories changes; a media
 * revision change only repaints it.
 */
package drabenor.windows.swing

import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import drabenor.windows.model.PalStory
import drabenor.windows.model.orderedStorySequence
import drabenor.windows.model.userFacingSaveName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/**
 * outerLeft and outerRight are widths outside this panel that the tab row adds in when spacing its
 * tabs; openGrid, when given, replaces the default grid dialogs.
 */
internal class VipStoriesPane(
    private val controller: DesktopController,
    private val outerLeft: Int = 0,
    private val outerRight: Int = 0,
    private val openGrid: ((Boolean) -> Unit)? = null,
) : JPanel() {
    /**
     * Holds the own-story or add button, then up to four other owners, or a placeholder label when
     * there is nothing to show.
     */
    private val storyRow = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        preferredSize = Dimension(320, 70)
        maximumSize = Dimension(Int.MAX_VALUE, 70)
    }
    private val trendsPane = PaidTrendsPane(controller)
    private val stripLayout = CardLayout()
    private val strips = JPanel(stripLayout).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        preferredSize = Dimension(320, 70)
        maximumSize = Dimension(Int.MAX_VALUE, 70)
    }
    private val storiesChoice = flatButton("ВИП Истории", VipCrownIcon(21)) { selectTrends(false) }.apply {
        font = palFont(14, bold = true)
        foreground = PalColors.INK
        border = BorderFactory.createEmptyBorder(2, 0, 2, 0)
        isSelected = true
    }
    private val trendsChoice = flatButton("Тренды", trendsIcon(21)) { selectTrends(true) }.apply {
        font = palFont(14, bold = true)
        foreground = PalColors.MUTED
        border = BorderFactory.createEmptyBorder(2, 0, 2, 0)
    }
    /**
     * Any computed summary contains a "|" separator, so it never matches this starting value and
     * the first render always builds the row.
     */
    private var fingerprint = ""
    /**
     * The -1 start makes the first render repaint, unless the snapshot's own revision is -1.
     */
    private var lastMediaRevision = -1L

    init {
        installButtonLongPress(storiesChoice) {
            // When openGrid is null, the safe call yields null and the default dialog runs; a set
            // callback returns Unit, so the fallback is skipped.
            openGrid?.invoke(false) ?: showVipStoriesGrid(this, controller)
        }
        installButtonLongPress(trendsChoice) {
            openGrid?.invoke(true) ?: showPaidTrendsGrid(this, controller)
        }
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        preferredSize = Dimension(320, 104)
        maximumSize = Dimension(Int.MAX_VALUE, 104)
        val selectorRow = object : JPanel(null) {
            // Spreads both tabs across the row, shrinking them proportionally when the width runs short.
            override fun doLayout() {
                val widths = listOf(storiesChoice.preferredSize.width, trendsChoice.preferredSize.width)
                val natural = widths.sum().coerceAtLeast(1)
                val inset = maxOf(8, maxOf(outerLeft, outerRight))
                // Example with both outers 0, width 300 and tab widths 120 and 80: inset is 8 and
                // available is 276, so the widths are kept. The gap is (300-200)/3 = 33 and
                // leading is 25, so the tabs start at 25 and 178. At width 150, available is 126
                // and integer division shrinks the tabs to 75 and 50.
                val available = (width + outerLeft + outerRight - inset * 3).coerceAtLeast(0)
                val adjusted = widths.map { if (natural <= available) it else (it.toLong() * available / natural).toInt() }
                val gap = (width + outerLeft + outerRight - adjusted.sum()) / 3
                // Turns the first outer gap into panel coordinates, less 8, and clamps it at zero
                // so the first tab never starts left of the panel.
                val leading = (gap - outerLeft - 8).coerceAtLeast(0)
                storiesChoice.setBounds(leading, 0, adjusted[0], height)
                trendsChoice.setBounds(leading + gap + adjusted[0], 0, adjusted[1], height)
            }
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            preferredSize = Dimension(320, 28)
            maximumSize = Dimension(Int.MAX_VALUE, 28)
            add(storiesChoice)
            add(trendsChoice)
        }
        add(selectorRow)
        add(vGap(6))
        strips.add(storyRow, "stories")
        strips.add(trendsPane, "trends")
        add(strips)
    }

    /**
     * Only the tab look, the shown card and the trends pane's active flag change here; no story
     * data is touched.
     */
    private fun selectTrends(trends: Boolean) {
        storiesChoice.isSelected = !trends
        trendsChoice.isSelected = trends
        storiesChoice.foreground = if (trends) PalColors.MUTED else PalColors.INK
        trendsChoice.foreground = if (trends) PalColors.BLUE else PalColors.MUTED
        stripLayout.show(strips, if (trends) "trends" else "stories")
        trendsPane.setActive(trends)
    }

    fun render(snapshot: DesktopSnapshot) {
        // The token is forwarded on every render, even when the story row stays as it is; it is
        // null without a session.
        trendsPane.renderSession(snapshot.session?.token)
        // groupBy keeps owners in first-appearance order, so group order follows the ordered
        // sequence.
        val vip = orderedStorySequence(snapshot.stories, vip = true)
            .groupBy { it.owner.id }
            .values
        // A group counts as the user's own when its first story is marked mine; at most four other
        // owners follow it.
        val mine = vip.firstOrNull { it.first().mine }
        val others = vip.filterNot { it.first().mine }.take(4)
        val shown = listOfNotNull(mine) + others
        // Preloads each shown group's last attachment, the same story that each button acts on.
        controller.preloadMedia(shown.map { it.last().attachment })
        // The row is rebuilt only when this summary of the visible stories changes.
        val next = (mine?.let { "story:${it.first().owner.id}" } ?: "add:${snapshot.session?.user?.id.orEmpty()}") +
            "|" +
            shown.joinToString("|") { item ->
                val owner = item.last().owner
                "${owner.id}/${owner.avatar.id}/${owner.displayName}/${owner.gender}/${item.joinToString { "${it.id}/${it.viewed}/${it.mine}" }}"
            }
        // The "story:" or "add:" prefix separates the own-story and add-button states, so signing
        // in or out changes the summary even when there are no stories.
        if (fingerprint != next) {
            fingerprint = next
            storyRow.removeAll()
            // An own group takes the first slot over the add button; with neither an own group nor
            // a session, the row holds only other owners.
            when {
                mine != null -> storyRow.add(storyButton(mine))
                snapshot.session != null -> storyRow.add(addStoryButton())
            }
            others.forEach { storyRow.add(storyButton(it)) }
            // The placeholder appears only when there is no own group, no session and no other
            // owner.
            if (storyRow.componentCount == 0) {
                storyRow.add(label("ВИП-историй пока нет", 11, PalColors.MUTED).apply {
                    border = BorderFactory.createEmptyBorder(7, 2, 7, 2)
                })
            }
            storyRow.revalidate()
            storyRow.repaint()
        }
        // Repaints the existing buttons without rebuilding them, so avatar icons that draw loaded
        // images can show them.
        if (lastMediaRevision != snapshot.mediaRevision) {
            lastMediaRevision = snapshot.mediaRevision
            storyRow.repaint()
        }
    }

    /**
     * Appears only with a session and no own VIP group; it opens the create dialog in VIP mode.
     */
    private fun addStoryButton(): JButton = flatButton("Я", StoryRingIcon(LineIcon(Glyph.PLUS, PalColors.BLUE, 22, true), Color(214, 163, 19), 52, 3f)) {
        showCreateStoryDialog(this, controller, vip = true)
    }.apply {
        horizontalTextPosition = SwingConstants.CENTER
        verticalTextPosition = SwingConstants.BOTTOM
        font = palFont(10, bold = true)
        foreground = PalColors.MUTED
        iconTextGap = 3
        border = BorderFactory.createEmptyBorder(0, 1, 0, 1)
        toolTipText = "Добавить ВИП-историю"
        accessibleContext.accessibleName = "Добавить ВИП-историю"
    }

    private fun storyButton(items: List<PalStory>): JButton {
        // The group's last story supplies the label, avatar, tooltip and menu actions, while the
        // ring gets the group's size.
        val current = items.last()
        val avatar = LiveAvatarIcon(42) {
            val image = controller.userAvatarImage(current.owner)
            AvatarIcon(current.owner.displayName, false, 42, image, current.owner.gender)
        }
        return flatButton(if (current.mine) "Я" else current.owner.displayName.substringBefore(' '), StoryRingIcon(avatar, Color(214, 163, 19), 52, 3f, items.size)) {
            // Stories are read again at click time. The preview starts at the owner's first
            // unviewed story, then at the first story, and falls back to current if the owner has
            // none left.
            val ordered = orderedStorySequence(controller.stories, vip = current.vip)
                .filter { it.owner.id == current.owner.id }
            openStoryPreview(storyRow, controller, ordered.firstOrNull { !it.viewed } ?: ordered.firstOrNull() ?: current)
        }.apply {
            horizontalTextPosition = SwingConstants.CENTER
            verticalTextPosition = SwingConstants.BOTTOM
            font = palFont(10, bold = true)
            foreground = PalColors.MUTED
            iconTextGap = 3
            border = BorderFactory.createEmptyBorder(0, 1, 0, 1)
            toolTipText = current.caption.ifBlank { "Открыть ВИП-историю" }
            accessibleContext.accessibleName = if (current.mine) "Открыть свою ВИП-историю" else "Открыть ВИП-историю ${current.owner.displayName}"
            // The list is built inside the lambda whenever it runs, always from the current
            // captured when the button was made.
            installPopupHandler(this) { buildList {
                add(PopupAction("Открыть", Glyph.VISIBILITY) { openStoryPreview(storyRow, controller, current) })
                // Disabled when the attachment is not available; a cancelled target choice yields
                // null and nothing is saved.
                add(PopupAction("Сохранить как…", Glyph.SAVE, enabled = current.attachment.available) {
                    chooseAttachmentSaveTarget(this@VipStoriesPane, userFacingSaveName(current.attachment))?.let {
                        controller.saveAttachment(current.attachment, it)
                    }
                })
                if (current.mine) {
                    add(PopupAction("Добавить", Glyph.PLUS) { showCreateStoryDialog(this@VipStoriesPane, controller, vip = current.vip) })
                    add(PopupAction("Изменить подпись", Glyph.EDIT) {
                        // A null prompt result, such as a cancel, leaves the caption unchanged.
                        promptText(this@VipStoriesPane, "Подпись истории", "Подпись", current.caption)
                            ?.let { controller.updateStoryCaption(current, it) }
                    })
                    add(PopupAction("Удалить историю", Glyph.DELETE, destructive = true) {
                        // The story is deleted only after the user confirms.
                        if (confirmAction(this@VipStoriesPane, "Удалить историю?", "Действие нельзя будет отменить.")) {
                            controller.deleteStory(current)
                        }
                    })
                } else {
                    add(PopupAction("Профиль автора", Glyph.PERSON) { showUserProfileDialog(this@VipStoriesPane, controller, current.owner) })
                    add(PopupAction("Пожаловаться", Glyph.GAVEL, destructive = true) {
                        // The report title falls back to the owner's display name when the caption
                        // is blank.
                        showReportDialog(this@VipStoriesPane, controller, "story", current.id, current.caption.ifBlank { current.owner.displayName })
                    })
                }
            } }
        }
    }
}
