package drabenor.windows.swing

import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

/** Bubble outline for a voice message; the tail is drawn on the left and mirrored for outgoing messages. */
fun audioMessageShape(width: Int, height: Int, tail: AudioMessageTail): Shape {
    // Sizes below 1 are raised to 1 so the outline never gets a negative width or height.
    val safeWidth = width.coerceAtLeast(1).toDouble()
    val safeHeight = height.coerceAtLeast(1).toDouble()
    if (tail == AudioMessageTail.NONE) {
        return RoundRectangle2D.Double(0.5, 0.5, safeWidth - 1.0, safeHeight - 1.0, 32.0, 32.0)
    }
    val left = 0.5
    val top = 0.5
    val right = safeWidth - 0.5
    val bottom = safeHeight - 0.5
    val bodyLeft = 10.5
    // Radius is capped at 16 and at half the body's width and height. For 100x24 it is min(16,
    // 44.5, 11.5) = 11.5.
    val radius = minOf(16.0, minOf((right - bodyLeft) / 2.0, (bottom - top) / 2.0))
    val incoming = Path2D.Double().apply {
        moveTo(bodyLeft + radius, top)
        lineTo(right - radius, top)
        quadTo(right, top, right, top + radius)
        lineTo(right, bottom - radius)
        quadTo(right, bottom, right - radius, bottom)
        lineTo(bodyLeft + radius, bottom)
        // The tail leaves the body bottom, reaches the left edge and rejoins the body 20 units
        // above the bottom.
        quadTo(bodyLeft + 4.0, bottom, left, bottom - 2.0)
        quadTo(bodyLeft + 6.0, bottom - 8.0, bodyLeft, bottom - 20.0)
        lineTo(bodyLeft, top + radius)
        quadTo(bodyLeft, top, bodyLeft + radius, top)
        closePath()
    }
    if (tail == AudioMessageTail.INCOMING) {
        return incoming
    }
    // Translating and then scaling maps x to width - x, which moves the tail to the right edge.
    val transform = AffineTransform().apply {
        translate(safeWidth, 0.0)
        scale(-1.0, 1.0)
    }
    return transform.createTransformedShape(incoming)
}
