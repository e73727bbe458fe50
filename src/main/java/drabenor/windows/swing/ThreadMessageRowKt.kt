@file:JvmName("ThreadMessageRowKt")

package drabenor.windows.swing

import java.awt.image.BufferedImage
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

// The background is only loaded while the session captured here is still the active one.
internal fun DesktopController?.threadBackgroundImage(message: PalMessage?): () -> BufferedImage? {
    // A null controller or session leaves the fence null, so the loader always yields null.
    val fence = this?.session?.let(DesktopSessionFence::capture)
    return {
        // Once the session changes after capture, the loader returns null.
        if (fence?.matches(this?.session) == true) this?.messageBackgroundImage(message?.textBackground)
        else null
    }
}
