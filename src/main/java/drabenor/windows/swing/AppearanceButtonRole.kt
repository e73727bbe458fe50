/*
 * Two button roles, named for top and bottom positions.
 */
package drabenor.windows.swing

internal enum class AppearanceButtonRole { TOP, BOTTOM }
