package drabenor.windows.swing

import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import org.json.JSONObject
import drabenor.windows.live.PalLiveRoomLauncher
import drabenor.windows.localization.UiDialogs

internal var activeNativeAudioRoom: DesktopNativeAudioRoomDialog? = null

fun showNativeLiveAudioRoom(
    parent: Component,
    grant: JSONObject,
    title: String,
    onClose: () -> Unit = {}
) {
    // Only one room at a time. If the dialog is still displayable it is brought forward, and
    // onClose runs at once because no new dialog opens.
    activeNativeAudioRoom?.takeIf { it.isDisplayable }?.let {
        it.toFront()
        it.requestFocus()
        onClose()
        return
    }
    // Any exception from prepareGrant counts as an invalid grant.
    val prepared = runCatching {
        PalLiveRoomLauncher.prepareGrant(
            grant,
            title,
            "group_audio"
        )
    }.getOrNull()
    if (prepared == null) {
        UiDialogs.showMessageDialog(
            parent,
            "Сервер выдал некорректный доступ к голосовой комнате",
            "ПалЭфир",
            JOptionPane.ERROR_MESSAGE
        )
        onClose()
        return
    }
    // Publishing is allowed only when permissions.publishAudio is true. A missing object or key
    // means listen-only.
    val canPublish = prepared.optJSONObject("permissions")
        ?.optBoolean("publishAudio") ?: false
    prepared.remove("token")
    DesktopNativeAudioRoomDialog(
        SwingUtilities.getWindowAncestor(parent),
        grant,
        title,
        canPublish,
        onClose
    ).also { activeNativeAudioRoom = it }.open()
}

fun closeNativeLiveAudioRoom() {
    activeNativeAudioRoom?.closeRoom()
}
