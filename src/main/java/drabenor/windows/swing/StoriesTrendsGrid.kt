/*
 * Builds the grid dialogs for trends and VIP stories, and the image tiles they show.
 * discoveryGridTile returns a button it paints itself: an image scaled to cover the tile, an
 * optional play glyph, and a translucent title bar clipped to one or two lines.
 * storiesTrendsGridDialog puts any content in a secondary dialog with a back button and disposes
 * it when the controller's session token changes. showPaidTrendsGrid and showVipStoriesGrid each
 * pass it their content and start and close hooks. The VIP grid rebuilds its tiles on a controller
 * notification only when the ordered story list differs from the one it last rendered.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

import drabenor.windows.model.PalStory
import drabenor.windows.model.orderedStorySequence
import drabenor.windows.state.DesktopController

/**
 * Creates a borderless, transparent button drawn entirely by paintComponent. image is a supplier
 * called on every paint, so a preview that loads later appears on the next repaint, and null
 * leaves the blue surface showing.
 */
internal fun discoveryGridTile(
    title: String,
    image: () -> BufferedImage?,
    playable: Boolean = false,
): JButton {
    val button = object : JButton() {
        override fun paintComponent(graphics: Graphics) {
            // Paints on a copy of the graphics context so the hints, colors and stroke set here
            // stay local; the copy is disposed at the end.
            val g = graphics.create() as Graphics2D
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.color = PalColors.SURFACE_BLUE
            g.fillRect(0, 0, width, height)
            image()?.let { source ->
                val scale = maxOf(width.toDouble() / source.width, height.toDouble() / source.height)
                val drawWidth = (source.width * scale).toInt()
                val drawHeight = (source.height * scale).toInt()
                g.drawImage(source, (width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, null)
            }
            if (playable) {
                // The 32-pixel play glyph is centred on the tile.
                LineIcon(Glyph.PLAY, PalColors.BLUE, 32, true).paintIcon(this, g, (width - 32) / 2, (height - 32) / 2)
            }
            g.font = font
            val metrics = g.fontMetrics
            // The bar grows to two lines only when the whole title is wider than the tile minus 12
            // pixels of side padding. The extra 8 pixels leave 4 above and 4 below the text.
            val maxLines = if (metrics.stringWidth(title) > width - 12) 2 else 1
            val barHeight = maxLines * metrics.height + 8
            g.color = Color(0, 0, 0, 148)
            g.fillRect(0, height - barHeight, width, barHeight)
            g.color = Color.WHITE
            var remaining = title
            repeat(maxLines) { line ->
                var visible = remaining
                // Drops characters from the end until the line fits, so each line takes the
                // longest fitting prefix of what remains and may break mid-word.
                while (visible.isNotEmpty() && metrics.stringWidth(visible) > width - 12) {
                    visible = visible.dropLast(1)
                }
                remaining = remaining.drop(visible.length)
                // If text is still left after the last line, its final visible character is
                // replaced with an ellipsis.
                if (line == maxLines - 1 && remaining.isNotEmpty()) visible = visible.dropLast(1) + "…"
                // The baseline is the top of the bar, plus 4 pixels of padding, plus the font
                // ascent, stepping down one line height per line.
                g.drawString(visible, 6, height - barHeight + 4 + metrics.ascent + line * metrics.height)
            }
            // Focus is shown as a 2-pixel blue frame inset by one pixel, because the button's own
            // border painting is turned off.
            if (hasFocus()) {
                g.color = PalColors.BLUE
                g.stroke = BasicStroke(2f)
                g.drawRect(1, 1, width - 3, height - 3)
            }
            g.dispose()
        }
    }
    return button.apply {
        name = "discoveryGridTile"
        // The full title is used as the accessible name and the tooltip, so a title cut off with
        // an ellipsis can still be read whole.
        accessibleContext.accessibleName = title
        toolTipText = title
        font = palFont(12, true)
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        border = BorderFactory.createEmptyBorder()
        margin = Insets(0, 0, 0, 0)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
}

/**
 * Returns the stories in the order orderedStorySequence gives with its flag set; the VIP grid
 * compares this list with the one it last rendered.
 */
internal fun vipStoriesForGrid(stories: List<PalStory>): List<PalStory> = orderedStorySequence(stories, true)

/**
 * Dialog frame shared by both grids. prepare runs before the dialog opens, start runs through
 * openAfterShown, and close runs on windowClosed after the session listener is removed.
 */
private fun storiesTrendsGridDialog(
    parent: Component,
    controller: DesktopController,
    title: String,
    content: JComponent,
    start: () -> Unit = {},
    close: () -> Unit = {},
    prepare: (SecondaryDialog) -> Unit = {},
) {
    val fenceAccount = controller.session?.token
    val shell = secondaryDialog(parent, title, 760, 800, false)
    val body = shell.content
    val header = JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 12, 8, 12)
        add(flatButton("Назад") { shell.dispose() }, BorderLayout.WEST)
        add(label(title, 20, PalColors.INK, true))
    }
    body.add(header, BorderLayout.NORTH)
    shell.content.add(content)
    // The token is captured when the dialog opens; any controller notification that shows a
    // different token, including sign-out to null, disposes the dialog.
    val subscription = controller.addListener { if (fenceAccount != controller.session?.token) shell.dispose() }
    // Cleanup is tied to windowClosed, so it runs on every dispose path: the back button, a
    // session change, or the trend entry handlers.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent?) {
            subscription.close()
            close()
        }
    })
    prepare(shell)
    shell.openAfterShown(start)
}

