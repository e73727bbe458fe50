package drabenor.windows.swing

import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import org.json.JSONArray
import drabenor.windows.state.DesktopController

class ArkServicesWorkspace(private val controller: DesktopController) : JPanel(BorderLayout()), AutoCloseable {
    // Fills the moderation view: summary header, moderator queue, own reports and decisions on own content.
    private fun renderModeration(
        canModerate: Boolean,
        queue: JSONArray,
        reports: JSONArray,
        decisions: JSONArray,
        replaceContent: JPanel,
    ) {
        val action = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(sectionHeading("Жалобы и решения"))
                add(vGap(3))
                // These counts use length(), so entries that are not JSON objects are counted even
                // though the loops below skip them. The queue count appears only for moderators.
                add(label("Обращения: ${reports.length()} · решения: ${decisions.length()}${if (canModerate) " · очередь: ${queue.length()}" else ""}", 12, PalColors.MUTED))
            }, BorderLayout.CENTER)
            add(outlinedButton("Новая апелляция") { showModerationAppeal(this@ArkServicesWorkspace, controller) { refresh() } }, BorderLayout.EAST)
        }
        replaceContent.add(action)
        // The queue section exists only for moderators. Every section below is appended to
        // replaceContent in this order.
        if (canModerate) {
            replaceContent.add(vGap(20))
            replaceContent.add(sectionHeading("Очередь модератора"))
            replaceContent.add(vGap(8))
            // The empty-state label replaces the cards. The loop then adds nothing.
            if (queue.length() == 0) replaceContent.add(label("Новых обращений нет", 12, PalColors.MUTED))
            for (index in 0 until queue.length()) {
                // Entries that are not JSON objects are skipped without a card or a gap.
                val item = queue.optJSONObject(index) ?: continue
                // A missing id becomes an empty string and is still passed to both decision
                // dialogs.
                val id = item.optString("id")
                replaceContent.add(dataCard(
                    moderationTargetTitle(item),
                    "${item.optString("reason")} · ${item.optString("status", "pending")}",
                    listOf(formatServerTime(item.optString("createdAt")), item.optJSONObject("reporter")?.optString("displayName").orEmpty()),
                    item.optString("details"),
                    listOf(
                        "Принять меры" to { showModerationDecision(this, controller, id, "actioned") { refresh() } },
                        "Отклонить" to { showModerationDecision(this, controller, id, "dismissed") { refresh() } },
                    ),
                ))
                replaceContent.add(vGap(8))
            }
        }
        replaceContent.add(vGap(20))
        replaceContent.add(sectionHeading("Мои обращения"))
        replaceContent.add(vGap(8))
        if (reports.length() == 0) replaceContent.add(label("Вы ещё не отправляли обращений", 12, PalColors.MUTED))
        for (index in 0 until reports.length()) {
            val item = reports.optJSONObject(index) ?: continue
            replaceContent.add(dataCard(
                moderationTargetTitle(item),
                "${item.optString("reason")} · ${item.optString("status")}",
                listOf(formatServerTime(item.optString("createdAt"))),
                item.optString("details"),
            ))
            replaceContent.add(vGap(8))
        }
        replaceContent.add(vGap(20))
        replaceContent.add(sectionHeading("Решения по моему контенту"))
        replaceContent.add(vGap(8))
        if (decisions.length() == 0) replaceContent.add(label("Решений нет", 12, PalColors.MUTED))
        for (index in 0 until decisions.length()) {
            val decision = decisions.optJSONObject(index) ?: continue
            // "reversed" takes precedence over the "require_store" status line; only that action
            // gets the commercial title.
            replaceContent.add(dataCard(
                if (decision.optString("action") == "require_store") "Коммерческое объявление" else "Решение модерации",
                if (decision.optBoolean("reversed")) "Отменено" else if (decision.optString("action") == "require_store") "Перенос в магазин" else "Решение принято",
                listOfNotNull(formatServerTime(decision.optString("decidedAt")), decision.optString("effectiveAt").takeIf { it.isNotBlank() }?.let { "Снятие с барахолки: ${formatServerTime(it)}" }),
                listOf(
                    decision.optString("notice"),
                    when (decision.optJSONObject("appeal")?.optString("status")) {
                        "submitted" -> "Обращение ожидает проверки"
                        "reviewing" -> "Обращение рассматривается"
                        "overturned" -> "Решение отменено"
                        "upheld" -> "Решение оставлено в силе"
                        "escalated_owner" -> "Обращение передано владельцу ПалКонт"
                        else -> ""
                    },
                    decision.optJSONObject("appeal")?.optString("reviewNote").orEmpty(),
                ).filter { it.isNotBlank() }.joinToString("\n"),
                if (!decision.optBoolean("reversed") && decision.optJSONObject("appeal") == null) {
                    // The appeal button is offered only for a decision that is not reversed and
                    // has no "appeal" object yet, so each decision can be appealed at most once
                    // from here.
                    listOf("Обжаловать решение" to {
                        // getString throws when "caseId" is absent, but it is read only when the
                        // button is clicked, so rendering the card never fails on it.
                        val decisionCaseId = decision.getString("caseId")
                        showOwnModerationAppeal(this, controller, decisionCaseId) { refresh() }
                    })
                } else emptyList(),
            ))
            replaceContent.add(vGap(8))
        }
    }

}
