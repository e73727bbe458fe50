package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import org.json.JSONObject
import drabenor.windows.data.parseAttachment
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.isImageMedia
import drabenor.windows.model.isVideoMedia
import drabenor.windows.state.DesktopController

fun blogMaterialFormat(material: JSONObject): BlogFormat = when {
    // A "vertical" scene is checked first, so it yields SHORT even when materialType is "video".
    material.optString("scene") == "vertical" -> BlogFormat.SHORT
    material.optString("materialType") in setOf("video", "video_note") ||
        material.optString("scene") in setOf("theater", "circle") -> BlogFormat.VIDEO
    material.optString("materialType") == "audio" || material.optString("scene") == "audio" -> BlogFormat.AUDIO
    material.optString("materialType") == "live" || material.optString("scene") == "live" -> BlogFormat.LIVE
    else -> BlogFormat.POST
}

fun blogMaterialTitle(material: JSONObject): String {
    val title = material.optString("title")
    if (title.isNotBlank()) return title
    // An untitled poll shows its metadata question, or "Опрос" when that is absent or blank.
    if (material.optString("materialType") == "poll") {
        return material.optJSONObject("metadata")?.optString("question").orEmpty().ifBlank { "Опрос" }
    }
    return when (blogMaterialFormat(material)) {
        BlogFormat.VIDEO -> "Видео"
        BlogFormat.SHORT -> "Палс"
        BlogFormat.AUDIO -> "Аудио"
        BlogFormat.LIVE -> "Трансляция"
        else -> "Публикация"
    }
}

/**
 * The explicit material types named here take precedence over the format-based label.
 */
fun blogMaterialTypeTitle(material: JSONObject): String = when (material.optString("materialType")) {
    "photo" -> "Фото"
    "report" -> "Репортаж"
    "product" -> "Товар"
    "poll" -> "Опрос"
    else -> when (blogMaterialFormat(material)) {
        BlogFormat.VIDEO -> "Видео"
        BlogFormat.SHORT -> "Палс"
        BlogFormat.AUDIO -> "Аудио"
        BlogFormat.LIVE -> "Трансляция"
        else -> "Публикация"
    }
}

/**
 * Skips non-object entries, entries that fail to parse and entries with a blank id. For duplicate
 * ids only the first is kept.
 */
fun blogMaterialAttachments(material: JSONObject): List<PalAttachment> =
    mutableListOf<PalAttachment>().apply {
        material.optJSONArray("attachments")?.let { values ->
            for (index in 0 until values.length()) {
                val source = values.optJSONObject(index) ?: continue
                runCatching { parseAttachment(source) }
                    .getOrNull()
                    ?.takeIf { it.id.isNotBlank() }
                    ?.let(::add)
            }
        }
    }.distinctBy { it.id }

fun filterBlogMaterials(
    values: List<JSONObject>,
    format: BlogFormat,
    query: String
): List<JSONObject> {
    // A blank query matches everything. Otherwise this is a case-insensitive substring match
    // against the displayed title (including its fallback), body, summary and series title.
    val normalized = query.trim()
    return values.filter { material ->
        (format == BlogFormat.ALL || blogMaterialFormat(material) == format) &&
            (
                normalized.isBlank() ||
                    listOf(
                        blogMaterialTitle(material),
                        material.optString("body"),
                        material.optString("summary"),
                        material.optJSONObject("series")?.optString("title").orEmpty()
                    ).any { it.contains(normalized, ignoreCase = true) }
            )
    }
}

/**
 * A width of 640 or more gives two columns, so 639 gives one.
 */
fun blogFeedColumns(width: Int): Int = if (width >= 640) 2 else 1

/**
 * Every non-POST format gets a thumbnail. A POST gets one only if an available image or video
 * attachment exists.
 */
private fun blogMaterialHasPreview(material: JSONObject): Boolean =
    blogMaterialFormat(material) != BlogFormat.POST ||
        blogMaterialAttachments(material).any { it.available && (isImageMedia(it) || isVideoMedia(it)) }

fun blogMaterialTile(
    controller: DesktopController,
    material: JSONObject,
    open: () -> Unit,
    menu: JPopupMenu? = null,
    onThumbnail: (MediaRefreshable) -> Unit = {}
): JPanel {
    // A click queues open on the event thread rather than running it inside the press handler.
    val tile = ConversationButton { SwingUtilities.invokeLater(open) }.apply {
        name = "blogMaterial-${material.optString("id")}"
        isFocusable = true
        layout = BorderLayout(0, 9)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(12, 12, 12, 12)
        )
        bind("ENTER", open)
        bind("SPACE", open)
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(event: FocusEvent) { setSelectedConversation(true) }
            override fun focusLost(event: FocusEvent) { setSelectedConversation(false) }
        })
        accessibleContext.accessibleName = "Открыть публикацию: ${blogMaterialTitle(material)}"
    }
    // The caller receives the thumbnail before it is added, so it can be refreshed later.
    if (blogMaterialHasPreview(material)) {
        val refresh = BlogMaterialThumbnail(controller, material)
        onThumbnail(refresh)
        tile.add(refresh, BorderLayout.NORTH)
    }
    val body = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    val title = rawWrapText(blogMaterialTitle(material), 16, PalColors.INK, 2).apply {
        // Caps the height so BoxLayout cannot stretch the two-line title.
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        font = palFont(16, true)
        isFocusable = false
    }
    body.add(title)
    body.add(vGap(5))
    // The summary falls back to the body. Newlines become spaces so the text wraps as one
    // paragraph.
    val summary = material.optString("summary").ifBlank { material.optString("body") }.replace('\n', ' ')
    body.add(rawWrapText(summary, 13, PalColors.MUTED, 2).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 38)
        isFocusable = false
    })
    tile.add(body, BorderLayout.CENTER)
    val footer = JPanel(BorderLayout(6, 0)).apply {
        isOpaque = false
        add(label(blogMaterialTypeTitle(material), 12, PalColors.MUTED), BorderLayout.WEST)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
            isOpaque = false
            if (menu != null) {
                val moreButton = outlinedButton("⋮") {}
                moreButton.name = "squad-material-menu-${material.optString("id")}"
                moreButton.toolTipText = "Меню палса"
                moreButton.accessibleContext.accessibleName = "Меню палса"
                moreButton.componentPopupMenu = menu
                moreButton.addActionListener {
                    // Opens the menu above the button with its right edge aligned to the button's.
                    // A 32px button and a 180×90 menu give (-148, -90).
                    menu.show(moreButton, moreButton.width - menu.preferredSize.width, -menu.preferredSize.height)
                }
                add(moreButton)
            }
            add(squadReactionButton(controller, material))
        }, BorderLayout.EAST)
    }
    tile.add(footer, BorderLayout.SOUTH)
    return tile
}
