/*
 * Shows a modeless Swing dialog for a group voice room. showNativeLiveAudioRoom checks the server
 * grant and reuses a dialog that is still open. open() shows the window and starts the native room
 * through PalNativeRoomLauncher, whose callbacks feed connection state, participants and incoming
 * audio back into the dialog. A DesktopConferenceAudioDevice is created only once the room reports
 * ready, and its microphone frames flow back into the room handle. closeRoom (user side) and
 * roomClosed (room side) both release the device, clear activeNativeAudioRoom and report finish,
 * and a shared guard lets only the first of them run.
 */
package drabenor.windows.swing

import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import org.json.JSONObject
import drabenor.windows.live.PalLiveRoomLauncher
import drabenor.windows.localization.UiDialogs
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import drabenor.windows.calls.DesktopConferenceAudioDevice
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.live.PalNativeRoomLauncher
import drabenor.windows.live.PalNativeRoomParticipant
import drabenor.windows.live.PalNativeRoomState
import drabenor.windows.localization.uiText

/**
 * Holds the dialog that is currently open; both close paths reset it to null, so the next
 * showNativeLiveAudioRoom call builds a fresh dialog.
 */
internal var activeNativeAudioRoom: DesktopNativeAudioRoomDialog? = null

fun showNativeLiveAudioRoom(
    parent: Component,
    grant: JSONObject,
    title: String,
    onClose: () -> Unit = {}
) {
    // A still-displayable dialog is brought to the front instead of opening a second room, and
    // onClose runs at once because this request opens nothing of its own.
    activeNativeAudioRoom?.takeIf { it.isDisplayable }?.let {
        it.toFront()
        it.requestFocus()
        onClose()
        return
    }
    // An exception from prepareGrant becomes null, so a thrown error and a null result both end in
    // the same error dialog below.
    val prepared = runCatching {
        PalLiveRoomLauncher.prepareGrant(
            grant,
            title,
            "group_audio"
        )
    }.getOrNull()
    if (prepared == null) {
        UiDialogs.showMessageDialog(
            parent,
            "Сервер выдал некорректный доступ к голосовой комнате",
            "ПалЭфир",
            JOptionPane.ERROR_MESSAGE
        )
        onClose()
        return
    }
    // Listener mode is the default: a missing permissions object or a missing publishAudio key
    // gives false.
    val canPublish = prepared.optJSONObject("permissions")
        ?.optBoolean("publishAudio") ?: false
    prepared.remove("token")
    // The owner is the window that contains parent and may be null; the dialog is registered as
    // active before open() starts the room.
    DesktopNativeAudioRoomDialog(
        SwingUtilities.getWindowAncestor(parent),
        grant,
        title,
        canPublish,
        onClose
    ).also { activeNativeAudioRoom = it }.open()
}

/**
 * Does nothing when no dialog is open; otherwise it takes the same user-side teardown as the close
 * buttons.
 */
fun closeNativeLiveAudioRoom() {
    activeNativeAudioRoom?.closeRoom()
}

/**
 * closed stays true once set, so each instance serves a single room session and tears it down at
 * most once.
 */
