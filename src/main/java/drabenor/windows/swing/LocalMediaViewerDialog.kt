/*
 * Shows a modeless preview window for a local file, choosing an image view, a video or audio
 * playback panel, or a document placeholder from the lowercased extension. The constructor builds
 * a header with the kind and a close button, a central canvas, and a footer with the file size and
 * a system-open button. Image loading and video posters run on background SwingWorkers, and their
 * results are applied only while the dialog is not disposed. The disposed flag, the worker
 * reference and the playback panel are shared with dispose, which cancels the work and releases
 * the player once.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingWorker

/**
 * Preview of a local file: an image, a video or audio player, or a generic document placeholder.
 */
internal class LocalMediaViewerDialog(owner: Window?, private val file: File) : JDialog(owner) {
    private val canvas = JPanel(BorderLayout())
    private var playback: FxPlaybackPanel? = null
    private var disposed = false
    private var previewWorker: SwingWorker<*, *>? = null
    private val extension = file.extension.lowercase()
    /**
     * Image is checked before video and video before audio, so an extension in several sets takes
     * the first match. An extension in none of them is shown as a document.
     */
    private val kind = when {
        LOCAL_IMAGE_EXTENSIONS.contains(extension) -> "Фото"
        LOCAL_VIDEO_EXTENSIONS.contains(extension) -> "Видео"
        LOCAL_AUDIO_EXTENSIONS.contains(extension) -> "Аудио"
        else -> "Документ"
    }

    init {
        modalityType = Dialog.ModalityType.MODELESS
        title = "Предпросмотр — $kind"
        defaultCloseOperation = DISPOSE_ON_CLOSE
        minimumSize = Dimension(720, 500)
        size = Dimension(980, 700)
        setLocationRelativeTo(owner)

        background = Color(0x111722)
        // Escape anywhere in the focused dialog goes through dispose, so it runs the same cleanup
        // as the close button.
        rootPane.registerKeyboardAction(
            { dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )

        val shell = JPanel(BorderLayout()).apply {
            background = Color(0x111722)
            border = BorderFactory.createEmptyBorder(10, 14, 12, 14)
        }

        shell.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, 2, 8, 0)
            add(label(kind, 14, Color.WHITE, true), BorderLayout.CENTER)
            add(
                flatButton(
                    "",
                    LineIcon(Glyph.CLOSE, Color.WHITE, 19),
                ) {
                    dispose()
                },
                BorderLayout.EAST,
            )
        }, BorderLayout.NORTH)

        canvas.background = Color(0x111722)
        canvas.isDoubleBuffered = true
        shell.add(canvas, BorderLayout.CENTER)
        shell.add(
            JPanel(BorderLayout()).apply {
                isOpaque = false
                border = BorderFactory.createEmptyBorder(8, 2, 0, 2)
                add(
                    label(
                        "Локальный файл · ${formatMediaFileSize(file.length())}",
                        11,
                        Color(0xC7D0DF),
                    ),
                    BorderLayout.WEST,
                )
                add(
                    flatButton("Открыть системным приложением", null) {
                        // Any exception from opening the file is swallowed. When Desktop is
                        // unsupported, the click does nothing.
                        runCatching {
                            if (Desktop.isDesktopSupported()) {
                                Desktop.getDesktop().open(file)
                            }
                        }
                    }.apply {
                        foreground = Color(0xDCE7F7)
                    },
                    BorderLayout.EAST,
                )
            },
            BorderLayout.SOUTH,
        )
        contentPane = shell

        // This branch uses the same order as kind, so the preview that is built always matches the
        // title.
        when {
            LOCAL_IMAGE_EXTENSIONS.contains(extension) -> SwingWorkerImage(file) { image ->
                if (!disposed) {
                    canvas.removeAll()
                    canvas.add(FitImagePanel(image), BorderLayout.CENTER)
                    // The canvas children change after layout, so revalidate and repaint are
                    // needed for the new panel to appear.
                    canvas.revalidate()
                    canvas.repaint()
                }
            }.also {
                it.execute()
                previewWorker = it
            }

            LOCAL_VIDEO_EXTENSIONS.contains(extension) -> {
                // The video panel gets true here and the audio panel below gets false. Both are
                // bound to the file before being added to the canvas.
                playback = FxPlaybackPanel(true, null).also { panel ->
                    panel.bind(file)
                    canvas.add(panel, BorderLayout.CENTER)
                }
                // The poster is a thumbnail requested at 720 by 480. It is produced off the event
                // thread, and done then applies it on the event thread.
                object : SwingWorker<BufferedImage?, Unit>() {
                    override fun doInBackground(): BufferedImage? = loadMediaThumbnail(file, 720, 480)
                    override fun done() {
                        // dispose cancels this worker, so a cancelled or disposed state skips the
                        // poster. A failing get() becomes a null poster instead of throwing.
                        if (!disposed && !isCancelled) {
                            playback?.setPoster(runCatching { get() }.getOrNull())
                        }
                    }
                }.also {
                    it.execute()
                    previewWorker = it
                }
            }

            LOCAL_AUDIO_EXTENSIONS.contains(extension) -> {
                playback = FxPlaybackPanel(false, null).also { panel ->
                    panel.bind(file)
                    canvas.add(panel, BorderLayout.CENTER)
                }
            }

            else -> canvas.add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(Box.createVerticalGlue())
                add(JLabel(LineIcon(Glyph.FILE, Color(0xB7C9E7), 88)).apply { alignmentX = CENTER_ALIGNMENT })
                add(Box.createVerticalGlue())
            }, BorderLayout.CENTER)
        }

        addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent?) {
                // Focus is requested only once the window has opened and is showing. It does
                // nothing for images and documents, where playback is null.
                playback?.focusPlayback()
            }
        })
    }

    override fun dispose() {
        // Escape, the close button and DISPOSE_ON_CLOSE can all reach dispose. The flag makes
        // repeat calls return early, so the cancel and disposePlayer calls run at most once.
        if (disposed) return
        disposed = true
        // Passing true lets a worker that is still running be interrupted. The reference is then
        // cleared.
        previewWorker?.cancel(true)
        previewWorker = null
        playback?.disposePlayer()
        super.dispose()
    }
}
