/*
 * Holds the chosen background and sound assets, their on/off switches, and a video style.
 */
package drabenor.windows.calls

import drabenor.windows.model.PalVideoStyle

internal data class DesktopCallEffectsState(
    val background: DesktopCallEffectAsset?,
    val sound: DesktopCallEffectAsset?,
    val backgroundEnabled: Boolean,
    val soundEnabled: Boolean,
    val videoStyle: PalVideoStyle = PalVideoStyle(),
)
