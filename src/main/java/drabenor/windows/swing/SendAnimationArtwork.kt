/*
 * Loads send-animation GIFs, composes their frames the way a GIF player does, and fits each frame
 * into a square image. decodeSendGif draws each partial frame onto one full-size canvas, saves a
 * scaled copy, and then applies that frame's disposal method before the next frame.
 * loadSendAnimationArtwork chooses the byte source by selection id and decodes it. For "dove" it
 * swaps in a fixed still image and fixed delays. Otherwise it repositions every frame using a
 * placement computed from a reference image's alpha channel.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import javax.imageio.ImageIO
import org.w3c.dom.Node

/**
 * idle is the still image. Every value built in this file has frames and delays of equal length,
 * one delay per frame.
 */
data class SendAnimationArtwork(
    val idle: BufferedImage,
    val frames: List<BufferedImage>,
    val delays: List<Int>,
)

/**
 * getRGB returns packed ARGB, and ushr 24 leaves only the alpha value, 0 to 255, for the placement
 * callback.
 */
fun sendArtworkPlacement(image: BufferedImage): SendAnimationPlacement =
    sendAnimationPlacement(image.width, image.height) { x, y -> image.getRGB(x, y) ushr 24 }

fun placeSendFrame(source: BufferedImage, dimension: Int, placement: SendAnimationPlacement): BufferedImage =
    BufferedImage(dimension, dimension, BufferedImage.TYPE_INT_ARGB).also { target ->
        val graphics = target.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // The placement fields are multiplied by dimension, so they act as fractions of the
        // square's side. For example, with left 0.1, width 0.5, dimension 200 and a source 400
        // wide, the image is shifted 20 px and scaled by 100/400 = 0.25.
        val transform = AffineTransform.getTranslateInstance(placement.left.toDouble() * dimension, placement.top.toDouble() * dimension)
        transform.scale((placement.width * dimension).toDouble() / source.width, (placement.height * dimension).toDouble() / source.height)
        graphics.drawImage(source, transform, null)
        graphics.dispose()
    }

// Scales the frame to fit inside a dimension x dimension square, centered, keeping its aspect ratio.
fun scaleSendFrame(source: BufferedImage, dimension: Int): BufferedImage =
    BufferedImage(dimension, dimension, BufferedImage.TYPE_INT_ARGB).also { target ->
        val graphics = target.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        // For example, a 300x150 frame fitted into 100 gets scale min(0.333, 0.667) = 0.333,
        // becomes 100x50, and is drawn at (0, 25). coerceAtLeast(1) keeps very thin images from
        // collapsing to zero size.
        val scale = minOf(dimension.toDouble() / source.width, dimension.toDouble() / source.height)
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        graphics.drawImage(source, (dimension - width) / 2, (dimension - height) / 2, width, height, null)
        graphics.dispose()
    }

/**
 * Returns the first direct child with that node name, or null if there is none.
 */
private fun child(node: Node, name: String): Node? =
    (0 until node.childNodes.length).map { node.childNodes.item(it) }.firstOrNull { it.nodeName == name }

/**
 * A missing attribute yields the fallback "0", so callers that call toInt still get a number.
 */
private fun attr(node: Node, name: String, fallback: String = "0"): String =
    node.attributes?.getNamedItem(name)?.nodeValue ?: fallback

