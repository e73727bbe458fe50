/*
 * Puts a trend button on screen that sends its kind/id target through PalTrendActions and shows
 * the target's current score from actions.value. While the badge is attached, addNotify holds a
 * watch on the target and a change listener, and a 30-second timer asks for refreshes.
 * removeNotify releases all three, so every attach is matched by a cleanup. Over media, the score
 * is drawn inside a PaidTrendPhotoMark icon instead of as button text.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.JPanel
import javax.swing.Timer
import java.awt.BasicStroke
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import javax.swing.Icon
import kotlin.math.ceil
import kotlin.math.max
import drabenor.windows.model.PalTrendActions
import drabenor.windows.model.PalTrendTarget
import drabenor.windows.state.DesktopController

/** Compact button that sends a paid trend to the given target. */
internal class PaidTrendBadge(
    private val actions: PalTrendActions,
    kind: String,
    id: String,
    private val overMedia: Boolean = false,
    openAmount: (Component) -> Unit,
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    /**
     * Takes the actions from controller.paidTrends and opens the amount picker anchored at this
     * badge.
     */
    constructor(
        controller: DesktopController,
        kind: String,
        id: String,
        overMedia: Boolean = false,
    ) : this(
        actions = controller.paidTrends,
        kind = kind,
        id = id,
        overMedia = overMedia,
        openAmount = { anchor -> anchor.showPaidTrendAmount(controller, kind, id) },
    )

    private val target = PalTrendTarget(kind, id)
    private val button = flatButton(icon = trendsIcon(26), onClick = { actions.send(target) })
    /**
     * Set in addNotify and closed in removeNotify.
     */
    private var watching: AutoCloseable? = null
    private var changes: AutoCloseable? = null
    /**
     * Swing timers fire on the event thread, and refreshes are skipped while the badge is not on
     * screen.
     */
    private val refresh = Timer(30_000) { if (isShowing) actions.refresh() }

    init {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        button.accessibleContext.accessibleName = "В тренд"
        button.toolTipText = "В тренд"
        if (overMedia) button.foreground = Color.WHITE
        // The callback passes the badge itself as the anchor for openAmount.
        button.installPaidTrendQuantity { openAmount(this@PaidTrendBadge) }
        add(button)
        render()
    }

    fun render() {
        val state = actions.value(target)
        // A missing state keeps the badge visible, so only an explicit available = false hides it.
        isVisible = state?.available ?: true
        // A missing, zero or negative score gives an empty string, so no number is shown; a score
        // of 12 gives "12".
        val amount = state?.score?.takeIf { it > 0 }?.toString().orEmpty()
        button.text = if (overMedia) "" else amount
        // The font is passed lazily, so the icon always measures and draws with the button's
        // current font.
        if (overMedia) button.icon = PaidTrendPhotoMark(amount) { button.font }
        button.isEnabled = !actions.busy(target)
        revalidate(); repaint()
    }

    override fun addNotify() {
        super.addNotify()
        watching = actions.watch(target)
        changes = actions.listen { render() }
        // Renders again in case the state changed between construction and attaching; only then
        // does the timer start.
        render(); refresh.start()
    }

    override fun removeNotify() {
        refresh.stop(); watching?.close(); changes?.close()
        super.removeNotify()
    }
}

/**
 * Draws the 26-pixel trends mark followed by the count as white text with a dark outline, which
 * keeps the number readable over images.
 */
private class PaidTrendPhotoMark(private val count: String, private val font: () -> Font) : Icon {
    private val brand = trendsIcon(26)
    private val context = FontRenderContext(null, true, true)
    override fun getIconWidth() =
        26 + if (count.isEmpty()) 0 else 6 + ceil(font().getStringBounds(count, context).width).toInt()
    override fun getIconHeight() = max(26, font().size + 6)
    override fun paintIcon(c: Component?, graphics: Graphics, x: Int, y: Int) {
        // Works on a copy, so the translate, hints and stroke do not leak into the caller's
        // Graphics; the copy is disposed at the end.
        val g = graphics.create() as Graphics2D
        g.translate(x, y)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        brand.paintIcon(c, g, 0, (iconHeight - 26) / 2)
        if (count.isNotEmpty()) {
            g.font = font()
            // Centers the text line vertically in the icon height, then moves down by the ascent
            // to get the baseline.
            val baseline = (iconHeight - g.fontMetrics.height) / 2 + g.fontMetrics.ascent
            val shape = g.font.createGlyphVector(context, count).getOutline(30f, baseline.toFloat())
            // The translucent dark stroke is drawn first, and the white fill on top covers its
            // inner half, which leaves a thin outline around each glyph.
            g.color = Color(0, 0, 0, 180)
            g.stroke = BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(shape)
            g.color = Color.WHITE
            g.fill(shape)
        }
        g.dispose()
    }
}
