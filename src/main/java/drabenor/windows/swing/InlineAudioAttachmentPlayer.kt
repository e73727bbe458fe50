/*
 * Shows a voice-message attachment as a chat bubble with play, stop, speed and transcription
 * controls, plus a waveform seek bar. The file is fetched through the controller. Ogg Opus files
 * are decoded in the background and played through a Java Sound Clip; other files are played
 * through a JavaFX MediaPlayer. A 200 ms Swing Timer runs only while playing and moves the seek
 * bar and clock. Async results check generation counters and drop themselves if the player was
 * disposed or a newer request was started. The owner must call disposePlayer to release the clip,
 * the JavaFX player and any running workers.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.util.Duration
import kotlin.math.roundToInt
import drabenor.windows.model.PalAttachment
import drabenor.windows.state.DesktopController
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

/**
 * onPlaybackStarting is called with this player whenever playback starts or resumes. messageTail
 * widens the inset on the tail's side, and messageFooter adds its height to both the collapsed and
 * the expanded height.
 */
class InlineAudioAttachmentPlayer(
    private val controller: DesktopController,
    private val attachment: PalAttachment,
    private val onPlaybackStarting: (InlineAudioAttachmentPlayer) -> Unit = {},
    messageTail: AudioMessageTail = AudioMessageTail.NONE,
    messageFooter: JComponent? = null
) : JPanel(BorderLayout(10, 0)) {
    private val playPause = AudioPlayButton { togglePlayback() }.apply {
        toolTipText = "Воспроизвести"
        accessibleContext.accessibleName = "Воспроизвести голосовое сообщение"
    }
    // Stays disabled until the first successful load: readyAndPlaying enables it and failPlayback
    // disables it again.
    private val stop = audioChipButton("Стоп", 54) { stopPlayback() }.apply {
        icon = LineIcon(Glyph.STOP, PalColors.BLUE, 10)
        iconTextGap = 3
        horizontalAlignment = JButton.CENTER
        toolTipText = "Остановить"
        accessibleContext.accessibleName = "Остановить воспроизведение"
        isEnabled = false
    }
    private val speed = audioChipButton("1×", 42) { cycleSpeed() }.apply {
        toolTipText = "Скорость воспроизведения"
    }
    private val transcribe = audioChipButton("Расшифровка", 94) { toggleTranscript() }.apply {
        toolTipText = "Расшифровать аудио локально"
    }
    // Enabled only once a positive duration is known. The fraction it reports is clamped to 0..1
    // in seekToFraction.
    private val progress = AudioWaveformSeekBar { fraction -> seekToFraction(fraction) }.apply {
        isEnabled = false
    }
    private val clock = label(initialClock(), 9, PalColors.MUTED)
    private val state = label("", 9, PalColors.MUTED)

    private val transcriptArea = rawWrapText("", 11, PalColors.INK, 2)
    // Hidden until a transcript is shown. Showing it is what switches the component to the
    // expanded height.
    private val transcriptPanel = JPanel(BorderLayout(0, 5)).apply {
        isOpaque = false
        isVisible = false
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Color(216, 230, 247)),
            BorderFactory.createEmptyBorder(6, 0, 0, 0)
        )
        val header = JPanel(BorderLayout(6, 0)).apply {
            isOpaque = false
            add(label("Расшифровка", 10, PalColors.DEEP_BLUE, true), BorderLayout.WEST)
            add(audioChipButton("Копировать", 78) {
                // Copies only non-blank text, so the empty initial area never overwrites the
                // clipboard.
                transcriptArea.text.takeIf(String::isNotBlank)?.let { text ->
                    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
                    state.text = "Скопировано"
                }
            }, BorderLayout.EAST)
        }
        add(header, BorderLayout.NORTH)
        add(JScrollPane(transcriptArea).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = null
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            preferredSize = Dimension(270, 45)
        }, BorderLayout.CENTER)
    }

    private val messageFooter = messageFooter
    private val bottomPanel = JPanel(BorderLayout(0, 4)).apply {
        isOpaque = false
        add(transcriptPanel, BorderLayout.CENTER)
        messageFooter?.let { add(it, BorderLayout.SOUTH) }
    }
    private val messageTail = messageTail
    // The footer counts as at least 20 px plus a 4 px gap. A 14 px footer adds 24, a 30 px footer
    // adds 34, and no footer adds 0. With the 24 px case, the collapsed height is 68 + 24 = 92.
    private val messageFooterExtraHeight = messageFooter?.preferredSize?.height
        ?.coerceAtLeast(20)?.plus(4) ?: 0
    private val collapsedHeight = BASE_COLLAPSED_HEIGHT + messageFooterExtraHeight
    private val expandedHeight = BASE_EXPANDED_HEIGHT + messageFooterExtraHeight

    // Started and stopped only by setPlaying, so polling happens only while the playing flag is
    // set.
    private val timer = Timer(200) { updateProgress() }

    // Written on the JavaFX thread inside Platform.runLater and read on the EDT, hence volatile.
    @Volatile
    private var fxPlayer: MediaPlayer? = null
    private var fxAnchor: JFXPanel? = null
    private var opusClip: Clip? = null
    private var opusSource: DecodedOpusAudio? = null
    private var opusWorker: SwingWorker<DecodedOpusAudio, Unit>? = null
    private var transcriptWorker: SwingWorker<String, Unit>? = null
    private var mediaFile: File? = null
    // Estimated from the attachment name: "Голосовое_42с" gives 42000.0 ms. It is replaced by the
    // measured or decoded duration once the media is ready. It stays 0.0 if the name does not
    // match, which keeps seeking disabled.
    private var durationMillis = durationFromVoiceName(attachment.name)?.let { it * 1000.0 } ?: 0.0
    private var playbackSpeed = 1.0
    private var playing = false
    private var loading = false
    private var disposed = false
    // Bumped on each load and on dispose. Callbacks capture the value at launch and give up if it
    // has changed since.
    private var generation = 0
    private var transcriptGeneration = 0
    // Cache key for LocalAudioTranscriber, so the same content is transcribed only once.
    private val transcriptKey = "${attachment.id}:${attachment.sha256}:${attachment.size}"

    init {
        isOpaque = false
        // The tail side gets TAIL_WIDTH extra inset, so the content stays inside the bubble body
        // drawn by audioMessageShape.
        val leftInset = 9 + if (messageTail == AudioMessageTail.INCOMING) TAIL_WIDTH else 0
        val rightInset = 9 + if (messageTail == AudioMessageTail.OUTGOING) TAIL_WIDTH else 0
        border = BorderFactory.createEmptyBorder(8, leftInset, 8, rightInset)
        preferredSize = Dimension(390, collapsedHeight)
        minimumSize = Dimension(300, collapsedHeight)
        maximumSize = Dimension(415, collapsedHeight)
        alignmentX = LEFT_ALIGNMENT
        // Needed because clock was initialised before durationMillis is declared, so its first
        // text was built with 0.0 instead of the estimate from the name.
        clock.text = initialClock()

        add(playPause, BorderLayout.WEST)

        val body = JPanel(BorderLayout(0, 0)).apply {
            isOpaque = false
            val waveformRow = JPanel(BorderLayout(6, 0)).apply {
                isOpaque = false
                add(progress, BorderLayout.CENTER)
                add(speed, BorderLayout.EAST)
            }
            add(waveformRow, BorderLayout.CENTER)
            add(JPanel(BorderLayout(5, 0)).apply {
                isOpaque = false
                add(clock, BorderLayout.WEST)
                add(state, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                    isOpaque = false
                    add(stop)
                    add(transcribe)
                }, BorderLayout.EAST)
            }, BorderLayout.SOUTH)
        }
        add(body, BorderLayout.CENTER)
        add(bottomPanel, BorderLayout.SOUTH)
    }

    // The bubble is painted on a copy of the Graphics, which is disposed so the antialias hint
    // does not leak. super is called last; because the panel is non-opaque, it does not paint a
    // background over the bubble.
    override fun paintComponent(graphics: Graphics) {
        val painter = graphics.create() as Graphics2D
        painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val sourceBubble = audioMessageShape(width, height, messageTail)
        painter.paint = GradientPaint(
            0f, 0f, Color(248, 251, 255),
            width.toFloat(), height.toFloat(), Color(237, 245, 255)
        )
        painter.fill(sourceBubble)
        painter.color = Color(201, 220, 243)
        painter.stroke = BasicStroke(1f)
        painter.draw(sourceBubble)
        painter.dispose()
        super.paintComponent(graphics)
    }

    // Tries three paths in order: an open Opus clip, an existing JavaFX player, and otherwise a
    // fresh load. Clicks are ignored while a load is in progress.
    private fun togglePlayback() {
        if (disposed || loading) return
        opusClip?.let { clip ->
            if (playing) {
                clip.stop()
                setPlaying(false)
            } else {
                // Rewinds a clip that has played to its end, so pressing play starts over instead
                // of doing nothing.
                if (clip.microsecondPosition >= clip.microsecondLength) clip.microsecondPosition = 0L
                onPlaybackStarting(this)
                clip.start()
                setPlaying(true)
            }
            return
        }

        val player = fxPlayer
        if (player != null) {
            onPlaybackStarting(this)
            // The new state is decided on the EDT and shown at once, while the actual play or
            // pause runs later on the JavaFX thread.
            val shouldPlay = !playing
            Platform.runLater {
                if (shouldPlay) player.play() else player.pause()
            }
            setPlaying(shouldPlay)
            return
        }

        loadAndPlay()
    }

    // Disables the play button until readyAndPlaying or failPlayback re-enables it. This prevents
    // parallel loads.
    private fun loadAndPlay() {
        loading = true
        state.text = "Загрузка…"
        playPause.isEnabled = false
        generation++
        val launch = generation
        // The callback may arrive on any thread, so its work is moved back to the EDT.
        controller.requestMediaFile(attachment) { file ->
            SwingUtilities.invokeLater {
                if (disposed || generation != launch) return@invokeLater
                if (file == null || !file.isFile) {
                    failPlayback("Файл недоступен")
                    return@invokeLater
                }
                mediaFile = file
                if (isOggOpusFile(file)) {
                    startOpus(file, launch)
                } else {
                    startFx(file, launch)
                }
            }
        }
    }

    private fun startFx(file: File, launch: Int) {
        // If this fails, playback fails before any JavaFX work is queued. On success the panel is
        // kept so disposePlayer can clear its scene.
        runCatching { createPalFxPanel() }
            .onFailure {
                failPlayback("Аудиоподсистема недоступна")
                return
            }
            .onSuccess { anchor -> fxAnchor = anchor }

        // The outer runCatching catches exceptions thrown by Platform.runLater itself. The inner
        // one catches Media and MediaPlayer construction errors on the JavaFX thread and reports
        // them on the EDT.
        runCatching {
            Platform.runLater {
                runCatching {
                    val media = Media(file.toURI().toString())
                    val player = MediaPlayer(media)
                    fxPlayer = player
                    media.setOnError {
                        failFx(player, media.error?.message)
                    }
                    player.setOnError {
                        failFx(player, player.error?.message)
                    }
                    player.setOnReady {
                        // Drops the event if this player was replaced or disposed, or if a newer
                        // load has started.
                        if (disposed || generation != launch || fxPlayer !== player) return@setOnReady
                        val measured = player.totalDuration.toMillis()
                        // Unknown or indefinite durations convert to NaN or infinity, so the
                        // estimate from the name is kept in those cases.
                        if (measured.isFinite()) durationMillis = measured
                        player.rate = playbackSpeed
                        player.play()
                        SwingUtilities.invokeLater { readyAndPlaying() }
                    }
                    player.setOnEndOfMedia {
                        if (fxPlayer !== player) return@setOnEndOfMedia
                        // stop() rewinds the player to the start, matching the UI reset done by
                        // resetAfterEnd.
                        player.stop()
                        SwingUtilities.invokeLater { resetAfterEnd() }
                    }
                }.onFailure { error ->
                    SwingUtilities.invokeLater { failPlayback(error.message) }
                }
            }
        }.onFailure { throwable ->
            failPlayback(throwable.message)
        }
    }

    // Decodes off the EDT. done() runs on the EDT and ignores a result that is stale or comes from
    // a superseded worker.
    private fun startOpus(file: File, launch: Int) {
        val worker = object : SwingWorker<DecodedOpusAudio, Unit>() {
            override fun doInBackground(): DecodedOpusAudio = decodeOggOpus(file)

            override fun done() {
                if (disposed || generation != launch || opusWorker !== this) return
                opusWorker = null
                runCatching {
                    // get() wraps a decoding exception in an ExecutionException. That is caught
                    // here and reported through failPlayback.
                    opusSource = get()
                    durationMillis = requireNotNull(opusSource).durationMillis
                    openOpusClip(0.0, autoPlay = true)
                    readyAndPlaying()
                }.onFailure { throwable ->
                    failPlayback(throwable.message)
                }
            }
        }
        opusWorker = worker
        worker.execute()
    }

    // Turns a logical position into a clip position. Logical 30000 ms at speed 1.5 is 20000 ms
    // physical, which is 20,000,000 µs, clamped to the clip length. The old clip is closed only
    // after the new one has opened.
    private fun openOpusClip(logicalPositionMillis: Double, autoPlay: Boolean) {
        val source = requireNotNull(opusSource)
        // The clip holds PCM already resampled for the current speed, so positions are scaled.
        val pcm = resamplePcmForSpeed(source.pcm16LittleEndian, source.channels, playbackSpeed)
        val clip = AudioSystem.getClip()
        val format = AudioFormat(source.sampleRate.toFloat(), 16, source.channels, true, false)
        clip.open(format, pcm, 0, pcm.size)
        val physicalMillis = logicalPositionMillis / playbackSpeed
        clip.microsecondPosition = (physicalMillis * 1_000.0)
            .toLong()
            .coerceIn(0L, clip.microsecondLength)
        opusClip?.close()
        opusClip = clip
        if (autoPlay) clip.start()
    }

    private fun cycleSpeed() {
        // Cycles 1.0 → 1.5 → 2.0 → 1.0. formatSpeed relies on these three values being the only
        // ones.
        // The Opus position is read before the speed changes, because it is scaled by the old
        // speed's clip.
        val opusPosition = currentOpusPositionMillis()
        playbackSpeed = when (playbackSpeed) {
            1.0 -> 1.5
            1.5 -> 2.0
            else -> 1.0
        }
        speed.text = formatSpeed(playbackSpeed)
        speed.toolTipText = "Скорость ${formatSpeed(playbackSpeed)}"
        // JavaFX applies the rate itself, so its position stays in media time and no reopen is
        // needed.
        fxPlayer?.let { player -> Platform.runLater { player.rate = playbackSpeed } }
        if (opusClip != null) {
            // The clip is reopened at the same logical point and resumes only if it was playing.
            val shouldResume = playing
            runCatching { openOpusClip(opusPosition, shouldResume) }
                .onFailure { throwable -> failPlayback(throwable.message) }
        }
    }

    private fun toggleTranscript() {
        // Clicks are ignored while a transcription is running. A visible transcript is simply
        // hidden, and a cached text is shown without any new work.
        if (disposed || transcriptWorker != null) return
        if (transcriptPanel.isVisible) {
            setTranscriptVisible(false)
            return
        }
        LocalAudioTranscriber.cached(transcriptKey)?.let {
            showTranscript(it)
            return
        }

        transcriptGeneration++
        val launch = transcriptGeneration
        transcribe.isEnabled = false
        transcribe.text = "…"
        state.text = "Распознаю…"

        // Prefers a file already in hand or in the controller's cache. Only otherwise is a
        // download requested.
        val fileSupplier = mediaFile ?: controller.cachedMediaFile(attachment)
        if (fileSupplier != null) {
            runTranscription(fileSupplier, launch)
        } else {
            controller.requestMediaFile(attachment) { file ->
                SwingUtilities.invokeLater {
                    if (disposed || transcriptGeneration != launch) return@invokeLater
                    if (file == null || !file.isFile) {
                        failTranscription("Файл недоступен")
                        return@invokeLater
                    }
                    mediaFile = file
                    runTranscription(file, launch)
                }
            }
        }
    }

    private fun runTranscription(file: File, launch: Int) {
        val worker = object : SwingWorker<String, Unit>() {
            override fun doInBackground(): String {
                val source = opusSource
                // If the Opus PCM for this same file is already decoded, it is passed directly and
                // the file is not decoded again.
                val text = if (source != null && mediaFile == file) {
                    LocalAudioTranscriber.transcribePcm(
                        SpeechPcmAudio(
                            source.pcm16LittleEndian,
                            source.sampleRate,
                            source.channels
                        )
                    )
                } else {
                    LocalAudioTranscriber.transcribe(file)
                }
                // A blank result is replaced by a visible placeholder, so the panel never opens
                // empty.
                return text.ifBlank { "Речь не распознана." }
            }

            override fun done() {
                if (disposed || transcriptGeneration != launch || transcriptWorker !== this) return
                transcriptWorker = null
                runCatching { get() }
                    .onSuccess { text ->
                        LocalAudioTranscriber.remember(transcriptKey, text)
                        transcribe.isEnabled = true
                        transcribe.text = "Расшифровка"
                        // Qualified because SwingWorker has its own state property, which would
                        // otherwise shadow the label.
                        this@InlineAudioAttachmentPlayer.state.text = ""
                        showTranscript(text)
                    }
                    .onFailure { throwable -> failTranscription(throwable.cause?.message ?: throwable.message) }
            }
        }
        transcriptWorker = worker
        worker.execute()
    }

    private fun showTranscript(text: String) {
        transcriptArea.text = text
        transcriptArea.caretPosition = 0
        setTranscriptVisible(true)
    }

    // Visible: preferred 148 + extra, minimum 132 + extra, maximum 170 + extra. Hidden: all three
    // equal the collapsed height. The parent is revalidated so the surrounding list lays out
    // again.
    private fun setTranscriptVisible(visible: Boolean) {
        transcriptPanel.isVisible = visible
        val expanded = if (visible) expandedHeight else collapsedHeight
        preferredSize = Dimension(390, expanded)
        minimumSize = Dimension(300, if (visible) BASE_EXPANDED_HEIGHT - 16 + messageFooterExtraHeight else collapsedHeight)
        maximumSize = Dimension(415, if (visible) BASE_EXPANDED_HEIGHT + 22 + messageFooterExtraHeight else collapsedHeight)
        revalidate()
        parent?.revalidate()
        repaint()
    }

    private fun failTranscription(detail: String?) {
        transcriptWorker = null
        transcribe.isEnabled = true
        transcribe.text = "Расшифровка"
        state.text = "Ошибка расшифровки"
        state.toolTipText = detail?.takeIf { it.isNotBlank() }
    }

    // Rewinds whichever backend is active and resets the UI, but keeps the clip and player open
    // for replay.
    internal fun stopPlayback() {
        if (disposed) return
        fxPlayer?.let { player -> Platform.runLater { player.stop() } }
        opusClip?.let { clip ->
            clip.stop()
            clip.microsecondPosition = 0L
        }
        setPlaying(false)
        progress.fraction = 0.0
        clock.text = initialClock()
    }

    // Works in logical time. With a 60000 ms duration and a fraction of 0.25, the target is 15000
    // ms; at speed 2.0 the clip is set to 7,500,000 µs. The JavaFX player seeks to 15000 ms
    // directly.
    private fun seekToFraction(fraction: Double) {
        if (durationMillis <= 0.0) return
        val target = durationMillis * fraction.coerceIn(0.0, 1.0)
        opusClip?.let { clip ->
            clip.microsecondPosition = ((target / playbackSpeed) * 1_000.0)
                .toLong()
                .coerceIn(0L, clip.microsecondLength)
            updateProgress()
            return
        }
        fxPlayer?.let { player -> Platform.runLater { player.seek(Duration.millis(target)) } }
    }

    private fun updateProgress() {
        opusClip?.let { clip ->
            val position = currentOpusPositionMillis().coerceIn(0.0, durationMillis.coerceAtLeast(0.0))
            // The end is detected by polling. The flag says playing, yet the clip has stopped
            // within 30 ms of the duration.
            if (playing && !clip.isRunning && position >= durationMillis - 30.0) {
                resetAfterEnd()
            } else {
                updateProgressUi(position)
            }
            return
        }

        val player = fxPlayer ?: return
        // currentTime is read on the JavaFX thread, and the result is passed back to the EDT for
        // the UI update.
        Platform.runLater {
            val position = player.currentTime.toMillis()
            SwingUtilities.invokeLater { updateProgressUi(position.coerceAtLeast(0.0)) }
        }
    }

    private fun updateProgressUi(positionMillis: Double) {
        val duration = durationMillis.coerceAtLeast(0.0)
        // For example, 15000 of 60000 ms gives 0.25 on the bar and "0:15 / 1:00" on the clock.
        progress.fraction = if (duration > 0.0) positionMillis / duration else 0.0
        clock.text = "${formatDuration(positionMillis)} / ${formatDuration(duration)}"
    }

    // Converts the clip's physical microseconds to logical milliseconds. 10,000,000 µs at speed
    // 1.5 is 15000 ms.
    private fun currentOpusPositionMillis(): Double {
        val clip = opusClip ?: return 0.0
        return clip.microsecondPosition / 1_000.0 * playbackSpeed
    }

    // Shared by both backends once audio has actually started. It unlocks the controls and starts
    // the timer through setPlaying.
    private fun readyAndPlaying() {
        if (disposed) return
        loading = false
        state.text = ""
        playPause.isEnabled = true
        stop.isEnabled = true
        progress.isEnabled = durationMillis > 0.0
        onPlaybackStarting(this)
        setPlaying(true)
        updateProgressUi(0.0)
    }

    private fun setPlaying(value: Boolean) {
        playing = value
        playPause.showingPause = value
        playPause.toolTipText = if (value) "Пауза" else "Воспроизвести"
        if (value) timer.start() else timer.stop()
    }

    // Returns to the idle state after the media ends. The clip is left open, so the next play
    // starts from 0.
    private fun resetAfterEnd() {
        setPlaying(false)
        opusClip?.microsecondPosition = 0L
        progress.fraction = 0.0
        clock.text = initialClock()
    }

    // Runs on the JavaFX thread. The identity check ignores errors from a player that has already
    // been replaced.
    private fun failFx(player: MediaPlayer, detail: String?) {
        if (fxPlayer !== player) return
        player.dispose()
        fxPlayer = null
        SwingUtilities.invokeLater { failPlayback(detail) }
    }

    // The play button is re-enabled so the user can try again. The detail goes to the tooltip only
    // when it is non-blank.
    private fun failPlayback(detail: String?) {
        loading = false
        setPlaying(false)
        playPause.isEnabled = true
        stop.isEnabled = false
        progress.isEnabled = false
        state.text = "Ошибка"
        state.toolTipText = detail?.takeIf { it.isNotBlank() }
    }

    // Runs only once. Both generations are bumped so pending callbacks and workers become no-ops.
    // JavaFX cleanup is posted to the JavaFX thread, and runCatching absorbs a runLater failure.
    internal fun disposePlayer() {
        if (disposed) return
        disposed = true
        generation++
        transcriptGeneration++
        timer.stop()
        opusWorker?.cancel(true)
        opusWorker = null
        transcriptWorker?.cancel(true)
        transcriptWorker = null
        opusClip?.let { clip ->
            clip.stop()
            clip.close()
        }
        opusClip = null
        opusSource = null
        val player = fxPlayer
        fxPlayer = null
        val anchor = fxAnchor
        fxAnchor = null
        if (player != null || anchor != null) {
            runCatching { Platform.runLater { player?.dispose(); anchor?.scene = null } }
        }
        mediaFile = null
    }

    private fun initialClock(): String = "0:00 / ${formatDuration(durationMillis)}"

    private fun formatDuration(milliseconds: Double): String {
        // For example, 125400 ms rounds to 125 s and gives "2:05". Negative input shows as "0:00".
        val seconds = (milliseconds / 1_000.0).roundToInt().coerceAtLeast(0)
        return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }

    private fun durationFromVoiceName(name: String): Int? {
        // A name like "Голосовое_42с.ogg" yields 42. A number too large for Int gives null through
        // toIntOrNull.
        val match = Regex("""Голосовое_(\d+)с""", RegexOption.IGNORE_CASE).find(name) ?: return null
        return match.groupValues.getOrNull(1)?.toIntOrNull()
    }

    // Any value other than 1.0 and 2.0 is shown as "1.5×".
    private fun formatSpeed(value: Double): String = when (value) {
        1.0 -> "1×"
        2.0 -> "2×"
        else -> "1.5×"
    }

    private companion object {
        const val BASE_COLLAPSED_HEIGHT = 68
        const val BASE_EXPANDED_HEIGHT = 148
        const val TAIL_WIDTH = 10
    }
}

