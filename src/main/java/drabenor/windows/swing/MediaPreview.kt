/*
 * Opens media previews from Swing components. Each entry point either hands items that cannot be
 * previewed to the controller, or closes open menus and then, on the event thread, disposes the
 * preview dialogs already owned by the same window before showing a new one. Also holds shared
 * helpers for file extensions, center-crop drawing and viewport math, quality rendering hints and
 * file-size text.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Window
import java.awt.geom.Ellipse2D
import java.io.File
import javafx.geometry.Rectangle2D as FxRectangle2D
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalStory
import drabenor.windows.model.isActiveStory
import drabenor.windows.model.isPreviewableMedia
import drabenor.windows.model.orderedStorySequence
import drabenor.windows.state.DesktopController

/**
 * Entries are lowercase and have no dot, so a lookup key must be normalised the same way.
 */
internal val LOCAL_IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif", "tif", "tiff")
internal val LOCAL_VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "webm", "mkv", "avi")
internal val LOCAL_AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac")

/**
 * Only preview dialogs owned by owner are closed, and other owned windows stay open. A null owner
 * closes nothing.
 */
private fun closeOtherMediaPreviews(owner: Window?) {
    owner?.ownedWindows
        ?.filter { it is MediaViewerDialog || it is LocalMediaViewerDialog }
        ?.forEach(Window::dispose)
}

/**
 * A non-previewable attachment is opened by the controller when export is allowed; otherwise a
 * notice says the author restricted saving. With openInvitation set, invitations from the dialog
 * open a conversation invitation preview.
 */
fun openAttachmentPreview(
    source: Component,
    controller: DesktopController,
    attachment: PalAttachment,
    allowExport: Boolean = true,
    openInvitation: Boolean = false,
) {
    if (!isPreviewableMedia(attachment)) {
        if (allowExport) controller.openAttachment(attachment)
        else controller.showNotice("Автор ограничил сохранение этого вложения")
        return
    }
    val owner = SwingUtilities.getWindowAncestor(source)
    // Clearing the selected path closes any open popup menu before the dialog appears.
    MenuSelectionManager.defaultManager().clearSelectedPath()
    // Closing and creation are deferred, so this function returns before the new dialog is shown.
    SwingUtilities.invokeLater {
        closeOtherMediaPreviews(owner)
        MediaViewerDialog(
            owner,
            controller,
            attachment,
            allowExport = allowExport,
            onInvitation = if (openInvitation) { invitation ->
                showConversationInvitationPreview(source, controller, invitation)
            } else null,
        ).isVisible = true
    }
}

fun openStoryPreview(source: Component, controller: DesktopController, story: PalStory) {
    // The refresh is requested before the checks, so it also runs for an expired story, which then
    // opens nothing.
    controller.refreshStoriesAsync()
    if (!isActiveStory(story)) return
    if (!isPreviewableMedia(story.attachment)) {
        controller.openAttachment(story.attachment)
        return
    }
    val owner = SwingUtilities.getWindowAncestor(source)
    MenuSelectionManager.defaultManager().clearSelectedPath()
    SwingUtilities.invokeLater {
        closeOtherMediaPreviews(owner)
        // The ordered sequence is used only if it still contains this story. For example, if the
        // story is missing from controller.stories, the dialog gets listOf(story).
        val sequence = orderedStorySequence(controller.stories, story.vip).takeIf { rows -> rows.any { it.id == story.id } } ?: listOf(story)
        MediaViewerDialog(owner, controller, story.attachment, story = story, storySequence = sequence).isVisible = true
    }
}

fun openLocalMediaPreview(source: Component, file: File) {
    // Missing files and directories open nothing. No extension check happens here.
    if (!file.isFile) return
    val owner = SwingUtilities.getWindowAncestor(source)
    MenuSelectionManager.defaultManager().clearSelectedPath()
    SwingUtilities.invokeLater {
        closeOtherMediaPreviews(owner)
        LocalMediaViewerDialog(owner, file).isVisible = true
    }
}

/**
 * The ellipse fills the whole width by height box, so a square box gives a circle.
 */
fun circularMediaShape(width: Int, height: Int): Ellipse2D.Double =
    Ellipse2D.Double(0.0, 0.0, width.toDouble(), height.toDouble())

/**
 * Scales by the larger ratio so the image covers the box, then centers it. For example, a 200 by
 * 100 image in 100 by 100 gets scale 1.0 and is drawn 200 by 100 at x offset -50. The
 * coerceAtLeast calls keep rounding from leaving a gap.
 */
internal fun drawCenterCrop(graphics: Graphics2D, image: java.awt.image.BufferedImage, width: Int, height: Int) {
    val scale = maxOf(width.toDouble() / image.width, height.toDouble() / image.height)
    val drawnWidth = (image.width * scale).roundToInt().coerceAtLeast(width)
    val drawnHeight = (image.height * scale).roundToInt().coerceAtLeast(height)
    graphics.drawImage(image, (width - drawnWidth) / 2, (height - drawnHeight) / 2, drawnWidth, drawnHeight, null)
}

/**
 * Changes the hints on the passed graphics object itself. The transfer ring calls it on a copy
 * made with create().
 */
fun applyMediaQuality(graphics: Graphics2D) {
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY)
}

/**
 * Returns the centered part of the source that has the target aspect ratio. For example, 1920 by
 * 1080 into 100 by 100 gives a visible width of 1080 at x 420. Non-positive sizes fall back to the
 * whole source, with each side at least 1.
 */
private fun centerCropViewport(
    sourceWidth: Double,
    sourceHeight: Double,
    targetWidth: Double,
    targetHeight: Double,
): FxRectangle2D {
    if (sourceWidth <= 0.0 || sourceHeight <= 0.0 || targetWidth <= 0.0 || targetHeight <= 0.0) {
        return FxRectangle2D(0.0, 0.0, sourceWidth.coerceAtLeast(1.0), sourceHeight.coerceAtLeast(1.0))
    }
    val sourceRatio = sourceWidth / sourceHeight
    val targetRatio = targetWidth / targetHeight
    return if (sourceRatio > targetRatio) {
        val visibleWidth = sourceHeight * targetRatio
        FxRectangle2D((sourceWidth - visibleWidth) / 2, 0.0, visibleWidth, sourceHeight)
    } else {
        val visibleHeight = sourceWidth / targetRatio
        FxRectangle2D(0.0, (sourceHeight - visibleHeight) / 2, sourceWidth, visibleHeight)
    }
}

/**
 * Uses 1024-based units with one decimal place, formatted in the default locale. For example, 1536
 * gives 1.5 КБ, and 1023 gives 1023 Б.
 */
internal fun formatMediaFileSize(bytes: Long): String = when {
    bytes >= 1024L * 1024L * 1024L -> "%.1f ГБ".format(bytes / (1024.0 * 1024.0 * 1024.0))
    bytes >= 1024L * 1024L -> "%.1f МБ".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024L -> "%.1f КБ".format(bytes / 1024.0)
    else -> "$bytes Б"
}
