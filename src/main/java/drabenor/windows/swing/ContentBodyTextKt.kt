@file:JvmName("ContentBodyTextKt")

package drabenor.windows.swing

import java.awt.Color

/** Body text whose literal value is localized before display. */
fun uiBodyText(
    value: String,
    size: Int = 15,
    color: Color = PalColors.INK
): ContentBodyText = ContentBodyText(value, size, color, localized = true)

/** Body text that shows what [render] returns, without translating it. */
fun boundBodyText(
    size: Int = 15,
    color: Color = PalColors.INK,
    render: () -> String?
): ContentBodyText = ContentBodyText("", size, color, displayText = render)
