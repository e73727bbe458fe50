/*
 * Builds the vertical action column drawn over the video: reaction, comment count, save, share and
 * a music indicator. The comments, save and share buttons stay disabled until acceptThread
 * supplies a root message. acceptThread also recalculates save and share visibility from the copy
 * permission and the message's ownership. Save and share act on that root message, and each
 * callback is dropped after close or a session change.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import org.json.JSONObject
import drabenor.windows.data.parseMessage
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

internal class PalPalsControls(
    private val controller: DesktopController,
    private val material: JSONObject,
    private val onComment: () -> Unit
) : JPanel(), AutoCloseable {
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private var root: PalMessage? = null
    private var closed = false
    private var saved = false
    private val music = PalPalsMusic()
    private val reaction = squadReactionButton(controller, material, overVideo = true)
    private val comments = PalsPulseButton("…", LineIcon(Glyph.PAL_MESSAGE, Color.WHITE, 28)).apply {
        name = "pals-comments"
        toolTipText = "Комментарии"
        accessibleContext.accessibleName = toolTipText
        isEnabled = false
        addActionListener { onComment() }
        isVisible = material.optBoolean("allowComments", true)
    }
    private val save = PalsPulseButton("Сохранить", LineIcon(Glyph.BOOKMARK, Color.WHITE, 27)).apply {
        name = "pals-save"
        toolTipText = "Сохранить в избранное"
        accessibleContext.accessibleName = toolTipText
        isEnabled = false
        addActionListener { save() }
    }
    private val share = PalsPulseButton("", LineIcon(Glyph.PALS_SHARE, Color.WHITE, 34, fitToBounds = true)).apply {
        name = "pals-share"
        toolTipText = "Поделиться"
        accessibleContext.accessibleName = toolTipText
        isEnabled = false
        addActionListener {
            root?.let { showMessageShareDialog(this@PalPalsControls, controller, listOf(it), controller.conversations) }
        }
    }

    init {
        // This only sets the initial visibility; acceptThread later replaces it with a rule that
        // ignores allowComments.
        val allowActions = material.optBoolean("allowCopy", true) && material.optBoolean("allowComments", true)
        save.isVisible = allowActions
        share.isVisible = allowActions
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        listOf(reaction, comments, save, share).forEach {
            it.alignmentX = Component.CENTER_ALIGNMENT
            add(it)
            add(Box.createVerticalStrut(6))
        }
        music.alignmentX = Component.CENTER_ALIGNMENT
        add(music)
    }

    private fun current() = !closed && account?.matches(controller.session) == true

    fun acceptThread(payload: JSONObject) {
        if (!current()) return
        root = payload.optJSONObject("rootMessage")?.let(::parseMessage)
        // The thread reply count is preferred, then the message's comment count, then 0 when no
        // root was parsed, so a summary with 5 replies shows "5".
        val replies = root?.threadSummary?.replyCount ?: root?.commentCount ?: 0
        comments.text = replies.toString()
        comments.isEnabled = root != null
        // Copying needs the material to allow it and either the user owning the root message or
        // its sender allowing content copy.
        val canCopy = material.optBoolean("allowCopy", true) && (root?.mine == true || root?.sender?.allowContentCopy == true)
        save.isVisible = canCopy
        share.isVisible = canCopy
        // Once a save has succeeded, a later thread payload keeps the button disabled.
        save.isEnabled = canCopy && !saved
        share.isEnabled = canCopy
        revalidate()
        repaint()
    }

    private fun save() {
        val value = root ?: return
        if (!current() || saved) return
        // The button is disabled before the request so repeated clicks cannot send duplicates, and
        // it is re-enabled below only when the save fails.
        save.isEnabled = false
        controller.saveMessagesToFavorites(listOf(value)) { ok, error ->
            if (!current()) return@saveMessagesToFavorites
            saved = ok
            save.isEnabled = !ok
            if (ok) {
                save.text = "Готово"
                save.foreground = Color(0x85D7FF)
                save.animatePress()
            } else controller.showNotice(error ?: "Не удалось сохранить палс")
        }
    }

    /**
     * The card passes the player's playing state here to drive the music indicator.
     */
    fun setPlaying(value: Boolean) = music.setPlaying(value)
    /**
     * After this call every guarded method and pending save callback returns without effect.
     */
    override fun close() { closed = true; music.close() }
}
