/*
 * Shows one call in a dialog and keeps it in step with the DesktopCallSnapshot objects passed to
 * render(). Each render stores the snapshot, then rebuilds the media area, the control rows, the
 * title, the status, the safety label and the warning from it. Buttons, window closing and the
 * effect and invite panels send their actions back to DesktopController. A one-second timer
 * re-reads the stored snapshot to update the elapsed-time text. The video panels are attached to
 * the controller at construction and detached in dispose(), which also leaves fullscreen, stops
 * the timer and closes the effects overlay. Callbacks that run later check the call id or the
 * disposed flag first, so they do nothing once the call they belong to is gone.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Rectangle
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.filechooser.FileNameExtensionFilter

import drabenor.windows.calls.DesktopCallPhase
import drabenor.windows.calls.DesktopCallSafetyState
import drabenor.windows.calls.DesktopCallSnapshot
import drabenor.windows.calls.DesktopCallUiState
import drabenor.windows.calls.desktopCallSafetyLabel
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Окно звонка с двусторонним видео.
 *
 * Полноэкранный режим включается двойным щелчком по видео.
 */
internal class DesktopCallDialog(
    owner: JFrame,
    private val controller: DesktopController,
    private val onWarningDisplayed: (String, String) -> Unit = { call, warning ->
        controller.callWarningDisplayed(call, warning)
    }
) : JDialog(owner, "Звонок \u2014 ПалКонт", false) {
    // A safety warning is reported only after the children have painted while the dialog and the
    // warning label are showing and part of the label is visible. paintedWarning holds the last
    // reported (callId, warning) pair, so repaints of the same warning are not reported again. The
    // report runs in invokeLater and checks again that the dialog is not disposed and that the
    // snapshot still holds the same call and warning. A warning replaced between the paint and the
    // callback is therefore never reported.
    private val root = object : JPanel(BorderLayout(0, 12)) {
        override fun paintChildren(graphics: Graphics) {
            super.paintChildren(graphics)
            val call = snapshot.state ?: return
            val warning = snapshot.safetyWarningId ?: return
            val key = call.callId to warning
            if (isShowing && warningLabel.isShowing && !warningLabel.visibleRect.isEmpty &&
                paintedWarning != key
            ) {
                paintedWarning = key
                SwingUtilities.invokeLater {
                    if (!disposed && snapshot.state?.callId == call.callId &&
                        snapshot.safetyWarningId == warning
                    ) {
                        onWarningDisplayed(call.callId, warning)
                    }
                }
            }
        }
    }
    private val titleLabel = label("Звонок ПалКонт", 18, PalColors.INK, true)
    private val statusLabel = label("Подключение…", 13, PalColors.MUTED)
    private val safetyLabel = label(
        "Подготавливается локальная защита звонка…", 12, PalColors.MUTED, true
    )
    private val warningLabel = wrapText("", 14, PalColors.DANGER, 2).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
    }
    private val identityHost = JPanel(BorderLayout()).apply { isOpaque = false }
    // Holds one main component and an optional second one, set through setMedia in rebuildMedia.
    private val mediaHost = CallMediaLayer().apply { isOpaque = false }
    private val remoteVideo = DesktopVideoPanel().apply { border = lineBorder(Color(0x2B3848), 18) }
    private val localVideo = DesktopVideoPanel().apply { border = lineBorder(Color(0x2B3848), 16) }
    // The grid gets the same localVideo panel that the two-party layout uses.
    private val conferenceGrid = DesktopConferenceGridPanel(localVideo)
    private val controls = CallControlsRow().apply { isOpaque = false }
    private val responseControls = JPanel(FlowLayout(FlowLayout.CENTER, 34, 0)).apply {
        isOpaque = false
    }
    // Fires every 1000 ms for the life of the dialog and is stopped only in dispose().
    private val elapsedTimer = Timer(1_000) { refreshElapsedStatus() }
    // Starts empty, so every method that needs state returns early until the first render.
    private var snapshot = DesktopCallSnapshot()
    // The call id that was last rendered. A new id clears old video frames and centres the dialog
    // on its owner again.
    private var activeCallId: String? = null
    // The (callId, warningId) pair already passed to onWarningDisplayed. It stops the same warning
    // from being reported on every repaint.
    private var paintedWarning: Pair<String, String>? = null
    private var disposed = false

    private var fullscreen = false
    // The bounds saved when fullscreen starts and restored when it ends.
    private var windowedBounds: Rectangle? = null
    // The four effects fields are non-null only while the effects overlay is open. The overlay's
    // close callback clears all of them.
    private var effectChooser: VideoEffectsOverlay? = null
    private var effectOptions: JPanel? = null
    // The option values last drawn in the overlay. refreshEffectOptions compares against them so
    // it does not rebuild rows that have not changed.
    private var effectOptionsState: List<Any?>? = null
    private var effectsCallId: String? = null

    init {
        // Closing the window does not hide it. The windowClosing listener below turns the close
        // into a reject or a hang-up on the controller.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        minimumSize = Dimension(640, 520)
        size = Dimension(900, 640)
        root.background = PalColors.SURFACE
        // The 18/22 padding is matched in render by a 3 px line border plus a 15/19 empty border,
        // so the content does not move when the risk border appears.
        root.border = BorderFactory.createEmptyBorder(18, 22, 18, 22)
        contentPane = root

        val top = JPanel(BorderLayout()).apply { isOpaque = false }
        top.add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(titleLabel)
            add(vGap(3))
            add(statusLabel)
        }, BorderLayout.WEST)
        top.add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            val fullscreenButton = flatButton("Во весь экран") { toggleFullscreen() }.apply {
                alignmentX = Component.RIGHT_ALIGNMENT
                font = palFont(11, true)
            }
            add(fullscreenButton)
            safetyLabel.alignmentX = Component.RIGHT_ALIGNMENT
            add(safetyLabel)
        }, BorderLayout.EAST)
        top.add(warningLabel, BorderLayout.SOUTH)
        root.add(top, BorderLayout.NORTH)
        // A double click with the left button on the remote video, the local video or the
        // conference grid toggles fullscreen.
        listOf(remoteVideo, localVideo, conferenceGrid).forEach { panel ->
            panel.addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(event: java.awt.event.MouseEvent) {
                    if (event.clickCount == 2 && event.button == java.awt.event.MouseEvent.BUTTON1) {
                        toggleFullscreen()
                    }
                }
            })
        }
        root.add(mediaHost, BorderLayout.CENTER)

        val bottom = JPanel()
        bottom.isOpaque = false
        bottom.layout = BoxLayout(bottom, BoxLayout.Y_AXIS)
        responseControls.alignmentX = Component.CENTER_ALIGNMENT
        bottom.add(responseControls)
        controls.alignmentX = Component.CENTER_ALIGNMENT
        bottom.add(controls)
        root.add(bottom, BorderLayout.SOUTH)

        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent) {
                val current = snapshot.state
                // A call that is still incoming and unanswered is rejected by its id. In every
                // other case, including when there is no state, the controller is told to hang up.
                if (current != null && current.incoming && current.phase == DesktopCallPhase.INCOMING) {
                    controller.rejectIncomingCall(current.callId)
                } else {
                    controller.hangUpCall()
                }
            }
        })
        // The controller can push frames into these panels while they are attached. Each attach
        // has a matching detach in dispose().
        controller.attachRemoteCallVideo(remoteVideo)
        controller.attachLocalCallVideo(localVideo)
        controller.attachConferenceCallMedia(conferenceGrid)
        // Escape is bound for the whole focused window, but the action below works only while in
        // fullscreen.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke("ESCAPE"), "leaveCallFullscreen")
        rootPane.actionMap.put("leaveCallFullscreen", object : AbstractAction() {
            override fun actionPerformed(event: java.awt.event.ActionEvent) {
                if (fullscreen) toggleFullscreen()
            }
        })
        elapsedTimer.start()
    }

    // The snapshot is stored first, so the timer, the paint hook and later callbacks read the new
    // value. Effect options are refreshed before the null check, so a snapshot with no call still
    // closes an open effects overlay. Without call state, the rest of the UI keeps its earlier
    // content.
    fun render(value: DesktopCallSnapshot) {
        snapshot = value
        refreshEffectOptions(value)
        val call = value.state ?: return
        if (activeCallId != call.callId) {
            activeCallId = call.callId
            remoteVideo.clearFrame()
            localVideo.clearFrame()
            setLocationRelativeTo(owner)
        }
        title = when {
            value.conferenceActive -> "Групповой видеозвонок \u2014 ПалКонт"
            call.video -> "Видеозвонок \u2014 ПалКонт"
            else -> "Аудиозвонок \u2014 ПалКонт"
        }
        titleLabel.text = if (value.conferenceActive) {
            call.conversationTitle.ifBlank { "Групповой видеозвонок" }
        } else {
            call.remoteUser.displayName
        }
        refreshElapsedStatus()
        safetyLabel.text = desktopCallSafetyLabel(
            value.safetyState,
            value.safetyFailureCode
        )
        // The label is hidden when the state is READY, so its green colour is not seen while the
        // label is visible.
        safetyLabel.isVisible = value.safetyState != DesktopCallSafetyState.READY
        safetyLabel.foreground = when (value.safetyState) {
            DesktopCallSafetyState.READY -> PalColors.GREEN
            DesktopCallSafetyState.FAILED -> PalColors.DANGER
            DesktopCallSafetyState.PREPARING,
            DesktopCallSafetyState.LIMITED -> Color(0xB58C3E)
        }
        // A safety warning takes priority over the remote effect notice. Only a safety warning is
        // drawn in the danger colour; a notice alone is drawn muted.
        val visibleWarning = value.safetyWarning ?: value.remoteEffectNotice
        val strength = value.safetyRiskStrength.coerceIn(0f, 1f)
        root.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(
                if (strength > 0f) {
                    // The alpha goes from 0x40 up to 0xFF. For example, strength 0.5 gives 64 +
                    // 95.5 = 159, and strength 1 gives 255. A strength of 0 draws the same 3 px
                    // border in the surface colour, so the layout stays the same.
                    val alpha = (0x40 + (strength * 0xBF)).toInt()
                    Color(0xDC, 0x20, 0x26, alpha)
                } else PalColors.SURFACE,
                3
            ),
            BorderFactory.createEmptyBorder(15, 19, 15, 19)
        )
        warningLabel.text = visibleWarning ?: ""
        warningLabel.isVisible = !visibleWarning.isNullOrBlank()
        warningLabel.foreground = if (value.safetyWarning.isNullOrBlank()) {
            PalColors.MUTED
        } else PalColors.DANGER
        rebuildMedia(value)
        rebuildControls(value)
        // Only the first render that finds the dialog hidden makes it visible and brings it to the
        // front. Later renders do not steal focus.
        if (!isVisible) {
            isVisible = true
            toFront()
        }
    }

    // The identity panel (avatar, name and call type) is rebuilt on every render. A conference
    // shows only the grid. An audio call with no video on either side shows the identity panel.
    // Otherwise the remote video, or the identity panel if there is none, is the main view, with
    // local video as the second view when it exists. For example, a video call where only local
    // video has arrived shows the identity panel with the local view.
    private fun rebuildMedia(value: DesktopCallSnapshot) {
        val call = value.state ?: return
        identityHost.removeAll()
        identityHost.add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(Box.createVerticalGlue())
            add(JLabel(
                userAvatarIcon(controller, call.remoteUser, 132, call.remoteUser.online)
            ).apply { alignmentX = Component.CENTER_ALIGNMENT })
            add(vGap(18))
            add(rawLabel(call.remoteUser.displayName, 22, PalColors.INK, true).apply {
                alignmentX = Component.CENTER_ALIGNMENT
            })
            add(vGap(6))
            add(label(
                if (call.video) "Видеозвонок ПалКонт" else "Аудиозвонок ПалКонт",
                13,
                PalColors.MUTED
            ).apply { alignmentX = Component.CENTER_ALIGNMENT })
            add(Box.createVerticalGlue())
        }, BorderLayout.CENTER)
        when {
            value.conferenceActive -> {
                conferenceGrid.update(value)
                mediaHost.setMedia(conferenceGrid, null)
            }
            !call.video && !value.hasRemoteVideo && !value.hasLocalVideo -> mediaHost.setMedia(identityHost, null)
            else -> mediaHost.setMedia(
                if (value.hasRemoteVideo) remoteVideo else identityHost,
                if (value.hasLocalVideo) localVideo else null
            )
        }
        mediaHost.revalidate()
        mediaHost.repaint()
    }

    // Both rows are cleared and refilled on every render. An unanswered incoming call gets only
    // accept and reject. A conference transition gets only hang-up. Any other state gets the full
    // set of controls. Each lambda captures this render's value, so a toggle inverts the state
    // that was shown when the row was built.
    private fun rebuildControls(value: DesktopCallSnapshot) {
        val call = value.state ?: return
        controls.removeAll()
        responseControls.removeAll()
        if (call.incoming && call.phase == DesktopCallPhase.INCOMING) {
            responseControls.add(callControl(
                if (call.fromInvitationLink) "Войти" else "Принять",
                if (call.video) Glyph.VIDEO else Glyph.PHONE,
                PalColors.GREEN
            ) { controller.acceptIncomingCall(call.callId) })
            responseControls.add(callControl("Отклонить", Glyph.CALL_END, PalColors.DANGER) {
                controller.rejectIncomingCall(call.callId)
            })
        } else if (call.conferenceTransition) {
            controls.add(callControl("Завершить", Glyph.CALL_END, PalColors.DANGER, controller::hangUpCall))
        } else {
            controls.add(callControl(
                "Микрофон",
                if (value.microphoneEnabled) Glyph.MIC else Glyph.MIC_OFF,
                if (value.microphoneEnabled) PalColors.DEEP_BLUE else PalColors.DANGER
            ) { controller.setCallMicrophoneEnabled(!value.microphoneEnabled) }.apply {
                toolTipText = if (value.microphoneEnabled) "Выключить микрофон" else "Включить микрофон"
            })
            controls.add(callControl(
                "Камера",
                if (value.hasLocalVideo && value.cameraEnabled) Glyph.VIDEO else Glyph.VIDEO_OFF,
                if (value.hasLocalVideo && value.cameraEnabled) PalColors.DEEP_BLUE else PalColors.MUTED
            ) { controller.setCallCameraEnabled(!value.hasLocalVideo || !value.cameraEnabled) }.apply {
                toolTipText = if (value.hasLocalVideo && value.cameraEnabled) "Выключить камеру" else "Включить камеру"
            })
            if (value.canSwitchCamera) {
                controls.add(callControl("Сменить", Glyph.VIDEO, PalColors.BLUE, controller::switchCallCamera).apply {
                    toolTipText = "Сменить камеру"
                })
            }
            controls.add(callControl(
                "Звук",
                if (value.speakerEnabled) Glyph.VOLUME else Glyph.VOLUME_OFF,
                if (value.speakerEnabled) PalColors.DEEP_BLUE else PalColors.DANGER
            ) { controller.setCallSpeakerEnabled(!value.speakerEnabled) }.apply {
                toolTipText = if (value.speakerEnabled) "Выключить звук" else "Включить звук"
            })
            if (value.callEffectsAvailable) {
                controls.add(callControl(
                    "Фон и звук",
                    Glyph.MEDIA,
                    if (value.virtualBackgroundEnabled || value.backgroundSoundEnabled) PalColors.BLUE else PalColors.DEEP_BLUE
                ) { showCallEffects(value) })
            }
            if (value.canInviteParticipants) {
                controls.add(callControl("Добавить", Glyph.PEOPLE, PalColors.BLUE) {
                    showParticipantPicker(call.remoteUser.id)
                })
            }
            controls.add(callControl("Завершить", Glyph.CALL_END, PalColors.DANGER, controller::hangUpCall))
            // In this branch the invite-policy checkbox is the only thing placed in
            // responseControls.
            if (value.canConfigureParticipantInvites) {
                val participantPolicy = JCheckBox(
                    "Добавлять могут все",
                    value.participantInvitesEnabled
                ).apply {
                    isOpaque = false
                    foreground = PalColors.INK
                    font = palFont(12, true)
                    addActionListener { controller.setCallParticipantInvitesEnabled(isSelected) }
                }
                responseControls.add(participantPolicy)
            }
        }
        // An empty row is hidden so it takes no space in the bottom BoxLayout.
        responseControls.isVisible = responseControls.componentCount > 0
        controls.isVisible = controls.componentCount > 0
        controls.revalidate()
        responseControls.revalidate()
        controls.repaint()
        responseControls.repaint()
    }

    // Called by both the timer and render, and always reads the stored snapshot. Elapsed seconds
    // are clamped at 0 if the clock is behind connectedAtMillis. Minutes do not wrap at an hour:
    // 125 s shows "02:05" and 3725 s shows "62:05". Without a connect time the text is
    // "Соединено".
    private fun refreshElapsedStatus() {
        val call = snapshot.state ?: return
        if (call.conferenceTransition) {
            statusLabel.text = "Переходим в групповой видеозвонок…"
            return
        }
        if (snapshot.conferenceActive) {
            // The count shown is the size of the participant list plus one.
            val participants = snapshot.conferenceParticipants.size + 1
            statusLabel.text = "${call.connectedAtMillis?.let {
                val seconds = ((System.currentTimeMillis() - it) / 1_000L).coerceAtLeast(0L)
                "%02d:%02d".format(seconds / 60, seconds % 60)
            } ?: "Соединено"} · участников: $participants"
            return
        }
        statusLabel.text = when (call.phase) {
            DesktopCallPhase.RINGING -> "Вызов…"
            DesktopCallPhase.INCOMING ->
                if (call.video) "Входящий видеозвонок" else "Входящий аудиозвонок"
            DesktopCallPhase.PREPARING -> "Подготовка защищённого медиаканала…"
            DesktopCallPhase.CONNECTING -> "Защищённое соединение…"
            DesktopCallPhase.CONNECTED -> call.connectedAtMillis?.let {
                val seconds = ((System.currentTimeMillis() - it) / 1_000L).coerceAtLeast(0L)
                "%02d:%02d".format(seconds / 60, seconds % 60)
            } ?: "Соединено"
        }
    }

    // Uses the screen the dialog is on, or the default screen if that is unknown. Entering
    // fullscreen saves the windowed bounds before the window is handed to the device. Leaving
    // clears fullscreen only if this window is the one holding it, then restores the saved bounds.
    private fun toggleFullscreen() {
        val device = (graphicsConfiguration?.device ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice)
        if (!fullscreen) {
            windowedBounds = bounds
            fullscreen = true
            device.fullScreenWindow = this
        } else {
            if (device.fullScreenWindow == this) device.fullScreenWindow = null
            fullscreen = false
            windowedBounds?.let { bounds = it }
            toFront()
        }
        root.revalidate()
        root.repaint()
    }

    // Does nothing without call state, a call id or a session. The fence records the current
    // session so the picker can be closed if the session changes.
    private fun showParticipantPicker(remoteUserId: String) {
        val state = snapshot.state ?: return
        val callId = state.callId ?: return
        val account = controller.session ?: return
        val fence = DesktopSessionFence.capture(account)
        val dialog = secondaryDialog(this, "Пригласить людей", 620, 780, false)
        // Leaves out the remote user and the signed-in user. Each action is tied to the callId
        // captured here, and calling someone checks again that the invite is still current.
        val picker = CallParticipantPickerPanel(
            controller = controller,
            excludedIds = setOfNotNull(remoteUserId, account.user?.id),
            onCall = { user ->
                if (controller.isCallInviteCurrent(callId)) {
                    controller.inviteCallParticipant(user)
                }
            },
            copyLink = { done ->
                controller.copyCallInvitation(callId, done)
            },
            share = { user, request, done ->
                controller.shareCallInvitation(callId, user, request, done)
            },
            ring = { user, request, done ->
                controller.ringCallInvitation(callId, user, request, done)
            }
        )
        dialog.content.add(picker, BorderLayout.CENTER)
        // Every 400 ms the picker is closed if the session no longer matches the fence or the call
        // invite has stopped being current.
        val watch = Timer(400) {
            if (!fence.matches(controller.session) || !controller.isCallInviteCurrent(callId)) {
                dialog.dispose()
            }
        }
        // Stops the timer and closes the picker however the dialog was closed, whether by the user
        // or by the timer above.
        dialog.dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                watch.stop()
                picker.close()
            }
        })
        picker.load()
        watch.start()
        dialog.open()
    }

    // Only one effects overlay can be open at a time. The options panel starts empty and
    // effectOptionsState is reset to null, so refreshEffectOptions below always fills it. Closing
    // the overlay clears all four fields, and after that render no longer refreshes the options.
    private fun showCallEffects(value: DesktopCallSnapshot) {
        val call = value.state ?: return
        if (effectChooser != null) return
        effectsCallId = call.callId
        val content = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            if (call.video) {
                // The style callback acts only if the dialog still shows the same call when the
                // user picks a style.
                add(VideoStylePanel(value.videoStyle) { style ->
                    if (snapshot.state?.callId == call.callId) controller.setCallVideoStyle(style)
                })
                add(vGap(12))
            }
            effectOptions = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
            }
            effectOptionsState = null
            add(effectOptions)
        }
        effectChooser = VideoEffectsOverlay(
            host = mediaHost,
            title = "Эффекты разговора",
            content = content
        ) {
            effectChooser = null
            effectOptions = null
            effectOptionsState = null
            effectsCallId = null
        }
        refreshEffectOptions(value)
        effectChooser?.open()
    }

    // Does nothing while the overlay is closed. If the call has ended or changed, it closes the
    // overlay. It compares the video flag and the background and sound titles and flags with the
    // last drawn values. If they are equal it returns, so frequent renders do not rebuild the
    // rows.
    private fun refreshEffectOptions(value: DesktopCallSnapshot) {
        val options = effectOptions ?: return
        val call = value.state
        if (call == null || call.callId != effectsCallId) {
            effectChooser?.close()
            return
        }
        val state = listOf(
            call.video,
            value.virtualBackgroundTitle,
            value.virtualBackgroundEnabled,
            value.backgroundSoundTitle,
            value.backgroundSoundEnabled
        )
        if (effectOptionsState == state) return
        effectOptionsState = state
        options.removeAll()
        if (call.video) {
            options.add(callEffectRow(
                title = "Задний фон",
                fileTitle = value.virtualBackgroundTitle,
                enabled = value.virtualBackgroundEnabled,
                glyph = Glyph.MEDIA,
                onToggle = { enabled ->
                    if (isCurrentCall(call)) controller.setCallVirtualBackgroundEnabled(enabled)
                },
                onChoose = {
                    val file = chooseCallEffectFile(
                        "Выбрать изображение для фона",
                        FileNameExtensionFilter(
                            "Изображения",
                            "jpg", "jpeg", "png", "webp", "gif", "bmp"
                        )
                    )
                    if (file != null && isCurrentCall(call)) {
                        controller.selectCallVirtualBackground(file)
                    }
                },
                onClear = {
                    if (confirmCallEffectRemoval("Удалить выбранный видеофон?") && isCurrentCall(call)) {
                        controller.clearCallVirtualBackground()
                    }
                }
            ))
            options.add(vGap(12))
        }
        options.add(callEffectRow(
            title = "Фоновый звук",
            fileTitle = value.backgroundSoundTitle,
            enabled = value.backgroundSoundEnabled,
            glyph = Glyph.MUSIC,
            onToggle = { enabled ->
                if (isCurrentCall(call)) controller.setCallBackgroundSoundEnabled(enabled)
            },
            onChoose = {
                val file = chooseCallEffectFile(
                    "Выбрать фоновый звук",
                    FileNameExtensionFilter(
                        "Звук WAV, AIFF, AU или MP3",
                        "wav", "wave", "aif", "aiff", "au", "mp3"
                    )
                )
                if (file != null && isCurrentCall(call)) {
                    controller.selectCallBackgroundSound(file)
                }
            },
            onClear = {
                if (confirmCallEffectRemoval("Удалить выбранный фоновый звук?") && isCurrentCall(call)) {
                    controller.clearCallBackgroundSound()
                }
            }
        ))
        options.revalidate()
        options.repaint()
    }

    // The "Включён" checkbox is disabled until a file is chosen. The Delete button appears only
    // when there is a file. The main button says "Выбрать" or "Заменить" depending on whether a
    // file exists.
    private fun callEffectRow(
        title: String,
        fileTitle: String?,
        enabled: Boolean,
        glyph: Glyph,
        onToggle: (Boolean) -> Unit,
        onChoose: () -> Unit,
        onClear: () -> Unit
    ) = JPanel(BorderLayout(12, 8)).apply {
        isOpaque = false
        border = BorderFactory.createCompoundBorder(
            lineBorder(Color(255, 255, 255, 45), 16),
            BorderFactory.createEmptyBorder(13, 14, 11, 14)
        )
        // The width is unlimited and the height is capped at 116, so the vertical BoxLayout
        // stretches the row across but not down.
        maximumSize = Dimension(Int.MAX_VALUE, 116)
        add(JLabel(LineIcon(glyph, VideoEffectsColors.ACCENT, 25)), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label(title, 13, VideoEffectsColors.TEXT, true))
            add(vGap(3))
            add(boundLabel(11, VideoEffectsColors.MUTED) {
                fileTitle ?: uiText("Файл ещё не выбран")
            })
            add(vGap(5))
            add(JPanel(FlowLayout(FlowLayout.LEFT, 7, 0)).apply {
                isOpaque = false
                add(outlinedButton(if (fileTitle == null) "Выбрать" else "Заменить", onChoose).apply {
                    foreground = VideoEffectsColors.ACCENT
                })
                if (fileTitle != null) {
                    add(flatButton("Удалить", null, onClear).apply {
                        foreground = Color(0xFFA6AF)
                    })
                }
            })
        }, BorderLayout.CENTER)
        add(JCheckBox("Включён", enabled).apply {
            isOpaque = false
            isEnabled = fileTitle != null
            foreground = VideoEffectsColors.TEXT
            font = palFont(11, true)
            addActionListener { onToggle(isSelected) }
        }, BorderLayout.EAST)
    }

    private fun chooseCallEffectFile(
        title: String,
        filter: FileNameExtensionFilter
    ): java.io.File? {
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.FILES_ONLY
            isMultiSelectionEnabled = false
            fileFilter = filter
        }
        // Returns null when the user cancels or the dialog does not return APPROVE_OPTION.
        return chooser.takeIf { it.showOpenDialog(this) == JFileChooser.APPROVE_OPTION }?.selectedFile
    }

    // Returns true only for YES. Closing the dialog or choosing NO gives false.
    private fun confirmCallEffectRemoval(message: String) = UiDialogs.showConfirmDialog(
        this,
        message,
        "Эффекты разговора",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE
    ) == JOptionPane.YES_OPTION

    // True only while the dialog is not disposed and the stored snapshot still holds this call's
    // id.
    private fun isCurrentCall(call: DesktopCallUiState): Boolean {
        return !disposed && snapshot.state?.callId == call.callId
    }

    // Puts the icon above the text, with a fixed 112x62 preferred size so buttons in a row have
    // the same size.
    private fun callControl(
        text: String,
        glyph: Glyph,
        color: Color,
        action: () -> Unit
    ) = flatButton(text, LineIcon(glyph, color, 24), action).apply {
        foreground = color
        font = palFont(13, true)
        horizontalAlignment = SwingConstants.CENTER
        horizontalTextPosition = SwingConstants.CENTER
        verticalTextPosition = SwingConstants.BOTTOM
        iconTextGap = 5
        margin = Insets(4, 6, 4, 6)
        preferredSize = Dimension(112, 62)
        toolTipText = text
    }

    // Runs once. The disposed flag is set first, so pending invokeLater and effect callbacks see
    // it and do nothing. Fullscreen is released only when the device is known and this window
    // holds it. The panels are detached from the controller before the grid's conference state is
    // cleared and before the window itself is disposed.
    override fun dispose() {
        if (disposed) return
        disposed = true
        effectChooser?.close()
        if (fullscreen) {
            val device =
                graphicsConfiguration?.device
            if (device != null && device.fullScreenWindow == this) device.fullScreenWindow = null
            fullscreen = false
        }
        elapsedTimer.stop()
        controller.detachRemoteCallVideo(remoteVideo)
        controller.detachLocalCallVideo(localVideo)
        controller.detachConferenceCallMedia(conferenceGrid)
        conferenceGrid.onConferenceCleared()
        super.dispose()
    }
}
