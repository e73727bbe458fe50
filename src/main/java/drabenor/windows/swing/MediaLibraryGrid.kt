/*
 * Builds one clickable tile per media item and lays the tiles out in three columns of 3:4
 * pictures. Each tile wraps a MediaTilePicture with optional menu and visibility buttons. Public
 * ("profile") items get a badge strip at the bottom, and other items get an equal-height spacer
 * whenever any item is public. getPreferredSize and doLayout use the same width arithmetic, so the
 * height reported to the parent matches the bounds actually assigned. A resize triggers revalidate
 * so the parent re-reads the width-dependent height.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Insets
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlin.math.roundToInt

import drabenor.windows.model.PalMediaItem
import drabenor.windows.state.DesktopController

internal class MediaLibraryGrid(
    controller: DesktopController,
    items: List<PalMediaItem>,
    selectedId: String,
    open: (PalMediaItem) -> Unit,
    actions: (PalMediaItem) -> List<PopupAction>,
    readOnly: Boolean = false
) : JPanel(null) {
    /**
     * Computed once from the constructor list; when true, every row in both sizing and layout is
     * 40px taller.
     */
    private val hasPublic = items.any { it.visibility == "profile" }
    init {
        name = "mediaLibraryGrid"
        isOpaque = false
        alignmentX = JComponent.LEFT_ALIGNMENT
        items.forEach { item ->
            val tile = ConversationButton { open(item) }
            tile.name = "mediaTile-${item.id}"
            tile.selectedConversation = item.id == selectedId
            // Only the selected tile gets a border; all the others have none.
            tile.border = if (tile.selectedConversation) lineBorder(PalColors.BLUE, 0, 2) else null
            tile.layout = BorderLayout()
            tile.isFocusable = true
            tile.accessibleContext.accessibleName = "${item.title}, ${item.kind}, ${item.formattedDuration()}"
            tile.toolTipText = item.title
            tile.popupActions = { actions(item) }
            // Enter and Space run the same open callback as a click, so keyboard users can open a
            // tile.
            bind(tile, "ENTER") { open(item) }
            bind(tile, "SPACE") { open(item) }
            val preview = MediaTilePicture(item, controller, selectedId).apply { isOpaque = false }
            if (!readOnly)
                preview.add(flatButton("", LineIcon(Glyph.MORE, Color.WHITE, 18)) {
                    // The menu opens 30px in from the preview's right edge, clamped to 0 so a very
                    // narrow preview still gets a non-negative x.
                    showPopupMenu(preview, (preview.width - 30).coerceAtLeast(0), 30, actions(item))
                }.apply { name = "mediaTileMenu-${item.id}"; toolTipText = "Действия с файлом"; accessibleContext.accessibleName = "Действия с файлом ${item.title}"; isOpaque = false; horizontalAlignment = SwingConstants.CENTER; margin = Insets(0,0,0,0); border = BorderFactory.createEmptyBorder() })
            if (!readOnly)
                // The callback is empty, and a null result from mediaVisibilityButton means no
                // visibility control is added to this preview.
                mediaVisibilityButton(this, controller, item) { }?.apply { margin = Insets(0, 0, 0, 0); border = BorderFactory.createEmptyBorder(); preview.add(this) }
            // The spacer takes the south slot so this tile's picture is as tall as those in public
            // tiles, whose badge fills the same 40px.
            if (items.any { it.visibility == "profile" } && item.visibility != "profile") tile.add(Box.createVerticalStrut(40), BorderLayout.SOUTH)
            tile.add(preview)
            // BorderLayout stretches a south component across the tile's width, so only the 40px
            // preferred height matters here.
            if (item.visibility == "profile") tile.add(PaidTrendBadge(controller, "media_item", item.id).apply { preferredSize = Dimension(1, 40) }, BorderLayout.SOUTH)
            add(tile)
        }
        // The preferred height depends on the width, so a width change must trigger a new layout
        // pass.
        addComponentListener(object : ComponentAdapter() { override fun componentResized(event: ComponentEvent?) { revalidate() } })
    }
    /**
     * Falls back to 330 when there is no parent or the parent has no positive width yet, then
     * subtracts the parent's horizontal insets.
     */
    private val availableWidth: Int
        get() = (parent?.width?.takeIf { it > 0 } ?: 330)
            .minus(parent?.insets?.let { it.left + it.right } ?: 0)

    override fun getPreferredSize(): Dimension {
        // Example with 330px available and 7 items: thirdWidth = 108, tile height 144, rows = 3,
        // giving a height of 3*144 + 2*8 = 448, or 568 with public items. The floor of 7 keeps
        // thirdWidth at least 1.
        val contentWidth = availableWidth.coerceAtLeast(7)
        val thirdWidth = ((contentWidth - 4) / 3).coerceAtLeast(1)
        val visibleRows = (componentCount + 2) / 3
        return Dimension(contentWidth, visibleRows * (thirdWidth * 4 / 3 + if (hasPublic) 40 else 0) + (visibleRows - 1).coerceAtLeast(0) * 8)
    }
    override fun getMinimumSize() = Dimension(7, 1)
    /**
     * Height is capped at the preferred height so parents that honour maximum size don't stretch
     * the grid vertically.
     */
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
    // Three columns of 3:4 tiles, with an extra 40px row for badges when any item is public.
    override fun doLayout() {
        // Uses its own width rather than availableWidth. The 4px remainder becomes the two column
        // gaps.
        val tileWidth = ((width - 4) / 3).coerceAtLeast(1)
        val tileHeight = tileWidth * 4 / 3 + if (hasPublic) 40 else 0
        val lastX = width - tileWidth
        components.forEachIndexed { index, component ->
            val column = index % 3
            val row = index / 3
            component.setBounds(when (column) {
                0 -> 0
                // Centres the middle column between the outer ones. At width 330, tileWidth 108
                // gives lastX 222 and a middle x of 111, so both gaps are 3px.
                1 -> ((lastX) / 2f).roundToInt()
                else -> lastX
            }, row * (tileHeight + 8), tileWidth, tileHeight)
        }
    }
}
