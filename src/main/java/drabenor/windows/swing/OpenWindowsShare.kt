/*
 * Opens the Windows share flow for one step with a new WindowsMessageShare, forwarding interim
 * events and returning its result event.
 */
package drabenor.windows.swing

import java.awt.Window
import drabenor.windows.data.ExternalMessageStep
import drabenor.windows.data.WindowsMessageShare
import drabenor.windows.data.WindowsShareEvent

internal suspend fun openWindowsShare(
    window: Window,
    step: ExternalMessageStep,
    event: (WindowsShareEvent) -> Unit
): WindowsShareEvent =
    WindowsMessageShare().open(window, step, event)
