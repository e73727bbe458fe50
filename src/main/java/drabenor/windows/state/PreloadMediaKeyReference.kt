/*
 * Exposes the controller's media file key lookup as a plain function from attachment to key.
 */
package drabenor.windows.state

import drabenor.windows.model.PalAttachment

internal class PreloadMediaKeyReference(
    private val controller: DesktopController,
) : (PalAttachment) -> String {
    override fun invoke(attachment: PalAttachment): String {
        return controller.mediaFileKey(attachment)
    }
}
