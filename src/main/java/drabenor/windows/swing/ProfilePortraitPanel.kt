/*
 * Shows one portrait from a profile's portrait list at an adjustable height, with buttons, arrow
 * keys and mouse swipes to step through the list and a dialog for a larger view. The fields index
 * and extent hold the shared state. turn moves index and repaints. resizePortrait sets extent and,
 * from it, the panel's preferred and maximum height. updateProfile swaps in new data and keeps the
 * same portrait selected by id. The gallery dialog reads and moves the same index, so paging there
 * also pages this panel.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.abs
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.state.DesktopController

internal class ProfilePortraitPanel(
    private val controller: DesktopController,
    private var profile: PalPublicProfile,
) : JPanel(BorderLayout()) {
    /**
     * Position in profile.portraits; turn wraps it and updateProfile re-resolves it, so it stays
     * within the list.
     */
    private var index = 0
    /**
     * Portrait height in pixels, held between 140 and 390 by the drag and key handlers; it starts
     * at the minimum.
     */
    private var extent = 140
    /**
     * Point of the current left-button press; null means no gesture is in progress, and the drag
     * and release handlers then do nothing.
     */
    private var press: Point? = null
    /**
     * Extent at press time, so a drag resizes relative to where it began instead of adding up
     * across drag events.
     */
    private var startExtent = extent
    private val previous = flatButton("‹") { turn(-1) }
    private val next = flatButton("›") { turn(1) }
    private val counter = label("", 12, PalColors.MUTED)
    private val canvas = object : JComponent() {
        override fun paintComponent(g: Graphics) {
            // Clamps index into the list's indices before choosing which portrait to show as the
            // avatar.
            val user = profile.user.copy(avatar = profile.portraits[index.coerceIn(profile.portraits.indices)])
            val image = controller.userAvatarImage(user) ?: defaultPortrait(user)
            // Falls back to the default portrait; if neither gives an image, paints the avatar
            // icon sized to the shorter side.
            if (image != null) drawProfilePortrait(g, image, width, height, extent)
            else userAvatarIcon(controller, user, minOf(width, height), false).paintIcon(this, g, 0, 0)
        }
    }

    init {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        canvas.isFocusable = true
        canvas.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        canvas.toolTipText = "Потяните вниз, чтобы раскрыть ПалЛик; влево и вправо — другие фотографии"
        canvas.accessibleContext?.accessibleName = "ПалЛики профиля"
        add(canvas, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.CENTER, 5, 0)).apply {
            isOpaque = false
            previous.toolTipText = "Предыдущий ПалЛик"
            previous.isFocusPainted = true
            add(previous)
            add(counter)
            add(flatButton("", LineIcon(Glyph.EXTERNAL, PalColors.BLUE, 17)) { openGallery() }.apply {
                toolTipText = "Развернуть фотографию"
                isFocusPainted = true
            })
            next.toolTipText = "Следующий ПалЛик"; next.isFocusPainted = true
            add(next)
        }, BorderLayout.SOUTH)
        canvas.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    press = e.point
                    startExtent = extent
                    canvas.requestFocusInWindow()
                }
            }

            // Vertical drag resizes the portrait.
            override fun mouseDragged(e: MouseEvent) {
                val start = press ?: return
                // Acts only while vertical movement dominates; e.g. startExtent 140 and a 100 px
                // drag down gives 240, while any drag upward stays at 140.
                if (abs(e.y - start.y) > abs(e.x - start.x)) resizePortrait((startExtent + e.y - start.y).coerceIn(140, 390))
            }

            // A horizontal swipe longer than 45 px turns to another portrait.
            override fun mouseReleased(e: MouseEvent) {
                val start = press ?: return
                // A leftward swipe shows the next portrait and a rightward one the previous; e.g.
                // pressing at x 200 and releasing at 140 moves 60 > 45, so it turns forward.
                if (abs(e.x - start.x) > 45 && abs(e.x - start.x) > abs(e.y - start.y)) turn(if (e.x < start.x) 1 else -1)
                press = null
            }
        }.also { canvas.addMouseMotionListener(it) })
        canvas.bind("LEFT") { turn(-1) }
        canvas.bind("RIGHT") { turn(1) }
        // Keys resize in 35 px steps within the same 140–390 bounds as dragging.
        canvas.bind("DOWN") { resizePortrait((extent + 35).coerceAtMost(390)) }
        canvas.bind("UP") { resizePortrait((extent - 35).coerceAtLeast(140)) }
        canvas.bind("ENTER") { openGallery() }
        updateControls()
        resizePortrait(extent)
    }

    fun updateProfile(value: PalPublicProfile) {
        // Remembers the id of the shown portrait; if the new list lacks it, indexOfFirst returns
        // -1 and coerceAtLeast falls back to the first portrait.
        val selected = profile.portraits.getOrNull(index)?.id
        profile = value
        index = profile.portraits.indexOfFirst { it.id == selected }.coerceAtLeast(0)
        updateControls()
        repaint()
    }

    private fun updateControls() {
        // Paging is enabled only with more than one portrait. The counter is 1-based, e.g. index 2
        // of 5 shows "3 / 5".
        previous.isEnabled = profile.portraits.size > 1
        next.isEnabled = previous.isEnabled
        counter.text = if (previous.isEnabled) "${index + 1} / ${profile.portraits.size}" else ""
    }

    private fun turn(delta: Int) {
        // floorMod wraps in both directions, e.g. index 0 with delta -1 over 4 portraits gives 3.
        index = Math.floorMod(index + delta, profile.portraits.size)
        updateControls()
        repaint()
    }

    private fun resizePortrait(size: Int) {
        extent = size
        // Adds 34 px for the button row under the canvas; the maximum width is unbounded, so only
        // the height is fixed.
        preferredSize = Dimension(290, extent + 34)
        maximumSize = Dimension(Int.MAX_VALUE, extent + 34)
        revalidate()
        repaint()
    }

    internal fun openGallery(parent: Component = this, fullScreen: Boolean = false) {
        val dialog = secondaryDialog(parent, "ПалЛики", 900, 750, false, false)
        // Full screen drops the window decoration and covers the parent's screen; AWT allows
        // setUndecorated only before the dialog is displayable.
        if (fullScreen) { dialog.dialog.isUndecorated = true; dialog.dialog.bounds = (parent.graphicsConfiguration ?: dialog.dialog.graphicsConfiguration).bounds }
        val view = object : JComponent() {
            override fun paintComponent(g: Graphics) {
                val user = profile.user.copy(avatar = profile.portraits[index])
                (controller.userAvatarImage(user) ?: defaultPortrait(user))?.let {
                    drawProfileImage(g, it, width, height, false, true)
                }
            }
        }
        dialog.content.add(view)
        val keys = dialog.dialog.rootPane!!
        keys.bind("ESCAPE") { dialog.dispose() }
        // turn repaints only the panel, so the dialog's view is repainted separately.
        keys.bind("LEFT") { turn(-1); view.repaint() }
        keys.bind("RIGHT") { turn(1); view.repaint() }
        dialog.content.add(JPanel(FlowLayout(FlowLayout.CENTER, 14, 8)).apply {
            isOpaque = false
            add(outlinedButton("‹ Предыдущая") { turn(-1); view.repaint() }.apply { isEnabled = profile.portraits.size > 1 })
            add(outlinedButton("Следующая ›") { turn(1); view.repaint() }.apply { isEnabled = profile.portraits.size > 1 })
            add(outlinedButton("Закрыть") { dialog.dispose() })
        }, BorderLayout.SOUTH)
        // Press point for the dialog's own swipe, kept apart from the panel's press.
        var start: Point? = null
        view.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { if (SwingUtilities.isLeftMouseButton(e)) start = e.point }
            override fun mouseReleased(e: MouseEvent) {
                val origin = start ?: return
                if (abs(e.x - origin.x) > 45 && abs(e.x - origin.x) > abs(e.y - origin.y)) { turn(if (e.x < origin.x) 1 else -1); view.repaint() }
                start = null
            }
        })
        val updates = controller.addListener { view.repaint() }
        // Closes the controller listener once the dialog closes, so updates stop repainting the
        // disposed view.
        dialog.dialog.addWindowListener(object : WindowAdapter() { override fun windowClosed(e: WindowEvent) = updates.close() })
        // In full screen, the screen bounds are applied again once the dialog is shown.
        if (fullScreen) dialog.openAfterShown { dialog.dialog.bounds = (parent.graphicsConfiguration ?: dialog.dialog.graphicsConfiguration).bounds } else dialog.open()
    }
}
