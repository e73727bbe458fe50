/*
 * Shows a Swing playback panel for one bound media file and runs it through one of three backends:
 * software decoding for video, a decoded Ogg Opus buffer in a javax.sound Clip, or a JavaFX
 * MediaPlayer in a JFXPanel for other audio. Each start creates a PlaybackLease kept in `lease`.
 * Results from worker, decoder and FX threads come back to the Swing thread through postActive,
 * which drops them once the panel is disposed or a newer lease has replaced theirs. The control
 * methods check softwareVideo, then opusClip, then player, and act on the first one present. A
 * Swing Timer polls the position into the slider and clock, and bind must be called before
 * anything can play.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.File

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.util.Duration

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer

import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * With `video` set, the panel shows a poster surface and uses software decoding. `storyMode` hides
 * the control bar and window shortcuts, polls every 32 ms instead of 250 ms, leaves the slider at
 * the end on completion and enables setStoryPaused. `onProgress` receives the position and the
 * duration in milliseconds.
 */
class FxPlaybackPanel(
    private val video: Boolean,
    poster: BufferedImage?,
    private val storyMode: Boolean = false,
    private val onProgress: (Double, Double) -> Unit = { _, _ -> },
    private val onCompleted: () -> Unit = {},
    private val onFailure: () -> Unit = {},
    private val onVideoSize: (Int, Int) -> Unit = { _, _ -> },
    private val onPlayingChanged: (Boolean) -> Unit = {},
    muted: Boolean = false,
) : JPanel(BorderLayout()) {
    private val mediaHost = JPanel(BorderLayout()).apply { isOpaque = false }
    // Stays disabled until a file is bound, and again while a start is in progress.
    internal val toggle = flatButton(icon = LineIcon(Glyph.PLAY, Color.WHITE, 20)) { togglePlayback() }
    // The value is parts per thousand of the duration, so with a 30000 ms file a value of 250
    // means 7500 ms.
    internal val progress = JSlider(0, 1000, 0)
    private val clock = label("0:00 / 0:00", 13, Color(0xC7D0DF))
    private val volume = JSlider(0, 100, if (muted) 0 else 80)
    // Toggles between silence and the last non-zero level. coerceAtLeast(1) makes sure unmuting
    // never leaves the level at 0; the lambda reads lastVolume only on click, after
    // initialisation.
    private val mute = flatButton(icon = LineIcon(Glyph.VOLUME, Color.WHITE, 18)) {
        volume.value = if (volume.value == 0) lastVolume.coerceAtLeast(1) else 0
    }

    // Only changeVolume updates this, and only with levels above 0, so it keeps the level to
    // restore on unmute.
    private var lastVolume = 80
    // Volatile because the FX thread reads it while setting up and readying the player. Its range
    // is 0.0 to 1.0.
    @Volatile private var requestedVolume = 0.8

    // Written on the FX thread during setup and read on the Swing thread, hence volatile.
    @Volatile private var player: MediaPlayer? = null
    @Volatile private var softwareVideo: SoftwareVideoPlayback? = null
    internal var opusClip: Clip? = null
    internal var opusDecodeWorker: SwingWorker<DecodedOpusAudio, Unit>? = null
    private var mediaFile: File? = null
    private var fxPanel: JFXPanel? = null
    internal var lease: PlaybackLease? = null
    // Once set, it is never cleared, and the public entry points return early.
    internal var disposed = false
    // True from startPlayer until a backend reports ready or fails; togglePlayback ignores clicks
    // meanwhile.
    internal var starting = false
    private var playing = false
    internal var durationMillis = 0.0
    // Set while code moves the slider itself, so that seekChanged does not treat that move as a
    // user seek.
    private var updatingProgress = false
    // Bumped on every seek. A JavaFX position read that started under an older revision is
    // discarded, so the slider does not jump back after a seek.
    private var seekRevision = 0L
    // Read on the FX thread in the ready handler, so a story pause requested before playback is
    // ready still holds.
    @Volatile internal var externallyPaused = false
    private val timer = Timer(if (storyMode) 32 else 250) { updateProgress() }
    private var latestPoster: BufferedImage? = null
    private var softwareSurface: FitImagePanel? = null
    // Once a decoded frame has been shown, setPoster stops overwriting the video surface.
    private var hasVideoFrame = false

    init {
        isOpaque = false
        // Video shows the poster, while audio shows a centred music icon between two glues.
        if (video) {
            mediaHost.add(FitImagePanel(poster), BorderLayout.CENTER)
            add(mediaHost, BorderLayout.CENTER)
        } else {
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(Box.createVerticalGlue())
                add(JLabel(LineIcon(Glyph.MUSIC, Color(0xB7C9E7), 92)).apply { alignmentX = Component.CENTER_ALIGNMENT })
                add(Box.createVerticalGlue())
            }, BorderLayout.CENTER)
        }
        toggle.preferredSize = Dimension(42, 36)
        toggle.toolTipText = "Воспроизвести / пауза · Пробел"
        toggle.accessibleContext.accessibleName = "Воспроизвести"
        progress.isOpaque = false
        progress.isEnabled = false
        progress.accessibleContext.accessibleName = "Позиция воспроизведения"
        progress.toolTipText = "Перемотка · стрелки влево и вправо"
        progress.addChangeListener { seekChanged() }
        volume.isOpaque = false
        volume.preferredSize = Dimension(110, 28)
        volume.accessibleContext.accessibleName = "Громкость"
        volume.addChangeListener { changeVolume() }
        mute.preferredSize = Dimension(36, 30)
        mute.accessibleContext.accessibleName = "Выключить звук"
        if (!storyMode) {
            add(JPanel(BorderLayout(0, 3)).apply {
                isOpaque = false
                border = BorderFactory.createEmptyBorder(8, 8, 4, 8)
                add(JPanel(BorderLayout(10, 0)).apply { isOpaque = false; add(toggle, BorderLayout.WEST); add(progress, BorderLayout.CENTER); add(clock, BorderLayout.EAST) }, BorderLayout.CENTER)
                add(JPanel(BorderLayout()).apply {
                    isOpaque = false
                    add(label("Пробел — пауза · ← → — 5 секунд", 12, Color(0xC7D0DF)), BorderLayout.CENTER)
                    add(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply { isOpaque = false; add(mute); add(volume) }, BorderLayout.EAST)
                }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        }
        // Window-wide shortcuts exist only outside story mode. The slider's focused arrow bindings
        // below apply in both modes.
        if (!storyMode) registerKeyboardAction({ togglePlayback() }, KeyStroke.getKeyStroke("SPACE"), WHEN_IN_FOCUSED_WINDOW)
        if (!storyMode) registerKeyboardAction({ seekBy(-5_000.0) }, KeyStroke.getKeyStroke("LEFT"), WHEN_IN_FOCUSED_WINDOW)
        if (!storyMode) registerKeyboardAction({ seekBy(5_000.0) }, KeyStroke.getKeyStroke("RIGHT"), WHEN_IN_FOCUSED_WINDOW)
        progress.registerKeyboardAction({ seekBy(-5_000.0) }, KeyStroke.getKeyStroke("LEFT"), JComponent.WHEN_FOCUSED)
        progress.registerKeyboardAction({ seekBy(5_000.0) }, KeyStroke.getKeyStroke("RIGHT"), JComponent.WHEN_FOCUSED)
        // Space on a focused control toggles playback instead of triggering the control itself.
        for (control in listOf(toggle, mute, progress, volume)) {
            control.registerKeyboardAction(
                { togglePlayback() },
                KeyStroke.getKeyStroke("pressed SPACE"),
                JComponent.WHEN_FOCUSED,
            )
            // Binding the release to a no-op as well stops the focused control's own release
            // action from firing, so Space only toggles playback.
            control.registerKeyboardAction({}, KeyStroke.getKeyStroke("released SPACE"), JComponent.WHEN_FOCUSED)
        }
        toggle.isEnabled = false
        // Runs once to sync the mute icon, the tooltips and requestedVolume with the starting
        // slider value.
        changeVolume()
        latestPoster = poster
    }

    // Rebinding the same file does nothing. A different file releases the current backend first,
    // and the toggle is enabled only if the file exists on disk.
    fun bind(file: File, autoplay: Boolean = false) {
        if (disposed || file == mediaFile) return
        releasePlayback()
        mediaFile = file
        durationMillis = 0.0
        displayProgress(0.0)
        toggle.isEnabled = file.isFile
        if (autoplay && toggle.isEnabled) startPlayer(file)
    }

    // Ignored for audio or a null image. The software surface takes the poster only until a real
    // frame arrives, and the host's content is replaced only while no backend surface is
    // installed.
    fun setPoster(image: BufferedImage?) {
        if (disposed || !video || image == null) return
        latestPoster = image
        if (!hasVideoFrame) softwareSurface?.updateImage(image)
        if (fxPanel != null || softwareVideo != null) return
        mediaHost.removeAll()
        mediaHost.add(FitImagePanel(image), BorderLayout.CENTER)
        mediaHost.revalidate()
        mediaHost.repaint()
    }

    /** Focuses the play button, or the volume slider while playback is unavailable. */
    fun focusPlayback() {
        if (!disposed) (if (toggle.isEnabled) toggle else volume).requestFocusInWindow()
    }

    // Moves the action to the Swing thread and drops it if the panel was disposed or `lease` now
    // holds a different attempt.
    private fun postActive(attempt: PlaybackLease, action: () -> Unit) {
        SwingUtilities.invokeLater {
            if (!disposed && lease === attempt) attempt.runIfActive(action)
        }
    }

    // The guard stops a second start while one is pending or a backend exists. The previous lease
    // is closed before the new one is stored.
    private fun startPlayer(file: File) {
        if (disposed || starting || player != null || opusClip != null || softwareVideo != null) return
        val attempt = PlaybackLease().also { lease?.close(); lease = it }
        starting = true
        toggle.isEnabled = false
        clock.text = "Подготовка…"
        if (video) {
            startSoftwareVideo(file, attempt)
            return
        }
        if (!video && isOggOpusFile(file)) {
            startOpusPlayer(file, attempt)
            return
        }
        // If the JFXPanel cannot be created, the attempt fails at once and JavaFX is never
        // touched.
        val part = runCatching { createPalFxPanel() }.getOrElse { failPlayback(attempt); return }
        fxPanel = part
        runCatching {
            Platform.runLater {
                attempt.runIfActive {
                    var created: MediaPlayer? = null
                    runCatching {
                        val media = Media(file.toURI().toString())
                        val mediaPlayer = MediaPlayer(media)
                        created = mediaPlayer
                        val next = mediaPlayer
                        // The cleanup registered here disposes the player and clears the scene on
                        // the FX thread. When attach returns false, the player is not stored and
                        // no handlers are set.
                        if (!attempt.attach { Platform.runLater { next.dispose(); part.scene = null } }) return@runIfActive
                        player = next
                        next.volume = requestedVolume
                    media.setOnError { failFromFx(attempt) }
                    next.setOnError { failFromFx(attempt) }
                    next.setOnReady {
                        attempt.runIfActive {
                            // An unknown or indefinite duration turns into a non-finite value and
                            // becomes 0, which keeps the slider disabled further down.
                            val duration = next.totalDuration.toMillis().takeIf { it.isFinite() } ?: 0.0
                            next.volume = requestedVolume
                            if (!externallyPaused) next.play()
                            postActive(attempt) {
                                durationMillis = duration
                                starting = false
                                toggle.isEnabled = true
                                progress.isEnabled = duration > 0
                                setPlaying(!externallyPaused)
                            }
                        }
                        }
                    // Pausing and rewinding here means the next play starts from the beginning
                    // instead of at the end.
                    next.setOnEndOfMedia {
                        attempt.runIfActive {
                            next.pause()
                            next.seek(Duration.ZERO)
                            postActive(attempt) { completePlayback() }
                        }
                    }
                    }.onFailure {
                        // A player already stored in `player` is left to the lease cleanup, and
                        // only a created but unstored one is disposed here.
                        if (created?.takeIf { player !== it } != null) created?.dispose()
                        failFromFx(attempt)
                    }
                }
            }
        }.onFailure { failPlayback(attempt) }
    }

    // Every callback returns to the Swing thread through postActive. lastWidth and lastHeight are
    // locals, so onVideoSize fires only when the dimensions change: a first 1280x720 frame fires
    // it, and later frames of the same size do not.
    private fun startSoftwareVideo(file: File, attempt: PlaybackLease) {
        hasVideoFrame = false
        val surface = FitImagePanel(latestPoster)
        softwareSurface = surface
        var lastWidth = 0
        var lastHeight = 0
        val playback = SoftwareVideoPlayback(
            file = file,
            ready = { duration -> postActive(attempt) {
                // If the playback was released before this ready callback ran, nothing happens.
                val current = softwareVideo ?: return@postActive
                durationMillis = duration; starting = false; toggle.isEnabled = true; progress.isEnabled = duration > 0
                current.volume = requestedVolume; if (!externallyPaused) current.play(); setPlaying(!externallyPaused)
            } },
            frame = { image -> postActive(attempt) {
                hasVideoFrame = true
                if (image.width != lastWidth || image.height != lastHeight) {
                    lastWidth = image.width; lastHeight = image.height; onVideoSize(lastWidth, lastHeight)
                }
                surface.updateImage(image)
            } },
            ended = { postActive(attempt) { completePlayback() } },
            failed = { postActive(attempt) { failPlayback(attempt) } },
        )
        playback.volume = requestedVolume
        // When attach returns false, the surface is never installed and decoding never starts.
        if (!attempt.attach { playback.close() }) return
        softwareVideo = playback
        mediaHost.removeAll(); mediaHost.add(surface, BorderLayout.CENTER); mediaHost.revalidate(); mediaHost.repaint()
        playback.start()
    }

    // Decoding runs off the Swing thread, and done() runs on it. Results are dropped when this
    // worker or its lease has been replaced.
    private fun startOpusPlayer(file: File, attempt: PlaybackLease) {
        val worker = object : SwingWorker<DecodedOpusAudio, Unit>() {
            override fun doInBackground(): DecodedOpusAudio = decodeOggOpus(file)

            override fun done() {
                if (disposed || opusDecodeWorker !== this || lease !== attempt) return
                opusDecodeWorker = null
                attempt.runIfActive {
                    var opened: Clip? = null
                    runCatching {
                        val decoded = get()
                        val clip = AudioSystem.getClip()
                        opened = clip
                        // The whole file is opened as one buffer of signed 16-bit little-endian
                        // PCM, using the decoded sample rate and channel count.
                        clip.open(AudioFormat(decoded.sampleRate.toFloat(), 16, decoded.channels, true, false), decoded.pcm16LittleEndian, 0, decoded.pcm16LittleEndian.size)
                        if (!attempt.attach { clip.stop(); clip.close() }) return@runIfActive
                        opusClip = clip
                        durationMillis = decoded.durationMillis
                        // Calling changeVolume here applies the master gain now that a clip exists
                        // to receive it.
                        changeVolume(); if (!externallyPaused) clip.start(); starting = false; toggle.isEnabled = true; this@FxPlaybackPanel.progress.isEnabled = durationMillis > 0
                        setPlaying(!externallyPaused)
                    }.onFailure { opened?.close(); failPlayback(attempt) }
                }
            }
        }
        opusDecodeWorker = worker
        worker.execute()
    }

    // Called on the FX thread. It closes the attempt there at once, then reports the failure on
    // the Swing thread.
    private fun failFromFx(attempt: PlaybackLease) {
        attempt.close()
        SwingUtilities.invokeLater { failPlayback(attempt) }
    }

    // Reports from stale attempts are ignored. The toggle stays enabled while the file exists, so
    // a click calls startPlayer again because every backend field has been cleared.
    internal fun failPlayback(attempt: PlaybackLease) {
        if (disposed || lease !== attempt) return
        releasePlayback()
        toggle.isEnabled = mediaFile?.isFile == true
        toggle.toolTipText = "Повторить воспроизведение или открыть файл системным приложением"
        clock.text = if (video) "Видео недоступно" else "Аудио недоступно"
        onFailure()
    }

    private fun completePlayback() {
        setPlaying(false)
        // Story mode leaves the slider at the end, while normal mode resets it to 0:00.
        displayProgress(if (storyMode) durationMillis else 0.0)
        onCompleted()
    }

    fun setStoryPaused(value: Boolean) {
        if (!storyMode || disposed) return
        // The flag is recorded even while a start is pending, so that the ready handlers honour
        // it.
        externallyPaused = value
        if (starting) return
        softwareVideo?.let {
            if (value) it.pause() else it.play(); setPlaying(!value); return
        }
        opusClip?.let {
            if (value) it.stop() else it.start(); setPlaying(!value); return
        }
        val current = player ?: return
        val attempt = lease ?: return
        setPlaying(!value)
        Platform.runLater { attempt.runIfActive { if (externallyPaused) current.pause() else current.play() } }
    }

    // The timer runs only while playing. onPlayingChanged fires only on a real change, while the
    // icon is refreshed on every call.
    internal fun setPlaying(value: Boolean) {
        val changed = playing != value
        playing = value
        toggle.icon = LineIcon(if (value) Glyph.PAUSE else Glyph.PLAY, Color.WHITE, 20)
        toggle.accessibleContext.accessibleName = if (value) "Пауза" else "Воспроизвести"
        if (value) timer.start() else timer.stop()
        if (changed) onPlayingChanged(value)
    }

    internal fun mediaViewportBounds(): Rectangle = mediaHost.bounds

    internal fun togglePlayback() {
        if (disposed || starting) return
        val file = mediaFile ?: return
        val attempt = lease
        softwareVideo?.let {
            // The UI follows the backend's own isPlaying state rather than assuming the call
            // worked.
            if (playing) it.pause() else it.play(); setPlaying(it.isPlaying); return
        }
        opusClip?.let {
            // A clip that has run to its end is rewound before it restarts.
            if (playing) it.stop() else { if (it.microsecondPosition >= it.microsecondLength) it.microsecondPosition = 0; it.start() }
            setPlaying(!playing)
            return
        }
        val current = player
        if (current != null && attempt != null) {
            val resume = !playing
            setPlaying(resume)
            // The button flips at once, and the JavaFX call is queued on the FX thread.
            Platform.runLater { attempt.runIfActive { if (resume) current.play() else current.pause() } }
            return
        }
        // Reached when no backend exists, for example on the first click or after a failure.
        startPlayer(file)
    }

    private fun updateProgress() {
        val attempt = lease ?: return
        // Skips updates while the user is dragging, so the thumb is not pulled away from them.
        if (progress.valueIsAdjusting) return
        softwareVideo?.let { displayProgress(it.positionMillis); return }
        opusClip?.let { clip ->
            val position = clip.microsecondPosition / 1_000.0
            // A clip that has stopped by itself while marked playing, within 25 ms of its end,
            // counts as finished. With a 10000 ms duration, a stopped clip at 9980 ms completes.
            if (playing && !clip.isRunning && durationMillis > 0 && position >= durationMillis - 25) {
                clip.microsecondPosition = 0
                completePlayback()
            } else displayProgress(position)
            return
        }
        val current = player ?: return
        val revision = seekRevision
        // currentTime is read on the FX thread, and the value is posted back to the Swing thread
        // for display.
        Platform.runLater {
            attempt.runIfActive {
                val position = current.currentTime.toMillis().takeIf { it.isFinite() } ?: 0.0
                postActive(attempt) { if (revision == seekRevision && !progress.valueIsAdjusting) displayProgress(position) }
            }
        }
    }

    private fun displayProgress(position: Double) {
        updatingProgress = true
        // A position of 45000 ms in a 180000 ms file gives 250. A duration of 0 keeps the slider
        // at 0.
        progress.value = if (durationMillis > 0) (position / durationMillis * 1000).roundToInt().coerceIn(0, 1000) else 0
        updatingProgress = false
        clock.text = "${formatDuration(position)} / ${formatDuration(durationMillis)}"
        onProgress(position, durationMillis)
    }

    private fun seekChanged() {
        if (updatingProgress || durationMillis <= 0) return
        // While the thumb is dragged, only the clock follows it; the seek happens once the thumb
        // is released.
        val position = durationMillis * progress.value / 1000.0
        clock.text = "${formatDuration(position)} / ${formatDuration(durationMillis)}"
        if (!progress.valueIsAdjusting) seekTo(position)
    }

    private fun seekBy(delta: Double) {
        if (disposed || durationMillis <= 0) return
        // The start point comes from the slider, so it has a resolution of one thousandth of the
        // duration before the clamp.
        val position = durationMillis * progress.value / 1000.0
        seekTo((position + delta).coerceIn(0.0, durationMillis))
    }

    private fun seekTo(position: Double) {
        if (disposed || durationMillis <= 0) return
        seekRevision += 1
        val requested = position.coerceIn(0.0, durationMillis)
        displayProgress(requested)
        softwareVideo?.let { it.seek(requested); return }
        // Milliseconds are converted to microseconds and clamped to the clip length.
        opusClip?.let { it.microsecondPosition = (requested * 1_000.0).toLong().coerceIn(0, it.microsecondLength); return }
        val current = player ?: return
        val attempt = lease ?: return
        Platform.runLater { attempt.runIfActive { current.seek(Duration.millis(requested)) } }
    }

    internal fun changeVolume() {
        val level = volume.value
        requestedVolume = level / 100.0
        if (level > 0) lastVolume = level
        volume.toolTipText = "Громкость: $level%"
        mute.icon = LineIcon(if (level == 0) Glyph.VOLUME_OFF else Glyph.VOLUME, Color.WHITE, 18)
        mute.toolTipText = if (level == 0) "Включить звук" else "Выключить звук"
        mute.accessibleContext.accessibleName = mute.toolTipText
        softwareVideo?.volume = requestedVolume
        opusClip?.let { clip ->
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                val gain = clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                // The level maps to decibels as 20·log10(level/100), so 50 gives about -6.02 dB
                // and 100 gives 0 dB. A level of 0 uses the control's minimum gain.
                gain.value = if (level == 0) gain.minimum
                else (20f * log10(level / 100f)).coerceIn(gain.minimum, gain.maximum)
            }
        }
        val current = player ?: return
        val attempt = lease ?: return
        Platform.runLater { attempt.runIfActive { current.volume = level / 100.0 } }
    }

    private fun releasePlayback() {
        timer.stop()
        // `lease` is cleared before it is closed, so any queued postActive call for it sees a
        // mismatch and is dropped.
        val previous = lease; lease = null; previous?.close()
        opusDecodeWorker?.cancel(true); opusDecodeWorker = null
        opusClip = null; player = null; fxPanel = null; softwareVideo = null; softwareSurface = null; hasVideoFrame = false; starting = false; setPlaying(false); progress.isEnabled = false
    }

    // This cannot be undone: bind, setPoster and startPlayer all return early afterwards.
    fun disposePlayer() {
        if (disposed) return
        disposed = true
        releasePlayback()
        mediaFile = null
        toggle.isEnabled = false
    }

    private fun formatDuration(milliseconds: Double): String {
        // 125400 ms shows as 2:05. Negative values show as 0:00, and minutes are not folded into
        // hours, so 3725000 ms shows as 62:05.
        val seconds = (milliseconds / 1_000).toLong().coerceAtLeast(0)
        return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }

}
