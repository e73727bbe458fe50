/*
 * Builds a startup screen that stacks a logo, a title, a status line and an indeterminate progress
 * bar in one centered column. render swaps the status text for each snapshot's transport detail.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.GridBagLayout

import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar

import drabenor.windows.state.DesktopSnapshot

internal class StartupPanel : JPanel(GridBagLayout()) {
    /**
     * Kept as a field so render can replace the initial message later.
     */
    private val status = label("Подключение к защищённому каналу…", 14, PalColors.MUTED)

    /**
     * The outer GridBagLayout centers its single child in both directions.
     */
    init {
        background = PalColors.SURFACE
        val content = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(JLabel(loadLogo(104)).apply { alignmentX = 0.5f })
            add(vGap(20))
            add(label("ПалКонт", 28, PalColors.DEEP_BLUE, bold = true).apply { alignmentX = 0.5f })
            add(vGap(8))
            add(status.apply { alignmentX = 0.5f })
            add(vGap(20))
            add(
                JProgressBar().apply {
                    isIndeterminate = true
                    preferredSize = Dimension(160, 4)
                    // Capping maximumSize stops BoxLayout from stretching the bar to full width.
                    maximumSize = preferredSize
                    // Every child uses alignmentX 0.5, so the column stays horizontally centered.
                    alignmentX = 0.5f
                    putClientProperty("FlatLaf.style", "arc: 4")
                },
            )
        }
        add(content)
    }

    fun render(snapshot: DesktopSnapshot) {
        status.text = snapshot.transportState.detail
    }
}
