/*
 * Draws a square send-animation icon that shows an idle image until play() steps through its
 * frames on a Swing Timer. The selection comes from the constructor or, when none was given, from
 * the current desktop appearance setting, and it is rechecked on every paint and play. When the
 * selection changes, frames load asynchronously and are applied on the event thread only if no
 * newer request has replaced them. A play() call made before loading finishes is queued and
 * started once the frames arrive. The current field is shared by painting and the timer: -1 means
 * idle, otherwise it is an index into the frames.
 */
package drabenor.windows.swing

import java.awt.AlphaComposite
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.Timer

class PalSendDoveIcon(
    private val dimension: Int = 41,
    private val selection: PalSendAnimationSelection? = null
) : Icon {

    private var displayedSelection = selection ?: DesktopAppearanceSettings.currentSendAnimation

    private var artwork: SendAnimationArtwork = initialSendArtwork(displayedSelection, dimension)
    /**
     * Counts as loaded only if the initial artwork already has frames; otherwise ensureArtwork
     * starts an async load.
     */
    private var loadedSelection: PalSendAnimationSelection? = displayedSelection.takeIf { artwork.frames.isNotEmpty() }
    private var requestedSelection: PalSendAnimationSelection? = null
    /**
     * -1 selects the idle image, and getOrNull also falls back to idle for any out-of-range index.
     */
    private var current = -1
    private var queuedPlay = false
    private var timer: Timer? = null

    internal val animationFrameCount: Int get() = artwork.frames.size

    override fun getIconWidth() = dimension
    override fun getIconHeight() = dimension

    /**
     * Returns true only when frames for the wanted selection are loaded; false means a load is
     * pending or has just been started.
     */
    private fun ensureArtwork(component: Component?): Boolean {
        val desired = selection ?: DesktopAppearanceSettings.currentSendAnimation
        if (desired != displayedSelection) {
            stop()
            requestedSelection = null
            displayedSelection = desired
            loadedSelection = null
            artwork = initialSendArtwork(desired, dimension)
        }

        if (desired == loadedSelection) {
            if (requestedSelection != null) {
                requestedSelection = null
                stop()
            }
            return true
        }
        // Prevents a second load while one for the same selection is still in flight.
        if (desired == requestedSelection) return false

        requestedSelection = desired
        stop()
        // Frames load asynchronously; they are applied on the EDT only if still the requested selection.
        val request = sendArtworkAsync(desired, dimension)
        request.thenAccept { prepared ->
            SwingUtilities.invokeLater {
                if (requestedSelection != desired) return@invokeLater
                loadedSelection = desired
                artwork = prepared
                current = -1
                requestedSelection = null
                component?.repaint()
                if (queuedPlay && component is JComponent) {
                    queuedPlay = false
                    play(component)
                }
            }
        }
        return false
    }

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        ensureArtwork(component)
        val image = artwork.frames.getOrNull(current) ?: artwork.idle
        (graphics.create() as Graphics2D).also { gg ->
            gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            // Dims only the idle image of a disabled component, to 46% opacity.
            if (current < 0 && component?.isEnabled == false) {
                gg.composite = AlphaComposite.SrcOver.derive(0.46f)
            }
            gg.drawImage(image, x, y, null)
            gg.dispose()
        }
    }

    fun play(component: JComponent) {
        if (!ensureArtwork(component)) {
            queuedPlay = true
            return
        }
        stop()
        current = 0
        component.repaint()

        // The first delay comes from frame 0; each later tick sets the delay of the frame it has
        // just advanced to.
        timer = Timer(artwork.delays.first().toInt(), null).apply {
            isRepeats = true
            addActionListener {
                // Advances while frames remain and the component is displayable; after the last
                // frame (index 4 of 5 frames, for example) the timer stops and the icon returns to
                // idle.
                if (component.isDisplayable && current < artwork.frames.lastIndex) {
                    current++
                    delay = artwork.delays[current].toInt()
                } else {
                    stop()
                    current = -1
                }
                component.repaint()
            }
            start()
        }
    }

    fun stop() {
        timer?.stop()
        timer = null
        current = -1
        queuedPlay = false
    }
}
