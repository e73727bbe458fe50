package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.image.BufferedImage
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingWorker
import kotlin.jvm.internal.Ref
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController

// Dialog for placing text overlays on a card's media; the result is handed to saveAction.
fun showCardTextOverlayEditor(parent: Component, title: String, assets: List<JSONObject>, legacy: JSONArray, saveLabel: String, onDone: () -> Unit, whiteBackground: Boolean = false, previewLoader: (() -> BufferedImage?)? = null, saveAction: (JSONObject, JSONArray, (Boolean, String?) -> Unit) -> Unit) {
    class OverlayPreviewPanel(private val image: Ref.ObjectRef<BufferedImage?>, private val overlays: Ref.ObjectRef<MutableList<JSONObject>>) : JPanel() {
        init {
            background = THEME.surface()
            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(THEME.line()), BorderFactory.createEmptyBorder(7, 7, 7, 7))
            preferredSize = Dimension(1, 360)
            isOpaque = true
        }

        /**
         * Returns where the media is drawn: a 9 px inset on each side, then the image scaled to
         * fit and centred. Example: a 600×360 panel gives a 582×342 box, and a 1920×1080 image
         * scales by 0.303 to 582×327 at (9, 16).
         */
        fun mediaBounds(): Rectangle {
            val b = bounds
            // The minimum of 1 keeps the box positive before layout, when the bounds are still
            // zero.
            val w = (b.width - 18).coerceAtLeast(1)
            val h = (b.height - 18).coerceAtLeast(1)
            val source = image.element
            if (source == null) {
                return Rectangle(9, 9, w, h)
            } else {
                val scale = min(
                    w.toDouble() / source.width,
                    h.toDouble() / source.height
                )
                val iw = (source.width * scale).toInt().coerceAtLeast(1)
                val ih = (source.height * scale).toInt().coerceAtLeast(1)
                return Rectangle(9 + (w - iw) / 2, 9 + (h - ih) / 2, iw, ih)
            }
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g as Graphics2D
            g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            g2.color = Color.BLACK
            // Paints black behind the whole inset box, so the bars around the centred media show
            // black.
            g2.fillRect(9, 9, width - 18, height - 18)
            val rectangle = mediaBounds()
            val source = image.element
            if (source != null) {
                g2.drawImage(source, rectangle.x, rectangle.y, rectangle.width, rectangle.height, null)
            } else {
                g2.color = Color.WHITE
                g2.font = Font("Segoe UI", Font.PLAIN, 13)
                g2.drawString("Выберите видео или загрузите фотографию", 18, 29)
            }
            for (o in overlays.element!!) {
                val font =
                    Font(arkOverlayFont(o.optString("fontFamily", "sans")), Font.BOLD, 14).deriveFont(arkFitOverlayFontSize((14f * o.optDouble("scale", 1.0).toFloat().coerceIn(0.55f, 1.85f)), o.optString("text"), rectangle.width))
                g2.font = font
                // x and y are fractions of the media box, not of the panel, so overlays keep their
                // place when the dialog is resized.
                val px = (rectangle.x + rectangle.width * o.optDouble("x", 0.08).toFloat()).toInt()
                val py = (rectangle.y + rectangle.height * o.optDouble("y", 0.72).toFloat()).toInt()
                g2.color = Color(0, 0, 0, 170)
                // The backing pill starts 8 px left of and 22 px above the baseline, and is 16 px
                // wider than the text.
                g2.fillRoundRect(px - 8, py - 22, g2.fontMetrics.stringWidth(o.optString("text")) + 16, 31, 16, 16)
                // An unparsable colour string falls back to white instead of breaking the paint.
                g2.color = runCatching { Color.decode(o.optString("color", "#FFFFFF")) }.getOrDefault(Color.WHITE)
                g2.drawString(o.optString("text"), px, py)
            }
        }
    }
    val shell = secondaryDialog(parent, title, 690, 690)
    if (whiteBackground) {
        shell.dialog.contentPane.background = Color.WHITE
        shell.body.background = Color.WHITE
        shell.body.isOpaque = true
        shell.content.background = Color.WHITE
    }
    val titles = assets.mapIndexed { index: Int, value: JSONObject ->
        value.optString("title").ifBlank { "Медиа ${index + 1}" }
    }
    // Only the indices whose titles were generated here are passed to localizeChoices.
    val asset = JComboBox(titles.toTypedArray()).localizeChoices(assets.indices.filter { assets[it].optString("title").isBlank() }.toSet())
    val overlay = JComboBox<String>()
    val textField = JTextField()
    val x = JTextField("0.08")
    val y = JTextField("0.72")
    val color = JTextField("#FFFFFF")
    val font = JComboBox(arrayOf("sans", "serif", "mono", "cursive"))
    val scale = JTextField("1.0")
    val status = label(" ", 11, PalColors.DANGER)
    val values = Ref.ObjectRef<MutableList<JSONObject>>().apply { element = mutableListOf() }
    val previewImage = Ref.ObjectRef<BufferedImage?>()
    val preview: OverlayPreviewPanel = OverlayPreviewPanel(previewImage, values)
    // Dragging on the preview moves the selected overlay; coordinates are stored relative to the media (0..1).
    preview.addMouseMotionListener(object : MouseMotionAdapter() {
        override fun mouseDragged(event: MouseEvent) {
            // With nothing selected, selectedIndex is -1, getOrNull returns null and the drag is
            // ignored.
            val selected = values.element?.getOrNull(overlay.selectedIndex) ?: return
            val rectangle = preview.mediaBounds()
            if (rectangle.width <= 0 || rectangle.height <= 0) return
            // Clamping keeps a drag that leaves the media inside 0..1.
            val px = ((event.x - rectangle.x).toDouble() / rectangle.width).coerceIn(0.0, 1.0)
            val py = ((event.y - rectangle.y).toDouble() / rectangle.height).coerceIn(0.0, 1.0)
            selected.put("x", px).put("y", py)
            // The x and y fields are updated so a later "Apply" does not overwrite the dragged
            // position with stale text.
            x.text = px.toString(); y.text = py.toString(); preview.repaint()
        }
    })
    previewLoader?.let {
        object : SwingWorker<BufferedImage?, Unit>() {
            override fun doInBackground(): BufferedImage? {
                return it()
            }

            override fun done() {
                // get() rethrows a loader failure; runCatching turns that into null, which shows
                // the status message.
                previewImage.element = runCatching { get() }.getOrNull()
                if (previewImage.element == null) {
                    status.text = "Не удалось загрузить кадр для предпросмотра"
                    status.foreground = PalColors.DANGER
                }
                preview.repaint()
            }
        }.execute()
    }
    asset.addActionListener { loadAsset(assets, asset, legacy, values, textField, x, y, color, scale, preview, overlay, font) }
    overlay.addActionListener {
        // A rebuilt or emptied picker fires with index -1, and there are no fields to load then.
        if (overlay.selectedIndex >= 0) {
            loadFields(values, textField, x, y, color, font, scale, overlay)
        }
    }
    val fields = JPanel(GridLayout(0, 2, 8, 8)).apply {
        isOpaque = false
        add(label("Текст", 11, PalColors.MUTED, true))
        add(textField)
        add(label("X (0–1)", 11, PalColors.MUTED, true))
        add(x)
        add(label("Y (0–1)", 11, PalColors.MUTED, true))
        add(y)
        add(label("Цвет", 11, PalColors.MUTED, true))
        add(color)
        add(label("Шрифт", 11, PalColors.MUTED, true))
        add(font)
        add(label("Масштаб", 11, PalColors.MUTED, true))
        add(scale)
    }
    // The holder lets the button's own action reach the button, which does not exist yet while its
    // lambda is built.
    val save = Ref.ObjectRef<JButton>()
    save.element = primaryButton(saveLabel) {
        saveOverlays(save, assets, asset, saveAction, values, textField, x, y, scale, color, status, font, overlay, preview, shell, onDone)
    }.apply { maximumSize = Dimension(Int.Companion.MAX_VALUE, 44) }
    shell.body.apply {
        // The preview is shown only when a loader is given. Without one, the panel is built but
        // never added.
        if (previewLoader != null) {
            add(preview)
            add(vGap(10))
        }
        add(label("Медиа карточки", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(asset)
        add(vGap(12))
        add(JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(overlay, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                isOpaque = false
                add(outlinedButton("Добавить") {
                    // At most 6 overlays per asset; further clicks do nothing.
                    if (values.element!!.size < 6) {
                        values.element!!.add(JSONObject().put("id", UUID.randomUUID().toString()).put("text", "Новая надпись").put("x", 0.08).put("y", 0.72).put("color", "#FFFFFF").put("fontFamily", "sans").put("scale", 1.0))
                        rebuildOverlayPicker(preview, overlay, values, values.element!!.lastIndex)
                        loadFields(values, textField, x, y, color, font, scale, overlay)
                    }
                })
                add(outlinedButton("Удалить") {
                    if (values.element!!.isNotEmpty()) {
                        // The guard above keeps removeAt from running on an empty list.
                        values.element!!.removeAt(currentIndex(overlay))
                        rebuildOverlayPicker(preview, overlay, values)
                        // After the last overlay is removed, the fields keep their old text,
                        // because there is nothing to load.
                        if (values.element!!.isNotEmpty()) {
                            loadFields(values, textField, x, y, color, font, scale, overlay)
                        }
                    }
                })
            }, BorderLayout.EAST)
        })
        add(vGap(13))
        add(fields)
        add(flatButton("Смайлики") { EmojiPickerPopup { overlayTextEntered(textField, it) }.show(textField, 0, textField.height) })
        add(vGap(9))
        add(outlinedButton("Применить к надписи") { storeFields(values, textField, x, y, scale, color, status, font, overlay, preview) }.apply { maximumSize = Dimension(210, 38) })
        add(vGap(8))
        add(status)
        add(Box.createVerticalGlue())
        add(save.element)
    }
    // Fills the overlay list and fields for the first asset before the dialog opens.
    loadAsset(assets, asset, legacy, values, textField, x, y, color, scale, preview, overlay, font)
    shell.open()
}

private fun showStoreComments(
    parent: Component,
    controller: DesktopController,
    storeId: Int,
    productId: Int,
    sourceTitle: String = "Комментарии товара"
) {
    showArkCommentThread(parent, controller, storeProductCommentThreadPath(storeId, productId), sourceTitle)
}
