/*
 * Shows a fixed-size dialog with a QR code for a pending outgoing device approval and ties its
 * lifetime to that approval. It opens only if the request carries a QR payload and is still the
 * controller's pending challenge. While it is open, a controller listener disposes the window as
 * soon as another challenge becomes pending or waiting stops. When `window.open()` returns, the
 * listener is closed, and if this request is still pending, the login is cancelled.
 */
package drabenor.windows.swing

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.JPanel

import drabenor.windows.model.PalOutgoingDeviceApproval
import drabenor.windows.state.DesktopController

/**
 * Width and height of 0 let the writer pick its smallest size, one cell per module, and the margin
 * hint adds a 4-module quiet border on every side.
 */
fun deviceQrMatrix(payload: String): BitMatrix =
    QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4))

fun showDeviceQrLoginDialog(
    parent: Component,
    controller: DesktopController,
    request: PalOutgoingDeviceApproval,
) {
    // A request without a payload has no code to show, so no dialog is opened.
    val payload = request.qrPayload ?: return
    // A request that is no longer the pending one is stale, so it is ignored rather than shown.
    if (controller.outgoingDeviceApproval?.challengeId != request.challengeId) return
    val window = secondaryDialog(
        parent = parent,
        title = "Войти по QR-коду",
        width = 430,
        height = 510,
        resizable = false,
    )
    window.content.add(JPanel(BorderLayout(0, 14)).apply {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(18, 24, 18, 24)
        add(wrapText("На телефоне откройте ПалКонт → Настройки → Устройства и сеансы → Подключить компьютер.", 14, rows = 3), BorderLayout.NORTH)
        add(DeviceQrPanel(payload), BorderLayout.CENTER)
        add(ScrollableColumn().apply {
            add(wrapText("Отсканируйте код и подтвердите вход на телефоне. Код действует несколько минут.", 13, rows = 2))
            add(vGap(8))
            add(flatButton("Отмена") { window.dispose() })
        }, BorderLayout.SOUTH)
    }, BorderLayout.CENTER)
    // Close the dialog once this request is no longer the pending one or waiting has stopped.
    val subscription = controller.addListener { state ->
        val closedRemotely = state.outgoingDeviceApproval?.challengeId != request.challengeId
        // Waiting may stop while the challenge id is unchanged, so this flag is checked
        // separately.
        val cancelled = !state.deviceApprovalWaiting
        if (closedRemotely || cancelled) window.dispose()
    }
    try {
        window.open()
    } finally {
        subscription.close()
        // Only a request that is still pending is cancelled, so one that was replaced or cleared
        // meanwhile is left alone.
        if (controller.outgoingDeviceApproval?.challengeId == request.challengeId) {
            controller.cancelDeviceApprovalLogin()
        }
    }
}
