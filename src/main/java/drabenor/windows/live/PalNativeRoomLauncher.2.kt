package drabenor.windows.live

import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Native
import com.sun.jna.Pointer
import dev.onvoid.webrtc.media.video.VideoFrame
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import org.json.JSONObject

/** Launches the native LiveKit group room and keeps track of the active session. */
object PalNativeRoomLauncher {
    private const val RESOURCE_PATH = "live-room-native/drabenor-livekit-bridge.zip"
    private val active = AtomicReference<NativeRoomSession?>()
    private val launchGeneration = AtomicLong()

    fun launch(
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
        // A malformed grant reports failure on the EDT and returns a handle that refuses every
        // call. onClosed is never called on this path.
        val prepared = runCatching {
            PalLiveRoomLauncher.prepareGrant(grant, title, mode, initialMicrophone, initialCamera)
        }.getOrElse {
            dispatch { onFailure("Сервер выдал некорректный медиадоступ") }
            return ClosedNativeRoomHandle
        }
        val permissions = prepared.getJSONObject("permissions")
        // Later launches bump this counter. A superseded session then emits no events and skips
        // onFailure and onClosed in close.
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
        // Installs the new session before closing the old one. The old session's close uses
        // compareAndSet(this, null), so it cannot clear the new entry. Its late callbacks also
        // fail isCurrent.
        active.getAndSet(session)?.close()
        session.start()
        return session
    }

    /**
     * Returns null when no session is active.
     */
    fun closeActive(): Unit? = active.getAndSet(null)?.close()

    /**
     * Only checks that the bundle resource exists, not that it loads.
     */
    fun isRuntimeAvailable(): Boolean =
        javaClass.classLoader.getResource(RESOURCE_PATH) != null

    /**
     * Returns null when the bundle is absent or installation throws. Without LOCALAPPDATA, it
     * falls back to AppData/Local under the user's home directory.
     */
    internal fun locateLibrary(): File? = runCatching {
        val input = javaClass.classLoader.getResourceAsStream(RESOURCE_PATH) ?: return null
        val root = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(System.getProperty("user.home"), "AppData/Local")
        installNativeRoomBundle(input, root.resolve("DrabeNor/runtime/livekit/0.3.128"))
    }.getOrNull()

