/*
 * Builds interface fonts for each DesktopInterfaceFont preset, remembers the chosen preset and
 * pushes it into Swing. select switches the preset and replaces the UIManager default font.
 * refresh then walks a component tree and rebuilds every managed font under the new preset,
 * keeping each font's size and requested boldness.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Container
import java.awt.Font
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.UIManager
import javax.swing.plaf.FontUIResource
import javax.swing.text.JTextComponent
import drabenor.windows.localization.applyDesktopTextFont

object DesktopInterfaceFonts {
    var selected = DesktopInterfaceFont.CLASSIC
        private set

    /**
     * Loaded once from the bundled TrueType resource; a missing resource or an unreadable file
     * falls back to a plain SansSerif font, so SOFT always yields a font.
     */
    private val soft by lazy {
        runCatching {
            this::class.java.getResourceAsStream("/fonts/marmelad_regular.ttf")!!.use {
                Font.createFont(Font.TRUETYPE_FONT, it)
            }
        }.getOrElse { Font("SansSerif", Font.PLAIN, 14) }
    }

    /**
     * Every preset starts from a 14-point base that is then resized, e.g. font(12f, bold = true,
     * SERIF) gives Serif bold at 12. CLASSIC gets boldness from a semibold family rather than the
     * BOLD style, and SOFT ignores bold at this step. The bold flag is kept on the result so
     * refresh can rebuild the font.
     */
    fun font(
        size: Float,
        bold: Boolean = false,
        preset: DesktopInterfaceFont = selected
    ): Font {
        val base = when (preset) {
            DesktopInterfaceFont.CLASSIC -> Font(
                if (bold) "Segoe UI Variable Text Semibold" else "Segoe UI Variable Text",
                Font.PLAIN,
                14
            )
            DesktopInterfaceFont.SOFT -> soft
            DesktopInterfaceFont.SERIF -> Font("Serif", if (bold) Font.BOLD else Font.PLAIN, 14)
            DesktopInterfaceFont.MONO -> Font("Monospaced", if (bold) Font.BOLD else Font.PLAIN, 14)
        }.deriveFont(size)
        return PalInterfaceFont(base, bold)
    }

    fun select(preset: DesktopInterfaceFont) {
        // selected must change first, because font(14f) takes it as its default preset.
        selected = preset
        UIManager.put("defaultFont", FontUIResource(font(14f)))
    }

    fun refresh(component: Component) {
        val current: Font? = component.font
        val managed = current as? PalInterfaceFont
        ?: (component as? JComponent)?.getClientProperty("drabenor.i18n.baseFont") as? PalInterfaceFont
        // A component counts as managed when its font, or its stored base-font client property, is
        // a PalInterfaceFont; preview components are skipped so they keep the preset they display.
        // The current size wins over the stored one.
        if (managed != null && (component as? JComponent)?.getClientProperty("drabenor.font.preview") != true) {
            component.font = font(current?.size2D ?: managed.size2D, managed.requestedBold)
            val text = (component as? JLabel)?.text
            ?: (component as? AbstractButton)?.text
            ?: (component as? JTextComponent)?.text
            (component as? JComponent)?.applyDesktopTextFont(text)
        }
        // Children are visited whether or not the parent was managed.
        if (component is Container) component.components.forEach(::refresh)
    }
}
