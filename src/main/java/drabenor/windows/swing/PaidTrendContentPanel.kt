/*
 * Shows a trend item's paid content in a square media area. Attachments and playable assets from
 * the preview content form one list, and the selected entry appears as artwork, a reveal button, a
 * player or an image. A JLayer over the canvas turns left-button drags into swipe callbacks and
 * double clicks into the open callback. Numbered buttons switch the selection when there is more
 * than one entry. Each switch bumps a generation counter, so late loads for older selections, a
 * closed panel or another session are dropped, and close cancels the worker and disposes the
 * player.
 */
package drabenor.windows.swing

import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Point
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayer
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.plaf.LayerUI
import kotlin.math.abs

import org.json.JSONObject

import drabenor.windows.data.parseAttachment
import drabenor.windows.model.PalAttachment
import drabenor.windows.state.DesktopController

class PaidTrendContentPanel(
    private val controller: DesktopController,
    private val item: JSONObject,
    onSwipe: (Int) -> Unit,
    onOpen: () -> Unit,
) : JPanel(BorderLayout(0, 6)), AutoCloseable {
    /**
     * Captured once, so current can reject results that arrive after the session token changes.
     */
    private val account = controller.session?.token
    private val details = item.optJSONObject("previewContent")
    /**
     * A parsed copy of the item with preview.imageUrl replaced by the preview content's non-blank
     * imageUrl, leaving the original item untouched; without that URL the item itself is used.
     */
    private val artwork = details?.optString("imageUrl")?.takeIf(String::isNotBlank)?.let {
        JSONObject(item.toString()).put(
            "preview",
            JSONObject(item.optJSONObject("preview")?.toString() ?: "{}")
                .put("imageUrl", it),
        )
    } ?: item
    /**
     * Asset entries are kept only for image, video or audio kinds with a non-blank url. An asset
     * with id 3 under targetId "post:7" gets an id starting "trend-asset-post-7-3-", followed by
     * the unsigned hash of its url.
     */
    private val media = details?.optJSONArray("attachments").objects()
        .map(::parseAttachment) + details?.optJSONArray("assets").objects()
        .filter { it.optString("kind") in setOf("image", "video", "audio") && it.optString("url").isNotBlank() }
        .map {
            val url = it.optString("url")
            val kind = it.optString("kind")
            val extension = when (kind) {
                "video" -> "mp4"; "audio" -> "mp3"; else -> "jpg"
            }
            PalAttachment(
                id = "trend-asset-${item.optString("targetId").replace(':', '-')}-" +
                    "${it.optInt("id")}-${Integer.toUnsignedString(url.hashCode())}",
                name = "${it.optString("title").ifBlank { "Медиа" }}.$extension",
                mimeType = "$kind/${when (kind) {
                    "image" -> "jpeg"; "audio" -> "mpeg"; else -> "mp4"
                }}",
                previewUrl = it.optString("thumbnailUrl"),
                downloadUrl = url,
            )
        }
    private val canvas = JPanel(BorderLayout()).apply { background = Color(0x111722) }
    private var player: FxPlaybackPanel? = null
    private var imageWorker: SwingWorker<BufferedImage, Unit>? = null
    /**
     * Incremented by every showMedia and by close; a callback is applied only if it still matches
     * the value captured at its request.
     */
    private var generation = 0
    private var closed = false
    private var selected = 0
    /**
     * Indices of spoiler entries the user has revealed, so returning to them does not hide them
     * again.
     */
    private val reveals = mutableSetOf<Int>()

    init {
        isOpaque = false
        val hasArtwork = media.isNotEmpty() ||
            item.optJSONObject("preview")?.has("profile") == true ||
            item.optJSONObject("preview")?.has("attachment") == true ||
            !item.optJSONObject("preview")?.optString("imageUrl").isNullOrBlank()
        // With no media and no preview profile, attachment or image URL, the panel takes no
        // height.
        preferredSize = Dimension(300, if (hasArtwork) 300 else 0)
        val layer = JLayer<JComponent>(canvas, object : LayerUI<JComponent>() {
            private var start: Point? = null
            override fun installUI(c: JComponent) {
                super.installUI(c); (c as JLayer<*>).layerEventMask = AWTEvent.MOUSE_EVENT_MASK
            }
            override fun uninstallUI(c: JComponent) {
                (c as JLayer<*>).layerEventMask = 0; super.uninstallUI(c)
            }
            // Events from buttons or sliders anywhere inside the canvas are skipped, so player
            // controls and dot buttons work without also triggering swipes.
            override fun processMouseEvent(e: MouseEvent, l: JLayer<out JComponent>) {
                // Clicks on controls inside the canvas are left to the controls themselves.
                var source: Component? = e.component
                while (source != null && source != canvas) {
                    if (source is AbstractButton || source is JSlider) return
                    source = source.parent
                }
                if (!SwingUtilities.isLeftMouseButton(e)) return
                val point = SwingUtilities.convertPoint(e.component, e.point, canvas)
                when (e.id) {
                    MouseEvent.MOUSE_CLICKED -> if (e.clickCount == 2) onOpen()
                    MouseEvent.MOUSE_PRESSED -> start = point
                    MouseEvent.MOUSE_RELEASED -> {
                        val origin = start ?: return
                        start = null
                        // A swipe needs at least 40 px of horizontal travel that also exceeds the
                        // vertical travel. For example, a press at (100,50) and a release at
                        // (50,60) give 50 ≥ 40 and 50 > 10, so it reports 1 (leftward drag); a
                        // rightward drag reports -1.
                        if (abs(point.x - origin.x) >= 40 && abs(point.x - origin.x) > abs(point.y - origin.y)) {
                            onSwipe(if (point.x < origin.x) 1 else -1)
                        }
                    }
                }
            }
        })
        add(layer, BorderLayout.CENTER)
        if (media.size > 1) {
            val dots = JPanel(FlowLayout(FlowLayout.CENTER, 4, 0)).apply { isOpaque = false }
            for (i in media.indices) {
                dots.add(flatButton("${i + 1}") {
                    selected = i
                    showMedia()
                }.apply { accessibleContext.accessibleName = "Медиа ${i + 1}" })
            }
            add(dots, BorderLayout.SOUTH)
        }
        showMedia()
    }

    // A load result is applied only if it belongs to the latest request of the same session.
    private fun current(attempt: Int) =
        !closed && generation == attempt && controller.session?.token == account

    private fun showMedia() {
        // Tearing down the previous player, worker and canvas content before building the new view
        // keeps only one media item active at a time.
        val attempt = ++generation
        player?.disposePlayer(); player = null
        imageWorker?.cancel(true); imageWorker = null
        canvas.removeAll()
        val attachment = media.getOrNull(selected)
        // With no media entries this shows the preview artwork instead.
        if (attachment == null) {
            canvas.add(object : JLabel() {
                init {
                    horizontalAlignment = SwingConstants.CENTER
                    icon = PaidTrendPreviewIcon(
                        artwork, 300, { paidTrendPreviewImage(controller, artwork) }, false,
                    )
                }
            })
        } else if (attachment.spoiler && selected !in reveals) {
            canvas.add(flatButton("Показать медиа") {
                reveals += selected; showMedia()
            })
        } else if (!attachment.available) {
            canvas.add(label("Медиа недоступно", 14))
        } else {
            val video = attachment.mimeType.startsWith("video/")
            val audio = attachment.mimeType.startsWith("audio/")
            val poster = controller.attachmentPreviewImage(attachment)
            val image = FitImagePanel(poster)
            if (video || audio) player = FxPlaybackPanel(video, poster).also(canvas::add)
            else canvas.add(image)
            // The callback may arrive after the selection changed, the panel closed or the session
            // switched, hence the current check first.
            controller.requestMediaFile(attachment) { file ->
                if (!current(attempt)) return@requestMediaFile
                if (file == null) {
                    canvas.removeAll()
                    // A failed download leaves a retry button that restarts showMedia with a fresh
                    // generation.
                    canvas.add(flatButton("Повторить") { showMedia() })
                    canvas.revalidate(); canvas.repaint(); return@requestMediaFile
                }
                if (video || audio) player?.bind(file, true)
                else if (attachment.mimeType.startsWith("image/")) {
                    imageWorker = object : SwingWorker<BufferedImage, Unit>() {
                        override fun doInBackground() =
                            runCatching { ImageIO.read(file) }.getOrNull()
                        override fun done() {
                            // Both checks are needed: cancellation covers a replaced worker, and
                            // current covers close or a session change.
                            if (!current(attempt) || isCancelled) return
                            runCatching { get() }.getOrNull()?.let(image::updateImage)
                        }
                    }
                    imageWorker?.execute()
                } else {
                    canvas.removeAll()
                    canvas.add(label(attachment.name, 14))
                    canvas.revalidate()
                }
            }
        }
        canvas.revalidate()
        canvas.repaint()
    }

    override fun close() {
        // Repeated calls do nothing; the generation bump also invalidates any outstanding load
        // callbacks.
        if (closed) return
        closed = true
        generation++
        imageWorker?.cancel(true); imageWorker = null
        player?.disposePlayer(); player = null
    }
}
