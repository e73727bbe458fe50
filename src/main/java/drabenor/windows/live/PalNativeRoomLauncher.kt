/*
 * Runs a native group call room from the JVM: it unpacks a bundled native library set into a
 * directory named by the archive's hash, keeps one active session, and converts media between JVM
 * and native formats. Each launch replaces and closes the previous session, then queues the native
 * create, connect and media calls on one worker thread. Outgoing audio becomes 48 kHz mono PCM16
 * and camera frames become 640x360 I420. Native events arrive through a JNA callback and are
 * dropped unless the session belongs to the latest launch. Control notifications go to the Swing
 * event thread, while audio and video frames stay on the callback thread.
 */
package drabenor.windows.live

import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Native
import com.sun.jna.Pointer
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
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Fixed output format: outgoing audio is always sent at this rate and outgoing video always at
 * this size.
 */
private const val OUTPUT_AUDIO_RATE = 48_000
private const val OUTPUT_VIDEO_WIDTH = 640
private const val OUTPUT_VIDEO_HEIGHT = 360
/**
 * Camera frames arriving less than 60 ms after the last accepted one are skipped, which caps the
 * sent rate at about 16 frames per second.
 */
private const val MINIMUM_VIDEO_INTERVAL_NANOS = 60_000_000L

internal fun Boolean.bit(): Int = if (this) 1 else 0

/**
 * Turns an interleaved little-endian PCM16 buffer into mono 48 kHz samples. It returns null for a
 * format outside the accepted ranges or for a buffer too small for the stated frames. The result
 * never holds more than 9600 samples, so pushPcm sends at most two packets.
 */
