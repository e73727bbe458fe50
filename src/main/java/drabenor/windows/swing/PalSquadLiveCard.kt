/*
 * Shows one shared live session tied to a material, keeping the server's room JSON fresh by
 * polling every five seconds and redrawing from call snapshots pushed through the controller
 * listener. The room JSON decides the join and end buttons, while the call snapshot decides
 * whether media is attached and which in-call controls show. Each asynchronous callback checks
 * current() before touching state, so late replies after close or a session change are dropped.
 * close() stops the timer, unsubscribes, leaves the call and detaches media.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.UUID

import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.Timer

import org.json.JSONObject

import drabenor.windows.calls.DesktopCallSnapshot
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

class PalSquadLiveCard(
    private val controller: DesktopController,
    private val material: JSONObject,
    onComment: () -> Unit,
) : JPanel(BorderLayout(0, 8)), PalPalsThreadCard {
    /**
     * getString throws if "id" or "squadLive.id" is missing, so a malformed material fails at
     * construction.
     */
    private val materialId = material.getString("id")
    private val roomId = material.getJSONObject("squadLive").getString("id")
    /**
     * With no session at construction this stays null, and current() is then false for the card's
     * whole life.
     */
    private val account = controller.session?.let { DesktopSessionFence.capture(it) }
    /**
     * Set only by close(); once true, current() turns false and all pending callbacks return
     * early.
     */
    @Volatile
    private var closed = false
    /**
     * Guards the enter and end buttons against repeat clicks until their request answers, and also
     * disables the microphone, camera and end buttons.
     */
    private var busy = false
    /**
     * Prevents overlapping refresh requests; a poll tick that fires while one is in flight is
     * skipped.
     */
    private var loading = false
    /**
     * Tracks whether local video and the grid are hooked to the controller, so attach and detach
     * each run once per change of the active state.
     */
    private var attached = false
    private var room = JSONObject()
    private var snapshot = DesktopCallSnapshot()
    private val local = DesktopVideoPanel()
    private val grid = DesktopConferenceGridPanel(local)
    private val rail = PalPalsControls(controller, material, onComment)
    private val status = label("Общий пал", 14, PalColors.INK, true)
    private val enter = primaryButton("Войти в пал") {
        if (!busy && current()) {
            // Setting busy before enterState() disables the button while the join is pending.
            busy = true
            enterState()
            controller.joinSquadPal(roomId, materialId, ::current) { _, error ->
                if (!current()) return@joinSquadPal
                busy = false
                if (error != null) status.text = error
                enterState()
            }
        }
    }
    private val microphone = control("Микрофон", Glyph.MIC_OFF) { controller.setCallMicrophoneEnabled(!snapshot.microphoneEnabled) }
    private val camera = control("Камера", Glyph.VIDEO_OFF) { controller.setCallCameraEnabled(!snapshot.cameraEnabled) }
    private val sound = control("Звук", Glyph.VOLUME) { controller.setCallSpeakerEnabled(!snapshot.speakerEnabled) }
    private val leave = control("Выйти", Glyph.CALL_END) { controller.leaveSquadPal(materialId) }
    /**
     * Ends the session on the server with a fresh command id per click and the last known
     * revision, which is 0 if the room has not loaded yet.
     */
    private val end = outlinedButton("Завершить пал") {
        if (!busy && current()) {
            busy = true
            controller.arkObject(
                "/api/v1/live-sessions/$roomId/end",
                "POST",
                JSONObject().put("commandId", "pal-end:${UUID.randomUUID()}").put("revision", room.optLong("revision")),
            ) { _, error ->
                if (!current()) return@arkObject
                busy = false
                if (error != null) status.text = error else {
                    // On success this leaves locally and refreshes so the ended status shows
                    // without waiting for the next poll.
                    controller.leaveSquadPal(materialId)
                    refresh()
                }
            }
        }
    }
    private val controls = JPanel(FlowLayout(FlowLayout.CENTER, 4, 2)).apply { isOpaque = false }
    private val stage = object : JPanel(BorderLayout()) {
        init {
            background = Color(0x06142D)
            add(grid)
            add(rail, BorderLayout.EAST)
        }

        override fun getPreferredSize() = Dimension(600, 500)
    }
    private val subscription: AutoCloseable?
    private val poll = Timer(5000) { refresh() }

    init {
        name = "squad-live-card"
        isOpaque = false
        add(JPanel(BorderLayout()).apply { isOpaque = false; add(status, BorderLayout.NORTH) }, BorderLayout.NORTH)
        add(stage)
        listOf(enter, microphone, camera, sound, leave, end).forEach(controls::add)
        add(controls, BorderLayout.SOUTH)
        // A listener call after the session changed closes the card instead of rendering.
        subscription = controller.addListener { value ->
            if (current()) render(value.call) else if (!closed) close()
        }
        refresh()
        poll.start()
    }

    private fun current() = !closed && account?.matches(controller.session) == true

    private fun control(title: String, icon: Glyph, action: () -> Unit) = flatButton(title, LineIcon(icon, PalColors.BLUE, 24), action).apply {
        horizontalTextPosition = SwingConstants.CENTER
        verticalTextPosition = SwingConstants.BOTTOM
        font = palFont(12)
        preferredSize = Dimension(85, 58)
    }

    private fun render(value: DesktopCallSnapshot) {
        snapshot = value
        // Active only when the controller's current pal is this material; a call in another pal
        // counts as inactive.
        val active = value.state?.squadPalMaterialId == materialId
        if (active && !attached) {
            attached = true
            controller.attachLocalCallVideo(local)
            controller.attachConferenceCallMedia(grid)
        } else if (!active && attached) {
            attached = false
            controller.detachLocalCallVideo(local)
            controller.detachConferenceCallMedia(grid)
            // The grid is cleared only after detaching, so no media arrives into a cleared grid.
            grid.onConferenceCleared()
        }
        if (active) {
            grid.update(value)
            status.text = value.state?.conversationTitle ?: blogMaterialTitle(material)
        }
        microphone.icon = LineIcon(if (value.microphoneEnabled) Glyph.MIC else Glyph.MIC_OFF, PalColors.BLUE, 24)
        camera.icon = LineIcon(if (value.cameraEnabled) Glyph.VIDEO else Glyph.VIDEO_OFF, PalColors.BLUE, 24)
        sound.icon = LineIcon(if (value.speakerEnabled) Glyph.VOLUME else Glyph.VOLUME_OFF, PalColors.BLUE, 24)
        // Sound stays enabled even while busy, since only microphone and camera check busy.
        listOf(microphone, camera, sound, leave).forEach { it.isVisible = active }
        microphone.isEnabled = value.state?.canPublishAudio == true && !busy && value.conferenceActive
        camera.isEnabled = value.state?.canPublishVideo == true && !busy && value.conferenceActive
        enter.isVisible = !active
        rail.setPlaying(active && value.conferenceActive)
        enterState()
        revalidate(); repaint()
    }

    private fun enterState() {
        // Until the first refresh succeeds, room is empty, so enter is disabled and end is hidden.
        enter.isEnabled = !busy && room.optJSONObject("permissions")?.optBoolean("join") == true
        // For example, manage=true with status "ended" hides end.
        end.isVisible = room.optJSONObject("permissions")?.optBoolean("manage") == true && room.optString("status") == "live"
        end.isEnabled = !busy
    }

    private fun refresh() {
        if (!current() || loading) return
        loading = true
        controller.arkObject("/api/v1/live-sessions/$roomId") { result, error ->
            if (!current()) return@arkObject
            loading = false
            if (result == null) status.text = error ?: "Не удалось обновить пал" else {
                room = result
                val state = room.optString("status")
                // A publisher in this pal who has been demoted to viewer must rejoin
                val lostPublisher = snapshot.state?.squadPalMaterialId == materialId &&
                    snapshot.state?.canPublishVideo == true && room.optString("role") == "viewer"
                // Leaves on terminal status, demotion, or lost join permission; the controller is
                // asked to leave even when this card is not in the call.
                if (state in setOf("ended", "cancelled", "failed") || lostPublisher ||
                    room.optJSONObject("permissions")?.optBoolean("join") != true
                ) controller.leaveSquadPal(materialId)
                // While in this pal, render() owns the status text, so only an outsider sees the
                // room state here.
                if (snapshot.state?.squadPalMaterialId != materialId) status.text = when (state) {
                    "failed" -> "Пал не удалось запустить"
                    "live" -> "Команда в эфире"
                    "ended" -> "Пал завершён"
                    else -> "Скоро начнём"
                }
            }
            // Runs on success and failure alike, so the buttons reflect the cleared loading and
            // latest room.
            enterState()
        }
    }

    override fun acceptThread(payload: JSONObject) = rail.acceptThread(payload)

    /**
     * Lets the card stretch to any width but never grow taller than its preferred height.
     */
    override fun getMaximumSize() = Dimension(Integer.MAX_VALUE, preferredSize.height)

    override fun close() {
        // Makes close() idempotent, since the listener may also call it after a session change.
        if (closed) return
        closed = true
        poll.stop()
        subscription?.close()
        rail.close()
        controller.leaveSquadPal(materialId)
        if (attached) {
            controller.detachLocalCallVideo(local); controller.detachConferenceCallMedia(grid); attached = false
        }
    }
}
