/*
 * Draws a 62×64 speaker icon that pulses while animating and sends three music notes drifting
 * upward. A 33 ms Swing timer drives the repaints, and updateAnimation runs that timer only when
 * the component is playing, showing, not closed, its host window is active, and Windows animations
 * are not turned off. Host-window focus changes, showing changes, addNotify and setPlaying all
 * route into updateAnimation. removeNotify and close stop the timer and detach the focus listener.
 * paintComponent turns the time since the timer started into a phase in [0, 1) and passes it to
 * paintFrame.
 */
package drabenor.windows.swing

import com.formdev.flatlaf.extras.FlatSVGIcon
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.HierarchyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.math.PI
import kotlin.math.sin

internal class PalPalsMusic : JComponent(), AutoCloseable {
    private val speakerArt = FlatSVGIcon("icons/pals-speaker.svg", 36, 36)
    private var playing = false
    private var closed = false
    private var started = 0L
    private var host: Window? = null

    /**
     * About 30 repaints per second; each repaint recomputes the phase from the clock instead of
     * counting ticks, so late ticks do not slow the motion.
     */
    private val clock = Timer(33) { repaint() }
    private val focus = object : WindowAdapter() {
        override fun windowGainedFocus(event: WindowEvent) {
            updateAnimation()
        }

        override fun windowLostFocus(event: WindowEvent) {
            updateAnimation()
        }
    }

    init {
        name = "pals-music"
        isOpaque = false
        preferredSize = Dimension(62, 64)
        minimumSize = preferredSize
        maximumSize = preferredSize
        addHierarchyListener {
            // Only changes to whether the component is showing matter here; other hierarchy events
            // are ignored.
            if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                updateAnimation()
            }
        }
    }

    fun setPlaying(value: Boolean) {
        playing = value
        updateAnimation()
    }

    private fun updateAnimation() {
        // Only an explicit false counts as reduced motion; a null result, when the property is
        // absent, leaves animation allowed.
        val reduceMotion =
            Toolkit.getDefaultToolkit().getDesktopProperty("win.animations") == false
        val active = !closed && playing && isShowing && host?.isActive == true && !reduceMotion
        // started is reset only when the timer goes from stopped to running, so repeated calls
        // while already active keep the phase continuous.
        if (active && !clock.isRunning) {
            started = System.nanoTime()
            clock.start()
        } else if (!active) {
            clock.stop()
        }
        // Repainting after a stop lets the frame fall back to the still, unscaled speaker without
        // notes.
        repaint()
    }

    override fun addNotify() {
        super.addNotify()
        // The window is known only once the component is in a hierarchy; the focus listener is
        // removed from this same window in removeNotify or close.
        host = SwingUtilities.getWindowAncestor(this)
        host?.addWindowFocusListener(focus)
        updateAnimation()
    }

    override fun removeNotify() {
        clock.stop()
        host?.removeWindowFocusListener(focus)
        host = null
        super.removeNotify()
    }

    override fun close() {
        // closed is never cleared, so after close a later setPlaying(true) cannot restart the
        // animation.
        closed = true
        playing = false
        clock.stop()
        host?.removeWindowFocusListener(focus)
        host = null
        repaint()
    }

    override fun paintComponent(graphics: Graphics) {
        val phase =
            if (clock.isRunning) {
                (System.nanoTime() - started) / 1_800_000_000.0 % 1.0
            } else {
                0.0
            }
        paintFrame(graphics as Graphics2D, phase, clock.isRunning)
    }

    internal fun paintFrame(
        graphics: Graphics2D,
        phase: Double,
        emitting: Boolean,
    ) {
        val speaker = graphics.create() as Graphics2D
        // sin(phase * 4π) gives two beats per cycle, so the scale swings between 0.945 and 1.055.
        val pulse = if (emitting) 1.0 + 0.055 * sin(phase * 4 * PI) else 1.0
        // Translate to the anchor (width/2, 44), scale about it, shift back by half of 36 to
        // center the art, then normalize the SVG's own size to 36×36.
        speaker.translate(width / 2.0, 44.0)
        speaker.scale(pulse, pulse)
        speaker.translate(-18.0, -18.0)
        speaker.scale(36.0 / speakerArt.iconWidth, 36.0 / speakerArt.iconHeight)
        speakerArt.paintIcon(this, speaker, 0, 0)
        speaker.dispose()

        if (!emitting) return
        // Three notes drift up from the speaker, staggered by a third of a cycle.
        for (lane in 0 until 3) {
            // Each lane is offset by a third of a cycle; for example, phase 0.8 in lane 2 gives
            // (0.8 + 0.667) % 1 ≈ 0.467.
            val progress = (phase + lane / 3.0) % 1.0
            val note = graphics.create() as Graphics2D
            // Opacity sin(progress * π) * 0.9 is 0 at both ends and 0.9 at the midpoint, so each
            // note fades in and then out.
            note.composite = AlphaComposite.SrcOver.derive(
                (sin(progress * PI) * 0.9).toFloat(),
            )
            // The lanes sit 9 px apart around the center and drift 10 px to the right, while y
            // rises from 35 to 6 over one cycle.
            note.translate(
                width / 2.0 + (lane - 1) * 9 + 10 * progress,
                35 - 29 * progress,
            )
            note.rotate(Math.toRadians(-18 + 30 * progress + (lane - 1) * 8))
            val scale = 0.72 + 0.28 * progress
            note.scale(scale, scale)
            // The offset of -7, -7 centers the 14 px glyph on the translated and rotated origin.
            LineIcon(Glyph.MUSIC, Color.WHITE, 14).paintIcon(this, note, -7, -7)
            note.dispose()
        }
    }
}
