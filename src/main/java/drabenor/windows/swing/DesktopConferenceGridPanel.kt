/*
 * Shows a video conference as Swing participant tiles keyed by id, fed by call snapshots through
 * update and by media callbacks for frames, removals and clearing. update rebuilds the tile set
 * from a snapshot, adding a local tile when allowed, then the listed remote participants or one
 * fallback remote user, and drops any tile it did not see. Media callbacks are moved onto the
 * event thread by runOnEdt and may create tiles before a snapshot lists them. rebuildLayout picks
 * a focus layout (main tile plus a scrolling side column) when squadPalMaterialId is set,
 * otherwise a near-square grid, and skips work when mode, main tile and tile ids are unchanged.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.util.LinkedHashMap
import java.util.LinkedHashSet

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

import drabenor.windows.calls.DesktopCallSnapshot
import drabenor.windows.calls.DesktopConferenceMediaSink
import drabenor.windows.calls.DesktopConferenceParticipant
import drabenor.windows.calls.DesktopConferenceVideoFrame

internal class DesktopConferenceGridPanel(
    private val localVideo: DesktopVideoPanel,
) : JPanel(BorderLayout()), DesktopConferenceMediaSink {
    private val grid = JPanel()
    /**
     * Insertion order of this map sets the grid order and the default main tile.
     */
    private val tiles = LinkedHashMap<String, ConferenceTile>()
    /**
     * Read by rebuildLayout and the click handler to tell which layout mode applies.
     */
    private var latest = DesktopCallSnapshot()
    /**
     * Tile id picked by a click; rebuildLayout ignores it once that tile is gone.
     */
    private var focus: String? = null
    /**
     * Layout keys always contain colons, so this empty start value makes the first rebuild run.
     */
    private var layoutKey = ""

    init {
        isOpaque = true
        background = Color(0x0C1420)
        border = BorderFactory.createEmptyBorder(3, 3, 3, 3)
        grid.isOpaque = true
        grid.background = background
        val scroller = JScrollPane(grid)
        scroller.border = null
        scroller.isOpaque = false
        scroller.viewport.isOpaque = true
        scroller.viewport.background = scroller.background
        scroller.verticalScrollBar.unitIncrement = 22
        scroller.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        add(scroller, BorderLayout.CENTER)
    }

    fun update(value: DesktopCallSnapshot) {
        latest = value
        // Without call state the snapshot is still stored, but tiles and layout stay as they are.
        val call = value.state ?: return
        val active = LinkedHashSet<String>()
        // The local tile appears outside material mode, or inside it only when the user may
        // publish audio or video.
        if (call.squadPalMaterialId == null || call.canPublishAudio || call.canPublishVideo) {
            active += LOCAL_ID
            val local = tiles.getOrPut(LOCAL_ID) {
                // The shared localVideo panel is reused, and removeTile and onConferenceCleared
                // never clear its frame.
                ConferenceTile(LOCAL_ID, "Вы", localVideo).also { grid.add(it); wireFocus(it) }
            }
            // The local tile is never marked as speaking.
            local.update("Вы", value.microphoneEnabled, value.hasLocalVideo && value.cameraEnabled, false)
        }
        // With no conference list outside material mode, the remote user stands in as one
        // participant with the microphone on and the camera taken from call.video.
        val remoteParticipants = value.conferenceParticipants.ifEmpty {
            if (call.squadPalMaterialId != null) emptyList() else listOf(
                DesktopConferenceParticipant(call.remoteUser.id, call.remoteUser.displayName, true, call.video, false)
            )
        }
        remoteParticipants.forEach { participant ->
            active += participant.id
            val tile = tiles.getOrPut(participant.id) {
                ConferenceTile(participant.id, participant.displayName, DesktopVideoPanel()).also { grid.add(it); wireFocus(it) }
            }
            tile.update(
                participant.displayName,
                participant.microphone,
                participant.camera,
                participant.speaking,
            )
        }
        // The filter copies the stale keys first, so removing them does not change the map while
        // it is being iterated.
        tiles.keys.filter { it !in active }.forEach(::removeTile)
        rebuildLayout()
    }

    /**
     * A frame for an unknown id creates a tile, and the next update removes it again unless the
     * snapshot lists that id.
     */
    override fun onConferenceVideoFrame(frame: DesktopConferenceVideoFrame) = runOnEdt {
        val tile = tiles.getOrPut(frame.participantId) {
            ConferenceTile(frame.participantId, frame.participantName, DesktopVideoPanel()).also { grid.add(it); wireFocus(it) }
        }
        // setFrame also puts the video back in place of the initials placeholder.
        tile.setFrame(frame.image, frame.rotation)
        rebuildLayout()
    }

    override fun onConferenceParticipantRemoved(participantId: String) = runOnEdt {
        removeTile(participantId)
        rebuildLayout()
    }

    override fun onConferenceCleared() = runOnEdt {
        // The map is cleared only after the loop, so iterating the values is not disturbed.
        tiles.values.forEach { tile ->
            if (tile.id != LOCAL_ID) tile.video.clearFrame()
            tile.parent?.remove(tile)
        }
        tiles.clear()
        rebuildLayout()
    }

    private fun removeTile(id: String) {
        val tile = tiles.remove(id) ?: return
        if (id != LOCAL_ID) tile.video.clearFrame()
        tile.parent?.remove(tile)
    }

    /**
     * The same listener is attached to the tile and all its children, so a click on the caption or
     * video also counts.
     */
    private fun wireFocus(tile: ConferenceTile) {
        val listener = object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (latest.state?.squadPalMaterialId != null) {
                    focus = tile.id
                    rebuildLayout()
                }
            }
        }
        installFocusListener(listener, tile)
    }

    private fun installFocusListener(listener: MouseAdapter, component: Component) {
        component.addMouseListener(listener)
        if (component is Container) {
            component.components.forEach { installFocusListener(listener, it) }
        }
    }

    private fun rebuildLayout() {
        val call = latest.state
        val isLive = call?.squadPalMaterialId != null
        val selected = focus?.takeIf { tiles.containsKey(it) }
        // Main tile order: the clicked tile if it still exists, else the first remote tile, else
        // the local one; with tiles local and "a", no focus gives "a".
        val mainId = selected ?: tiles.keys.firstOrNull { it != LOCAL_ID } ?: LOCAL_ID
        // Skip the relayout when mode, main tile and tile set are unchanged.
        val key = "$isLive:$mainId:${tiles.keys.joinToString()}"
        // Camera and microphone changes are not part of the key; tiles repaint themselves for
        // those.
        if (key == layoutKey) return
        layoutKey = key
        if (isLive) {
            grid.removeAll()
            grid.layout = BorderLayout(8, 0)
            tiles[mainId]?.let { grid.add(it, BorderLayout.CENTER) }
            if (tiles.size > 1) {
                val side = JPanel(GridLayout(0, 1, 0, 8))
                side.background = grid.background
                tiles.values.filter { it.id != mainId }.forEach(side::add)
                // Each side tile gets 158 px of height, so three side tiles ask for 474 px and the
                // scroller handles overflow.
                side.preferredSize = Dimension(180, (tiles.size - 1) * 158)
                val scroller = JScrollPane(side)
                scroller.border = null
                scroller.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                scroller.preferredSize = Dimension(196, 500)
                scroller.verticalScrollBar.unitIncrement = 24
                grid.add(scroller, BorderLayout.EAST)
            } else if (tiles.isEmpty()) {
                val empty = JLabel("Ждём команду", SwingConstants.CENTER)
                empty.foreground = Color.WHITE
                grid.add(empty, BorderLayout.CENTER)
            }
            grid.preferredSize = Dimension(1, 500)
            grid.revalidate()
            grid.repaint()
            return
        }
        grid.removeAll()
        tiles.values.forEach(grid::add)
        // Zero tiles count as one, so rows and columns never fall to zero in GridLayout.
        val players = tiles.size.coerceAtLeast(1)
        val columns = when {
            players == 1 -> 1
            players == 2 -> 2
            players in 3..4 -> 2
            players in 5..9 -> 3
            else -> 4
        }
        // Ceiling division: 5 players in 3 columns gives (5 + 2) / 3 = 2 rows.
        val rows = (players + columns - 1) / columns
        grid.layout = GridLayout(rows, columns, 10, 10)
        // Each row asks for 225 px, so 2 rows give 450 px of height, which the outer vertical
        // scroller can page through.
        grid.preferredSize = Dimension(1, (rows * 225).coerceAtLeast(225))
        grid.revalidate()
        grid.repaint()
    }

    /**
     * Runs at once on the event thread; otherwise queues the action, so callers must not expect it
     * to have run on return.
     */
    private fun runOnEdt(action: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
    }

    /**
     * Holds either the video panel or an initials placeholder in its media area, above a caption
     * with the name and microphone state.
     */
    private class ConferenceTile(
        val id: String,
        initialName: String,
        val video: DesktopVideoPanel,
    ) : JPanel(BorderLayout()) {
        private val placeholder = JLabel(initials(initialName), SwingConstants.CENTER).apply {
            isOpaque = true
            background = Color(0x172538)
            foreground = Color.WHITE
            font = palFont(34, true)
        }
        private val media = JPanel(BorderLayout()).apply {
            isOpaque = true
            background = Color(0x101722)
            add(video, BorderLayout.CENTER)
        }
        private val nameLabel = rawLabel(initialName, 13, Color.WHITE, true)
        private val microphone = JLabel(LineIcon(Glyph.MIC, Color(0x8FA5BE), 17))

        init {
            isOpaque = true
            background = Color(0x101722)
            border = lineBorder(Color(0x273A50), 16)
            add(media, BorderLayout.CENTER)
            val caption = JPanel(BorderLayout()).apply {
                isOpaque = true
                background = Color(0xE61A2635.toInt(), true)
                border = BorderFactory.createEmptyBorder(8, 11, 8, 11)
                add(nameLabel, BorderLayout.CENTER)
            }
            val icons = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                isOpaque = false
                add(microphone)
            }
            caption.add(icons, BorderLayout.EAST)
            add(caption, BorderLayout.SOUTH)
            minimumSize = Dimension(190, 150)
        }

        /**
         * The media child is swapped only when it differs, so repeated snapshots do not rebuild
         * the component tree.
         */
        fun update(name: String, mic: Boolean, camera: Boolean, speaking: Boolean) {
            nameLabel.text = name
            microphone.icon = LineIcon(if (mic) Glyph.MIC else Glyph.MIC_OFF, if (mic) Color(0x8FA5BE) else PalColors.DANGER, 17)
            if (camera) {
                if (media.getComponent(0) !== video) {
                    media.removeAll()
                    media.add(video, BorderLayout.CENTER)
                }
            } else if (media.getComponent(0) !== placeholder) {
                // Placeholder initials are refreshed only when switching to it, so a rename while
                // the camera is off keeps the old initials.
                placeholder.text = initials(name)
                media.removeAll()
                media.add(placeholder, BorderLayout.CENTER)
            }
            // A speaking participant gets a green border, and everyone else gets the default
            // outline.
            border = lineBorder(if (speaking) PalColors.GREEN else Color(0x273A50), 16)
            revalidate()
            repaint()
        }

        fun setFrame(image: BufferedImage, rotationDegrees: Int) {
            video.setBufferedFrame(image, rotationDegrees)
            // The count check comes first because getComponent(0) would throw on an empty media
            // panel.
            if (media.componentCount == 0 || media.getComponent(0) !== video) {
                media.removeAll()
                media.add(video, BorderLayout.CENTER)
                media.revalidate()
            }
        }

        companion object {
            /**
             * Takes the first letter of up to two words, upper-cased: "blue sky team" gives "BS",
             * and blank input falls back to a fixed two-letter text.
             */
            private fun initials(value: String): String = value.trim()
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }
                .take(2)
                .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                .joinToString("")
                .ifBlank { "ПК" }
        }
    }

    private companion object {
        /**
         * A fixed id that keeps the local tile apart from remote participant ids in the map and in
         * layout choices.
         */
        const val LOCAL_ID = "__drabenor_local__"
    }
}
