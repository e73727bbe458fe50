/*
 * Turns a clipboard image into a PNG on disk plus a small thumbnail, and returns both as a
 * ClipboardImageAttachment. writeClipboardImageAttachment checks the size and redraws a
 * non-buffered image onto an ARGB buffer. It then prunes the cache directory and writes the PNG
 * into a fresh folder for each draft. Pruning runs before every write: it removes files older than
 * 72 hours, then the oldest files until the total fits 256 MiB. createPreview shrinks the image to
 * fit the preview box and never enlarges it.
 */
package drabenor.windows.swing

import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import drabenor.windows.data.clipboardDraftCacheRoot

private const val MAX_CLIPBOARD_IMAGE_PIXELS = 24_000_000L
private const val CLIPBOARD_CACHE_MAX_BYTES = 256L * 1024 * 1024
private const val CLIPBOARD_CACHE_MAX_AGE_MILLIS = 72L * 60 * 60 * 1000
private const val PREVIEW_WIDTH = 86
private const val PREVIEW_HEIGHT = 58

fun writeClipboardImageAttachment(
    source: Image,
    directory: File = clipboardDraftCacheRoot(),
): ClipboardImageAttachment {
    // ImageIcon loads the image fully, so its width and height are known rather than -1 while
    // loading.
    val loaded = if (source is BufferedImage) source else ImageIcon(source).image
    val sourceWidth = loaded.getWidth(null)
    val sourceHeight = loaded.getHeight(null)
    require(sourceWidth > 0 && sourceHeight > 0) { "Не удалось прочитать изображение из буфера обмена" }
    // The Long multiply avoids Int overflow; 6000×4000 is exactly 24,000,000 and passes, while
    // 6001×4000 fails.
    require(sourceWidth.toLong() * sourceHeight <= MAX_CLIPBOARD_IMAGE_PIXELS) {
        "Изображение из буфера слишком большое"
    }
    val image = if (loaded is BufferedImage) {
        loaded
    } else {
        BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_ARGB).apply {
            useGraphics(createGraphics()) { graphics ->
                graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC,
                )
                graphics.drawImage(loaded, 0, 0, width, height, null)
            }
        }
    }
    directory.mkdirs()
    require(directory.isDirectory) { "Не удалось подготовить локальную папку вложений" }
    // Pruning happens before the new draft folder exists, so this call cannot remove the file
    // about to be written.
    pruneClipboardDraftCache(directory)
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    // A timestamp plus a random UUID keeps drafts made in the same second apart, so every file can
    // share one name.
    val draftDirectory = directory
        .resolve(".draft-$stamp-${UUID.randomUUID()}")
        .apply(File::mkdirs)
    require(draftDirectory.isDirectory) { "Не удалось подготовить локальное вложение" }
    val file = draftDirectory.resolve("Фото.png")
    try {
        require(ImageIO.write(image, "png", file)) { "Не удалось сохранить изображение из буфера" }
        // deleteOnExit runs in reverse order of registration, so the file is removed before its
        // folder.
        draftDirectory.deleteOnExit()
        file.deleteOnExit()
        return ClipboardImageAttachment(file, createPreview(image))
    } catch (error: Throwable) {
        file.delete()
        draftDirectory.delete()
        throw error
    }
}

private fun createPreview(source: BufferedImage): BufferedImage {
    // The 1.0 cap prevents enlarging; 172×58 gives a scale of 0.5 and a size of 86×29, while 40×30
    // stays 40×30.
    val scale = minOf(
        PREVIEW_WIDTH.toDouble() / source.width,
        PREVIEW_HEIGHT.toDouble() / source.height,
        1.0,
    )
    // toInt truncates, so a very thin image could reach 0; coerceAtLeast keeps each side at 1
    // pixel or more.
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
        useGraphics(createGraphics()) { graphics ->
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            graphics.drawImage(source, 0, 0, width, height, null)
        }
    }
}

private fun pruneClipboardDraftCache(directory: File) {
    val filesOldestFirst = directory.walkTopDown()
        .filter(File::isFile)
        .sortedBy(File::lastModified)
        .toList()
    // Files modified before this cutoff are deleted whatever the total size.
    val expiration = System.currentTimeMillis() - CLIPBOARD_CACHE_MAX_AGE_MILLIS
    filesOldestFirst
        .filter { it.lastModified() < expiration }
        .forEach(File::delete)
    // The bottom-up walk visits children first, so nested folders emptied here go in the same
    // pass; the root is kept.
    directory.walkBottomUp()
        .filter { it.isDirectory && it != directory && it.list().isNullOrEmpty() }
        .forEach(File::delete)
    val remaining = directory.walkTopDown()
        .filter(File::isFile)
        .sortedBy(File::lastModified)
        .toList()
    var totalSize = remaining.sumOf(File::length)
    // Deletes the oldest files until the total fits; a failed delete leaves the total unchanged
    // and moves to the next file.
    for (file in remaining) {
        if (totalSize <= CLIPBOARD_CACHE_MAX_BYTES) break
        val fileSize = file.length()
        if (file.delete()) totalSize -= fileSize
    }
    // This runs again because the size pass can empty more draft folders.
    directory.walkBottomUp()
        .filter { it.isDirectory && it != directory && it.list().isNullOrEmpty() }
        .forEach(File::delete)
}

/**
 * Disposes the graphics context even if drawing throws.
 */
private inline fun useGraphics(graphics: Graphics2D, block: (Graphics2D) -> Unit) {
    try {
        block(graphics)
    } finally {
        graphics.dispose()
    }
}
