/*
 * Plays an MP4 file in software using two daemon workers that each open the file themselves, one
 * for video (H.264 through FrameGrab, or HEVC through HevcVideoFrames) and one for AAC audio
 * written to a SourceDataLine, both paced by one shared MediaPlaybackClock. Callers construct the
 * object, call start(), then drive it with play, pause and seek; both workers treat any change in
 * the clock snapshot's revision as a reposition and drop output decoded under an older revision.
 * Frames reach the Swing thread through a single-slot pendingFrame, and the ready, frame, ended
 * and failed callbacks all run through SwingUtilities.invokeLater. scaleVideoPcm applies volume to
 * 16-bit PCM, and softwareVideoImage turns a decoded picture into a downscaled, rotated RGB
 * BufferedImage.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import javax.swing.SwingUtilities
import java.awt.image.DataBufferInt
import kotlin.math.roundToInt
import org.jcodec.api.FrameGrab
import org.jcodec.api.specific.AVCMP4Adaptor
import org.jcodec.codecs.aac.AACDecoder
import org.jcodec.common.Codec
import org.jcodec.common.SeekableDemuxerTrack
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.api.PictureWithMetadata
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil

/**
 * The failed callback fires at most once, because it is posted only by the caller whose
 * closePlayback call wins the closed flag; ready receives the duration in milliseconds.
 */
