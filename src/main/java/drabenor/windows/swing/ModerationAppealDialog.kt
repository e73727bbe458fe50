/*
 * Lets the signed-in account write a reason and post an appeal for a moderation case. The send
 * button checks the reason's length, locks the inputs and posts the case id and reason as JSON.
 * Its callback either closes the dialog and calls onDone, or unlocks the inputs and shows an
 * error.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JScrollPane
import javax.swing.JTextArea
import org.json.JSONObject
import drabenor.windows.state.DesktopController

/**
 * Opens the authenticated user's appeal composer for a moderation case.
 */
internal fun showOwnModerationAppeal(
    parent: Component,
    controller: DesktopController,
    caseId: String,
    onDone: () -> Unit
) {
    // Nothing opens when no user is signed in; the id is kept so later steps can notice that the
    // account has changed.
    val accountId = controller.session?.user?.id ?: return
    val dialog = secondaryDialog(parent, "Обжаловать решение", 600, 430)
    val reason = JTextArea(8, 36).apply {
        lineWrap = true
        wrapStyleWord = true
    }
    val status = wrapText("", 13, PalColors.DANGER)
    dialog.body.add(wrapText(
        "Объясните, почему вы не согласны с решением. Обращение рассмотрит служба модерации.",
        14,
        PalColors.MUTED,
        3
    ))
    dialog.body.add(vGap(10))
    dialog.body.add(JScrollPane(reason).apply { preferredSize = Dimension(480, 160) })
    dialog.body.add(status)
    // lateinit lets the click handler disable the button it belongs to.
    lateinit var send: JButton
    send = primaryButton("Отправить обращение") {
        val text = reason.text.trim()
        // If another account signed in after the dialog opened, the dialog closes instead of
        // sending the appeal under that account.
        if (controller.session?.user?.id != accountId) { dialog.dispose(); return@primaryButton }
        // The length is counted after trimming: 9 visible characters show the error, while 10
        // pass.
        if (text.length !in 10..4000) {
            status.text = "Опишите причину: от 10 до 4000 символов"
            return@primaryButton
        }
        // Both inputs stay locked until the callback runs, which blocks duplicate submissions.
        send.isEnabled = false
        reason.isEditable = false
        controller.arkObject(
            "/api/v1/moderation/appeals",
            "POST",
            JSONObject().put("caseId", caseId).put("reason", text)
        ) { result, error ->
            if (!dialog.dialog.isDisplayable || controller.session?.user?.id != accountId) return@arkObject
            // The response is dropped if the dialog has been closed or the account has changed;
            // otherwise a non-null result counts as success.
            if (result != null) {
                dialog.dispose()
                onDone()
            } else {
                // On failure the inputs unlock so the user can retry, and a default message is
                // shown when no error text is given.
                send.isEnabled = true
                reason.isEditable = true
                status.text = error ?: "Не удалось отправить обращение"
            }
        }
    }
    dialog.body.add(send)
    dialog.open()
}