fun decodeSendGif(bytes: ByteArray, dimension: Int): SendAnimationArtwork {
    // info supplies the canvas size and the delays. The loop below decodes exactly delaysMs.size
    // frames.
    val info = inspectSendGif(bytes)
    return ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        try {
            reader.input = input
            val frames = mutableListOf<BufferedImage>()
            val canvas = BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB)
            val streamMetadata = reader.streamMetadata
            // The background colour is the global colour table entry whose index equals
            // backgroundColorIndex. It is null when there is no global table or no entry matches.
            val palette = streamMetadata?.getAsTree("javax_imageio_gif_stream_1.0")?.let { child(it, "GlobalColorTable") }
            val backgroundIndex = palette?.let { attr(it, "backgroundColorIndex") }
            val backgroundColor = palette?.let { table ->
                (0 until table.childNodes.length).map { table.childNodes.item(it) }.firstOrNull { attr(it, "index") == backgroundIndex }
            }?.let { Color(attr(it, "red").toInt(), attr(it, "green").toInt(), attr(it, "blue").toInt()) }
            for (index in 0 until info.delaysMs.size) {
                val metadata = reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0")
                val descriptor = requireNotNull(child(metadata, "ImageDescriptor"))
                val control = child(metadata, "GraphicControlExtension")
                val left = attr(descriptor, "imageLeftPosition").toInt()
                val top = attr(descriptor, "imageTopPosition").toInt()
                val width = attr(descriptor, "imageWidth").toInt()
                val height = attr(descriptor, "imageHeight").toInt()
                val transparent = control?.let { attr(it, "transparentColorFlag") } == "TRUE"
                val disposal = control?.let { attr(it, "disposalMethod") }
                // The canvas is filled with the background colour only before the first frame, and
                // only if that frame has no transparency. Otherwise the canvas starts fully
                // transparent.
                if (index == 0 && !transparent && backgroundColor != null) {
                    canvas.createGraphics().apply { color = backgroundColor; fillRect(0, 0, canvas.width, canvas.height); dispose() }
                }
                // For restoreToPrevious, the canvas is copied before this frame is drawn so it can
                // be put back afterwards.
                val previous = if (disposal == "restoreToPrevious") BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB)
                    .also { it.createGraphics().apply { drawImage(canvas, 0, 0, null); dispose() } } else null
                reader.read(index).also { part ->
                    canvas.createGraphics().apply { drawImage(part, left, top, null); dispose() }
                    part.flush()
                }
                // The snapshot is taken after drawing and before disposal, so disposal changes
                // only what later frames are drawn over.
                frames += scaleSendFrame(canvas, dimension)
                when (disposal) {
                    "restoreToBackgroundColor" -> canvas.createGraphics().apply {
                        // Only this frame's rectangle is reset. AlphaComposite.Clear makes it
                        // transparent; otherwise it is painted with the background colour.
                        if (transparent || backgroundColor == null) composite = AlphaComposite.Clear else color = backgroundColor
                        fillRect(left, top, width, height); dispose()
                    }
                    "restoreToPrevious" -> canvas.createGraphics().apply { composite = AlphaComposite.Src; drawImage(previous, 0, 0, null); dispose() }
                }
                previous?.flush()
            }
            canvas.flush()
            // The idle image is the first composed frame. frames.first() throws when delaysMs is
            // empty.
            SendAnimationArtwork(frames.first(), frames, info.delaysMs)
        } finally {
            reader.dispose()
        }
    }
}

fun loadSendAnimationArtwork(selection: PalSendAnimationSelection, dimension: Int): SendAnimationArtwork {
    val loader = PalSendDoveIcon::class.java.classLoader
    // An id other than "custom" or "dove" must appear in palSendAnimations, or require throws
    // IllegalArgumentException. A missing resource gives a null stream, which requireNotNull
    // rejects below.
    val stream = when (selection.id) {
        "custom" -> FileInputStream(requireNotNull(selection.customFile))
        "dove" -> loader.getResourceAsStream("drabenor_send_dove_clean.gif")
        else -> {
            require(palSendAnimations.any { it.id == selection.id })
            loader.getResourceAsStream("send-animations/${selection.id}.gif")
        }
    }
    val bytes = requireNotNull(stream).use { readSendAnimationBytes(it) }

    return decodeSendGif(bytes, dimension).let { artwork ->
        if (selection.id == "dove") {
            val firstFrame = requireNotNull(loader.getResourceAsStream("drabenor_send_dove_clean_first.png"))
                .use { ImageIO.read(it) }
            val header = scaleSendFrame(firstFrame, dimension)
            firstFrame.flush()
            val delays = List(artwork.frames.size) { index -> if (index == artwork.frames.lastIndex) 450 else 125 }
            return artwork.copy(idle = header, delays = delays)
        }

        // The reference image for placement is the first decoded frame for a custom file, and
        // otherwise a PNG with the same id.
        val source = when (selection.id) {
            "custom" -> artwork.idle
            else -> requireNotNull(loader.getResourceAsStream("send-animations/${selection.id}.png"))
                .use { ImageIO.read(it) }
        }
        // One placement, computed from the reference's alpha, is applied to the idle image and to
        // every frame, so they stay aligned.
        val placement = sendArtworkPlacement(source)
        val header = placeSendFrame(source, dimension, placement)
        val transformed = artwork.copy(
            idle = header,
            frames = artwork.frames.map { placeSendFrame(it, dimension, placement) },
        )
        artwork.frames.forEach(BufferedImage::flush)
        // For "custom", the source is artwork.idle, which is the first decoded frame and was
        // already flushed on the line above.
        if (selection.id != "custom") source.flush()
        transformed
    }
}
