/*
 * Draws the QR matrix built from the payload at construction as black squares on white. Each
 * module is scaled to a whole number of pixels and the code is centred in the panel.
 */
package drabenor.windows.swing

import com.google.zxing.common.BitMatrix

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics

import javax.swing.JPanel

import kotlin.math.min

class DeviceQrPanel(
    payload: String,
    accessibleName: String = "QR-код для подключения компьютера к ПалКонт",
) : JPanel() {
    internal val matrix: BitMatrix = deviceQrMatrix(payload)

    init {
        background = Color.WHITE
        preferredSize = Dimension(280, 280)
        minimumSize = Dimension(180, 180)
        getAccessibleContext().accessibleName = accessibleName
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // Integer scaling keeps every module the same size. For example, a 280 px panel with a
        // 33-module matrix gets a scale of 8, draws 264 px, and starts at offset 8. The floor of 1
        // still draws when the panel is smaller than the matrix.
        val scale = (min(width, height) / matrix.width).coerceAtLeast(1)
        val left = (width - matrix.width * scale) / 2
        val top = (height - matrix.height * scale) / 2
        graphics.color = Color.BLACK
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    graphics.fillRect(left + x * scale, top + y * scale, scale, scale)
                }
            }
        }
    }
}
