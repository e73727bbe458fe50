/*
 * Shows one video attachment from a material JSON object on a dark stage. A download ring, a play
 * button, a status line and a vertical control rail are layered over the player, with the title
 * and an optional body below. The first press downloads the file and binds it to the player with
 * autoplay, and later presses toggle playback. Every asynchronous callback is checked against the
 * closed flag and the session captured at construction, and close disposes the player and the
 * rail.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JPanel
import kotlin.math.min
import org.json.JSONObject
import drabenor.windows.model.isVideoMedia
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

internal class PalPalsCard(
    private val controller: DesktopController,
    private val material: JSONObject,
    private val onComment: () -> Unit
) : JPanel(BorderLayout()), MediaRefreshable, PalPalsThreadCard {
    /**
     * The `first` call throws if the material has no video attachment, so callers must only build
     * this card for video materials.
     */
    private val attachment = blogMaterialAttachments(material).first { it.isVideoMedia() }
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private var closed = false
    private var downloading = false
    private var loaded = false
    /**
     * Holds width divided by height, defaulting to a 9:16 portrait ratio of 0.5625 until the
     * player reports the real size, for example 1920x1080 giving about 1.78.
     */
    private var videoAspect = 9.0 / 16.0
    private val rail = PalPalsControls(controller, material, onComment)
    private val player = FxPlaybackPanel(
        video = true,
        poster = controller.attachmentPreviewImage(attachment),
        muted = true,
        onFailure = {
            if (current()) {
                state.text = "Видео недоступно"
                play.isVisible = true
            }
        },
        onVideoSize = { width, height ->
            if (height > 0 && !closed) {
                videoAspect = width.toDouble() / height
                revalidate()
                repaint()
            }
        },
        onPlayingChanged = rail::setPlaying
    )
    private val state = label("", 12, Color.WHITE)
    private val play = PalsPulseButton("Смотреть", LineIcon(Glyph.PLAY, Color.WHITE, 28)).apply {
        name = "pals-play"
        addActionListener { loadVideo() }
    }
    private val transfer = MediaTransferRing { controller.mediaDownloadProgress(attachment) }.apply { isVisible = false }

    private val stage = object : JPanel(null) {
        init {
            name = "pals-video"
            background = Color(0x080A0E)
            add(player)
            add(rail)
            add(play)
            add(state)
            add(transfer)
            // Overlays are drawn above the player
            listOf(rail, play, state, transfer).forEach { setComponentZOrder(it, 0) }
        }

        override fun getPreferredSize(): Dimension {
            val width = parent?.width?.takeIf { it > 0 } ?: 560
            // Integer math gives 300 wide → 533 tall, within range; the 560 fallback → 995,
            // clamped to 620.
            val height = (width * 16 / 9).coerceIn(460, 620)
            return Dimension(width, height)
        }

        override fun doLayout() {
            player.setBounds(0, 0, width, height)
            player.doLayout()
            val viewport = player.mediaViewportBounds()
            // This is the visible video width inside a letterboxed viewport: a 560x620 viewport at
            // 0.5625 gives min(560, 348.75) = 348, so videoRight = x + 454 and the 62-wide rail
            // starts 68 px left of that edge.
            val videoWidth = min(viewport.width.toDouble(), viewport.height * videoAspect).toInt()
            val videoRight = viewport.x + (viewport.width + videoWidth) / 2
            // The rail is capped at the stage height minus 100, so a tall rail on a 460-high stage
            // gets at most 360.
            val railHeight = rail.preferredSize.height.coerceAtMost(height - 100)
            rail.setBounds((videoRight - 68).coerceAtLeast(0), height - railHeight - 94, 62, railHeight)
            play.setBounds((width - 70) / 2, (height - 80) / 2, 70, 70)
            transfer.setBounds((width - 48) / 2, (height - 48) / 2, 48, 48)
            state.setBounds(16, 14, (width - 90).coerceAtLeast(1), 30)
        }
    }

    init {
        name = "pals-reader"
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        add(stage, BorderLayout.CENTER)
        add(JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(10, 2, 12, 2)
            add(ContentBodyText(blogMaterialTitle(material), 18).apply {
                font = palFont(18, true)
            }, BorderLayout.NORTH)
            if (material.optString("body").isNotBlank()) add(BlogMaterialBody(controller, material), BorderLayout.CENTER)
        }, BorderLayout.SOUTH)
        if (!material.optBoolean("allowCopy", true) || !material.optBoolean("allowComments", true)) Unit
    }

    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)

    // Callbacks are ignored once the card is closed or the session has changed
    private fun current() = !closed && account?.matches(controller.session) == true

    private fun loadVideo() {
        // The downloading flag stops a second request while one is in flight.
        if (!current() || downloading) return
        // After a file is bound, the same button only pauses or resumes.
        if (loaded) { player.togglePlayback(); return }
        downloading = true
        play.isVisible = false
        transfer.isVisible = true
        state.text = ""
        // A result that arrives after close or a session switch is dropped before any field or
        // component is touched.
        controller.requestMediaFile(attachment) { file ->
            if (!current()) return@requestMediaFile
            downloading = false
            transfer.isVisible = false
            if (file == null) {
                state.text = "Не удалось загрузить видео"
                play.isVisible = true
            } else {
                loaded = true
                player.bind(file, autoplay = true)
            }
        }
    }

    override fun acceptThread(payload: JSONObject) = rail.acceptThread(payload)

    override fun refreshMedia() {
        if (!closed) player.setPoster(controller.attachmentPreviewImage(attachment))
    }

    override fun close() {
        // Repeated calls are no-ops, since removeNotify and other owners can both close the card.
        if (closed) return
        closed = true
        player.disposePlayer()
        rail.close()
    }

    /**
     * Removing the card from its hierarchy closes it for good, so adding it back does not restart
     * playback.
     */
    override fun removeNotify() { close(); super.removeNotify() }
}
