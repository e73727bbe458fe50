/*
 * Builds a vertical Swing panel for picking a video style: a row of mask buttons split into three
 * category tabs, then rows of filters and effects, a strength slider and a reset button. Every
 * control replaces the immutable `value` with a modified copy and passes it to `onChange`. Each
 * button registered by `row` adds a lazy "is selected" check to `choices`, and `refresh` re-runs
 * all those checks to restyle the buttons after any change. `showCategory` reads the item stored
 * on each mask button to decide which buttons the current tab shows.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JViewport
import javax.swing.SwingConstants
import drabenor.windows.calls.DesktopMaskArtwork
import drabenor.windows.model.PalVideoEffect
import drabenor.windows.model.PalVideoFilter
import drabenor.windows.model.PalVideoMask
import drabenor.windows.model.PalVideoStyle
import drabenor.windows.model.PalVideoStyleRenderer
import drabenor.windows.model.palMaskArtwork

internal class VideoStylePanel(
    initial: PalVideoStyle,
    private val onChange: (PalVideoStyle) -> Unit
) : JPanel() {
    /**
     * The current style; controls never mutate it and only swap in copies, so `onChange` always
     * gets a complete snapshot.
     */
    private var value = initial
    /**
     * Each button is paired with a predicate that is checked against the current `value` at
     * refresh time, not at creation time.
     */
    private val choices = mutableListOf<Pair<JButton, () -> Boolean>>()
    /**
     * The slider works in whole percent: an amount of 0.75 starts it at 75, and `toInt` truncates
     * fractions.
     */
    private val strength = JSlider(0, 100, (value.amount * 100).toInt())

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT

        // The category numbers follow the tab order built below (0 masks, 1 fairytale, 2
        // transformer). If a mask has both flags, the fairytale check wins.
        var categoryIndex = when {
            value.mask.fairytale -> 1
            value.mask.transformer -> 2
            else -> 0
        }
        val maskCategories = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).also {
            it.isOpaque = false
            it.alignmentX = Component.LEFT_ALIGNMENT
            it.maximumSize = Dimension(Int.MAX_VALUE, 42)
        }
        add(maskCategories)
        add(vGap(6))
        // The mask row has an empty title, so `row` adds no heading; its returned inner panel is
        // kept for `showCategory`.
        val maskRow = row("", PalVideoMask.entries, { it.title }, { value.mask == it }, { value = value.copy(mask = it) }) { mask ->
            val size = 56
            // The 56-pixel canvas leaves a 2-pixel margin around the 52-pixel thumbnail drawn
            // below.
            val buffer = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            val g = buffer.createGraphics()
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(
                java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR
            )
            val artwork = palMaskArtwork(mask)
            // The thumbnail is looked up by the artwork file name plus "-thumb". A mask without
            // artwork, or a missing image, falls through to the placeholder.
            val image = artwork?.let { DesktopMaskArtwork.image(it.file + "-thumb") }
            if (image != null) {
                g.drawImage(image, 2, 2, 52, 52, null)
            } else {
                g.color = VideoEffectsColors.MUTED
                g.stroke = BasicStroke(2f)
                // The placeholder is a 20-pixel circle centred at 28,28 with a diagonal stroke
                // through it.
                g.drawOval(18, 18, 20, 20)
                g.drawLine(18, 38, 38, 18)
            }
            g.dispose()
            ImageIcon(buffer)
        }
        listOf("Маски", "Русские сказки", "Роботы").forEachIndexed { index, title ->
            val tab = flatButton(title) {
                categoryIndex = index
                showCategory(maskRow, maskCategories, categoryIndex)
            }
            // The second tab is 158 pixels wide and the others are 92, all 40 pixels high.
            tab.preferredSize = Dimension(
                when (index) {
                    1 -> 158
                    else -> 92
                },
                40
            )
            maskCategories.add(tab)
        }
        // Applies the tab chosen from the initial mask before anything is shown, so the selected
        // mask is visible from the start.
        showCategory(maskRow, maskCategories, categoryIndex)

        row("Фильтры", PalVideoFilter.entries, { it.title }, { value.filter == it }, { value = value.copy(filter = it) }) {
            // A fixed 48×48 sample: red rises from 120 to 214 across x, green from 155 to 202 down
            // y, and blue stays at 200.
            val raw = IntArray(48 * 48) { index ->
                java.awt.Color(
                    120 + (index % 48) * 2,
                    155 + index / 48,
                    200
                ).rgb
            }
            // The icon is copied from this same `raw` array after the renderer call, so each
            // preview shows the filter applied to the sample.
            PalVideoStyleRenderer().apply(raw, 48, 48, PalVideoStyle(filter = it), 0.0)
            ImageIcon(java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_ARGB).also { image ->
                image.setRGB(0, 0, 48, 48, raw, 0, 48)
            })
        }
        // Effect buttons show text only, because the icon factory returns null.
        row("Эффекты", PalVideoEffect.entries, { it.title }, { value.effect == it }, { value = value.copy(effect = it) }) { null }

        strength.isOpaque = false
        strength.foreground = VideoEffectsColors.ACCENT
        strength.accessibleContext.accessibleName = "Интенсивность"
        strength.maximumSize = Dimension(Int.MAX_VALUE, 38)
        // Swing fires this listener for programmatic changes too, such as the reset below,
        // whenever the slider's value actually changes.
        strength.addChangeListener {
            value = value.copy(strength = strength.value / 100f)
            onChange(value)
        }
        add(label("Интенсивность", 12, VideoEffectsColors.MUTED))
        add(strength)

        val reset = flatButton("Сбросить") {
            // Replaces the whole style with a default one, so mask, filter, effect and strength
            // all reset together.
            value = PalVideoStyle()
            strength.value = 100
            refresh()
            onChange(value)
        }
        reset.foreground = VideoEffectsColors.ACCENT
        add(reset)
        refresh()
    }

    private fun refresh() {
        // `selected()` is evaluated against the latest `value`, so one pass restyles every row
        // after any choice.
        choices.forEach { (button, selected) ->
            button.background = java.awt.Color(0, 0, 0, 0)
            button.foreground = if (selected()) VideoEffectsColors.ACCENT else VideoEffectsColors.TEXT
            button.border = lineBorder(
                if (selected()) VideoEffectsColors.ACCENT else java.awt.Color(255, 255, 255, 45),
                14
            )
            button.isSelected = selected()
            button.repaint()
        }
    }

    private fun <T> row(
        title: String,
        items: List<T>,
        name: (T) -> String,
        selected: (T) -> Boolean,
        choose: (T) -> Unit,
        icon: (T) -> Icon?
    ): JPanel {
        // Title label, gap, scroll pane and trailing gap are all added to this panel, so the call
        // order of `row` sets the on-screen order.
        if (title.isNotEmpty()) {
            add(label(title, 14, VideoEffectsColors.TEXT, true))
            add(vGap(6))
        }
        val line = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).also { it.isOpaque = false }
        items.forEach { item ->
            val button = outlinedButton(name(item)) {
                choose(item)
                refresh()
                onChange(value)
            }
            button.icon = icon(item)
            button.horizontalTextPosition = SwingConstants.CENTER
            button.verticalTextPosition = SwingConstants.BOTTOM
            button.preferredSize = Dimension(84, 82)
            button.toolTipText = name(item)
            button.accessibleContext.accessibleName = name(item)
            // The item is stored on the button so `showCategory` can read it back; only the mask
            // row's items are read, as `PalVideoMask`.
            button.putClientProperty("videoStyleChoice", item)
            choices += button to { selected(item) }
            line.add(button)
        }
        val scroll = videoEffectsScrollPane(line).apply {
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
            border = BorderFactory.createEmptyBorder()
            isOpaque = false
            viewport.isOpaque = false
            preferredSize = Dimension(470, 106)
            maximumSize = Dimension(Int.MAX_VALUE, 106)
            horizontalScrollBar.unitIncrement = 28
            alignmentX = Component.LEFT_ALIGNMENT
        }
        add(scroll)
        add(vGap(10))
        // The inner flow panel is returned, not the scroll pane, so callers can reach its buttons
        // and its viewport parent.
        return line
    }

    private fun showCategory(maskRow: JPanel, categories: JPanel, category: Int) {
        (maskRow.components.filterIsInstance<JButton>()).forEach { button ->
            val mask = button.getClientProperty("videoStyleChoice") as PalVideoMask
            val group = when {
                mask.fairytale -> 1
                mask.transformer -> 2
                else -> 0
            }
            // The `NONE` mask stays visible in every tab. Other masks show only when their group
            // matches the chosen tab.
            button.isVisible = mask == PalVideoMask.NONE || group == category
        }
        categories.components.filterIsInstance<JButton>().forEachIndexed { index, button ->
            button.foreground = if (index == category) VideoEffectsColors.ACCENT else VideoEffectsColors.MUTED
            button.isSelected = index == category
        }
        (maskRow.parent as? JViewport)?.viewPosition = java.awt.Point(0, 0)
        maskRow.revalidate()
        maskRow.repaint()
    }
}