internal class DesktopNativeAudioRoomDialog(
    owner: Window?,
    private val grant: JSONObject,
    private val roomTitle: String,
    private val canPublishAudio: Boolean,
    private val onFinished: () -> Unit,
) : JDialog(owner, "ПалЭфир · $roomTitle", Dialog.ModalityType.MODELESS) {
    /**
     * Set by whichever of closeRoom or roomClosed runs first; later calls to either return at
     * once, and open() and startAudio check it so nothing is started after teardown.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Separate guard that limits onFinished to a single call.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Null until the launcher returns and again after teardown; getAndSet(null) on close means
     * only one caller obtains and releases the handle.
     */
    private val handle = AtomicReference<PalNativeRoomHandle?>()
    private val audioDevice = AtomicReference<DesktopConferenceAudioDevice?>()
    /**
     * Remote participants keyed by id; a repeated id replaces the earlier entry, and the local
     * user is never stored here.
     */
    private val participants = LinkedHashMap<String, PalNativeRoomParticipant>()
    private val status = label("Подключаем защищённую голосовую комнату…", 12, PalColors.BLUE, bold = true)
    private val counter = label("Вы подключаетесь", 12, PalColors.MUTED)
    private val participantList = JPanel()
    private val microphoneButton = JButton()
    private val speakerButton = JButton()
    /**
     * Mirrors the microphone state the room reports, not the button press; toggleMicrophone
     * requests a change and applyState records the result.
     */
    private var microphoneEnabled = false
    /**
     * The speaker starts on, and this value is passed to the audio device when it starts.
     */
    private var speakerEnabled = true
    /**
     * True only while the last reported connection state is connected; the toggles stay disabled
     * otherwise.
     */
    private var roomConnected = false
    /**
     * Last failure reported by the room or by audio startup; roomClosed shows it in an error
     * dialog once the window is gone.
     */
    private var failureMessage: String? = null

    init {
        // Clicking the window's close button does not dispose the dialog directly; it goes through
        // closeRoom so the room and the audio device are released first.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        minimumSize = Dimension(720, 560)
        size = Dimension(860, 680)
        setLocationRelativeTo(owner)
        val root = JPanel(BorderLayout(0, 16)).apply {
            background = PalColors.BACKGROUND
            border = BorderFactory.createEmptyBorder(20, 22, 20, 22)
        }
        root.add(buildHeader(), BorderLayout.NORTH)
        participantList.isOpaque = false
        // Zero rows lets the grid add rows as cards arrive, two cards per row.
        participantList.layout = GridLayout(0, 2, 10, 10)
        root.add(
            JScrollPane(participantList).apply {
                border = null
                isOpaque = false
                viewport.isOpaque = false
                verticalScrollBar.unitIncrement = 22
                horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            },
            BorderLayout.CENTER,
        )
        root.add(buildControls(), BorderLayout.SOUTH)
        contentPane = root
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent?) = closeRoom()
        })
        // Escape anywhere in the dialog leaves the room the same way as the close buttons.
        rootPane.registerKeyboardAction(
            { closeRoom() },
            KeyStroke.getKeyStroke("ESCAPE"),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        // Draws the initial state: both toggles disabled and only the local card in the list.
        refreshControls()
        renderParticipants()
    }

    fun open() {
        // The window is shown before the launch, so the connecting status is visible while the
        // room starts.
        isVisible = true
        // If launch throws, the finally still strips the token, and the exception leaves open()
        // without any handle being stored.
        val launched = try {
            // The room starts with microphone, camera and background audio off. onReady creates
            // the local audio device, the participant callbacks keep the map and the audio device
            // in step, and onFailure only records and shows the message, leaving teardown to
            // onClosed.
            PalNativeRoomLauncher.launch(
                grant = grant,
                title = roomTitle,
                mode = "group_audio",
                initialMicrophone = false,
                initialCamera = false,
                initialBackgroundAudio = false,
                onReady = { startAudio() },
                onState = { applyState(it) },
                onParticipant = {
                    participants[it.id] = it
                    renderParticipants()
                },
                onParticipantRemoved = {
                    participants.remove(it)
                    audioDevice.get()?.removeParticipant(it)
                    renderParticipants()
                },
                onAudio = { audioDevice.get()?.accept(it) },
                onVideo = {},
                onFailure = { message ->
                    failureMessage = message
                    status.text = message
                    status.foreground = PalColors.DANGER
                },
                onClosed = { roomClosed() },
            )
        } finally {
            // The access token is not kept once the launcher has received it.
            grant.remove("token")
        }
        handle.set(launched)
        // The dialog may have been closed while the room was being launched.
        if (closed.get()) launched.close()
    }

    private fun buildHeader(): JPanel = JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label("Голосовая комната", 11, PalColors.BLUE, bold = true))
            add(vGap(4))
            add(rawLabel(roomTitle.ifBlank { "ПалЭфир" }, 24, PalColors.INK, bold = true))
            add(vGap(5))
            add(counter)
        }, BorderLayout.CENTER)
        // The close button is aligned to the top so it sits level with the first line of the title
        // block.
        add(
            flatButton("Закрыть") { closeRoom() }.apply { alignmentY = Component.TOP_ALIGNMENT },
            BorderLayout.EAST,
        )
    }

    private fun buildControls(): JPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        status.alignmentX = JComponent.CENTER_ALIGNMENT
        add(status)
        add(vGap(12))
        add(JPanel(FlowLayout(FlowLayout.CENTER, 10, 0)).apply {
            isOpaque = false
            // The roundRect button type is a client property for the look and feel; fixed widths
            // keep the three buttons from resizing when their labels change.
            microphoneButton.putClientProperty("JButton.buttonType", "roundRect")
            microphoneButton.preferredSize = Dimension(190, 44)
            microphoneButton.addActionListener { toggleMicrophone() }
            add(microphoneButton)
            speakerButton.putClientProperty("JButton.buttonType", "roundRect")
            speakerButton.preferredSize = Dimension(170, 44)
            speakerButton.addActionListener { toggleSpeaker() }
            add(speakerButton)
            add(JButton("Покинуть").apply {
                putClientProperty("JButton.buttonType", "roundRect")
                foreground = Color.WHITE
                background = PalColors.DANGER
                preferredSize = Dimension(150, 44)
                addActionListener { closeRoom() }
            })
        })
    }

    private fun startAudio() {
        // Runs at most once per dialog: once the dialog is closed or a device is installed, a
        // repeated onReady does nothing.
        if (closed.get() || audioDevice.get() != null) return
        // Microphone frames arrive as byte arrays and are wrapped as little-endian buffers before
        // being pushed to the current handle; once the handle is gone they are dropped.
        val device = DesktopConferenceAudioDevice(onMicrophone = { data, bits, rate, channels, frames ->
            handle.get()?.pushMicrophone(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), bits, rate, channels, frames)
        })
        // The device always starts with the microphone off, matching the room's initial state;
        // only the speaker follows the current toggle.
        val started = runCatching { device.start(microphone = false, speaker = speakerEnabled) }
        // On failure the half-started device is closed, the error is kept for roomClosed, and the
        // room handle is closed so the session does not go on without audio.
        if (started.isFailure) {
            device.close()
            failureMessage = "Не удалось открыть звуковые устройства Windows"
            status.text = requireNotNull(failureMessage)
            status.foreground = PalColors.DANGER
            handle.get()?.close()
            return
        }
        // If another device was installed in the meantime, this one is closed so at most one
        // device stays installed.
        if (!audioDevice.compareAndSet(null, device)) device.close()
        // Enabling the toggles depends on the device being present, so they are refreshed after it
        // is installed.
        refreshControls()
    }

    private fun applyState(state: PalNativeRoomState) {
        // Any state other than connected, reconnecting included, disables the toggles through
        // refreshControls.
        roomConnected = state.connection == "connected"
        microphoneEnabled = state.microphone
        // Unknown connection values fall back to the connecting text.
        status.text = when (state.connection) {
            "connected" -> if (canPublishAudio) "Голосовая комната подключена" else "Вы подключены как слушатель"
            "reconnecting" -> "Восстанавливаем голосовой канал…"
            "disconnected" -> "Голосовая комната отключилась"
            else -> "Подключаем защищённую голосовую комнату…"
        }
        // Only a disconnect is shown in the danger color; reconnecting stays blue.
        status.foreground = if (state.connection == "disconnected") PalColors.DANGER else PalColors.BLUE
        refreshControls()
        renderParticipants()
    }

    private fun toggleMicrophone() {
        // A listener gets a hint instead of a change; refreshControls already disables the button
        // in that case, so this guards any other caller.
        if (!canPublishAudio) {
            status.text = "В этой комнате Вы подключены как слушатель"
            status.foreground = PalColors.MUTED
            return
        }
        // microphoneEnabled is not flipped here; the new value arrives later through applyState.
        val next = !microphoneEnabled
        // Both calls always run, and a missing device or handle counts as a failure.
        val localChanged = audioDevice.get()?.setMicrophoneEnabled(next) == true
        val remoteChanged = handle.get()?.setMedia(next, camera = false, backgroundAudio = false) == true
        if (localChanged && remoteChanged) {
            status.text = if (next) "Включаем микрофон…" else "Выключаем микрофон…"
            status.foreground = PalColors.BLUE
        } else {
            // On any failure the local device is put back to the last state the room reported.
            audioDevice.get()?.setMicrophoneEnabled(microphoneEnabled)
            status.text = "Не удалось изменить состояние микрофона"
            status.foreground = PalColors.DANGER
        }
    }

    private fun toggleSpeaker() {
        val next = !speakerEnabled
        // A missing device or a refused change leaves speakerEnabled as it was.
        if (audioDevice.get()?.setSpeakerEnabled(next) != true) {
            status.text = "Не удалось изменить вывод звука"
            status.foreground = PalColors.DANGER
            return
        }
        speakerEnabled = next
        refreshControls()
    }

    /**
     * Called after every state change; it derives text, icon and enabled state entirely from the
     * current fields.
     */
    private fun refreshControls() {
        microphoneButton.text = when {
            !canPublishAudio -> "Режим слушателя"
            microphoneEnabled -> "Микрофон включён"
            else -> "Включить микрофон"
        }
        microphoneButton.icon = LineIcon(if (microphoneEnabled) Glyph.MIC else Glyph.MIC_OFF, if (microphoneEnabled) PalColors.GREEN else PalColors.MUTED, 18)
        // The microphone toggle needs publish rights, a connected room and a started device; the
        // speaker toggle needs only the last two.
        microphoneButton.isEnabled = canPublishAudio && roomConnected && audioDevice.get() != null
        speakerButton.text = if (speakerEnabled) "Звук включён" else "Включить звук"
        speakerButton.icon = LineIcon(if (speakerEnabled) Glyph.VOLUME else Glyph.VOLUME_OFF, if (speakerEnabled) PalColors.BLUE else PalColors.MUTED, 18)
        speakerButton.isEnabled = roomConnected && audioDevice.get() != null
    }

    private fun renderParticipants() {
        // The grid is rebuilt from scratch on every call rather than updated card by card.
        participantList.removeAll()
        // The local card always comes first, shows the room-reported microphone state and never
        // shows as speaking.
        participantList.add(participantCard("Вы", microphoneEnabled, speaking = false, local = true))
        // Remote participants are ordered speaking first, then by name ignoring case: a speaking
        // "z" sorts before a silent "a", and a silent "A" before a silent "b".
        participants.values.sortedWith(compareByDescending<PalNativeRoomParticipant> { it.speaking }.thenBy { it.displayName.lowercase(Locale.ROOT) })
            .forEach { participant ->
                participantList.add(
                    participantCard(
                        name = participant.displayName,
                        microphone = participant.microphone,
                        speaking = participant.speaking,
                        local = false,
                    ),
                )
            }
        // The counter includes the local user: three remote participants with one speaking give
        // "Участников: 4 · говорят: 1", and with nobody speaking the second part is left out.
        val speaking = participants.values.count { it.speaking }
        counter.text = buildString {
            append("Участников: ").append(participants.size + 1)
            if (speaking > 0) append(" · говорят: ").append(speaking)
        }
        // revalidate and repaint are needed because the children were replaced after the panel was
        // laid out.
        participantList.revalidate()
        participantList.repaint()
    }

    /**
     * Speaking participants get a green border and a green avatar; the status line ranks speaking
     * above microphone on, and microphone on above listening.
     */
    private fun participantCard(name: String, microphone: Boolean, speaking: Boolean, local: Boolean) = JPanel(BorderLayout(12, 0)).apply {
        isOpaque = true
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            lineBorder(if (speaking) PalColors.GREEN else PalColors.LINE, 16),
            BorderFactory.createEmptyBorder(16, 16, 16, 16),
        )
        preferredSize = Dimension(300, 94)
        add(JLabel(initials(name), JLabel.CENTER).apply {
            isOpaque = true
            background = if (speaking) Color(0xDDF8E8) else Color(0xEAF3FF)
            foreground = if (speaking) Color(0x167244) else PalColors.BLUE
            font = palFont(18, true)
            preferredSize = Dimension(56, 56)
            border = lineBorder(background, 28)
        }, BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // The local card appends the localized "Вы" marker to the name, while remote names are
            // shown as given.
            add(boundLabel(14, PalColors.INK, bold = true) { if (local) "$name · ${uiText("Вы")}" else name })
            add(vGap(5))
            add(label(if (speaking) "Говорит" else if (microphone) "Микрофон включён" else "Слушает", 11, if (speaking) PalColors.GREEN else PalColors.MUTED, bold = speaking))
        }, BorderLayout.CENTER)
        add(JLabel(LineIcon(if (microphone) Glyph.MIC else Glyph.MIC_OFF, if (microphone) PalColors.BLUE else PalColors.MUTED, 19)), BorderLayout.EAST)
    }

    /**
     * User-side teardown: closes the audio device and the room handle, clears the active
     * reference, disposes the window and reports finish; only the first call does anything.
     */
    fun closeRoom() {
        if (!closed.compareAndSet(false, true)) return
        audioDevice.getAndSet(null)?.close()
        handle.getAndSet(null)?.close()
        activeNativeAudioRoom = null
        if (isDisplayable) dispose()
        finish()
    }

    /**
     * Room-side teardown after the launcher reports closing: the handle is only dropped, not
     * closed again, and any stored failure is shown after the window is disposed.
     */
    private fun roomClosed() {
        if (!closed.compareAndSet(false, true)) return
        audioDevice.getAndSet(null)?.close()
        handle.set(null)
        activeNativeAudioRoom = null
        if (isDisplayable) dispose()
        failureMessage?.let { message ->
            UiDialogs.showMessageDialog(owner, message, "ПалЭфир", JOptionPane.ERROR_MESSAGE)
        }
        finish()
    }

    /**
     * closeRoom and roomClosed already share the closed guard; this second flag also keeps
     * onFinished to a single call.
     */
    private fun finish() {
        if (finished.compareAndSet(false, true)) onFinished()
    }

    /**
     * Takes the first letter of at most two whitespace-separated words and upper-cases it, e.g.
     * "alpha beta gamma" gives "AB"; a blank name gives the fallback "ПК".
     */
    private fun initials(name: String): String = name.trim().split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .take(2)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("")
        .ifBlank { "ПК" }
}
