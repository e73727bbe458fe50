/*
 * Builds a dialog for one squad that prepares new pals and lists the squad's existing ones,
 * fetched from the server. Every async callback first checks current(), which combines the
 * dialog's closed flag with a session fence captured at open. The refreshing and startInFlight
 * flags keep one list load and one POST from overlapping with another request. A Swing timer
 * reloads the list every eight seconds. A controller listener disposes the dialog once the session
 * no longer matches, and closing the window stops the timer and ends the subscription.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.UUID

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.Timer

import org.json.JSONObject

import drabenor.windows.data.parseBlog
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

fun showSquadLiveLauncher(parent: Component, controller: DesktopController, team: JSONObject) {
    val dialog = secondaryDialog(parent, "Общий пал", 620, 690)
    // With no session at open, fence is null, so current() is false and every action and response
    // is ignored.
    val fence = controller.session?.let(DesktopSessionFence::capture)
    val card = dialog.content
    card.background = Color.WHITE
    val titleField = JTextField().apply { font = palFont(16); maximumSize = Dimension(Int.MAX_VALUE, 44) }
    val publicCheck = JCheckBox("Открыт для зрителей", false).apply { background = Color.WHITE; font = palFont(14); isVisible = false }
    val status = uiBodyText("", 13, PalColors.DANGER)
    val palsList = JPanel().apply { background = Color.WHITE; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    var closed = false
    var refreshing = false
    var startInFlight = false
    // clientId and clientIntent pair an idempotency id with the serialized request it was issued
    // for.
    var clientId = UUID.randomUUID().toString()
    var clientIntent = ""

    // Responses are ignored once the dialog is closed or the session has changed.
    fun current() = !closed && fence?.matches(controller.session) == true

    // Reparses the squad JSON into a draft on each open and passes it along with the row's
    // material to the reader.
    fun open(row: JSONObject) {
        val draft = parseBlog(team)
        val material = row.getJSONObject("material")
        showPublicBlogMaterialReader(parent, controller, draft, material) {}
    }
    fun refresh() {
        // Skips a reload while a prepare or start request is running, so the list is not rebuilt
        // mid-action.
        if (!current() || refreshing || startInFlight) return
        refreshing = true
        controller.arkObject("/api/v1/squads/${team.optString("id")}/pals") { response, error ->
            if (!current()) return@arkObject
            refreshing = false
            if (response == null) { status.text = error ?: "Не удалось загрузить палы"; return@arkObject }
            palsList.removeAll()
            val items = response.optJSONArray("items")
            // A missing items array yields zero rows, leaving the list empty after removeAll.
            for (i in 0 until (items?.length() ?: 0)) {
                val item = items!!.getJSONObject(i)
                val session = item.getJSONObject("session")
                val row = JPanel(BorderLayout(8,8)).apply { background = Color.WHITE; maximumSize = Dimension(Int.MAX_VALUE, 78); border = BorderFactory.createEmptyBorder(10, 0, 10, 0) }
                row.add(label(session.optString("title"), 15, PalColors.INK, true), BorderLayout.CENTER)
                val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply { background = Color.WHITE }
                // The start button appears only when the session's permissions grant start.
                if (session.optJSONObject("permissions")?.optBoolean("start") == true) buttons.add(primaryButton("Начать") {
                    if (startInFlight || !current()) return@primaryButton
                    startInFlight = true
                    // Each click sends a fresh commandId plus the session's revision, then reloads
                    // the list after showing any error.
                    controller.arkObject("/api/v1/squad-pals/${session.optString("id")}/start", "POST", JSONObject().put("commandId", "pal-start:${UUID.randomUUID()}").put("revision", session.optLong("revision"))) { _, actionError -> if(current()){ startInFlight = false; status.text = actionError.orEmpty(); refresh() } }
                })
                val material = item.getJSONObject("material")
                // Only published material gets an open button.
                if (material.optString("status") == "published") buttons.add(outlinedButton("Открыть") { open(item) })
                row.add(buttons, BorderLayout.EAST); palsList.add(row)
            }
            palsList.revalidate(); palsList.repaint()
        }
    }

    card.add(label(team.optString("title"), 20, PalColors.INK, true))
    card.add(vGap(16)); card.add(label("Название пала", 13, PalColors.MUTED)); card.add(vGap(6)); card.add(titleField)
    card.add(vGap(12)); card.add(publicCheck)
    card.add(vGap(12))
    card.add(primaryButton("Подготовить пал") {
        if (startInFlight || !current() || titleField.text.isBlank()) return@primaryButton
        startInFlight = true
        // Trims the title and caps it at 160 characters, so a 200-character title sends its first
        // 160.
        val nextIntent = JSONObject().put("title", titleField.text.trim().take(160)).put("public", publicCheck.isSelected)
        // Resending the same title and public flag reuses clientId; any change issues a new id.
        if (nextIntent.toString() != clientIntent) { clientId = UUID.randomUUID().toString(); clientIntent = nextIntent.toString() }
        val body = nextIntent.put("clientId", clientId)
        controller.arkObject("/api/v1/squads/${team.optString("id")}/pals", "POST", body) { result, error ->
            if (!current()) return@arkObject
            startInFlight = false
            status.text = error.orEmpty()
            if (result != null) {
                // Clearing clientIntent after success makes the next prepare get a new clientId
                // even with the same title.
                titleField.text = ""; clientIntent = ""
                refresh()
            }
        }
    }); card.add(vGap(12)); card.add(status)
    card.add(vGap(12)); card.add(palsList)

    val timer = Timer(8000) { refresh() }
    // Fires on controller changes; closes the dialog once the session differs from the captured
    // one.
    val subscription = controller.addListener { if (!current()) dialog.dialog.dispose() }
    dialog.dialog.addWindowListener(object : WindowAdapter() { override fun windowClosed(event: WindowEvent) { closed = true; timer.stop(); subscription.close() } })
    // The public checkbox starts hidden and is shown only when the live config reports
    // publicEnabled.
    controller.arkObject("/api/v1/live/config") { config, _ -> if(current()) publicCheck.isVisible = config?.optBoolean("publicEnabled") == true }
    refresh(); timer.start(); dialog.dialog.isVisible = true
}
