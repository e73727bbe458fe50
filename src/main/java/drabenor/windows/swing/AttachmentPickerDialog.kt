/*
 * Shows a modeless picker that reads candidate media files on a background SwingWorker and adds
 * each one to a gallery grid as a tile while the user toggles tiles into an ordered, capped
 * selection. The worker publishes items one at a time. process replaces the loading placeholder on
 * the first batch, and done shows an empty-state label when nothing was found. The selection is an
 * insertion-ordered set, so each tile's badge is its position in that set, and updateSelection
 * recomputes every badge after each change. Each outward action disposes the dialog first, and
 * closing cancels the worker and runs onClosed.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker

internal class AttachmentPickerDialog(
    owner: Window?,
    private val maximum: Int,
    scheduled: Boolean,
    private val actions: AttachmentPickerActions,
    private val onClosed: () -> Unit,
    private val mediaFiles: () -> List<File> = ::recentMediaFiles,
    initialSelected: List<File> = emptyList(),
    private val visualOnly: Boolean = false,
    private val acceptFile: (File) -> Boolean = { true },
) : JDialog(owner, "Вложения", Dialog.ModalityType.MODELESS) {
    // Initial files pass acceptFile and are cut to maximum, with a negative maximum treated as
    // zero. LinkedHashSet keeps click order, which drives the badges: picking B then A numbers
    // them 1 and 2.
    private val selected = LinkedHashSet(initialSelected.filter(acceptFile).take(maximum.coerceAtLeast(0)))
    private val tiles = linkedMapOf<File, RecentMediaTile>()
    private val gallery = if (visualOnly) StoryGalleryGrid() else JPanel(GridLayout(0, 4, 4, 4))
    private val count = label("Выбрано 0 из $maximum", 12, PalColors.MUTED)
    private val addButton = flatButton("Добавить") { addSelected() }.apply { isVisible = false }
    private var galleryStarted = false
    private var visualFilter = "Галерея"
    // doInBackground runs off the event thread, while process and done run on it, so only those
    // two touch gallery and tiles.
    private val worker = object : SwingWorker<List<RecentMedia>, RecentMedia>() {
        override fun doInBackground(): List<RecentMedia> {
            val result = mutableListOf<RecentMedia>()
            // Paths that differ only in letter case are treated as the same file
            (initialSelected + mediaFiles()).filter(acceptFile).distinctBy {
                it.absolutePath.lowercase(java.util.Locale.ROOT)
            }.forEach { file ->
                if (isCancelled) return result
                // Publishing each item fills the grid progressively instead of waiting for every
                // thumbnail.
                RecentMedia(file, loadMediaThumbnail(file)).also(result::add).also { publish(it) }
            }
            return result
        }

        override fun process(chunks: List<RecentMedia>) {
            // Batches can still arrive after dispose, and isDisplayable stops tiles being added to
            // a closed dialog.
            if (!isDisplayable || chunks.isEmpty()) return
            // The first batch clears the loading label, and the flag stops later batches from
            // wiping tiles already shown. The camera tile is added again because removeAll dropped
            // it.
            if (!galleryStarted) {
                galleryStarted = true
                gallery.removeAll()
                if (!visualOnly) gallery.add(cameraTile())
            }
            chunks.forEach(::addRecentMedia)
            gallery.revalidate()
            gallery.repaint()
        }

        override fun done() {
            if (!isDisplayable || isCancelled) return
            // A failed get counts as an empty list, so an exception in doInBackground ends in the
            // empty-state label.
            val items = runCatching { get() }.getOrDefault(emptyList())
            // Only the empty case rebuilds the grid, because otherwise process has already added
            // the tiles.
            if (items.isEmpty()) {
                gallery.removeAll()
                if (!visualOnly) gallery.add(cameraTile())
                gallery.add(label("Недавние фото и видео не найдены", 12, PalColors.MUTED))
            }
            gallery.revalidate()
            gallery.repaint()
        }
    }

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        minimumSize = Dimension(720, 520)
        size = Dimension(840, 620)
        background = PalColors.SURFACE
        contentPane = JPanel(BorderLayout(8, 8)).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createEmptyBorder(12, 14, 12, 14)
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                border = BorderFactory.createEmptyBorder(0, 0, 7, 0)
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(label("Галерея", 20, PalColors.INK, true))
                    add(count)
                }, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                    isOpaque = false
                    // The current selection is passed on as a list copy before the dialog closes.
                    add(outlinedButton("Выбрать из папки…") { disposeThen { actions.onBrowseGallery(selected.toList()) } })
                    add(addButton)
                }, BorderLayout.EAST)
            }, BorderLayout.NORTH)
            gallery.background = PalColors.SURFACE
            gallery.border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
            if (!visualOnly) gallery.add(cameraTile())
            gallery.add(label("Загружаю недавние фото и видео…", 12, PalColors.MUTED))
            add(JScrollPane(gallery).apply {
                border = null
                viewport.background = PalColors.SURFACE
                verticalScrollBar.unitIncrement = 22
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            }, BorderLayout.CENTER)
            add(actionStrip(scheduled), BorderLayout.SOUTH)
        }
        // Escape disposes the dialog, which leads to the same windowClosed cleanup as any other
        // way of closing.
        rootPane.registerKeyboardAction(
            { dispose() },
            javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        setLocationRelativeTo(owner)
        // windowClosed follows dispose, which every action path calls, so the worker is cancelled
        // and onClosed runs however the dialog ends.
        addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                worker.cancel(true)
                onClosed()
            }
        })
        worker.execute()
        // No tiles exist yet, so this call only sets the counter and add button from the initial
        // selection: two initial files show "Добавить 2".
        updateSelection()
    }

    private fun cameraTile(): JPanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        preferredSize = Dimension(166, 124)
        border = BorderFactory.createCompoundBorder(lineBorder(PalColors.BLUE, 13, 2), BorderFactory.createEmptyBorder(5, 5, 5, 5))
        add(JButton("Снять фото", LineIcon(Glyph.VIDEO, PalColors.BLUE, 40)).apply {
            horizontalTextPosition = SwingConstants.CENTER
            verticalTextPosition = SwingConstants.BOTTOM
            iconTextGap = 6
            font = palFont(12, true)
            foreground = PalColors.DEEP_BLUE
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            addActionListener { disposeThen(actions.onCamera) }
        }, BorderLayout.CENTER)
    }

    private fun addRecentMedia(item: RecentMedia) {
        RecentMediaTile(item, ::toggleSelection) { previewFile ->
            openLocalMediaPreview(this, previewFile)
        }.also { tiles[item.file] = it }.also {
            // A tile created for a file that is already selected gets its badge at once. An
            // indexOf of -1 becomes null, meaning no badge.
            it.setSelectionNumber(selected.indexOf(item.file).takeIf { index -> index >= 0 }?.plus(1))
            // Tiles that arrive late still respect the filter the user has already chosen.
            it.isVisible = matchesFilter(item.file)
        }.also(gallery::add)
    }

    private fun toggleSelection(file: File) {
        // At maximum, clicks on unselected tiles are ignored, but removal always works. Later
        // picks renumber down, so removing the first of three turns 2 and 3 into 1 and 2.
        if (file in selected) selected.remove(file) else if (selected.size < maximum) selected.add(file)
        updateSelection()
    }

    private fun updateSelection() {
        tiles.forEach { (file, tile) ->
            tile.setSelectionNumber(selected.indexOf(file).takeIf { it >= 0 }?.plus(1))
        }
        count.text = "Выбрано ${selected.size} из $maximum"
        addButton.text = "Добавить ${selected.size}"
        addButton.isVisible = selected.isNotEmpty()
    }

    private fun addSelected() {
        if (selected.isEmpty()) return
        // The list is copied before dispose, so the callback gets the selection as it was at the
        // click.
        val files = selected.toList()
        dispose()
        actions.onAddGallery(files)
    }

    // Anything without a video extension counts under "Фото", including files with no extension.
    // Any other filter value shows every tile.
    private fun matchesFilter(file: File): Boolean = when (visualFilter) {
        "Фото" -> file.extension.lowercase(java.util.Locale.ROOT) !in VIDEO_EXTENSIONS
        "Видео" -> file.extension.lowercase(java.util.Locale.ROOT) in VIDEO_EXTENSIONS
        else -> true
    }

    private fun actionStrip(scheduled: Boolean): JScrollPane {
        // Callbacks pair with ANDROID_ATTACHMENT_ACTIONS by index, so this order must match that
        // list. The first callback doesn't close the dialog; it only scrolls to the top and
        // focuses the first tile.
        val callbacks = listOf<() -> Unit>(
            {
                gallery.scrollRectToVisible(Rectangle(0, 0, 1, 1))
                tiles.values.firstOrNull()?.requestFocusInWindow()
            },
            { disposeThen { actions.onFile(selected.toList()) } },
            { disposeThen(actions.onVideoNote) },
            { disposeThen(actions.onVoice) },
            { disposeThen(actions.onContact) },
            { disposeThen(actions.onLocation) },
            { disposeThen(actions.onPoll) },
            { disposeThen(actions.onSchedule) },
        )
        val actionPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }
        if (visualOnly) {
            // A filter change only toggles tile visibility. Tiles and the selection stay, so
            // hidden tiles remain selected and are still counted.
            listOf("Галерея", "Фото", "Видео").forEach { title ->
                actionPanel.add(flatButton(title) {
                    visualFilter = title
                    tiles.forEach { (file, tile) -> tile.isVisible = matchesFilter(file) }
                    gallery.revalidate()
                    gallery.repaint()
                })
            }
        } else {
            // The first button is always highlighted and the eighth only when scheduled.
            // callbacks[index] throws if the spec list has more than eight entries.
            ANDROID_ATTACHMENT_ACTIONS.forEachIndexed { index, spec ->
                actionPanel.add(AttachmentActionButton(spec, index == 0 || (index == 7 && scheduled), callbacks[index]))
            }
        }
        return JScrollPane(actionPanel).apply {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, PalColors.LINE),
                BorderFactory.createEmptyBorder(7, 0, 0, 0),
            )
            isOpaque = false
            viewport.isOpaque = false
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
            // The strip is taller in the full mode than in the single-row filter mode.
            preferredSize = Dimension(100, if (visualOnly) 44 else 98)
            horizontalScrollBar.unitIncrement = 18
        }
    }

    // The action goes through invokeLater, so it runs on a later turn of the event queue, after
    // the dialog has been disposed.
    private fun disposeThen(action: () -> Unit) {
        dispose()
        SwingUtilities.invokeLater(action)
    }
}
