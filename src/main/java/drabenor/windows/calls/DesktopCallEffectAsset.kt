/*
 * Pairs an effect's file with its display title.
 */
package drabenor.windows.calls

import java.io.File

internal data class DesktopCallEffectAsset(val file: File, val title: String)
