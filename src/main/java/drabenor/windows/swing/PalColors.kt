/*
 * Shared palette colors. The var entries have internal setters, so code in this module can replace
 * them at runtime, while the val entries stay fixed.
 */
package drabenor.windows.swing

import java.awt.Color

object PalColors {
	val BLUE = Color(0x1769D2)
	var DEEP_BLUE = Color(0x173C78)
		internal set
	val GREEN = Color(0x119C35)
	var BACKGROUND = Color(0xF2F5F9)
		internal set
	var SURFACE = Color.WHITE
		internal set
	val SURFACE_BLUE = Color(0xD8EAFB)
	var CHAT_BACKGROUND = Color(0xE4EFFA)
		internal set
	val LINE = Color(0xC3D1E0)
	var MUTED = Color(0x40536B)
		internal set
	var INK = Color(0x172033)
		internal set
	val DANGER = Color(0xD4383A)
	// Success text in the Ark dialogs.
	val TEAL = Color(0x087E8B)
}