internal class SoftwareVideoPlayback(
    private val file: File,
    private val ready: (Double) -> Unit,
    private val frame: (BufferedImage) -> Unit,
    private val ended: () -> Unit,
    private val failed: () -> Unit,
) : AutoCloseable {
    private val clock = MediaPlaybackClock()
    private val closed = AtomicBoolean()
    /**
     * Guards line and every start, stop, flush or write on it, so close cannot tear the line down
     * in the middle of one of these calls.
     */
    private val audioLock = Any()
    private var line: SourceDataLine? = null
    /**
     * Holds only the newest undelivered frame, tagged with the revision it was decoded under; a
     * newer frame replaces one the Swing thread has not taken yet.
     */
    private val pendingFrame = AtomicReference<Pair<Long, BufferedImage>?>(null)
    /**
     * True while a delivery task for pendingFrame is queued on the Swing thread, so at most one
     * such task is ever outstanding.
     */
    private val framePosted = AtomicBoolean()
    /**
     * Released when the audio line opens, when audio runs out, when there is no audio track
     * (through guarded's finally), or on close; the video worker waits on it before announcing
     * ready.
     */
    private val audioReady = CountDownLatch(1)
    /**
     * Each worker counts this down once as guarded finishes, which lets awaitClosed wait for both.
     */
    private val workersDone = CountDownLatch(2)

    @Volatile
    var volume = .8
    @Volatile
    var durationMillis = 0.0
        private set

    private val videoWorker = Thread({ guarded(::readVideo) }, "drabenor-video-decode").apply { isDaemon = true }
    private val audioWorker = Thread({ guarded(::readAudio) }, "drabenor-video-audio").apply { isDaemon = true }

    /**
     * Until the video worker sets durationMillis, this reports at most 0.
     */
    val positionMillis: Double get() = clock.snapshot().positionMillis.coerceAtMost(durationMillis)
    val isPlaying: Boolean get() = clock.snapshot().playing && !closed.get()
    val isClosed: Boolean get() = closed.get()

    fun start() { audioWorker.start(); videoWorker.start() }
    fun play() { if (closed.get()) return; clock.play(); synchronized(audioLock) { line?.start() } }
    fun pause() { clock.pause(); synchronized(audioLock) { line?.stop() } }
    fun seek(position: Double) {
        // Clamps to the range 0 to duration minus 1 ms, so with a duration of 10 000 a request for
        // 12 000 becomes 9 999; while the duration is still 0, every seek goes to 0.
        clock.seek(position.coerceIn(0.0, (durationMillis - 1).coerceAtLeast(0.0)))
        pendingFrame.set(null)
        // Flushing discards samples buffered from the old position so they are not heard after the
        // seek.
        synchronized(audioLock) { line?.flush() }
    }

    /**
     * An interrupt from close restores the interrupt flag and ends the worker quietly; any other
     * exception or LinkageError closes playback and posts failed.
     */
    private fun guarded(action: () -> Unit) {
        try {
            if (!closed.get()) action()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            if (closePlayback()) SwingUtilities.invokeLater(failed::invoke)
        } catch (e: LinkageError) {
            // Missing or incompatible decoder classes end playback like any other failure.
            if (closePlayback()) SwingUtilities.invokeLater(failed::invoke)
        } finally {
            // Runs on every exit, including the early return when there is no audio track, so the
            // video worker is not left waiting out its timeout and awaitClosed can complete.
            audioReady.countDown(); workersDone.countDown()
        }
    }

    private fun readVideo() {
        NIOUtils.readableChannel(file).use { channel ->
            val demuxer = MP4Demuxer.createMP4Demuxer(channel)
            try {
                val track = requireNotNull(demuxer.videoTrack as? SeekableDemuxerTrack)
                // Tracks with the fourcc hvc1 or hev1 go to HevcVideoFrames; the demuxer opened
                // here is still closed by the finally.
                if ((track as? AbstractMP4DemuxerTrack)?.fourcc in setOf("hvc1", "hev1")) {
                    HevcVideoFrames(file).use { video ->
                        playVideoFrames(video.durationMillis, video::seek, video::next)
                    }
                    return
                }
                val meta = track.meta
                require(meta.codec == Codec.H264) { "Unsupported video codec" }
                val dims = requireNotNull(meta.videoCodecMeta).size
                // Each side must be 1 to 4096 and the area at most 8 388 608 pixels, so 4096×2048
                // just fits and 4096×4096 is rejected.
                require(dims.width in 1..4096 && dims.height in 1..4096 && dims.width.toLong() * dims.height <= 8_388_608L) {
                    "Video frame exceeds playback budget"
                }
                val duration = meta.totalDuration * 1_000
                require(duration.isFinite() && duration > 0)
                val grab = FrameGrab(track, AVCMP4Adaptor(meta))
                // The seek lambda converts milliseconds to seconds. A frame's end time is its
                // timestamp plus its duration, so 1.0 s plus 0.04 s gives 1040 ms, the clock
                // position at which the next frame is decoded.
                playVideoFrames(duration, { grab.seekToSecondPrecise(it / 1_000) }, {
                    val native = grab.nativeFrameWithMetadata ?: return@playVideoFrames null
                    SoftwareVideoFrame(softwareVideoImage(native), (native.timestamp + native.duration) * 1_000)
                })
            } finally { demuxer.close() }
        }
    }

    private fun playVideoFrames(duration: Double, seekFrame: (Double) -> Unit, nextFrame: () -> SoftwareVideoFrame?) {
        durationMillis = duration
        // Waits up to 5 s so the audio line can open before ready is posted; a timeout fails
        // playback.
        require(audioReady.await(5, TimeUnit.SECONDS)) { "Audio preparation timed out" }
        if (closed.get()) return
        SwingUtilities.invokeLater { if (!closed.get()) ready(duration) }
        // Starting at -1 makes the first snapshot normally differ, which triggers an initial seek
        // to the clock position.
        var revision = -1L
        while (!closed.get()) {
            val snapshot = clock.snapshot()
            if (revision != snapshot.revision) {
                revision = snapshot.revision
                seekFrame(snapshot.positionMillis)
            }
            if (closed.get()) return
            val video = nextFrame()
            if (video == null) {
                // At end of stream, waits for the playing clock to reach the duration, then
                // rewinds to 0 and posts ended; a seek during the wait returns false and the loop
                // repositions instead.
                if (awaitPosition(duration, revision)) {
                    pause(); seek(0.0)
                    SwingUtilities.invokeLater { if (!closed.get()) ended() }
                }
                continue
            }
            publishFrame(revision, video.image)
            // A false result means a seek or close happened, and the top of the loop then
            // repositions or exits.
            if (!awaitPosition(video.endMillis, revision)) continue
        }
    }

    /**
     * Polls every 10 ms. It returns true only once the clock is playing at or past position under
     * the same revision, and false on a revision change or close; while paused it keeps waiting.
     */
    private fun awaitPosition(position: Double, revision: Long): Boolean {
        while (!closed.get()) {
            val snapshot = clock.snapshot()
            if (snapshot.revision != revision) return false
            if (snapshot.playing && snapshot.positionMillis >= position) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun publishFrame(revision: Long, image: BufferedImage) {
        // Frames decoded before a seek are dropped here.
        if (closed.get() || clock.snapshot().revision != revision) return
        pendingFrame.set(revision to image)
        postFrame()
    }

    private fun postFrame() {
        if (!framePosted.compareAndSet(false, true)) return
        SwingUtilities.invokeLater {
            val pending = pendingFrame.getAndSet(null)
            // The revision is checked again on the Swing thread, because a seek may have happened
            // after the task was queued.
            if (!closed.get() && pending != null && pending.first == clock.snapshot().revision) frame(pending.second)
            framePosted.set(false)
            // A frame published while framePosted was still true found no task queued for it, so
            // delivery is scheduled again here.
            if (!closed.get() && pendingFrame.get() != null) postFrame()
        }
    }

    private fun readAudio() {
        NIOUtils.readableChannel(file).use { channel ->
            val demuxer = MP4Demuxer.createMP4Demuxer(channel)
            try {
                // Only the first audio track is used; a file with no audio tracks returns here.
                val track = demuxer.audioTracks.firstOrNull()?.let { requireNotNull(it as? SeekableDemuxerTrack) } ?: return
                val meta = track.meta
                require(meta.codec == Codec.AAC) { "Unsupported audio codec" }
                val config = requireNotNull(meta.codecPrivate)
                // The decoder gets a duplicate of codecPrivate so the config buffer's position is
                // never consumed; a new decoder after each reposition resets its state.
                var decoder = AACDecoder(config.duplicate())
                var appliedRevision = 0L
                var trackRevision = -1L
                var device: SourceDataLine? = null
                // sampleRate, channels and bigEndian are fixed by the first decoded packet.
                var sampleRate = 0
                var channels = 0
                var bigEndian = false
                val output = ByteBuffer.allocate(65_536)
                while (!closed.get()) {
                    val snapshot = clock.snapshot()
                    if (trackRevision != snapshot.revision) {
                        trackRevision = snapshot.revision
                        track.seek(snapshot.positionMillis / 1_000)
                        decoder = AACDecoder(config.duplicate())
                        synchronized(audioLock) { device?.flush() }
                    }
                    val packet = track.nextFrame()
                    if (packet == null) {
                        // At the end of the audio, releases the video worker in case no packet was
                        // ever decoded, then idles until the revision changes.
                        audioReady.countDown()
                        while (!closed.get() && clock.snapshot().revision == trackRevision) Thread.sleep(10)
                        continue
                    }
                    output.clear()
                    val decoded = decoder.decodeFrame(packet.data.duplicate(), output)
                    val format = decoded.format
                    // Only 16-bit signed PCM at 8-96 kHz with one or two channels is accepted.
                    require(format.sampleSizeInBits == 16 && format.isSigned &&
                            format.sampleRate in 8_000..96_000 && format.channels in 1..2)
                    if (device == null) {
                        sampleRate = format.sampleRate
                        channels = format.channels
                        bigEndian = format.isBigEndian
                        // Open the output line for the first decoded format, buffering about 100 ms.
                        val pcm = AudioFormat(sampleRate.toFloat(), 16, channels, true, false)
                        val opened = AudioSystem.getSourceDataLine(pcm)
                        // For example, 44 100 Hz stereo gives 44 100 × 2 × 2 / 10 = 17 640 bytes.
                        try { opened.open(pcm, sampleRate * channels * 2 / 10) }
                        catch (error: Exception) { opened.close(); throw error }
                        synchronized(audioLock) {
                            // Close may have run while the line was opening; in that case the line
                            // was never published where closePlayback could see it, so it is
                            // closed here.
                            if (closed.get()) { opened.close(); return }
                            line = opened
                            device = opened
                            // The line is started only if the clock is already playing; otherwise
                            // play() starts it later.
                            if (clock.snapshot().playing) opened.start()
                        }
                        audioReady.countDown()
                    }
                    // Later packets must match the first format, and a change fails playback.
                    require(sampleRate == format.sampleRate && channels == format.channels && bigEndian == format.isBigEndian)
                    val decodedBytes = decoded.data.duplicate()
                    // Decoded data must fit the scratch buffer and hold whole sample frames.
                    require(decodedBytes.remaining() <= 65_536 && decodedBytes.remaining() % (channels * 2) == 0)
                    val bytes = ByteArray(decodedBytes.remaining()).also(decodedBytes::get)
                    val startMillis = packet.ptsD * 1_000
                    // Skips samples that lie before the clock position. A packet at 2000 ms with
                    // the clock at 2010 ms, 48 kHz stereo, gives 480 frames × 4 = 1920 bytes,
                    // capped at the packet size.
                    var offset = ((clock.snapshot().positionMillis - startMillis).coerceAtLeast(0.0) / 1_000 *
                            sampleRate).toInt().let { (it.toLong() * channels * 2).coerceAtMost(bytes.size.toLong()).toInt() }
                    while (!closed.get() && offset < bytes.size && clock.snapshot().revision == trackRevision) {
                        // Re-read the shared media clock for every blocking stage: pause, seek, and close must
                        // never leave this worker waiting on an old position or partially copied PCM chunk.
                        val now = clock.snapshot()
                        val chunkMillis = startMillis + offset.toDouble() / (sampleRate * channels * 2) * 1_000
                        // Audio stays at most 40 ms ahead of the clock, sleeping 5 ms while paused
                        // or ahead, so the clock paces output.
                        if (!now.playing || chunkMillis > now.positionMillis + 40) { Thread.sleep(5); continue }
                        val written = synchronized(audioLock) {
                            if (closed.get() || clock.snapshot().revision != trackRevision || !clock.snapshot().playing) return@synchronized 0
                            val lineDevice = requireNotNull(device)
                            val frameBytes = channels * 2
                            // Rounds down to whole sample frames: with 4 bytes per frame, 1023
                            // available becomes 1020.
                            val available = minOf(lineDevice.available(), bytes.size - offset) / frameBytes * frameBytes
                            if (available <= 0) 0 else {
                                val chunk = bytes.copyOfRange(offset, offset + available)
                                scaleVideoPcm(chunk, volume, bigEndian)
                                // Writing no more than available() bytes keeps the write from
                                // blocking while audioLock is held.
                                lineDevice.write(chunk, 0, chunk.size)
                            }
                        }
                        offset += written
                        if (written == 0) Thread.sleep(5)
                    }
                }
            } finally { demuxer.close() }
        }
    }

    override fun close() { closePlayback() }
    private fun closePlayback(): Boolean {
        // Only the first caller gets past this and returns true, so cleanup and the failed post
        // happen once.
        if (!closed.compareAndSet(false, true)) return false
        clock.pause(); pendingFrame.set(null)
        synchronized(audioLock) { line?.run { stop(); flush(); close() }; line = null }
        // Interrupting wakes the workers from their sleeps and waits, and counting down audioReady
        // frees a video worker blocked on it.
        audioWorker.interrupt(); videoWorker.interrupt(); audioReady.countDown(); return true
    }
    internal fun awaitClosed(timeoutMillis: Long): Boolean = workersDone.await(timeoutMillis, TimeUnit.MILLISECONDS)
}

/**
 * Scales 16-bit samples in place, treating a volume of NaN or infinity as 0; the output is always
 * little-endian. For example, the bytes 0x00,0x40 (16384) at volume 0.5 become 8192, written as
 * 0x00,0x20.
 */
fun scaleVideoPcm(
    bytes: ByteArray,
    volume: Double,
    bigEndian: Boolean) {
        require(bytes.size % 2 == 0)
        val gain = if (volume.isFinite()) volume.coerceIn(0.0, 1.0) else 0.0;
        for (i in 0..bytes.size - 2 step 2) {
            val sample =
                ((bytes[i + if (bigEndian) 1 else 0].toInt() and 0xff) or
                    (bytes[i + if (bigEndian) 0 else 1].toInt() shl 8)).toShort().toInt()
                val scaled = (sample * gain).roundToInt().coerceIn(-32768, 32767)
            // The low byte goes first regardless of bigEndian, matching the little-endian line
            // format.
            bytes[i] = scaled.toByte()
            bytes[i + 1] = (scaled shr 8).toByte()
        }
    }

/**
 * Samples nearest-neighbour within the crop, fitting the long side to 1920 and the short side to
 * 1080 without upscaling, then applies the orientation.
 */
fun softwareVideoImage(frame: PictureWithMetadata): BufferedImage {
    val source = frame.getPicture()
    require(source.width in 1..4096 && source.height in 1..4096 && source.width.toLong() * source.height <= 8_388_608L)
    val rgb = if (source.getColor() == ColorSpace.RGB) {
        source
    } else {
        val converted = Picture.create(source.width, source.height, ColorSpace.RGB)
        // Any non-RGB picture is converted through a ColorUtil transform, and the source crop is
        // copied onto the result.
        requireNotNull(ColorUtil.getTransform(source.getColor(), ColorSpace.RGB)).transform(source, converted)
        converted.setCrop(source.crop)
        converted
    }
    val crop = rgb.getCrop()
    val sourceWidth = rgb.croppedWidth
    val sourceHeight = rgb.croppedHeight
    // A 3840×2160 crop gives min(1, 0.5, 0.5) = 0.5 and becomes 1920×1080, while 1280×720 keeps a
    // scale of 1.
    val scale = minOf(1.0, 1_920.0 / maxOf(sourceWidth, sourceHeight), 1_080.0 / minOf(sourceWidth, sourceHeight))
    val width = (sourceWidth * scale).roundToInt().coerceAtLeast(1)
    val height = (sourceHeight * scale).roundToInt().coerceAtLeast(1)
    val orientation = frame.orientation?.name ?: "D_0"
    val rotated = orientation == "D_90" || orientation == "D_270"
    // For 90 and 270 degrees the output width and height are swapped.
    val image = BufferedImage(if (rotated) height else width, if (rotated) width else height, BufferedImage.TYPE_INT_RGB)
    val target = (image.raster.dataBuffer as DataBufferInt).data
    val data = rgb.getPlaneData(0)
    for (y in 0 until height) for (x in 0 until width) {
        val sx = (crop?.x ?: 0) + x * sourceWidth / width
        val sy = (crop?.y ?: 0) + y * sourceHeight / height
        // Plane 0 holds 3 interleaved bytes per pixel, with the full picture width as the row
        // stride.
        val offset = (sy * rgb.width + sx) * 3
        val color =
            ((data[offset] + 128) shl 16) or ((data[offset + 1] + 128) shl 8) or (data[offset + 2] + 128)
        // With width 4 and height 2, pixel (0,0) goes to index 1 (top-right) for D_90 and to index
        // 6 (bottom-left) for D_270.
        val index = when (orientation) {
            "D_90" -> x * height + height - y - 1
            "D_180" -> (height - y - 1) * width + width - x - 1
            "D_270" -> (width - x - 1) * height + y
            else -> y * width + x
        }
        target[index] = color
    }
    return image
}
