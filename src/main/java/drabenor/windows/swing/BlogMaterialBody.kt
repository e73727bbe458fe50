/*
 * Renders a blog material's text in a rich text pane, with the material's text entities and custom
 * emoji icons applied. Entities and emojis are parsed once when the panel is built. refreshMedia
 * looks up emoji images from the controller again and reapplies the entities with the current
 * spoiler state. It runs at construction, on every spoiler click, and whenever the caller asks for
 * a media refresh.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.JPanel
import javax.swing.JTextPane

import org.json.JSONObject

import drabenor.windows.data.parseCustomEmoji
import drabenor.windows.data.parseTextEntity
import drabenor.windows.model.PalCustomEmoji
import drabenor.windows.model.PalTextEntity
import drabenor.windows.state.DesktopController

class BlogMaterialBody(
    private val controller: DesktopController,
    material: JSONObject,
) : JPanel(BorderLayout()), MediaRefreshable {
    /**
     * Entries that are not JSON objects, or for which parseTextEntity gives null, are skipped; a
     * missing array gives an empty list.
     */
    private val entities: List<PalTextEntity> = material.optJSONArray("entities")
        ?.let { values ->
            (0 until values.length()).mapNotNull { index ->
                values.optJSONObject(index)?.let(::parseTextEntity)
            }
        } ?: emptyList()
    private val emojis: List<PalCustomEmoji> = material.optJSONArray("customEmojis")
        ?.let { values ->
            (0 until values.length()).mapNotNull { index ->
                values.optJSONObject(index)?.let(::parseCustomEmoji)
            }
        } ?: emptyList()
    /**
     * One flag, flipped by any spoiler click, is passed to applyTextEntities, so all spoilers in
     * the body show or hide together.
     */
    private var revealed = false
    private val body: JTextPane =
        richTextPane(
            text = material.optString("body").ifBlank { material.optString("summary") },
            entities = entities,
            revealSpoilers = false,
            onLink = { openRichTextLink(controller, it) },
            onSpoiler = {
                revealed = !revealed
                refreshMedia()
            },
        ).apply {
            name = "blogReaderBody"
            font = palFont(17)
            // Removing the transfer handler takes away Swing's clipboard support, but only when
            // allowCopy is present and false; a missing key allows copying.
            if (!material.optBoolean("allowCopy", true)) transferHandler = null
        }

    init {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        add(body)
        refreshMedia()
    }

    /**
     * Width may stretch without limit, but height is pinned to the preferred height so a vertical
     * box layout never pads the body out.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    override fun refreshMedia() {
        // Keyed by emoji id; emojis the controller has no image for yet are left out, and a later
        // refresh can add them.
        val icons =
            emojis.mapNotNull { emoji ->
                controller.customEmojiImage(emoji)?.let { image ->
                    emoji.id to BufferedArtworkIcon(image, 23)
                }
            }.toMap()
        applyTextEntities(body, entities, revealed, icons)
        // Inserted icons can change the text's height, so layout is recomputed, not just
        // repainted.
        revalidate()
        repaint()
    }
}