    private fun dispatch(action: () -> Unit) {
        // Runs inline on the EDT; otherwise posts to the EDT.
        if (SwingUtilities.isEventDispatchThread()) action()
        else SwingUtilities.invokeLater(action)
    }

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
         * Nullable so the grant can be dropped after connecting or on close.
         */
        private var token: String? = token
        private val closed = AtomicBoolean(false)
        private val ready = AtomicBoolean(false)
        private val callbackFinished = AtomicBoolean(false)
        private val failure = AtomicReference<String?>()
        private val connection = AtomicReference("connecting")
        private val microphone = AtomicBoolean(false)
        private val camera = AtomicBoolean(false)
        private val backgroundAudio = AtomicBoolean(false)
        private val lastVideoNanos = AtomicLong(0L)
        private val videoPending = AtomicBoolean(false)
        /**
         * A single thread runs every native call in submission order. The queue holds 48 tasks;
         * when it is full, enqueue returns false instead of blocking.
         */
        private val worker = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(48),
            { task -> Thread(task, "DrabeNor-group-media").also { it.isDaemon = true } },
        )
        private var api: PalNativeRoomApi? = null
        private var handle: Pointer? = null
        /**
         * Runs on native threads. Events from a closed or superseded session are dropped, and
         * exceptions are swallowed so they never unwind into native code. Strings are capped at
         * 512 characters.
         */
        private val callback = PalNativeRoomCallback {
            _, type, identity, name, data, size, width, height, rotation, rate,
            channels, frames, flags, message ->
            if (!isCurrent()) return@PalNativeRoomCallback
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

        fun start() {
            // Callback threads are daemon and not detached after each call; close removes this
            // setting once the handle is destroyed.
            Native.setCallbackThreadInitializer(
                callback,
                CallbackThreadInitializer(true, false, "DrabeNor-group-event"),
            )
            enqueue {
                try {
                    val loadedApi = apiProvider()
                    api = loadedApi
                    // The session may be closed while the library loads. After this check, a
                    // created handle is stored so close's destroy task can release it.
                    if (closed.get()) return@enqueue
                    val created = loadedApi.pal_live_create(callback, null)
                        ?: error("native room unavailable")
                    handle = created
                    val grant = token ?: error("native room grant missing")
                    val connected = try {
                        loadedApi.pal_live_connect(
                            created,
                            endpoint,
                            grant,
                            publishAudio.bit(),
                            publishVideo.bit(),
                        )
                    } finally {
                        // The grant is discarded whether or not the connect call succeeds or
                        // throws.
                        token = null
                    }
                    if (closed.get()) return@enqueue
                    if (connected != 1) {
                        fail("Не удалось подключиться к групповой комнате")
                        return@enqueue
                    }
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
                    // Local flags are recorded only after native accepts the media state, and each
                    // is masked by the granted publish permission.
                    microphone.set(initialMicrophone && publishAudio)
                    camera.set(initialCamera && publishVideo)
                    backgroundAudio.set(initialBackgroundAudio && publishAudio)
                    connection.set("connected")
                    // ready is set before the first state dispatch, because type-7 events arriving
                    // earlier only update the flags.
                    ready.set(true)
                    emitCurrent(onReady)
                    dispatchState()
                } catch (e: Throwable) {
                    fail("Не удалось запустить встроенную групповую комнату")
                }
            }
        }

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
                    // Flags: bit 1 microphone, bit 2 camera, bit 4 local participant. Blank
                    // identities are ignored.
                    if (id.isNotBlank()) emitCurrent {
                        onParticipant(
                            PalNativeRoomParticipant(
                                identity = id,
                                name = name.ifBlank { id },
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
                    // size must equal frames * channels * 2 bytes. For example, 480 stereo frames
                    // need 1920 bytes; the largest accepted, 9600 frames * 8 channels, is 153600.
                    if (id.isBlank() || data == null ||
                        rate !in 8_000..192_000 || channels !in 1..8 || frames !in 1..9_600 ||
                        size !in 2..196_608 || size.toLong() != frames.toLong() * channels * 2
                    ) return
                    val samples = data.getByteArray(0, size)
                    // Audio and video are delivered on the native callback thread, not the EDT.
                    if (isCurrent()) onAudio(
                        PalNativeRoomAudioFrame(
                            identity = id,
                            name = name.ifBlank { id },
                            source = message.ifBlank { "audio" },
                            pcm16 = samples,
                            sampleRate = rate,
                            channels = channels,
                            frames = frames,
                        ),
                    )
                }
                // remote RGBA video
                6 -> {
                    // A 1920x1080 frame is 8,294,400 bytes, so dimension limits keep size below
                    // the 16,777,216 cap.
                    if (id.isBlank() || data == null ||
                        width !in 2..1_920 || height !in 2..1_080 ||
                        size.toLong() != width.toLong() * height * 4 || size > 16_777_216
                    ) return
                    val rgba = data.getByteArray(0, size)
                    val frame = rgbaToBufferedImage(rgba, width, height)
                    if (isCurrent()) onVideo(
                        PalNativeRoomVideoFrame(
                            identity = id,
                            name = name.ifBlank { id },
                            source = message.ifBlank { "video" },
                            image = frame,
                            rotation = rotation,
                        ),
                    ) else frame.flush()
                }
                // connection or local media state
                7 -> {
                    // An empty message means flags carry local media: bit 1 microphone, bit 2
                    // camera, bit 8 background audio. Unknown connection strings are ignored.
                    if (message.isNotBlank()) {
                        if (message in setOf("connecting", "connected", "reconnecting", "disconnected")) {
                            connection.set(message)
                        }
                    } else {
                        microphone.set((flags and 1) != 0)
                        camera.set((flags and 2) != 0)
                        backgroundAudio.set((flags and 8) != 0)
                    }
                    if (ready.get()) dispatchState()
                }
                // error code
                8 -> {
                    val human = nativeRoomError(message)
                    // Only these two codes end the session; other errors are reported and the room
                    // stays open.
                    if (message in setOf("room_connection_failed", "invalid_connection_grant")) {
                        fail(human)
                    } else emitCurrent { onFailure(human) }
                }
            }
        }

        override fun setMedia(
            microphone: Boolean,
            camera: Boolean,
            backgroundAudio: Boolean,
        ): Boolean {
            if (closed.get()) return false
            // Returns true once queued. A native refusal is reported later through onFailure, and
            // the local flags change only through type-7 events.
            return enqueue {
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
            // Samples dropped while the microphone is off or the session is closed count as
            // success. false means normalization rejected the input.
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
            if (!backgroundAudio.get() || closed.get()) return true
            // Background PCM is read as little-endian.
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
            // Without this, an empty array would still pass the break test (-1 - -1 % 4800 == 0)
            // and push an empty packet.
            if (samples.isEmpty()) return@enqueue
            var offset = 0
            while (!closed.get()) {
                val frame = if (samples.size <= 4800) samples
                else samples.copyOfRange(
                    offset,
                    minOf(offset + 4800, samples.size),
                )
                // The rate and channel count are fixed, so samples must already be 48 kHz mono.
                if (background) api?.pal_live_push_background_pcm16(
                    handle,
                    frame,
                    48000,
                    1,
                    frame.size,
                )
                else api?.pal_live_push_microphone_pcm16(
                    handle,
                    frame,
                    48000,
                    1,
                    frame.size,
                )
                // Stops after sending the chunk that starts at the last multiple of 4800. For
                // example, 10000 samples go out as offsets 0, 4800 and 9600 (4800, 4800 and 400
                // samples), because 9999 - 9999 % 4800 = 9600. Arrays of 4800 or fewer break after
                // one pass.
                if (offset == samples.lastIndex - samples.lastIndex % 4800) break
                offset += 4800
            }
        }

        override fun pushVideo(frame: VideoFrame): Boolean {
            if (!camera.get() || closed.get()) return true
            val now = System.nanoTime()
            // Limits capture to one frame per 60 ms (about 16 fps) and at most one frame in
            // flight. videoPending is cleared on every exit path below.
            if (now - lastVideoNanos.get() < 60_000_000L ||
                !videoPending.compareAndSet(false, true)
            ) return true
            lastVideoNanos.set(now)
            val planes = runCatching { copyConferenceVideoI420(frame) }.getOrNull() ?: run {
                videoPending.set(false)
                return false
            }
            // Normalizes to 0..359, so -90 becomes 270.
            val rotation = ((frame.rotation % 360) + 360) % 360
            val timestamp = TimeUnit.NANOSECONDS.toMicros(frame.timestampNs)
            val queued = enqueue {
                try {
                    val handle = handle ?: return@enqueue
                    // The planes must already be 640x360 I420 with strides 640, 320 and 320.
                    api?.pal_live_push_video_i420(
                        handle,
                        planes.y,
                        640,
                        planes.u,
                        320,
                        planes.v,
                        320,
                        640,
                        360,
                        timestamp,
                        rotation,
                    )
                } finally {
                    videoPending.set(false)
                }
            }
            if (!queued) videoPending.set(false)
            return queued
        }

        private fun enqueue(action: () -> Unit): Boolean {
            if (closed.get()) return false
            return try {
                worker.execute {
                    if (closed.get()) return@execute
                    // Any exception in a task closes the session with a generic failure.
                    runCatching(action).onFailure {
                        fail("Ошибка встроенной групповой комнаты")
                    }
                }
                true
            } catch (e: RejectedExecutionException) {
                false
            }
        }

        private fun isCurrent(): Boolean = !closed.get() && active.get() === this &&
            launchGeneration.get() == generation

        private fun emitCurrent(action: () -> Unit) {
            // Rechecked on the EDT, so events queued before a close or a newer launch are
            // discarded.
            dispatch { if (isCurrent()) action() }
        }

        private fun dispatchState() {
            val state = PalNativeRoomState(
                connection = connection.get(),
                microphone = microphone.get(),
                camera = camera.get(),
                backgroundAudio = backgroundAudio.get(),
            )
            emitCurrent { onState(state) }
        }

        private fun fail(message: String) {
            // The first failure message wins; later ones are ignored.
            if (closed.get()) return
            failure.compareAndSet(null, message)
            close()
        }

        override fun close() {
            // Makes close idempotent. It may run on the caller, the worker or a native callback
            // thread, and only the first call does the teardown.
            if (!closed.compareAndSet(false, true)) return
            active.compareAndSet(this, null)
            ready.set(false)
            // Drops pending pushes so that the destroy task runs right after any task already in
            // progress.
            worker.queue.clear()
            // Submitted with execute, not enqueue, because enqueue refuses once closed is set. The
            // task still runs after shutdown, since shutdown lets queued work finish.
            worker.execute {
                token = null
                val value = handle
                handle = null
                try {
                    if (value != null) api?.pal_live_destroy(value)
                } finally {
                    Native.setCallbackThreadInitializer(callback, null)
                }
            }
            worker.shutdown()
            // onClosed is called at most once, on the EDT, preceded by the first recorded failure
            // message if there is one.
            if (callbackFinished.compareAndSet(false, true)) dispatch {
                if (launchGeneration.get() == generation) {
                    failure.get()?.let(onFailure)
                    onClosed()
                }
            }
        }
    }

    /**
     * Every operation reports false and close does nothing.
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
     * Unknown codes map to the generic room error.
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