/**
 * The trends pane renders for the current token only after the dialog is shown. Opening an entry
 * or an author disposes the grid first, then opens the target from the original parent.
 */
internal fun showPaidTrendsGrid(parent: Component, controller: DesktopController) {
    val pane = PaidTrendsPane(controller, true)
    storiesTrendsGridDialog(
        parent,
        controller,
        title = "Тренды",
        content = pane,
        start = {
            pane.renderSession(controller.session?.token)
            pane.setActive(true)
        },
        prepare = { shell ->
            pane.originalEntry = { trend -> shell.dispose(); openPaidTrendEntry(parent, controller, trend) }
            pane.authorEntry = { trend -> shell.dispose(); openPaidTrendAuthor(parent, controller, trend) }
        },
    )
}

internal fun showVipStoriesGrid(parent: Component, controller: DesktopController) {
    // The token is fixed at open time; render and tile clicks do nothing once the session changes.
    val account = controller.session?.token
    val grid = DiscoveryGridPanel()
    var lastStories: List<PalStory>? = null

    fun render() {
        if (account != controller.session?.token) return
        val current = vipStoriesForGrid(controller.stories)
        // An equal list skips the tile rebuild and only repaints, so existing tiles call their
        // image suppliers again and pick up previews or avatars loaded since.
        if (current == lastStories) {
            grid.repaint()
            return
        }
        lastStories = current
        // Each tile shows the owner's name. Its image is the attachment preview, or the owner's
        // avatar if there is no preview. Spoiler or unavailable attachments get no image at all.
        val tiles = current.map { story ->
            discoveryGridTile(
                title = story.owner.displayName,
                image = {
                    val attachment = story.attachment
                    if (attachment.available && !attachment.spoiler) {
                        controller.attachmentPreviewImage(attachment) ?: controller.userAvatarImage(story.owner)
                    } else {
                        null
                    }
                },
                playable = story.attachment.mimeType.startsWith("video/"),
            ).apply {
                addActionListener {
                    if (account == controller.session?.token) openStoryPreview(grid, controller, story)
                }
            }
        }
        // The second argument is a centred panel that holds the empty-state label only when there
        // are no VIP stories.
        grid.render(
            tiles,
            JPanel(FlowLayout(FlowLayout.CENTER)).apply {
                isOpaque = false
                if (current.isEmpty()) add(label("ВИП-историй пока нет", 14, PalColors.MUTED))
            },
        )
    }

    // The listener is registered before the dialog exists and is removed through the dialog's
    // close hook; start = ::render draws the first grid once the dialog is shown.
    val subscription = controller.addListener { render() }
    storiesTrendsGridDialog(parent, controller, "ВИП Истории", grid, start = ::render, close = subscription::close)
}
