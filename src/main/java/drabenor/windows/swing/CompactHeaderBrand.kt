/*
 * Draws a fixed-size brand block: a logo on the left, with a title and a spaced-out Latin line
 * stacked to its right. configure switches between a compact size and a regular size, reloading
 * the logo and fonts. The panel has no layout manager, so doLayout positions the three labels by
 * hand from markSize and the current mode. refreshTranslation updates only the logo's accessible
 * name.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.uiText

internal class CompactHeaderBrand : JPanel(null), DesktopLocalizableText {
    private val mark = JLabel().also {
        it.horizontalAlignment = SwingConstants.CENTER
        it.verticalAlignment = SwingConstants.CENTER
        it.accessibleContext.accessibleName = uiText("Логотип ПалКонт")
    }
    private val title = label("ПалКонт", 13, Color.BLACK, true)
    private val latin = rawLabel("P A L C O N T", 7, Color.BLACK, true)
    private var markSize = 33
    /**
     * Null means configure has not run yet, so the call from init always applies the sizes instead
     * of returning early.
     */
    private var compact: Boolean? = null

    init {
        isOpaque = false
        add(mark)
        add(title)
        add(latin)
        configure(false)
    }

    override fun refreshTranslation() {
        mark.accessibleContext.accessibleName = uiText("Логотип ПалКонт")
    }

    fun configure(compact: Boolean) {
        if (this.compact == compact) return
        this.compact = compact
        // The logo side equals the panel height (48 compact, 56 regular), so the initial 33 is
        // always replaced.
        markSize = if (compact) 48 else 56
        preferredSize = if (compact) Dimension(170, 48) else Dimension(192, 56)
        minimumSize = preferredSize
        maximumSize = preferredSize
        mark.icon = loadLogo(markSize)
        title.font = palFont(if (compact) 22 else 24, true)
        latin.font = palFont(if (compact) 9 else 10, true)
        revalidate()
        repaint()
    }

    override fun doLayout() {
        val gap = 8
        val text = markSize + gap
        mark.setBounds(0, 0, markSize, markSize)
        // The title band is 30 or 34 high, and the Latin line takes the rest: 48-30=18 compact,
        // 56-34=22 regular.
        val titleHeight = if (compact == true) 30 else 34
        val latinHeight = height - titleHeight
        // Text starts after the logo plus an 8px gap; for compact, 170-(48+8)=114 px wide. The
        // width never drops below 1.
        title.setBounds(text, 0, (width - text).coerceAtLeast(1), titleHeight)
        // The Latin line starts one pixel above the title band's bottom and is one pixel taller,
        // so the two bands overlap by a pixel.
        latin.setBounds(text, titleHeight - 1, (width - text).coerceAtLeast(1), latinHeight + 1)
    }
}
