/*
 * A modeless Swing dialog that drives a Windows camera broker to take a photo or record a video
 * note of up to one minute, shows its preview frames, and then hands the saved file to a callback
 * or sends it with a caption. Opening the window calls start(), which makes a draft folder, a
 * broker and, for video, a style renderer, then reacts to the broker's "ready", "preview",
 * "recording", "file" and "error" events. A generation counter is raised by each start() and by
 * closing, so stale events are dropped. Closing shuts the broker and renderer and deletes the
 * draft unless it was handed off or a send is running.
 */
package drabenor.windows.swing

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JButton
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import org.json.JSONObject
import drabenor.windows.calls.DesktopVideoStyleRenderer
import drabenor.windows.data.WindowsMediaBroker
import drabenor.windows.model.PalVideoStyle

/**
 * When onSend is set, the main button sends instead of adding: it receives the file, the caption
 * text and a completion callback that must be given true on success or false on failure.
 */
class MediaCaptureDialog(
    owner: Window?,
    private val video: Boolean,
    private val onCreated: (File) -> Unit,
    private val onChooseFile: () -> Unit,
    initialCaption: String = "",
    private val onSend: ((File, String, (Boolean) -> Unit) -> Unit)? = null,
) : JDialog(owner, if (video) "ПалКруг" else "Фото", Dialog.ModalityType.MODELESS) {
    private val preview = CapturePreview(video)
    private val status = label("Подготовка камеры…", 13, PalColors.MUTED)
    private val caption = JTextArea(initialCaption, 2, 40).apply {
        name = "videoNoteCaption"
        lineWrap = true
        wrapStyleWord = true
        font = palFont(14)
        border = BorderFactory.createEmptyBorder(7, 9, 7, 9)
        putClientProperty("JTextField.placeholderText", "Комментарий")
        accessibleContext.accessibleName = "Комментарий к ПалКругу"
    }
    private var broker: WindowsMediaBroker? = null
    private var directory: File? = null
    private var file: File? = null
    /**
     * Set only when the file goes to onCreated, so the close handler leaves that file in place.
     */
    private var handedOff = false
    /**
     * Each broker listener captures the value current when it was made and ignores events once
     * this has moved on.
     */
    private var generation = 0
    private var recordingAt = 0L
    private var recording = false
    /**
     * True from a start or capture command until "recording", "file" or "error" arrives, so
     * repeated clicks send no second command.
     */
    private var starting = false
    /**
     * While true, acceptFile ignores clicks and closing the window keeps the draft for the pending
     * send.
     */
    private var submitting = false
    /**
     * The effects panel writes this, and the frame callback passed to the broker reads it on every
     * frame.
     */
    @Volatile private var videoStyle = PalVideoStyle()
    private var styleRenderer: DesktopVideoStyleRenderer? = null
    /**
     * Only one overlay is open at a time; its close callback clears effectChooser so a later click
     * can open a new one.
     */
    private val effects = outlinedButton("Эффекты") {
        if (effectChooser == null) {
            val panel = VideoStylePanel(videoStyle) { videoStyle = it }
            val layer = rootPane.layeredPane
            VideoEffectsOverlay(layer, "Эффекты видео", panel) { effectChooser = null }
                .also {
                    effectChooser = it
                    it.open()
                }
        }
    }
    private var effectChooser: VideoEffectsOverlay? = null

    private val capture = primaryButton(if (video) "Записать" else "Снять фото") { capture() }
        .apply { isEnabled = false }
    private val use = primaryButton(if (onSend != null) "Отправить" else "Добавить") {
        acceptFile()
    }.apply { isVisible = false }
    private val redo = outlinedButton("Переснять") { start() }.apply { isVisible = false }
    private val play = outlinedButton("Посмотреть") { file?.let { openLocalMediaPreview(this, it) } }
        .apply { isVisible = false }
    /**
     * Capture stays disabled until the broker reports "ready" again after the switch, and the
     * renderer is reset for the new camera.
     */
    private val switchCamera: JButton = outlinedButton("Сменить камеру") {
        capture.isEnabled = false
        switchCamera.isEnabled = false
        styleRenderer?.reset()
        status.text = "Смена камеры…"
        broker?.command("switch")
    }.apply { isEnabled = false }
    /**
     * The dialog is disposed before onChooseFile runs, and because handedOff stays false the close
     * handler deletes any draft.
     */
    private val choose = outlinedButton("Выбрать файл…") {
        dispose()
        onChooseFile()
    }
    /**
     * Ticks every 200 ms and shows whole seconds since "recording", for example 45.9 s shows as
     * 0:45; at 60 s it calls stop() itself.
     */
    private val timer = Timer(200) {
        if (recording) {
            val seconds = ((System.nanoTime() - recordingAt) / 1_000_000_000).toInt()
            status.text = "Запись · 0:%02d / 1:00".format(seconds.coerceAtMost(60))
            if (seconds >= 60) stop()
        }
    }

    init {
        name = if (video) "palCircleRecorder" else "attachmentCamera"
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        minimumSize = Dimension(620, 540)
        size = Dimension(740, 640)
        contentPane = JPanel(BorderLayout(10, 10)).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createEmptyBorder(14, 18, 14, 18)
            add(status, BorderLayout.NORTH)
            add(preview, BorderLayout.CENTER)
            add(
                JPanel(BorderLayout(6, 6)).apply {
                    isOpaque = false
                    if (video && onSend != null) {
                        add(
                            JScrollPane(caption).apply {
                                preferredSize = Dimension(600, 72)
                                border = BorderFactory.createTitledBorder("Комментарий")
                            },
                            BorderLayout.NORTH,
                        )
                    }
                    add(
                        JPanel(GridLayout(0, 1, 0, 0)).apply {
                            isOpaque = false
                            add(
                                JPanel(FlowLayout(FlowLayout.CENTER, 8, 4)).apply {
                                    isOpaque = false
                                    add(switchCamera)
                                    if (video) add(effects)
                                    add(capture)
                                },
                            )
                            add(
                                JPanel(FlowLayout(FlowLayout.CENTER, 8, 4)).apply {
                                    isOpaque = false
                                    add(play)
                                    add(redo)
                                    add(use)
                                    add(choose)
                                },
                            )
                        },
                        BorderLayout.SOUTH,
                    )
                },
                BorderLayout.SOUTH,
            )
        }
        // Escape closes the dialog the same way as the window's close button.
        rootPane.registerKeyboardAction(
            { dispose() },
            javax.swing.KeyStroke.getKeyStroke("ESCAPE"),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        addWindowListener(object : WindowAdapter() {
            // The camera session starts only once the window is shown, since start() needs a
            // native window handle.
            override fun windowOpened(e: WindowEvent) = start()

            override fun windowClosed(e: WindowEvent) {
                effectChooser?.close()
                // Raising generation here makes any later broker event fail the check in the
                // listener.
                generation += 1
                timer.stop()
                broker?.close()
                broker = null
                val toClose = styleRenderer
                styleRenderer = null
                // The renderer is closed on a virtual thread so the event thread does not wait for
                // it.
                Thread.ofVirtual().start { toClose?.close() }
                if (!handedOff && !submitting) discardRecording()
                preview.image?.flush()
            }
        })
        setLocationRelativeTo(owner)
    }

    /**
     * Without onSend the file is passed on and the dialog closes at once; with onSend the caption
     * is checked, the controls are locked, and the outcome arrives through done.
     */
    private fun acceptFile() {
        val source = file ?: return
        if (submitting) return
        val submit = onSend
        if (submit == null) {
            handedOff = true
            dispose()
            onCreated(source)
            return
        }
        val text = caption.text
        if (text.length > 2000) {
            status.text = "Сократите комментарий до 2000 символов"
            return
        }
        submitting = true
        use.isEnabled = false
        redo.isEnabled = false
        choose.isEnabled = false
        caption.isEditable = false
        status.text = "Отправляем ПалКруг…"
        // done can be reached twice, from the send callback and from onFailure below;
        // compareAndSet lets only the first call take effect.
        val completed = AtomicBoolean(false)
        val done = { result: Boolean ->
            if (completed.compareAndSet(false, true)) {
                val finish = {
                    submitting = false
                    if (result || !isDisplayable) {
                        discardRecording()
                        dispose()
                    } else {
                        status.text = "Не отправлено. Запись и комментарий сохранены — можно повторить"
                        use.isEnabled = true
                        redo.isEnabled = true
                        choose.isEnabled = true
                        caption.isEditable = true
                    }
                }
                // The UI is only updated on the event thread, whichever thread the send finishes
                // on.
                if (SwingUtilities.isEventDispatchThread()) finish() else SwingUtilities.invokeLater(finish)
            }
        }
        // If submit throws before reporting, the send is treated as failed; if it already
        // reported, this second call is ignored.
        runCatching { submit(source, text, done) }
            .onFailure { done(false) }
    }

    /**
     * Starts or restarts a session, dropping the previous file, broker and draft folder and
     * returning the controls to their initial state.
     */
    private fun start() {
        generation += 1
        val current = generation
        broker?.close()
        timer.stop()
        // This deletes the previous folder, because directory is replaced only after the new one
        // is created.
        discardRecording()
        file = null
        recording = false
        starting = false
        effects.isEnabled = true
        use.isVisible = false
        redo.isVisible = false
        play.isVisible = false
        capture.isVisible = true
        capture.isEnabled = false
        switchCamera.isEnabled = false
        capture.text = if (video) "Записать" else "Снять фото"
        status.text = "Подготовка камеры…"
        // If no folder can be created, the method returns with capture and camera switching still
        // disabled.
        val next = runCatching {
            createOutgoingDraftDirectory(if (video) "video-note" else "camera")
        }.getOrElse {
            status.text = "Не удалось подготовить папку для записи"
            return
        }
        directory = next
        val previousRenderer = styleRenderer
        val nextRenderer = if (video) DesktopVideoStyleRenderer() else null
        styleRenderer = nextRenderer
        // The old renderer is closed off the event thread after the new one is in place.
        Thread.ofVirtual().start { previousRenderer?.close() }
        // A frame callback is given only for video; photos get null and pass no frames through the
        // renderer.
        val nextBroker = WindowsMediaBroker(
            processFrame = nextRenderer?.let { renderer ->
                { pixels: IntArray, width: Int, height: Int, time: Long ->
                    renderer.apply(pixels, width, height, videoStyle, time)
                }
            },
        )
        broker = nextBroker
        // The window handle is sent as an unsigned decimal string, so a value with the top bit set
        // is not written as negative.
        val ownerHandle = Pointer.nativeValue(Native.getWindowPointer(this))
        val parameters = JSONObject()
            .put("mode", if (video) "video_note" else "photo")
            .put("directory", next.absolutePath)
            .put("owner", java.lang.Long.toUnsignedString(ownerHandle))
        nextBroker.start(parameters) { event ->
            // Events from a closed dialog or an earlier start() are ignored.
            if (!isDisplayable || generation != current) return@start
            when (event.kind) {
                "ready" -> {
                    capture.isEnabled = true
                    // optInt gives 0 when "cameras" is missing, so switching stays disabled unless
                    // two or more cameras are reported.
                    switchCamera.isEnabled = event.data.optInt("cameras") > 1
                    // A missing "previewAvailable" counts as false and shows the no-preview
                    // message.
                    status.text = if (!event.data.optBoolean("previewAvailable")) {
                        "Камера готова. Предпросмотр недоступен у этого устройства"
                    } else if (video) {
                        "ПалКруг · запись до 1 минуты"
                    } else {
                        "Камера готова"
                    }
                }
                "preview" -> {
                    // Frames that fail to decode give null and the previous image stays on screen.
                    val previewFrame = runCatching {
                        val bytes = Base64.getDecoder().decode(event.data.getString("image"))
                        javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes))
                    }.getOrNull()
                    if (previewFrame != null) {
                        // The old image is flushed before it is replaced to release its resources.
                        preview.image?.flush()
                        preview.image = previewFrame
                        preview.repaint()
                    }
                }
                "recording" -> {
                    recording = true
                    starting = false
                    recordingAt = System.nanoTime()
                    timer.start()
                    capture.isEnabled = true
                    capture.text = "Остановить"
                }
                "file" -> {
                    // A "file" event ends the session: the overlay, timer and broker are closed
                    // and effects cannot be changed.
                    effectChooser?.close()
                    timer.stop()
                    nextBroker.close()
                    recording = false
                    starting = false
                    effects.isEnabled = false
                    val result = next.resolve(event.data.getString("name"))
                    // A missing or empty file leaves the review buttons hidden and only shows the
                    // message.
                    if (!result.isFile || result.length() == 0L) {
                        status.text = "Запись не сохранена"
                        return@start
                    }
                    file = result
                    capture.isVisible = false
                    switchCamera.isEnabled = false
                    use.isVisible = true
                    redo.isVisible = true
                    play.isVisible = true
                    status.text = if (!video) {
                        "Фото готово"
                    } else if (onSend != null) {
                        "ПалКруг готов. Проверьте запись перед отправкой"
                    } else {
                        "ПалКруг готов. Проверьте запись перед добавлением"
                    }
                    // Only photos are loaded into the preview; a video is viewed through the
                    // "Посмотреть" button.
                    if (!video) {
                        javax.imageio.ImageIO.read(result)?.let { image ->
                            preview.image?.flush()
                            preview.image = image
                            preview.repaint()
                        }
                    }
                }
                "error" -> {
                    timer.stop()
                    nextBroker.close()
                    recording = false
                    starting = false
                    effects.isEnabled = false
                    capture.isEnabled = false
                    switchCamera.isEnabled = false
                    // Only the code "denied" gets the permission message; any other code is
                    // treated as the camera being busy or missing.
                    status.text = if (event.data.optString("code") == "denied") {
                        "Разрешите доступ к камере${if (video) " и микрофону" else ""} в Windows"
                    } else {
                        "Камера недоступна. Закройте другое приложение камеры и повторите"
                    }
                    // "Переснять" is the way out of an error, because it calls start() for a fresh
                    // broker.
                    redo.isVisible = true
                }
            }
        }
    }

    /**
     * While recording, the same button stops the recording; otherwise it asks the broker to begin
     * recording or take a photo.
     */
    private fun capture() {
        if (recording) return stop()
        if (starting) return
        starting = true
        capture.isEnabled = false
        switchCamera.isEnabled = false
        broker?.command(if (video) "start" else "capture")
    }

    /**
     * Called by the button or the timer; the recording flag makes a second call do nothing while
     * the broker saves.
     */
    private fun stop() {
        if (!recording) return
        recording = false
        timer.stop()
        capture.isEnabled = false
        effects.isEnabled = false
        status.text = "Сохраняем запись…"
        broker?.command("stop")
    }

    /**
     * Both known draft names are deleted in either mode, since a missing file simply fails to
     * delete.
     */
    private fun discardRecording() {
        val folder = directory ?: return
        // Deletes the draft files and folder, retrying up to five times.
        Thread.ofVirtual().start {
            repeat(5) {
                File(folder, "Фото.jpg").delete()
                File(folder, "ПалКруг.mp4").delete()
                // Stops once the folder is removed or already gone; otherwise it waits 100 ms, and
                // after the fifth try it gives up without reporting.
                if (folder.delete() || !folder.exists()) return@start
                Thread.sleep(100)
            }
        }
    }
}
