/*
 * Supplies attachment-menu entries and image helpers for a Swing picker. attachmentResourceIcon
 * loads a classpath image, passes it through boostAttachmentContrast and then progressiveScale,
 * and caches the icon per resource and size. recentMediaFiles lists recent images and videos from
 * common user folders, and loadMediaThumbnail turns one file into a tile-sized image. Video files,
 * and images that fail to decode, go to loadWindowsShellThumbnail. drawCover and clipRoundRect
 * paint an image so that it fills a tile.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

val ANDROID_ATTACHMENT_ACTIONS = listOf(
    AttachmentActionSpec("Галерея", "pal_attach_gallery.png"),
    AttachmentActionSpec("Файл", "pal_attach_file.png"),
    AttachmentActionSpec("ПалКруг", "pal_circle_sphere.png"),
    AttachmentActionSpec("Голосовое", "pal_attach_voice.png"),
    AttachmentActionSpec("Контакт", "pal_attach_contact.png"),
    AttachmentActionSpec("Геопозиция", "pal_attach_location.png"),
    AttachmentActionSpec("Опрос", "pal_attach_poll.png"),
    AttachmentActionSpec("Отложенный", "pal_attach_scheduled.png")
)

private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "tif", "tiff")
internal val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "webm", "mkv", "avi")
/**
 * Caps how many files are gathered across all roots before sorting, while MAX_RECENT_MEDIA caps
 * how many of the newest are returned.
 */
private const val MAX_SCANNED_MEDIA = 1_200
private const val MAX_RECENT_MEDIA = 36
/**
 * Keys combine resource and size, so the same image requested at two sizes is cached twice.
 */
private val ATTACHMENT_ICON_CACHE = ConcurrentHashMap<String, Icon>()

internal fun attachmentResourceIcon(resource: String, size: Int): Icon {
    val key = "$resource@$size"
    return ATTACHMENT_ICON_CACHE.getOrPut(key) {
        val source = runCatching {
            AttachmentPickerDialog::class.java.classLoader.getResourceAsStream(resource)?.use { ImageIO.read(it) }
        }.getOrNull()
        // A missing or unreadable resource gives the LineIcon fallback, and that fallback is
        // cached too, so the resource is not retried at that size.
        if (source == null) return@getOrPut LineIcon(Glyph.ATTACH, PalColors.BLUE, size)
        val prepared = boostAttachmentContrast(source)
        source.flush()
        val scaled = progressiveScale(prepared, size, size)
        prepared.flush()
        ImageIcon(scaled)
    }
}

// Raises saturation, darkens brightness and strengthens the alpha of every visible pixel.
private fun boostAttachmentContrast(source: BufferedImage): BufferedImage {
    val target = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until source.height) for (x in 0 until source.width) {
        val pixel = source.getRGB(x, y)
        val alpha = pixel ushr 24 and 0xff
        // Fully transparent pixels are skipped and stay transparent black, which is how a new
        // TYPE_INT_ARGB image starts.
        if (alpha == 0) continue
        val red = pixel ushr 16 and 0xff
        val green = pixel ushr 8 and 0xff
        val blue = pixel and 0xff
        val hsv = Color.RGBtoHSB(red, green, blue, null)
        // Example: saturation 0.5 becomes 0.5*1.28+0.04=0.68, and brightness 1.0 becomes 0.88.
        val saturation = (hsv[1] * 1.28f + 0.04f).coerceAtMost(1f)
        val brightness = (hsv[2] * 0.88f).coerceIn(0f, 1f)
        // The mask drops the alpha byte from HSBtoRGB so that the adjusted alpha can be ORed in.
        val color = Color.HSBtoRGB(hsv[0], saturation, brightness) and 0xffffff
        // Example: alpha 200 becomes 224, while 240 would give 268 and is capped at 255.
        val adjustedAlpha = (alpha * 1.12f).toInt().coerceAtMost(255)
        target.setRGB(x, y, (adjustedAlpha shl 24) or color)
    }
    return target
}

// A single drawImage downscale can skip source pixels and create artifacts on dense line icons.
// Halve repeatedly until the last required step.
private fun progressiveScale(source: BufferedImage, targetWidth: Int, targetHeight: Int): BufferedImage {
    var current = source
    // This marks whether current is an intermediate made here, so the caller's source image is
    // never flushed by this function.
    var owned = false
    while (current.width > targetWidth || current.height > targetHeight) {
        // Example: 512 to 24 steps 512, 256, 128, 64, 32, then maxOf(24, 16) gives 24, which ends
        // the loop.
        val nextWidth = maxOf(targetWidth, current.width / 2)
        val nextHeight = maxOf(targetHeight, current.height / 2)
        val next = BufferedImage(nextWidth, nextHeight, BufferedImage.TYPE_INT_ARGB)
        val g = next.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(current, 0, 0, nextWidth, nextHeight, null)
        } finally { g.dispose() }
        if (owned) current.flush()
        current = next
        owned = true
    }
    // When no step ran because the source already matches the target, the source object itself is
    // returned. A source smaller than the target skips the loop and is upscaled below.
    if (current.width == targetWidth && current.height == targetHeight) return current
    val final = BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB)
    val g = final.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(current, 0, 0, targetWidth, targetHeight, null)
    } finally {
        g.dispose()
        if (owned) current.flush()
    }
    return final
}

