package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.util.Locale
import javax.imageio.ImageIO
import javax.sound.sampled.AudioSystem
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JTextField
import javazoom.jl.decoder.Bitstream
import kotlin.math.max
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONObject
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController

/**
 * Each duration probe swallows its own failure and leaves 0, so a broken file still yields a
 * title, from the tags or the file name, and an empty artist. Durations are clamped to 0..86,400
 * seconds.
 */
internal fun selectedMediaMetadata(file: File): DesktopSelectedMediaMetadata {
    val fileTitle = file.nameWithoutExtension.trim().ifBlank { "Без названия" }
    var title = fileTitle
    var artist = ""
    var durationSeconds = 0
    file.run {
        val audioTechnicalExtensions = setOf("mp3", "wav", "wave", "aif", "aiff", "au")
        val videoTechnicalExtensions = setOf("mp4", "m4v", "mov", "m4a")
        if (extension.lowercase(Locale.ROOT) in audioTechnicalExtensions) {
            runCatching {
                val format = AudioSystem.getAudioFileFormat(this)
                val properties = format.properties()
                title = properties["title"]?.toString()?.trim().orEmpty().ifBlank { fileTitle }
                artist = (properties["artist"] ?: properties["author"])?.toString()?.trim().orEmpty()
                // The "duration" property is given in microseconds.
                durationSeconds = ((properties["duration"] as? Number)?.toLong()?.div(1_000_000L) ?: 0L)
                    .coerceIn(0, 86_400)
                    .toInt()
            }
            // Runs when there is no duration property, or it is zero: the length is computed from
            // frame count over frame rate, e.g. 441,000 frames at 44,100 Hz gives 10 seconds.
            if (durationSeconds == 0) {
                durationSeconds = runCatching {
                    AudioSystem.getAudioInputStream(this).use { stream ->
                        val frameRate = stream.format.frameRate.takeIf { it > 0f } ?: return@use 0
                        val frames = stream.frameLength.takeIf { it > 0L } ?: return@use 0
                        (frames.toDouble() / frameRate).toInt().coerceIn(0, 86_400)
                    }
                }.getOrDefault(0)
            }
            // Without a duration property, sum up the lengths of all MP3 frames.
            if (durationSeconds == 0 && extension.equals("mp3", ignoreCase = true)) {
                durationSeconds = runCatching {
                    val bitstream = Bitstream(BufferedInputStream(FileInputStream(this)))
                    var totalMilliseconds = 0.0
                    try {
                        // readFrame returns null at end of stream, and closeFrame must follow each
                        // frame before the next is read. At about 26.1 ms per frame, 1,000 frames
                        // give about 26 seconds.
                        while (true) {
                            val header = bitstream.readFrame() ?: break
                            totalMilliseconds += header.ms_per_frame().toDouble()
                            bitstream.closeFrame()
                        }
                    } finally {
                        bitstream.close()
                    }
                    (totalMilliseconds / 1_000.0).toInt().coerceIn(0, 86_400)
                }.getOrDefault(0)
            }
        } else if (extension.lowercase(Locale.ROOT) in videoTechnicalExtensions) {
            durationSeconds = runCatching {
                val channel = NIOUtils.readableChannel(this)
                try {
                    val demuxer = MP4Demuxer.createMP4Demuxer(channel)
                    try {
                        // The longest video or audio track is taken as the media length. The value
                        // is truncated to whole seconds.
                        val trackDurations = demuxer.videoTracks.map { it.meta.totalDuration } +
                            demuxer.audioTracks.map { it.meta.totalDuration }
                        trackDurations.maxOrNull()?.toInt()?.coerceIn(0, 86_400) ?: 0
                    } finally {
                        demuxer.close()
                    }
                } finally {
                    // The channel is closed in an outer finally, so it is released even when the
                    // demuxer cannot be created.
                    NIOUtils.closeQuietly(channel)
                }
            }.getOrDefault(0)
        }
    }
    return DesktopSelectedMediaMetadata(title, artist, durationSeconds)
}