/** Bubble outline for a voice message; the tail is drawn on the left and mirrored for outgoing messages. */
fun audioMessageShape(width: Int, height: Int, tail: AudioMessageTail): Shape {
    // Clamped to 1 so that tiny or zero sizes still give a non-negative outline.
    val safeWidth = width.coerceAtLeast(1).toDouble()
    val safeHeight = height.coerceAtLeast(1).toDouble()
    if (tail == AudioMessageTail.NONE) {
        // The half-pixel inset keeps the 1 px stroke fully inside the component.
        return RoundRectangle2D.Double(0.5, 0.5, safeWidth - 1.0, safeHeight - 1.0, 32.0, 32.0)
    }
    val left = 0.5
    val top = 0.5
    val right = safeWidth - 0.5
    val bottom = safeHeight - 0.5
    // The body starts 10 px in, leaving room for the tail; this matches TAIL_WIDTH. The radius is
    // at most 16 and at most half the body. At a height of 68 the half-height is 33.5, so the
    // radius is 16.
    val bodyLeft = 10.5
    val radius = minOf(16.0, minOf((right - bodyLeft) / 2.0, (bottom - top) / 2.0))
    val incoming = Path2D.Double().apply {
        moveTo(bodyLeft + radius, top)
        lineTo(right - radius, top)
        quadTo(right, top, right, top + radius)
        lineTo(right, bottom - radius)
        quadTo(right, bottom, right - radius, bottom)
        lineTo(bodyLeft + radius, bottom)
        // The tail sweeps from the bottom edge out to the far left. It then curves back to the
        // body edge 20 px above the bottom.
        quadTo(bodyLeft + 4.0, bottom, left, bottom - 2.0)
        quadTo(bodyLeft + 6.0, bottom - 8.0, bodyLeft, bottom - 20.0)
        lineTo(bodyLeft, top + radius)
        quadTo(bodyLeft, top, bodyLeft + radius, top)
        closePath()
    }
    if (tail == AudioMessageTail.INCOMING) {
        return incoming
    }
    // Maps x to width − x, so the tail ends up on the right for outgoing messages.
    val transform = AffineTransform().apply {
        translate(safeWidth, 0.0)
        scale(-1.0, 1.0)
    }
    return transform.createTransformedShape(incoming)
}
