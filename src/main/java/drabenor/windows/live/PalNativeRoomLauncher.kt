package drabenor.windows.live

import dev.onvoid.webrtc.media.video.I420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt

private const val OUTPUT_AUDIO_RATE = 48_000
private const val OUTPUT_VIDEO_WIDTH = 640
private const val OUTPUT_VIDEO_HEIGHT = 360
private const val MINIMUM_VIDEO_INTERVAL_NANOS = 60_000_000L

internal fun Boolean.bit(): Int = if (this) 1 else 0

fun normalizeConferencePcm16(
    source: ByteBuffer,
    bitsPerSample: Int,
    sampleRate: Int,
    channels: Int,
    frames: Int,
): ShortArray? {
    // Rejects anything outside these limits with null; 9,600 frames is 200 ms at 48 kHz.
    if (
        bitsPerSample != 16 || sampleRate !in 8_000..192_000 ||
        channels !in 1..8 || frames !in 1..9_600
    ) return null
    // Computed in Long before the capacity check; e.g. 480 stereo frames need 1,920 bytes.
    val bytesNeeded = frames.toLong() * channels * 2
    if (bytesNeeded > Int.MAX_VALUE || source.capacity() < bytesNeeded.toInt()) return null
    val input = ShortArray(frames)
    // The duplicate leaves the caller's position and limit untouched, and clear makes reading
    // start at byte zero whatever the caller's position was.
    val bytes = source.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply {
        clear()
        limit(bytesNeeded.toInt())
    }
    // Downmix interleaved channels to mono
    repeat(frames) { frame ->
        var total = 0
        repeat(channels) { total += bytes.short.toInt() }
        // An Int sum cannot overflow: at most 8 × 32,767.
        input[frame] = (total / channels).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
    if (sampleRate == OUTPUT_AUDIO_RATE) return input
    // Example: 441 frames at 44,100 Hz become 480 frames at 48 kHz; the result is capped at 9,600
    // frames.
    val targetFrames = (frames.toLong() * OUTPUT_AUDIO_RATE / sampleRate).coerceIn(1, 9_600L).toInt()
    // Interpolation needs two input samples, so a single sample is repeated instead.
    if (input.size == 1) return ShortArray(targetFrames) { input[0] }
    // Linear interpolation resampling to the output rate
    return ShortArray(targetFrames) { index ->
        val position = index.toDouble() * sampleRate / OUTPUT_AUDIO_RATE
        // Example: for 44,100 Hz input, output index 1 maps to input position 0.91875.
        val left = position.toInt().coerceIn(0, input.lastIndex)
        // At the last input sample, right equals left, so the final value is held.
        val right = (left + 1).coerceAtMost(input.lastIndex)
        val amount = position - left
        (input[left] + (input[right] - input[left]) * amount).roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
    }
}

internal fun copyConferenceVideoI420(frame: VideoFrame): ConferenceI420Planes? {
    // toI420 may return the frame's own buffer, and that buffer is never released here.
    val source = frame.buffer.toI420() ?: return null
    return try {
        var targetWidth: Int
        var targetHeight: Int
        val desired = OUTPUT_VIDEO_WIDTH.toDouble() / OUTPUT_VIDEO_HEIGHT
        val sourceAspect = source.width.toDouble() / source.height.coerceAtLeast(1)
        // Center-crop to the output aspect ratio, keeping even dimensions and offsets for I420
        if (sourceAspect > desired) {
            // "and -2" rounds down to even, because the chroma planes are half size; e.g.
            // 2560x1080 crops to 1920x1080 at offsetX 320.
            targetHeight = source.height and -2
            targetWidth = (targetHeight * desired).roundToInt().coerceAtMost(source.width) and -2
        } else {
            targetWidth = source.width and -2
            targetHeight = (targetWidth / desired).roundToInt().coerceAtMost(source.height) and -2
        }
        if (targetWidth < 2 || targetHeight < 2) return null
        // Even offsets keep the halved chroma offsets on exact sample boundaries.
        val offsetX = ((source.width - targetWidth) / 2) and -2
        val offsetY = ((source.height - targetHeight) / 2) and -2
        // A crop that is already 640x360 is copied without scaling.
        val prepared = if (
            targetWidth == OUTPUT_VIDEO_WIDTH &&
            targetHeight == OUTPUT_VIDEO_HEIGHT
        ) {
            ConferenceI420Planes(
                copyPlane(source.dataY, source.strideY, targetWidth, targetHeight, offsetX, offsetY),
                copyPlane(source.dataU, source.strideU, targetWidth / 2, targetHeight / 2, offsetX / 2, offsetY / 2),
                copyPlane(source.dataV, source.strideV, targetWidth / 2, targetHeight / 2, offsetX / 2, offsetY / 2),
            )
        } else {
            val scaled = source.cropAndScale(
                offsetX,
                offsetY,
                targetWidth,
                targetHeight,
                OUTPUT_VIDEO_WIDTH,
                OUTPUT_VIDEO_HEIGHT,
            )
            try {
                val buffer = scaled as? I420Buffer ?: scaled.toI420() ?: return null
                try {
                    ConferenceI420Planes(
                        copyPlane(buffer.dataY, buffer.strideY, OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT),
                        copyPlane(buffer.dataU, buffer.strideU, OUTPUT_VIDEO_WIDTH / 2, OUTPUT_VIDEO_HEIGHT / 2),
                        copyPlane(buffer.dataV, buffer.strideV, OUTPUT_VIDEO_WIDTH / 2, OUTPUT_VIDEO_HEIGHT / 2),
                    )
                } finally {
                    // Only intermediate buffers created here are released; source is released in
                    // the outer finally.
                    if (buffer !== scaled) buffer.release()
                }
            } finally {
                if (scaled !== source) scaled.release()
            }
        }
        prepared
    } finally {
        if (source !== frame.buffer) source.release()
    }
}

private fun copyPlane(
    source: ByteBuffer,
    stride: Int,
    width: Int,
    height: Int,
    offsetX: Int = 0,
    offsetY: Int = 0,
): ByteArray {
    // Rows are packed tightly, dropping stride padding; absolute get leaves the buffer position
    // unchanged.
    val output = ByteArray(width * height)
    repeat(height) { row ->
        val input = (row + offsetY) * stride + offsetX
        repeat(width) { column -> output[row * width + column] = source.get(input + column) }
    }
    return output
}

/**
 * Expects at least width × height × 4 bytes in R, G, B, A order; fewer throws an index error.
 */
internal fun rgbaToBufferedImage(bytes: ByteArray, width: Int, height: Int): BufferedImage {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val pixels = (image.raster.dataBuffer as DataBufferInt).data
    var input = 0
    repeat(pixels.size) { output ->
        val red = bytes[input++].toInt() and 0xFF
        val green = bytes[input++].toInt() and 0xFF
        val blue = bytes[input++].toInt() and 0xFF
        val alpha = bytes[input++].toInt() and 0xFF
        pixels[output] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
    }
    return image
}

/**
 * Extracts into a folder named by the archive's hash, reusing a complete existing folder, and
 * returns the bridge DLL path.
 */
fun installNativeRoomBundle(resource: InputStream, runtimeRoot: File): File {
    Files.createDirectories(runtimeRoot.toPath())
    val canonicalRoot = runtimeRoot.canonicalFile
    // The pid and nanoTime keep temporary names distinct across concurrent processes and calls.
    val temporaryArchive = canonicalRoot.resolve(
        ".drabenor-livekit-${ProcessHandle.current().pid()}-${System.nanoTime()}.zip",
    )
    val digest = MessageDigest.getInstance("SHA-256")
    resource.use { input ->
        DigestInputStream(input.buffered(), digest).use { verified ->
            Files.copy(
                verified,
                temporaryArchive.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }
    // The first 12 digest bytes give a 24-character hex folder name.
    val fingerprint = digest.digest().take(12).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    val destination = canonicalRoot.resolve(fingerprint)
    if (nativeRoomLooksComplete(destination)) {
        Files.deleteIfExists(temporaryArchive.toPath())
        return destination.resolve("drabenor-live-bridge.dll")
    }
    val staging = canonicalRoot.resolve(
        ".$fingerprint-${ProcessHandle.current().pid()}-${System.nanoTime()}",
    )
    removeExactNativeRoomTree(canonicalRoot, staging)
    Files.createDirectories(staging.toPath())
    try {
        var entries = 0
        var totalBytes = 0L
        temporaryArchive.inputStream().buffered().use { input ->
            ZipInputStream(input).use { archive ->
                while (true) {
                    val entry = archive.nextEntry ?: break
                    entries += 1
                    if (entries > 16) {
                        throw IllegalStateException("Native room archive contains too many entries")
                    }
                    // Reject entries that could escape the staging directory
                    val normalized = entry.name.replace('\\', '/').trimStart('/')
                    if (normalized.isBlank() || normalized.split('/').any { it == ".." }) {
                        throw IllegalStateException("Unsafe native room archive path")
                    }
                    val target = staging.resolve(normalized).canonicalFile
                    if (!target.toPath().startsWith(staging.canonicalFile.toPath())) {
                        throw IllegalStateException("Unsafe native room archive path")
                    }
                    if (entry.isDirectory) {
                        Files.createDirectories(target.toPath())
                    } else {
                        Files.createDirectories(target.parentFile.toPath())
                        target.outputStream().buffered().use { output ->
                            val buffer = ByteArray(128 * 1024)
                            while (true) {
                                val read = archive.read(buffer)
                                if (read < 0) break
                                totalBytes += read
                                // The 64 MiB limit spans all entries and is checked while writing,
                                // so extraction stops partway through a large entry.
                                if (totalBytes > 64 * 1024 * 1024) {
                                    throw IllegalStateException("Native room archive is too large")
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    archive.closeEntry()
                }
            }
        }
        if (!nativeRoomLooksComplete(staging)) {
            throw IllegalStateException("Extracted native room is incomplete")
        }
        // If another installer published first, this staging copy is discarded.
        if (!destination.exists()) {
            val published = runCatching {
                Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            // The plain move is a fallback only if ATOMIC_MOVE failed and nothing has appeared
            // meanwhile.
            if (published.isFailure && !destination.exists()) {
                Files.move(staging.toPath(), destination.toPath())
            }
        }
        removeExactNativeRoomTree(canonicalRoot, staging)
        // Verifies the destination even if a different process published it.
        if (!nativeRoomLooksComplete(destination)) {
            throw IllegalStateException("Installed native room is incomplete")
        }
        return destination.resolve("drabenor-live-bridge.dll")
    } finally {
        // Runs on failure too, so the temporary archive and staging are never left behind.
        Files.deleteIfExists(temporaryArchive.toPath())
        removeExactNativeRoomTree(canonicalRoot, staging)
    }
}

private fun nativeRoomLooksComplete(directory: File): Boolean = listOf(
    "drabenor-live-bridge.dll",
    "livekit.dll",
    "livekit_ffi.dll",
).all { directory.resolve(it).let { file -> file.isFile && file.length() > 0 } }

private fun removeExactNativeRoomTree(root: File, target: File) {
    if (!target.exists()) return
    val canonicalRoot = root.canonicalFile.toPath()
    val canonicalTarget = target.canonicalFile.toPath()
    // Deletes only a direct child of root, never root itself.
    if (canonicalTarget.parent != canonicalRoot || canonicalTarget == canonicalRoot) {
        throw IllegalStateException("Unsafe native room cleanup target")
    }
    // Bottom-up order empties each directory before it is deleted.
    target.walkBottomUp().forEach { Files.deleteIfExists(it.toPath()) }
}
