/*
 * A capsule-shaped message input that puts an editor in a transparent scroll pane, with leading
 * and trailing controls pinned to the bottom edge. Its preferred height follows the wrapped text
 * up to seven rows, after which the scroll pane scrolls instead. While the panel is attached, it
 * listens to the editor's focus, property changes and current document. Each text, font, border or
 * document change revalidates the panel, so getPreferredSize measures the text again. Painting
 * draws the capsule and a placeholder for empty text, then clips the children to the capsule.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.geom.RoundRectangle2D
import java.beans.PropertyChangeListener
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.Document
import javax.swing.text.JTextComponent
import javax.swing.text.ParagraphView
import javax.swing.text.View
import kotlin.math.ceil
import kotlin.math.min

internal class ArcComposerField(
    val editor: JTextComponent,
    private val leading: JComponent,
    trailing: List<JComponent>,
    private val placeholder: String = "Сообщение",
) : JPanel(BorderLayout()) {
    /**
     * Only a vertical bar can appear, and getPreferredSize takes its width off the measuring width
     * once the text passes the row limit.
     */
    internal val editorScrollPane: JScrollPane = scrollPane(editor).apply {
        border = null
        isOpaque = false
        viewport.isOpaque = false
        viewport.background = Color(0, 0, 0, 0)
        verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        preferredSize = Dimension(300, 45)
    }
    /**
     * These controls sit flush right with no gaps, and their preferred width is subtracted from
     * the width the editor gets.
     */
    private val trailingControls = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
        isOpaque = false
        trailing.forEach {
            it.isOpaque = false
            add(it)
        }
    }
    /**
     * Mirrors the editor's focus and is read only by paintComponent to choose the outline color.
     */
    private var fieldFocused = false
    /**
     * Width seen at the last layout, so doLayout can tell when the width has really changed.
     */
    private var measuredWidth = 0
    private val focusListener = object : FocusAdapter() {
        override fun focusGained(event: FocusEvent) {
            fieldFocused = true
            repaint()
        }

        override fun focusLost(event: FocusEvent) {
            fieldFocused = false
            repaint()
        }
    }
    private val documentListener = object : DocumentListener {
        override fun insertUpdate(event: DocumentEvent) = refreshSize()
        override fun removeUpdate(event: DocumentEvent) = refreshSize()
        override fun changedUpdate(event: DocumentEvent) = refreshSize()
    }
    /**
     * Document that currently holds documentListener, kept so the listener is removed from that
     * same instance after the editor's document is replaced.
     */
    private var observedDocument: Document? = null
    private val editorListener = PropertyChangeListener { event ->
        if (event.propertyName == "document") observeDocument()
        // Font and border changes alter row heights or editor insets, so they also change the
        // measured height.
        if (event.propertyName in setOf("document", "font", "border")) refreshSize()
    }

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(2, 3, 2, 3)
        leading.isOpaque = false
        add(bottomAligned(leading), BorderLayout.WEST)
        add(editorScrollPane, BorderLayout.CENTER)
        add(bottomAligned(trailingControls), BorderLayout.EAST)
        editor.isOpaque = false
        editor.background = Color(0, 0, 0, 0)
    }

    /**
     * Docking at SOUTH keeps a control on the bottom edge as the composer grows taller.
     */
    private fun bottomAligned(component: JComponent): JPanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        add(component, BorderLayout.SOUTH)
    }

    /**
     * Listeners are registered only while the panel is attached and are removed again in
     * removeNotify.
     */
    override fun addNotify() {
        super.addNotify()
        editor.addFocusListener(focusListener)
        editor.addPropertyChangeListener(editorListener)
        observeDocument()
    }

    override fun removeNotify() {
        observedDocument?.removeDocumentListener(documentListener)
        observedDocument = null
        editor.removeFocusListener(focusListener)
        editor.removePropertyChangeListener(editorListener)
        super.removeNotify()
    }

    /**
     * Removing before adding keeps a single registration when both addNotify and a document change
     * call this.
     */
    private fun observeDocument() {
        observedDocument?.removeDocumentListener(documentListener)
        observedDocument = editor.document.also { it.addDocumentListener(documentListener) }
    }

    private fun refreshSize() {
        revalidate()
        repaint()
    }

    /**
     * Before the first layout, the width falls back to 360. Example: 3-pixel side insets, leading
     * 40 and trailing 80 give 354 - 80 = 274 for the editor. If the full text height exceeds the
     * seven-row limit, the scrollbar will show, so the text is measured again at the narrower
     * width. Three 20px rows with zero editor insets give 60, which the 2px top and bottom borders
     * raise to 64.
     */
    override fun getPreferredSize(): Dimension {
        val availableWidth = (width.takeIf { it > 0 } ?: 360) - insets.left - insets.right -
            leading.preferredSize.width - trailingControls.preferredSize.width
        val editorInsets = editor.insets
        val root = editor.ui.getRootView(editor)
        var measurement = measure(root, editorInsets, this, availableWidth)
        if (measurement.first > measurement.second) {
            measurement = measure(root, editorInsets, this, availableWidth - editorScrollPane.verticalScrollBar.preferredSize.width)
        }
        val editorHeight = min(measurement.first, measurement.second) + editorInsets.top + editorInsets.bottom
        return Dimension(360, maxOf(45, leading.preferredSize.height, trailingControls.preferredSize.height, editorHeight) + insets.top + insets.bottom)
    }

    override fun getMinimumSize(): Dimension = Dimension(160, 49)
    /**
     * Keeping the maximum height equal to the preferred height stops parents that honor maximum
     * size from stretching the composer vertically.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    /**
     * Preferred height depends on the real width, which is only known after layout. A width change
     * therefore revalidates once more, and an unchanged width does not loop.
     */
    override fun doLayout() {
        super.doLayout()
        if (measuredWidth != width) {
            measuredWidth = width
            revalidate()
        }
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        // The half-pixel offset centers the 1px stroke on pixel rows, and height minus 2 leaves
        // room for the lower band.
        val capsule = RoundRectangle2D.Float(
            0.5f,
            0.5f,
            (width - 1).coerceAtLeast(1).toFloat(),
            (height - 2).coerceAtLeast(1).toFloat(),
            48f,
            48f,
        )
        g.color = Color(18, 45, 77, 14)
        // The first fill is drawn one pixel lower and the translation is undone, so only a 1px
        // band of it shows under the white fill.
        g.translate(0.0, 1.0)
        g.fill(capsule)
        g.translate(0.0, -1.0)
        g.color = Color.WHITE
        g.fill(capsule)
        g.color = if (fieldFocused) Color(132, 174, 230) else Color(215, 223, 233)
        g.stroke = BasicStroke(1f)
        g.draw(capsule)
        // The placeholder is drawn on the panel and shows through the transparent editor. It is
        // aligned to the editor's left text inset and centered on the full height: for height 49,
        // font height 20 and ascent 15, y is 14 + 15 = 29.
        if (editor.text.isEmpty()) {
            g.font = editor.font ?: palFont(15)
            g.color = PalColors.MUTED
            val metrics = g.fontMetrics
            val y = (height - metrics.height) / 2 + metrics.ascent
            val x = SwingUtilities.convertPoint(editor, editor.insets.left, 0, this).x
            g.drawString(placeholder, x, y)
        }
        g.dispose()
        // The panel is not opaque, so this call does not paint over the capsule.
        super.paintComponent(graphics)
    }

    override fun paintChildren(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        // A clip one pixel inside with a smaller arc keeps children off the outline and corners.
        g.clip(RoundRectangle2D.Float(1f, 1f, (width - 2).coerceAtLeast(1).toFloat(), (height - 2).coerceAtLeast(1).toFloat(), 46f, 46f))
        super.paintChildren(g)
        g.dispose()
    }

    private companion object {
        /**
         * Children of a ParagraphView are its wrapped rows, so each row's height is yielded; other
         * views are searched recursively. The sequence is lazy, so take(7) stops early.
         */
        fun rowHeights(view: View): Sequence<Float> = sequence {
            if (view is ParagraphView) {
                for (index in 0 until view.viewCount) yield(view.getView(index).getPreferredSpan(View.Y_AXIS))
            } else {
                for (index in 0 until view.viewCount) yieldAll(rowHeights(view.getView(index)))
            }
        }

        /**
         * The root is sized to the width inside the editor insets (at least 1) with unbounded
         * height so the text wraps at that width. The result is the full height and the height of
         * the first seven rows, both rounded up; with no rows found, the limit is seven font line
         * heights.
         */
        fun measure(root: View, editorInsets: Insets, composer: ArcComposerField, viewportWidth: Int): Pair<Int, Int> {
            root.setSize((viewportWidth - editorInsets.left - editorInsets.right).coerceAtLeast(1).toFloat(), Float.MAX_VALUE)
            val firstRows = rowHeights(root).take(7).toList()
            val limit = if (firstRows.isEmpty()) composer.editor.getFontMetrics(composer.editor.font).height * 7f else firstRows.sum()
            return ceil(root.getPreferredSpan(View.Y_AXIS).toDouble()).toInt() to ceil(limit.toDouble()).toInt()
        }
    }
}
