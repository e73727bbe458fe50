/*
 * Holds one immutable set of desktop appearance choices, with a default for every field so that an
 * empty constructor gives the standard look.
 */
package drabenor.windows.swing

import java.awt.Color
import java.io.File

/**
 * Because this is a data class, copy() can change one choice and keep the rest, and the two custom
 * files stay null until one is picked.
 */
internal data class DesktopAppearancePreferences(
    val headerPreset: DesktopHeaderPreset = DesktopHeaderPreset.SKY,
    val customHeader: File? = null,
    val appBackground: Color = Color(0xF2F5F9),
    val interfaceText: Color = Color(0x173C78),
    val interfaceFont: DesktopInterfaceFont = DesktopInterfaceFont.CLASSIC,
    val customPageBackground: File? = null,
    val sendAnimation: PalSendAnimationSelection = PalSendAnimationSelection(),
    val topButtonColor: Color = Color(0x173C78),
    val bottomButtonColor: Color = Color(0x173C78),
    val textColors: List<String> = emptyList(),
    val highlightColors: List<String> = emptyList()
)