fun normalizeConferencePcm16(
    source: ByteBuffer,
    bitsPerSample: Int,
    sampleRate: Int,
    channels: Int,
    frames: Int,
): ShortArray? {
    // Only 16-bit samples are accepted; frames is capped at 9600, which is 200 ms at 48 kHz.
    if (
        bitsPerSample != 16 || sampleRate !in 8_000..192_000 ||
        channels !in 1..8 || frames !in 1..9_600
    ) return null
    // Computed as Long so large frame and channel counts can't overflow; 480 stereo frames need
    // 480 * 2 * 2 = 1920 bytes.
    val bytesNeeded = frames.toLong() * channels * 2
    if (bytesNeeded > Int.MAX_VALUE || source.capacity() < bytesNeeded.toInt()) return null
    val input = ShortArray(frames)
    // Reads from absolute position 0 of a duplicate, so the caller's position and limit are left
    // untouched and ignored, and the byte order is forced to little-endian whatever the caller
    // set.
    val bytes = source.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply {
        clear()
        limit(bytesNeeded.toInt())
    }
    // Downmix interleaved channels to mono
    repeat(frames) { frame ->
        var total = 0
        repeat(channels) { total += bytes.short.toInt() }
        // Averages the channels with integer division, truncating toward zero; stereo samples 3
        // and -2 give 0.
        input[frame] = (total / channels).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
    // Input already at 48 kHz is returned as mono without resampling.
    if (sampleRate == OUTPUT_AUDIO_RATE) return input
    // Output length scales with the rate ratio: 441 frames at 44100 Hz give 441 * 48000 / 44100 =
    // 480 frames.
    val targetFrames = (frames.toLong() * OUTPUT_AUDIO_RATE / sampleRate).coerceIn(1, 9_600L).toInt()
    // A single input sample has no neighbour to interpolate with, so it is repeated to fill the
    // output.
    if (input.size == 1) return ShortArray(targetFrames) { input[0] }
    // Linear interpolation resampling to the output rate
    return ShortArray(targetFrames) { index ->
        val position = index.toDouble() * sampleRate / OUTPUT_AUDIO_RATE
        // Both indexes are clamped, so positions past the last input sample reuse that sample
        // instead of reading out of bounds.
        val left = position.toInt().coerceIn(0, input.lastIndex)
        val right = (left + 1).coerceAtMost(input.lastIndex)
        val amount = position - left
        (input[left] + (input[right] - input[left]) * amount).roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
    }
}

/**
 * Produces tightly packed 640x360 I420 planes from a camera frame, or null when the frame can't be
 * converted or is too small to crop. Each intermediate buffer created here is released before
 * returning, while the frame's own buffer is left alone.
 */
private fun copyConferenceVideoI420(frame: VideoFrame): ConferenceI420Planes? {
    // toI420 may hand back the frame's own buffer, which is why the final release checks identity
    // first.
    val source = frame.buffer.toI420() ?: return null
    return try {
        var targetWidth: Int
        var targetHeight: Int
        val desired = OUTPUT_VIDEO_WIDTH.toDouble() / OUTPUT_VIDEO_HEIGHT
        val sourceAspect = source.width.toDouble() / source.height.coerceAtLeast(1)
        // Center-crop to the output aspect ratio, keeping even dimensions and offsets for I420
        if (sourceAspect > desired) {
            // Clearing the lowest bit rounds down to an even size so the half-size chroma planes
            // line up; an 800x360 source keeps height 360 and crops width to 640.
            targetHeight = source.height and -2
            targetWidth = (targetHeight * desired).roundToInt().coerceAtMost(source.width) and -2
        } else {
            targetWidth = source.width and -2
            // A 640x480 source keeps width 640 and crops height to 360; a 1280x720 source keeps
            // its full size.
            targetHeight = (targetWidth / desired).roundToInt().coerceAtMost(source.height) and -2
        }
        // A crop narrower or shorter than 2 pixels can't form I420, so a 1x1 source yields null.
        if (targetWidth < 2 || targetHeight < 2) return null
        // Offsets center the crop and are also kept even; for 640x480 the crop starts 60 rows
        // down.
        val offsetX = ((source.width - targetWidth) / 2) and -2
        val offsetY = ((source.height - targetHeight) / 2) and -2
        // A crop that is already exactly 640x360 is copied straight from the source at the crop
        // offsets, skipping the scaler; chroma sizes and offsets are halved.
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
            // Otherwise the library crops and scales in one step to the output size, for example
            // 1280x720 down to 640x360.
            val scaled = source.cropAndScale(
                offsetX,
                offsetY,
                targetWidth,
                targetHeight,
                OUTPUT_VIDEO_WIDTH,
                OUTPUT_VIDEO_HEIGHT,
            )
            try {
                // The scaled buffer may not be I420 itself; converting it yields another buffer
                // that is released separately.
                val buffer = scaled as? I420Buffer ?: scaled.toI420() ?: return null
                try {
                    ConferenceI420Planes(
                        copyPlane(buffer.dataY, buffer.strideY, OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT),
                        copyPlane(buffer.dataU, buffer.strideU, OUTPUT_VIDEO_WIDTH / 2, OUTPUT_VIDEO_HEIGHT / 2),
                        copyPlane(buffer.dataV, buffer.strideV, OUTPUT_VIDEO_WIDTH / 2, OUTPUT_VIDEO_HEIGHT / 2),
                    )
                } finally {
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

/**
 * Copies a width-by-height window at the given offsets out of a strided plane into a packed array
 * whose row length equals width. Reads use absolute indexes, so the buffer's position is
 * irrelevant; for row 2 with stride 704 and offsetX 80, reading starts at index 2 * 704 + 80 =
 * 1488.
 */
private fun copyPlane(
    source: ByteBuffer,
    stride: Int,
    width: Int,
    height: Int,
    offsetX: Int = 0,
    offsetY: Int = 0,
): ByteArray {
    val output = ByteArray(width * height)
    repeat(height) { row ->
        val input = (row + offsetY) * stride + offsetX
        repeat(width) { column -> output[row * width + column] = source.get(input + column) }
    }
    return output
}

/**
 * Packs RGBA bytes into the image's ARGB int array in place, four input bytes per pixel; bytes
 * must hold at least width * height * 4 values.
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
        // Bytes 255, 0, 0, 128 become 0x80FF0000, half-transparent red.
        pixels[output] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
    }
    return image
}

/**
 * Installs the zipped native bundle under runtimeRoot, closes the resource stream and returns the
 * path of the bridge library. The archive is first copied to a uniquely named temporary file while
 * being hashed, so the install directory name depends only on the archive content, and a bundle
 * already installed by an earlier run or another process is reused. Extraction goes to a unique
 * staging directory that is moved into place only once it holds all required libraries. The
 * temporary archive and the staging directory are removed whether installation succeeds or throws.
 */
fun installNativeRoomBundle(resource: InputStream, runtimeRoot: File): File {
    Files.createDirectories(runtimeRoot.toPath())
    val canonicalRoot = runtimeRoot.canonicalFile
    // Process id plus nanoTime keep concurrent installs from writing the same temporary file.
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
    // The first 12 bytes of the SHA-256 digest, as 24 lowercase hex characters, name the install
    // directory.
    val fingerprint = digest.digest().take(12).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    val destination = canonicalRoot.resolve(fingerprint)
    // A complete directory for this hash means the bundle is already installed, so extraction is
    // skipped.
    if (nativeRoomLooksComplete(destination)) {
        Files.deleteIfExists(temporaryArchive.toPath())
        return destination.resolve("drabenor-live-bridge.dll")
    }
    val staging = canonicalRoot.resolve(
        ".$fingerprint-${ProcessHandle.current().pid()}-${System.nanoTime()}",
    )
    // Clears a leftover directory of the same name; this helper only deletes direct children of
    // the root.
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
                    // Extraction throws beyond 16 entries, and further down beyond 64 MiB of total
                    // written bytes; the finally block then removes the partial staging directory.
                    if (entries > 16) {
                        throw IllegalStateException("Native room archive contains too many entries")
                    }
                    // Reject entries that could escape the staging directory
                    val normalized = entry.name.replace('\\', '/').trimStart('/')
                    if (normalized.isBlank() || normalized.split('/').any { it == ".." }) {
                        throw IllegalStateException("Unsafe native room archive path")
                    }
                    // A second check on resolved canonical paths: the target must lie under the
                    // staging directory.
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
                                // The limit counts decompressed bytes actually read, summed over
                                // all entries, not sizes declared in the archive.
                                totalBytes += read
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
        // All three libraries must be present and non-empty before staging may be published.
        if (!nativeRoomLooksComplete(staging)) {
            throw IllegalStateException("Extracted native room is incomplete")
        }
        // If another install already published this hash, the staging copy is discarded below.
        if (!destination.exists()) {
            val published = runCatching {
                Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            // The plain move is used only when the atomic move failed and no other process created
            // the destination meanwhile.
            if (published.isFailure && !destination.exists()) {
                Files.move(staging.toPath(), destination.toPath())
            }
        }
        // After a successful move staging no longer exists and this returns at once; otherwise it
        // removes the unused copy.
        removeExactNativeRoomTree(canonicalRoot, staging)
        // Rechecked because the destination may come from another process rather than this
        // extraction.
        if (!nativeRoomLooksComplete(destination)) {
            throw IllegalStateException("Installed native room is incomplete")
        }
        return destination.resolve("drabenor-live-bridge.dll")
    } finally {
        Files.deleteIfExists(temporaryArchive.toPath())
        removeExactNativeRoomTree(canonicalRoot, staging)
    }
}

/**
 * True only when the bridge and both native libraries exist as non-empty regular files in the
 * directory.
 */
private fun nativeRoomLooksComplete(directory: File): Boolean = listOf(
    "drabenor-live-bridge.dll",
    "livekit.dll",
    "livekit_ffi.dll",
).all { directory.resolve(it).let { file -> file.isFile && file.length() > 0 } }

/**
 * Deletes target and everything under it, but only when its canonical path is a direct child of
 * root; any other path throws instead of deleting.
 */
private fun removeExactNativeRoomTree(root: File, target: File) {
    if (!target.exists()) return
    val canonicalRoot = root.canonicalFile.toPath()
    val canonicalTarget = target.canonicalFile.toPath()
    if (canonicalTarget.parent != canonicalRoot || canonicalTarget == canonicalRoot) {
        throw IllegalStateException("Unsafe native room cleanup target")
    }
    // Bottom-up order empties each directory before deleting it.
    target.walkBottomUp().forEach { Files.deleteIfExists(it.toPath()) }
}

/**
 * Packed Y plane of 640x360 bytes plus U and V planes of 320x180 bytes each.
 */
private data class ConferenceI420Planes(
    val y: ByteArray,
    val u: ByteArray,
    val v: ByteArray,
)

/** Launches the native LiveKit group room and keeps track of the active session. */
object PalNativeRoomLauncher {
    /**
     * Classpath location of the zipped native bundle; its presence alone decides whether the
     * runtime counts as available.
     */
    private const val RESOURCE_PATH = "live-room-native/drabenor-livekit-bridge.zip"
    /**
     * The one session allowed to deliver events; replaced on each launch and cleared when that
     * session closes.
     */
    private val active = AtomicReference<NativeRoomSession?>()
    /**
     * Incremented on each launch; a session whose stored generation no longer matches stops
     * delivering callbacks, including onClosed.
     */
    private val launchGeneration = AtomicLong()

    /**
     * Starts a room from a server grant and returns its handle at once, while connecting happens
     * later on the session worker. onReady, onState, onParticipant, onParticipantRemoved,
     * onFailure and onClosed run on the Swing event thread, while onAudio and onVideo run on the
     * native callback thread. A grant that can't be prepared produces a failure message and a
     * handle that accepts nothing.
     */
    internal fun launch(
        grant: JSONObject,
        title: String = "Групповой видеозвонок",
        mode: String = "group_video",
        initialMicrophone: Boolean,
        initialCamera: Boolean,
        initialBackgroundAudio: Boolean,
        onReady: () -> Unit,
        onState: (PalNativeRoomState) -> Unit,
        onParticipant: (PalNativeRoomParticipant) -> Unit,
        onParticipantRemoved: (String) -> Unit,
        onAudio: (PalNativeRoomAudioFrame) -> Unit,
        onVideo: (PalNativeRoomVideoFrame) -> Unit,
        onFailure: (String) -> Unit,
        onClosed: () -> Unit,
        apiProvider: () -> PalNativeRoomApi = { PalNativeRoomRuntime.api },
    ): PalNativeRoomHandle {
        val prepared = runCatching {
            PalLiveRoomLauncher.prepareGrant(grant, title, mode, initialMicrophone, initialCamera)
        }.getOrElse {
            dispatch { onFailure("Сервер выдал некорректный медиадоступ") }
            return ClosedNativeRoomHandle
        }
        // Publishing rights from the prepared grant later mask every media switch of this session.
        val permissions = prepared.getJSONObject("permissions")
        // Taken before the old session is closed, so that session's close no longer matches the
        // generation and skips its onFailure and onClosed.
        val generation = launchGeneration.incrementAndGet()
        val session = NativeRoomSession(
            generation = generation,
            endpoint = prepared.getString("endpoint"),
            token = prepared.getString("token"),
            publishAudio = permissions.optBoolean("publishAudio"),
            publishVideo = permissions.optBoolean("publishVideo"),
            initialMicrophone = prepared.optBoolean("initialMicrophone"),
            initialCamera = prepared.optBoolean("initialCamera"),
            initialBackgroundAudio = initialBackgroundAudio,
            onReady = onReady,
            onState = onState,
            onParticipant = onParticipant,
            onParticipantRemoved = onParticipantRemoved,
            onAudio = onAudio,
            onVideo = onVideo,
            onFailure = onFailure,
            onClosed = onClosed,
            apiProvider = apiProvider,
        )
        // The previous session, if any, is closed before the new one queues its first native call.
        active.getAndSet(session)?.close()
        session.start()
        return session
    }

    /**
     * Closes the active session, returning null when none was active.
     */
    fun closeActive(): Unit? = active.getAndSet(null)?.close()

    fun isRuntimeAvailable(): Boolean =
        javaClass.classLoader.getResource(RESOURCE_PATH) != null

    /**
     * Extracts the bundle under the per-user local application data directory and returns the
     * bridge library file, or null when the resource is missing or installation throws.
     */
    internal fun locateLibrary(): File? = runCatching {
        val input = javaClass.classLoader.getResourceAsStream(RESOURCE_PATH) ?: return null
        // LOCALAPPDATA is used when set and non-blank; otherwise the path is built under the
        // user's home directory.
        val root = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(System.getProperty("user.home"), "AppData/Local")
        installNativeRoomBundle(input, root.resolve("DrabeNor/runtime/livekit/0.3.128"))
    }.getOrNull()

    /**
     * Runs the action inline when already on the Swing event thread, otherwise posts it there.
     */
    private fun dispatch(action: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) action()
        else SwingUtilities.invokeLater(action)
    }

    /**
     * One room connection bound to a launch generation. Every native call runs on its single
     * worker thread in submission order, which orders creation, connection, media calls and
     * destruction. Native events arrive on JNA callback threads and update the atomic state
     * fields. Once closed, the session rejects all further work.
     */
    private class NativeRoomSession(
        private val generation: Long,
        private val endpoint: String,
        token: String,
        private val publishAudio: Boolean,
        private val publishVideo: Boolean,
        private val initialMicrophone: Boolean,
        private val initialCamera: Boolean,
        private val initialBackgroundAudio: Boolean,
        private val onReady: () -> Unit,
        private val onState: (PalNativeRoomState) -> Unit,
        private val onParticipant: (PalNativeRoomParticipant) -> Unit,
        private val onParticipantRemoved: (String) -> Unit,
        private val onAudio: (PalNativeRoomAudioFrame) -> Unit,
        private val onVideo: (PalNativeRoomVideoFrame) -> Unit,
        private val onFailure: (String) -> Unit,
        private val onClosed: () -> Unit,
        private val apiProvider: () -> PalNativeRoomApi,
    ) : PalNativeRoomHandle {
        /**
         * Kept only until the connect call returns, then cleared, and cleared again on close.
         */
        private var token: String? = token
        private val closed = AtomicBoolean(false)
        /**
         * Set once the initial connect and media setup succeed; state events before that are
         * recorded but not sent to onState.
         */
        private val ready = AtomicBoolean(false)
        /**
         * Guards the final onFailure and onClosed notification so it is posted at most once.
         */
        private val callbackFinished = AtomicBoolean(false)
        /**
         * Holds only the first failure message, reported to onFailure just before onClosed.
         */
        private val failure = AtomicReference<String?>()
        private val connection = AtomicReference("connecting")
        /**
         * Local media flags as last confirmed; the push methods discard input while the matching
         * flag is false.
         */
        private val microphone = AtomicBoolean(false)
        private val camera = AtomicBoolean(false)
        private val backgroundAudio = AtomicBoolean(false)
        /**
         * lastVideoNanos and videoPending throttle pushVideo: a minimum interval between accepted
         * frames and at most one frame waiting or being sent.
         */
        private val lastVideoNanos = AtomicLong(0L)
        private val videoPending = AtomicBoolean(false)
        /**
         * One daemon thread with a bounded queue of 48 tasks; when the queue is full, execute
         * throws and enqueue returns false, so media is dropped instead of piling up.
         */
        private val worker = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(48),
            { task -> Thread(task, "DrabeNor-group-media").also { it.isDaemon = true } },
        )
        /**
         * Only the worker thread reads or writes api and handle.
         */
        private var api: PalNativeRoomApi? = null
        private var handle: Pointer? = null
        /**
         * Held in a field so the callback stays reachable while native code can still call it.
         */
        private val callback = PalNativeRoomCallback {
            _, type, identity, name, data, size, width, height, rotation, rate,
            channels, frames, flags, message ->
            if (!isCurrent()) return@PalNativeRoomCallback
            // Exceptions are swallowed here rather than propagating into the native caller;
            // strings arrive cut to 512 characters.
            runCatching {
                event(
                    type,
                    identity.orEmpty().take(512),
                    name.orEmpty().take(512),
                    data,
                    size,
                    width,
                    height,
                    rotation,
                    rate,
                    channels,
                    frames,
                    flags,
                    message.orEmpty().take(512),
                )
            }
        }

        /**
         * Registers how JNA sets up native callback threads, then queues the whole connect
         * sequence on the worker, so start returns before any native call. A failed step closes
         * the session with a message for onFailure.
         */
        fun start() {
            // Callback threads are daemons and stay attached to the JVM between calls.
            Native.setCallbackThreadInitializer(
                callback,
                CallbackThreadInitializer(true, false, "DrabeNor-group-event"),
            )
            enqueue {
                try {
                    val loadedApi = apiProvider()
                    api = loadedApi
                    // Closed while the library was loading: nothing has been created yet, so the
                    // sequence just stops.
                    if (closed.get()) return@enqueue
                    val created = loadedApi.pal_live_create(callback, null)
                        ?: error("native room unavailable")
                    handle = created
                    val grant = token ?: error("native room grant missing")
                    // The token is dropped in finally whether connect returns or throws.
                    val connected = try {
                        loadedApi.pal_live_connect(
                            created,
                            endpoint,
                            grant,
                            publishAudio.bit(),
                            publishVideo.bit(),
                        )
                    } finally {
                        token = null
                    }
                    // A close during connect ends the sequence here; the destroy task queued by
                    // close runs after this task on the same worker and releases the handle.
                    if (closed.get()) return@enqueue
                    if (connected != 1) {
                        fail("Не удалось подключиться к групповой комнате")
                        return@enqueue
                    }
                    // Requested devices are masked by the grant's publish rights, so a camera
                    // request without publishVideo becomes 0.
                    val mediaReady = loadedApi.pal_live_set_media(
                        created,
                        (initialMicrophone && publishAudio).bit(),
                        (initialCamera && publishVideo).bit(),
                        (initialBackgroundAudio && publishAudio).bit(),
                    )
                    if (mediaReady != 1) {
                        fail("Не удалось включить устройства групповой комнаты")
                        return@enqueue
                    }
                    // Local flags take the same masked values sent to native code.
                    microphone.set(initialMicrophone && publishAudio)
                    camera.set(initialCamera && publishVideo)
                    backgroundAudio.set(initialBackgroundAudio && publishAudio)
                    connection.set("connected")
                    ready.set(true)
                    // onReady is posted before the first state, both through the Swing event
                    // thread in that order.
                    emitCurrent(onReady)
                    dispatchState()
                } catch (e: Throwable) {
                    fail("Не удалось запустить встроенную групповую комнату")
                }
            }
        }

        /**
         * Handles one native event by numeric type and ignores unknown types. Participant and
         * failure events go through the Swing event thread, while audio and video frames are
         * validated, copied out of native memory and passed to their listeners on the calling
         * callback thread.
         */
        private fun event(
            type: Int,
            id: String,
            name: String,
            data: Pointer?,
            size: Int,
            width: Int,
            height: Int,
            rotation: Int,
            rate: Int,
            channels: Int,
            frames: Int,
            flags: Int,
            message: String,
        ) {
            when (type) {
                // disconnected
                2 -> close()
                // participant joined or updated
                3 -> {
                    // Flag bits: 1 microphone, 2 camera, 4 the local participant; a blank name
                    // falls back to the identity.
                    if (id.isNotBlank()) emitCurrent {
                        onParticipant(
                            PalNativeRoomParticipant(
                                id = id,
                                displayName = name.ifBlank { id },
                                microphone = (flags and 1) != 0,
                                camera = (flags and 2) != 0,
                                local = (flags and 4) != 0,
                            ),
                        )
                    }
                }
                // participant removed
                4 -> {
                    if (id.isNotBlank()) emitCurrent { onParticipantRemoved(id) }
                }
                // remote PCM16 audio
                5 -> {
                    // Drops frames whose byte size differs from frames * channels * 2, so 480
                    // stereo frames must be exactly 1920 bytes, and any rate, channel or frame
                    // count outside the accepted ranges.
                    if (id.isBlank() || data == null ||
                        rate !in 8_000..192_000 || channels !in 1..8 || frames !in 1..9_600 ||
                        size !in 2..196_608 || size.toLong() != frames.toLong() * channels * 2
                    ) return
                    val samples = data.getByteArray(0, size)
                    // Rechecked after the copy because the session may have closed meanwhile.
                    if (isCurrent()) onAudio(
                        PalNativeRoomAudioFrame(
                            participantId = id,
                            participantName = name.ifBlank { id },
                            trackId = message.ifBlank { "audio" },
                            pcm16 = samples,
                            sampleRate = rate,
                            channels = channels,
                            frames = frames,
                        ),
                    )
                }
                // remote RGBA video
                6 -> {
                    // Accepts frames up to 1920x1080 with exactly 4 bytes per pixel, so 640x360
                    // needs 921600 bytes.
                    if (id.isBlank() || data == null ||
                        width !in 2..1_920 || height !in 2..1_080 ||
                        size.toLong() != width.toLong() * height * 4 || size > 16_777_216
                    ) return
                    val rgba = data.getByteArray(0, size)
                    val frame = rgbaToBufferedImage(rgba, width, height)
                    // If the session stopped being current during conversion, the image's
                    // resources are flushed and no listener is called.
                    if (isCurrent()) onVideo(
                        PalNativeRoomVideoFrame(
                            participantId = id,
                            participantName = name.ifBlank { id },
                            trackId = message.ifBlank { "video" },
                            image = frame,
                            rotation = rotation,
                        ),
                    ) else frame.flush()
                }
                // connection or local media state
                7 -> {
                    // A non-blank message carries a connection state and unknown values are
                    // ignored; a blank one carries local media flags: 1 microphone, 2 camera, 8
                    // background audio.
                    if (message.isNotBlank()) {
                        if (message in setOf("connecting", "connected", "reconnecting", "disconnected")) {
                            connection.set(message)
                        }
                    } else {
                        microphone.set((flags and 1) != 0)
                        camera.set((flags and 2) != 0)
                        backgroundAudio.set((flags and 8) != 0)
                    }
                    // Before the initial setup finishes, changes are stored but not announced.
                    if (ready.get()) dispatchState()
                }
                // error code
                8 -> {
                    val human = nativeRoomError(message)
                    // Only these two codes end the session; other codes are reported while the
                    // room stays open.
                    if (message in setOf("room_connection_failed", "invalid_connection_grant")) {
                        fail(human)
                    } else emitCurrent { onFailure(human) }
                }
            }
        }

        /**
         * Queues a media change and returns whether it was queued, not whether native code
         * accepted it; a rejection is reported through onFailure. Local flags change only through
         * type 7 state events.
         */
        override fun setMedia(
            microphone: Boolean,
            camera: Boolean,
            backgroundAudio: Boolean,
        ): Boolean {
            if (closed.get()) return false
            return enqueue {
                // Before the handle exists the request is dropped without notice.
                val handle = handle ?: return@enqueue
                val ok = api?.pal_live_set_media(
                    handle,
                    (microphone && publishAudio).bit(),
                    (camera && publishVideo).bit(),
                    (backgroundAudio && publishAudio).bit(),
                )
                if (ok != 1) emitCurrent { onFailure("Не удалось изменить состояние устройств звонка") }
            }
        }

        override fun pushMicrophone(
            samples: ByteBuffer,
            bitsPerSample: Int,
            sampleRate: Int,
            channels: Int,
            frames: Int,
        ): Boolean {
            // While the microphone is off or the session is closed, input is discarded and still
            // reported as accepted; false means an unsupported format or a full queue.
            if (!microphone.get() || closed.get()) return true
            val pcm = normalizeConferencePcm16(
                samples,
                bitsPerSample,
                sampleRate,
                channels,
                frames,
            ) ?: return false
            return pushPcm(pcm, background = false)
        }

        override fun pushBackground(
            pcm: ByteArray,
            bitsPerSample: Int,
            sampleRate: Int,
            channels: Int,
            frames: Int,
        ): Boolean {
            // Discarded but reported as accepted while background audio is off or the session is
            // closed.
            if (!backgroundAudio.get() || closed.get()) return true
            // The array is read as little-endian PCM16 from its start.
            val buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
            val samples = normalizeConferencePcm16(
                buffer,
                bitsPerSample,
                sampleRate,
                channels,
                frames,
            ) ?: return false
            return pushPcm(samples, background = true)
        }

        // Sends the samples as 48 kHz mono packets of at most 4800 samples.
        private fun pushPcm(samples: ShortArray, background: Boolean): Boolean = enqueue {
            val handle = handle ?: return@enqueue
            if (samples.isEmpty()) return@enqueue
            var offset = 0
            while (!closed.get()) {
                // Input of up to 4800 samples is sent as one packet without copying; longer input
                // is cut into 4800-sample slices.
                val frame = if (samples.size <= 4800) samples
                else samples.copyOfRange(
                    offset,
                    minOf(offset + 4800, samples.size),
                )
                if (background) api?.pal_live_push_background_pcm16(
                    handle,
                    frame,
                    OUTPUT_AUDIO_RATE,
                    1,
                    frame.size,
                )
                else api?.pal_live_push_microphone_pcm16(
                    handle,
                    frame,
                    OUTPUT_AUDIO_RATE,
                    1,
                    frame.size,
                )
                // Stops after the slice holding the last sample: 6000 samples give offsets 0 and
                // 4800, sending 4800 and then 1200 samples.
                if (offset == samples.lastIndex - samples.lastIndex % 4800) break
                offset += 4800
            }
        }

        /**
         * Sends at most one camera frame per 60 ms and only while no earlier frame is still queued
         * or being sent. Skipped frames return true, while a failed conversion or a full queue
         * returns false.
         */
        override fun pushVideo(frame: VideoFrame): Boolean {
            if (!camera.get() || closed.get()) return true
            val now = System.nanoTime()
            if (now - lastVideoNanos.get() < MINIMUM_VIDEO_INTERVAL_NANOS ||
                !videoPending.compareAndSet(false, true)
            ) return true
            // The interval starts before conversion, so a failed conversion still delays the next
            // frame.
            lastVideoNanos.set(now)
            // Conversion runs on the caller's thread, so the worker only receives packed copies
            // independent of the frame's buffers.
            val planes = runCatching { copyConferenceVideoI420(frame) }.getOrNull() ?: run {
                videoPending.set(false)
                return false
            }
            // Normalizes rotation into 0..359, so -90 becomes 270.
            val rotation = ((frame.rotation % 360) + 360) % 360
            // The native call takes the frame timestamp in microseconds.
            val timestamp = TimeUnit.NANOSECONDS.toMicros(frame.timestampNs)
            val queued = enqueue {
                try {
                    val handle = handle ?: return@enqueue
                    // Strides equal plane widths because the copied planes are tightly packed.
                    api?.pal_live_push_video_i420(
                        handle,
                        planes.y,
                        OUTPUT_VIDEO_WIDTH,
                        planes.u,
                        OUTPUT_VIDEO_WIDTH / 2,
                        planes.v,
                        OUTPUT_VIDEO_WIDTH / 2,
                        OUTPUT_VIDEO_WIDTH,
                        OUTPUT_VIDEO_HEIGHT,
                        timestamp,
                        rotation,
                    )
                } finally {
                    videoPending.set(false)
                }
            }
            // A rejected task never runs its finally, so the pending flag is cleared here.
            if (!queued) videoPending.set(false)
            return queued
        }

        /**
         * Submits work to the worker and returns false when the session is closed or the queue is
         * full. The task rechecks closed when it runs, and an exception from it closes the session
         * with a generic failure.
         */
        private fun enqueue(action: () -> Unit): Boolean {
            if (closed.get()) return false
            return try {
                worker.execute {
                    if (closed.get()) return@execute
                    runCatching(action).onFailure {
                        fail("Ошибка встроенной групповой комнаты")
                    }
                }
                true
            } catch (e: RejectedExecutionException) {
                false
            }
        }

        /**
         * Current means not closed, still the active session, and created by the latest launch.
         */
        private fun isCurrent(): Boolean = !closed.get() && active.get() === this &&
            launchGeneration.get() == generation

        /**
         * Currency is checked on the Swing thread when the action runs, not when it is posted.
         */
        private fun emitCurrent(action: () -> Unit) {
            dispatch { if (isCurrent()) action() }
        }

        /**
         * Snapshot taken on the calling thread; the listener gets these values even if the flags
         * change before it runs.
         */
        private fun dispatchState() {
            val state = PalNativeRoomState(
                connection = connection.get(),
                microphone = microphone.get(),
                camera = camera.get(),
                backgroundAudio = backgroundAudio.get(),
            )
            emitCurrent { onState(state) }
        }

        /**
         * Records the first failure message and closes; failures after close are ignored.
         */
        private fun fail(message: String) {
            if (closed.get()) return
            failure.compareAndSet(null, message)
            close()
        }

        /**
         * Idempotent shutdown: drops queued work, queues native destruction on the worker, stops
         * the worker and posts onFailure and onClosed once. It is reached from callers, from the
         * worker through fail, and from native callback threads on a disconnect event.
         */
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            // Clears the active slot only if it still holds this session, so a newer launch is
            // left in place.
            active.compareAndSet(this, null)
            ready.set(false)
            // Pending media and setup tasks are dropped so destruction isn't delayed behind them;
            // a task already running still finishes first.
            worker.queue.clear()
            // Destruction runs on the worker, after any task already in progress.
            worker.execute {
                token = null
                val value = handle
                handle = null
                try {
                    if (value != null) api?.pal_live_destroy(value)
                } finally {
                    // The callback thread initializer registration is removed whether or not
                    // destruction throws.
                    Native.setCallbackThreadInitializer(callback, null)
                }
            }
            // shutdown lets the destroy task finish but refuses new work, so later enqueue calls
            // return false.
            worker.shutdown()
            if (callbackFinished.compareAndSet(false, true)) dispatch {
                // Skipped after a newer launch, so replacing a session doesn't report the old one
                // as closed.
                if (launchGeneration.get() == generation) {
                    failure.get()?.let(onFailure)
                    onClosed()
                }
            }
        }
    }

    /**
     * Handle returned when the grant can't be prepared: every operation reports failure and close
     * does nothing.
     */
    private object ClosedNativeRoomHandle : PalNativeRoomHandle {
        override fun setMedia(
            microphone: Boolean,
            camera: Boolean,
            backgroundAudio: Boolean,
        ): Boolean = false

        override fun pushMicrophone(
            samples: ByteBuffer,
            bitsPerSample: Int,
            sampleRate: Int,
            channels: Int,
            frames: Int,
        ): Boolean = false

        override fun pushBackground(
            pcm: ByteArray,
            bitsPerSample: Int,
            sampleRate: Int,
            channels: Int,
            frames: Int,
        ): Boolean = false

        override fun pushVideo(frame: VideoFrame): Boolean = false

        override fun close() = Unit
    }

    /**
     * Maps native error codes to user messages; any unrecognized code gets the generic room error.
     */
    private fun nativeRoomError(code: String): String = when (code) {
        "room_connection_failed" -> "Не удалось подключиться к групповой комнате"
        "media_state_failed" -> "Не удалось изменить состояние устройств звонка"
        "track_subscription_failed" -> "Не удалось принять медиапоток одного из участников"
        "remote_audio_stream_failed" ->
            "Не удалось принять звук одного из участников"
        "remote_video_stream_failed" ->
            "Не удалось принять видео одного из участников"
        else -> "Ошибка встроенной групповой комнаты"
    }
}
