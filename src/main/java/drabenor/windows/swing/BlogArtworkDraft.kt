/*
 * A panel for choosing, previewing and clearing one blog image slot, the avatar when key is
 * "avatar" and otherwise the header. It holds either an existing attachment parsed from the
 * initial JSON or a locally chosen pending file with a fresh upload id. The preview draws the
 * decoded local image first, then the controller's preview of the attachment, and otherwise a
 * placeholder icon. Selecting a file clears the slot, bumps revision and starts a background
 * decode whose result is kept only if no later clear, select or close has bumped revision again.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import javax.swing.BoxLayout
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.min
import kotlin.sequences.asSequence
import org.json.JSONObject
import drabenor.windows.data.parseAttachment
import drabenor.windows.model.PalAttachment
import drabenor.windows.state.DesktopController

class BlogArtworkDraft(
    internal val key: String,
    title: String,
    initial: JSONObject?,
    internal val controller: DesktopController,
) : JPanel(BorderLayout(12, 6)), AutoCloseable {
    /**
     * A missing or blank "id" in the initial JSON yields null, and the caption then starts as "Не
     * выбрано".
     */
    var attachmentId: String? = initial?.optString("id")?.takeIf { it.isNotBlank() }
    var pendingFile: File? = null
        private set
    var uploadId: String = UUID.randomUUID().toString()
        private set
    private val caption = JLabel(if (attachmentId == null) "Не выбрано" else "Установлено")
    private var image: BufferedImage? = null
    private var attachment: PalAttachment? = initial?.let(::parseAttachment)
    /**
     * Counts invalidations by clear and close; each decode remembers the value it started with and
     * discards its result if the value has moved on.
     */
    private var revision = 0
    private var closed = false
    private val preview = object : JPanel() {
        override fun paintComponent(graphics: Graphics) {
            super.paintComponent(graphics)
            // A decoded local image wins over the stored attachment, so a newly picked file shows
            // before it is uploaded.
            val source = image ?: attachment?.let { controller.attachmentPreviewImage(it) }
            if (source != null) {
                val g = graphics.create() as Graphics2D
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                // Fits the whole image inside the panel while keeping its aspect ratio; a 960x480
                // source in a 180x96 panel gives min(0.1875, 0.2), so it is drawn at 180x90 with
                // offset (0, 3).
                val scale = min(width.toDouble() / source.width, height.toDouble() / source.height)
                val w = (source.width * scale).toInt(); val h = (source.height * scale).toInt()
                g.drawImage(source, (width - w) / 2, (height - h) / 2, w, h, null); g.dispose()
            } else LineIcon(if (key == "avatar") Glyph.PERSON else Glyph.MEDIA, PalColors.MUTED, 36)
                .paintIcon(this, graphics, (width - 36) / 2, (height - 36) / 2)
        }
    }.apply { background = PalColors.SURFACE; preferredSize = Dimension(if (key == "avatar") 90 else 180, 96) }
    // Periodically repaints the preview while the panel is shown.
    private val timer = Timer(750) { preview.repaint() }

    init {
        name = "blogProfile-$key"; isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 120)
        add(preview, BorderLayout.WEST)
        val panel = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        panel.add(label(title, 16, PalColors.INK, true).apply { alignmentX = Component.LEFT_ALIGNMENT })
        panel.add(vGap(6)); caption.alignmentX = Component.LEFT_ALIGNMENT; panel.add(caption); panel.add(vGap(6))
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT; maximumSize = Dimension(Int.MAX_VALUE, 40) }
        buttons.add(outlinedButton(if (key == "avatar") "Выбрать БлогЛик" else "Выбрать шапку") { choose()?.let(::select) }.apply { name = "blogProfile-$key-choose" })
        buttons.add(outlinedButton("Убрать") { clear() }.apply { name = "blogProfile-$key-remove" })
        // Prefers the pending local file over the stored attachment and does nothing when the slot
        // holds neither.
        buttons.add(outlinedButton("Просмотр") { pendingFile?.let { openLocalMediaPreview(buttons, it) } ?: attachment?.let { openAttachmentPreview(buttons, controller, it) } })
        panel.add(buttons); add(panel, BorderLayout.CENTER)
    }

    /**
     * The closed check keeps a closed draft from restarting its timer when it is added to a
     * container again.
     */
    override fun addNotify() { super.addNotify(); if (!closed) timer.start() }
    override fun removeNotify() { timer.stop(); super.removeNotify() }
    private fun choose(): File? {
        val chooser = JFileChooser(); chooser.dialogTitle = if (key == "avatar") "Выберите БлогЛик" else "Выберите шапку блога"; chooser.isAcceptAllFileFilterUsed = false
        chooser.fileFilter = if (key == "avatar") FileNameExtensionFilter("Изображения и GIF", "jpg", "jpeg", "png", "webp", "gif", "bmp")
        else FileNameExtensionFilter("Изображения, GIF и видео", "jpg", "jpeg", "png", "webp", "gif", "bmp", "mp4", "webm", "mov", "mkv")
        // Returns null on cancel, so the choose button leaves the slot unchanged.
        return chooser.takeIf { it.showOpenDialog(this) == JFileChooser.APPROVE_OPTION }?.selectedFile
    }
    /**
     * Bumping revision first makes any decode still running for an earlier file drop its result.
     */
    fun clear() { revision += 1; pendingFile = null; attachmentId = null; attachment = null; image = null; caption.text = "Не выбрано"; preview.repaint() }
    fun select(file: File) {
        // revision is read after clear has bumped it, so this decode is tied to the file chosen
        // here.
        clear(); pendingFile = file; uploadId = UUID.randomUUID().toString(); caption.text = file.name; val expected = revision
        // Decodes a subsampled preview off the EDT; results from an outdated revision are dropped.
        object : SwingWorker<BufferedImage?, Unit>() {
            override fun doInBackground(): BufferedImage? = runCatching {
                ImageIO.createImageInputStream(file)?.use { input ->
                    val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return@use null
                    try {
                        // Subsamples so the longer side ends near 480 pixels; a 2000x1000 image
                        // gives step 4 and reads 500x250, and anything under 480 gives step 1.
                        reader.setInput(input); val step = (maxOf(reader.getWidth(0), reader.getHeight(0)) / 480).coerceAtLeast(1)
                        val param = reader.defaultReadParam; param.setSourceSubsampling(step, step, 0, 0); reader.read(0, param)
                    } finally { reader.dispose() }
                }
            }.getOrNull()
            /**
             * Decode failures arrive as null through get and leave the placeholder or attachment
             * preview in place.
             */
            override fun done() { if (!closed && expected == revision) { image = runCatching { get() }.getOrNull(); preview.repaint() } }
        }.execute()
    }
    /**
     * Bumping revision makes any in-flight decode ignore its result once done runs.
     */
    override fun close() { closed = true; revision += 1; timer.stop() }
}