/**
 * Returns null for an unsupported extension or an undecodable source. Throws if the JPEG cannot be
 * written.
 */
internal fun createPersonalMediaThumbnail(file: File): File? {
    val extension = file.extension.lowercase(Locale.ROOT)
    if (extension !in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "mp4", "m4v", "mov", "webm")) return null
    val imageSource = runCatching { ImageIO.read(file) }.getOrNull()
    // Video, and any image ImageIO cannot read, falls back to the shell thumbnail.
    val source = imageSource ?: loadWindowsShellThumbnail(file, 960, 960) ?: return null
    val maxSide = 720
    val largestSide = max(source.width, source.height).coerceAtLeast(1)
    // Only shrinks the image: 1920×1080 gives 0.375, so 720×405. Smaller images keep their size.
    val scale = (maxSide.toDouble() / largestSide.toDouble()).coerceAtMost(1.0)
    // A very thin image, e.g. 3000×2, would round to 0 px high, which BufferedImage rejects.
    val targetWidth = (source.width * scale).toInt().coerceAtLeast(1)
    val targetHeight = (source.height * scale).toInt().coerceAtLeast(1)
    val output = BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB)
    val graphics = output.createGraphics()
    try {
        // The RGB target has no alpha, so transparent areas are painted white rather than black.
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, targetWidth, targetHeight)
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null)
    } finally {
        graphics.dispose()
        source.flush()
    }
    val temporaryFile = Files.createTempFile("drabenor-media-thumbnail-", ".jpg").toFile()
    if (!ImageIO.write(output, "jpeg", temporaryFile)) {
        output.flush()
        temporaryFile.delete()
        error("Не удалось подготовить миниатюру")
    }
    output.flush()
    // The caller gets the file, and it is removed only at JVM exit.
    temporaryFile.deleteOnExit()
    return temporaryFile
}

private fun showMediaSettingsDialog(
    parent: Component,
    controller: DesktopController,
    item: JSONObject,
    onDone: () -> Unit
) {
    val shell = secondaryDialog(parent, "Настройки медиа", 560, 540)
    val title = JTextField(item.optString("title"))
    val artist = JTextField(item.optString("artist"))
    val visibility = JComboBox(arrayOf("private", "profile")).localizeChoices { value, _ ->
        when (value) {
            "private" -> "Приватно"
            "profile" -> "В профиле"
            else -> value
        }
    }.apply {
        // A stored value outside the list leaves the first choice selected.
        selectedItem = item.optString("visibility", "private")
    }
    val spoiler = JCheckBox("Показывать как спойлер", item.optBoolean("spoiler"))
    val rights = JCheckBox("Подтверждаю права на публикацию", item.optBoolean("rightsConfirmed"))
    val status = label(" ", 12, PalColors.DANGER)
    // lateinit lets the button's own click handler disable it.
    lateinit var save: JButton
    save = primaryButton("Сохранить") {
        if (visibility.selectedItem == "profile" && !rights.isSelected) {
            status.text = "Публикация в профиле требует подтверждения прав"
            return@primaryButton
        }
        // Blocks repeated PATCH requests until the callback re-enables the button.
        save.isEnabled = false
        controller.arkObject(
            "/api/v1/me/media/${encode(item.optString("id"))}",
            "PATCH",
            JSONObject()
                .put("title", title.text.trim())
                .put("artist", artist.text.trim())
                .put("visibility", visibility.selectedItem.toString())
                .put("spoiler", spoiler.isSelected)
                .put("rightsConfirmed", rights.isSelected)
        ) { updated, error ->
            save.isEnabled = true
            // On failure the dialog stays open and shows the error.
            if (updated == null) status.text = error.orEmpty()
            else {
                shell.dispose()
                onDone()
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    shell.body.apply {
        add(label("Название", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(title)
        add(vGap(11))
        add(label("Автор", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(artist)
        add(vGap(11))
        add(label("Видимость", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(visibility)
        add(vGap(12))
        add(spoiler)
        add(rights)
        add(vGap(12))
        add(status)
        add(Box.createVerticalGlue())
        add(save)
    }
    shell.open()
}
