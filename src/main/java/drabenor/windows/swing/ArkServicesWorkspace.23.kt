package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.util.UUID
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController

// This file shows part of the ArkServicesWorkspace class: the dialogs for creating live sessions,
// redeeming promo codes, filing moderation appeals and decisions, and the channel proposal queue.
// Members used here but declared in other parts:
//   fun arkLiveAccessPolicy(conversationKind: String): String
//   fun encode(value: String): String
//   fun showCreateLiveSessionConversationLabel(conversations: List<PalConversation>, s: String, index: Int): String
//   fun showCreateLiveSessionResult(save: JButton, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, created: JSONObject?, error: String?)
//   fun showPromoRedeemResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?)
//   fun showModerationAppealResult(send: JButton, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, value: JSONObject?, error: String?)
//   fun showModerationDecisionResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?)
//   fun showChannelProposalQueueResult(parent: Component, channel: PalConversation, controller: DesktopController, proposals: JSONArray?, error: String?)
internal fun showCreateLiveSession(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    val shell = secondaryDialog(parent, "Подготовить ПалЭфир", 650, 650)
    // Only groups and channels where canManage is true are offered; every other conversation kind
    // is dropped.
    val conversations = controller.conversations.filter { it.kind in setOf("group", "channel") && it.canManage }
    // Labels are built from the filtered list in the same order, so selectedIndex maps straight
    // into conversations. With an empty list the index is -1, getOrNull yields null, and both
    // controls start disabled.
    val conversation = JComboBox(conversations.map { "${if (it.kind == "channel") "Канал" else "Группа"} · ${it.title}" }.toTypedArray()).localizeChoices { s, index -> showCreateLiveSessionConversationLabel(conversations, s, index) }.apply { isEnabled = conversations.isNotEmpty() }
    val title = JTextField()
    val description = JTextArea(6, 38).apply { lineWrap = true; wrapStyleWord = true }
    val status = label(" ", 12, PalColors.DANGER)
    // Declared before assignment because the click handler disables this same button and hands it
    // to the result handler.
    lateinit var save: JButton
    save = primaryButton("Сохранить черновик") {
        val linked = conversations.getOrNull(conversation.selectedIndex)
        val cleanTitle = title.text.trim()
        val cleanDescription = description.text.trim()
        when {
            // Checks run in order and show only the first failing message.
            linked == null -> status.text = "Выберите группу или канал"
            cleanTitle.isBlank() -> status.text = "Укажите название эфира"
            // Length is counted in UTF-16 chars after trimming. For example, 161 chars plus
            // surrounding spaces still fails, while 160 chars plus padding passes.
            cleanTitle.length > 160 -> status.text = "Название не должно быть длиннее 160 символов"
            cleanDescription.length > 2000 -> status.text = "Описание не должно быть длиннее 2000 символов"
            else -> {
                // Disabled before the request so a second click cannot post a duplicate draft
                // while the first is in flight. clientId is regenerated on every click, so it does
                // not tie retries together.
                save.isEnabled = false
                controller.arkObject("/api/v1/live-sessions", "POST", JSONObject()
                    .put("clientId", UUID.randomUUID().toString())
                    .put("conversationId", linked.id)
                    .put("mode", "group_audio").put("title", cleanTitle)
                    .put("description", cleanDescription)
                    .put("speakingPolicy", JSONObject.NULL)
                    .put("accessPolicy", arkLiveAccessPolicy(linked.kind))
                    .put("recordingPolicy", "off")
                    .put("replayVisibility", "private")
                    .put("scheduledAt", JSONObject.NULL)
                ) { created, error -> showCreateLiveSessionResult(save, status, shell, onDone, created, error) }
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44); isEnabled = conversations.isNotEmpty() }
    shell.body.add(wrapText("Выберите группу или канал, участникам которого будет доступен эфир.", 12, PalColors.MUTED, 3)); shell.body.add(vGap(9))
    shell.body.add(wrapText("Групповое видео и публичные трансляции будут подключены следующим этапом.", 11, PalColors.BLUE, 3)); shell.body.add(vGap(12))
    shell.body.add(label("Группа или канал", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(conversation)
    // The spacer and warning appear only when nothing can be selected.
    if (conversations.isEmpty()) shell.body.add(vGap(8)).also { shell.body.add(wrapText("Нет группы или канала, где у Вас есть право управлять трансляциями.", 11, PalColors.DANGER, 3)) }
    shell.body.add(vGap(10)); shell.body.add(label("Название", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(title)
    shell.body.add(vGap(10)); shell.body.add(label("Описание", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(JScrollPane(description))
    shell.body.add(vGap(10)); shell.body.add(status); shell.body.add(Box.createVerticalGlue()); shell.body.add(save)
    shell.open()
}
internal fun showPromoRedeem(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    // A null result from the prompt means it was dismissed, and no request is made.
    val code = promptText(parent, "Промокод ПалКонт", "Код", "") ?: return
    controller.arkObject("/api/v1/monetization/promo/redeem", "POST", JSONObject().put("code", code)) { value, error ->
        showPromoRedeemResult(parent, onDone, value, error)
    }
}
private fun moderationTargetTitle(report: JSONObject): String =
    buildString {
        // Falls back to targetType, then "Контент", only when the targetType key is absent. A
        // present but blank targetType yields an empty title.
        append(report.optString("targetTitle").ifBlank { report.optString("targetType", "Контент") })
        // The id is cut to its first 18 characters. A blank or missing id adds no separator.
        report.optString("targetId").takeIf(String::isNotBlank)?.let { append(" · ").append(it.take(18)) }
    }
internal fun showModerationAppeal(parent: Component, controller: DesktopController, onDone: () -> Unit) {
    val shell = secondaryDialog(parent, "Апелляция", 570, 520)
    val caseId = JTextField()
    val reason = JTextArea(8, 36).apply { lineWrap = true; wrapStyleWord = true }
    val status = label(" ", 12, PalColors.DANGER)
    lateinit var send: JButton
    send = primaryButton("Отправить апелляцию") {
        // Blankness is tested on the raw text, but the trimmed values are what get sent.
        if (caseId.text.isBlank() || reason.text.isBlank()) {
            status.text = "Укажите номер дела и основания"
        } else {
            send.isEnabled = false
            controller.arkObject("/api/v1/moderation/appeals", "POST", JSONObject().put("caseId", caseId.text.trim()).put("reason", reason.text.trim())) { value, error ->
                showModerationAppealResult(send, status, shell, onDone, value, error)
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    shell.body.add(label("Номер дела", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(caseId)
    shell.body.add(vGap(11)); shell.body.add(label("Основания для пересмотра", 12, PalColors.MUTED, true)); shell.body.add(vGap(5)); shell.body.add(JScrollPane(reason))
    shell.body.add(vGap(11)); shell.body.add(status); shell.body.add(Box.createVerticalGlue()); shell.body.add(send)
    shell.open()
}
private fun showModerationDecision(parent: Component, controller: DesktopController, reportId: String, decision: String, onDone: () -> Unit) {
    // Dismissing the prompt aborts the decision. An empty comment is still sent as "note".
    val note = promptText(parent, "Решение модерации", "Комментарий", "") ?: return
    // The report id is passed through encode before it goes into the URL path.
    controller.arkObject("/api/v1/moderation/reports/${encode(reportId)}", "PUT", JSONObject().put("status", decision).put("note", note)) { value, error ->
        showModerationDecisionResult(parent, onDone, value, error)
    }
}
internal fun showChannelProposalQueue(parent: Component, controller: DesktopController, channel: PalConversation) {
    // Proposals and error both go to the result handler, which decides how to show them.
    controller.arkArray("/api/v1/conversations/${encode(channel.id)}/post-proposals") { proposals, error ->
        showChannelProposalQueueResult(parent, channel, controller, proposals, error)
    }
}
