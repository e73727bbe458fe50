/*
 * Holds the lowercase, dotless extension sets that classify draft attachments as image, video or
 * audio, plus the rendering-hint setup the tile applies before painting.
 */
package drabenor.windows.swing

import java.awt.Graphics2D
import java.awt.RenderingHints

internal val DRAFT_IMAGE_EXTENSIONS =
    setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "tif", "tiff")

internal val DRAFT_VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "webm", "mkv", "avi")

internal val DRAFT_AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac")

/**
 * Antialiasing, bicubic interpolation and quality rendering smooth the clipped shapes and the
 * scaled previews.
 */
internal fun applyDraftQuality(graphics: Graphics2D) {
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
}