/**
 * Each root is walked to depth 4. Up to MAX_SCANNED_MEDIA matches are collected, then the newest
 * by modification time are kept.
 */
internal fun recentMediaFiles(): List<File> {
    val home = File(System.getProperty("user.home"))
    val roots = buildList {
        add(home.resolve("Pictures")); add(home.resolve("Изображения"))
        add(home.resolve("Videos")); add(home.resolve("Видео"))
        add(home.resolve("Downloads")); add(home.resolve("Загрузки"))
        System.getenv("OneDrive")?.takeIf { it.isNotBlank() }?.let { add(File(it).resolve("Pictures")); add(File(it).resolve("Изображения")) }
    }.distinctBy { it.absolutePath.lowercase() }.filter { it.isDirectory }
    val result = mutableListOf<File>()
    roots.forEach { root ->
        if (result.size < MAX_SCANNED_MEDIA) runCatching {
            Files.walk(root.toPath(), 4).use { paths ->
                paths.filter { Files.isRegularFile(it) }
                    .map { it.toFile() }
                    .filter { it.extension.lowercase() in (IMAGE_EXTENSIONS + VIDEO_EXTENSIONS) }
                    .limit((MAX_SCANNED_MEDIA - result.size).toLong())
                    .forEach(result::add)
            }
        }
    }
    // This second dedupe covers the same file being reached through nested roots.
    return result.distinctBy { it.absolutePath.lowercase() }.sortedByDescending { it.lastModified() }.take(MAX_RECENT_MEDIA)
}

/**
 * Returns null for extensions outside both sets.
 */
fun loadMediaThumbnail(file: File, width: Int = 280, height: Int = 190): BufferedImage? {
    val extension = file.extension.lowercase()
    if (extension !in IMAGE_EXTENSIONS + VIDEO_EXTENSIONS) return null
    if (extension in VIDEO_EXTENSIONS) return loadWindowsShellThumbnail(file, width, height)
    val decoded = runCatching {
        ImageIO.createImageInputStream(file)?.use { input ->
            val reader = ImageIO.getImageReaders(input).takeIf { it.hasNext() }?.next() ?: return@runCatching null
            try {
                reader.input = input
                val sourceWidth = reader.getWidth(0); val sourceHeight = reader.getHeight(0)
                if (sourceWidth <= 0 || sourceHeight <= 0) return@runCatching null
                val targetRatio = width.toDouble() / height; val sourceRatio = sourceWidth.toDouble() / sourceHeight
                // Crop the source region to the target aspect ratio before subsampling so the image fills the tile.
                val region = if (sourceRatio > targetRatio) {
                    val sourceWindowWidth = (sourceHeight * targetRatio).toInt().coerceAtMost(sourceWidth)
                    Rectangle((sourceWidth - sourceWindowWidth) / 2, 0, sourceWindowWidth, sourceHeight)
                } else {
                    // Example: a 4000x3000 source for 280x190 gives a window height of
                    // 4000/(280/190)=2714, taken from y=(3000-2714)/2=143.
                    val sourceWindowHeight = (sourceWidth / targetRatio).toInt().coerceAtMost(sourceHeight)
                    Rectangle(0, (sourceHeight - sourceWindowHeight) / 2, sourceWidth, sourceWindowHeight)
                }
                // The subsampling step keeps the decoded frame at least tile size. Continuing the
                // example, min(4000/280, 2714/190)=14 reads about 286x194 pixels, which are then
                // drawn at 280x190. Regions smaller than the tile use step 1.
                val sample = minOf(region.width / width, region.height / height).coerceAtLeast(1)
                val param = reader.defaultReadParam.apply { sourceRegion = region; setSourceSubsampling(sample, sample, 0, 0) }
                reader.read(0, param)?.let { frame ->
                    try {
                        BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { out ->
                            val graphics = out.createGraphics()
                            try {
                                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                                graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                                graphics.drawImage(frame, 0, 0, width, height, null)
                            } finally { graphics.dispose() }
                        }
                    } finally { frame.flush() }
                }
            } finally { reader.dispose() }
        }
    }.getOrNull()
    // A decode that throws or yields null falls back to the shell thumbnail.
    return decoded ?: loadWindowsShellThumbnail(file, width, height)
}

/**
 * Graphics2D.clip intersects with the current clip, so repeated calls only narrow it.
 */
internal fun Graphics2D.clipRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
    clip(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble(), arcWidth.toDouble(), arcHeight.toDouble()))

/**
 * The image is scaled uniformly to cover the bounds and centred, so overflow spills outside the
 * bounds unless a clip such as clipRoundRect is set. Example: a 400x200 image in 100x100 uses
 * ratio max(0.25, 0.5)=0.5, giving 200x100 drawn at x offset -50.
 */
internal fun drawCover(graphics: Graphics2D, image: BufferedImage, bounds: Rectangle) {
    val ratio = maxOf(bounds.width.toDouble() / image.width, bounds.height.toDouble() / image.height)
    // coerceAtLeast stops truncation to Int from leaving a one-pixel gap at the edge.
    val w = (image.width * ratio).toInt().coerceAtLeast(bounds.width)
    val h = (image.height * ratio).toInt().coerceAtLeast(bounds.height)
    graphics.drawImage(image, bounds.x + (bounds.width - w) / 2, bounds.y + (bounds.height - h) / 2, w, h, null)
}
