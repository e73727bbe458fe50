package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

internal class ArkServicesWorkspace(
    private val controller: DesktopController
) : JPanel(BorderLayout()), AutoCloseable {
    private var generation = 0L
    private var mailFolder = "inbox"

    private fun loadChannelsPage(currentGeneration: Long) {
        val channels = controller.conversations.filter { it.kind == "channel" }
        replaceContent(currentGeneration) { channelsContent(channels) }
    }

    private fun renderHistoryPage(currentGeneration: Long) {
        // The history page opens with an empty query in the chats scope and no results or error.
        renderHistorySearch(currentGeneration, "", "chats", null, null)
    }

    private fun renderHistorySearch(
        currentGeneration: Long,
        initialQuery: String,
        initialScope: String,
        response: JSONObject?,
        error: String?
    ) {
        replaceContent(currentGeneration) {
            historySearchContent(initialQuery, error, response, initialScope, currentGeneration)
        }
    }

    private fun JPanel.showFailureContent(message: String) {
        add(emptyPanel("Не удалось загрузить раздел", message))
        add(vGap(12))
        add(outlinedButton("Повторить") { refresh() }.also {
            it.maximumSize = Dimension(150, 40)
        })
    }

    // Loads the live config after the profile; results of an outdated generation are dropped.
    private fun showOverview(currentGeneration: Long, me: JSONObject?, error: String?) {
        // Without a profile the live config is never requested, and the section shows the failure
        // view instead.
        if (me == null) {
            showFailure(currentGeneration, error ?: "Профиль недоступен")
            return
        }
        controller.arkObject("/api/v1/live/config") { live, liveError ->
            if (currentGeneration != generation) return@arkObject
            replaceContent(currentGeneration) { overviewContent(me, live, liveError) }
        }
    }

    private fun JPanel.overviewContent(me: JSONObject, live: JSONObject?, liveError: String?) {
        add(sectionHeading("Ваш ПалКонт"))
        add(vGap(5))
        add(wrapText(
            "Управляйте своим блогом, файлами, магазином и другими разделами из одного окна.",
            13,
            PalColors.MUTED,
            3
        ).also { it.maximumSize = Dimension(900, 70) })
        add(vGap(20))

        val metrics = JPanel(GridLayout(1, 3, 12, 0)).apply {
            isOpaque = false
            add(metricCard(
                "Профиль",
                me.optString("displayName", "ПалКонт"),
                "@${me.optString("handle").removePrefix("@")}"
            ))
            add(metricCard(
                "Тариф",
                when (me.optString("accountTier")) {
                    "premium", "plus" -> "Premium"
                    "business" -> "Business"
                    else -> "Базовый"
                },
                "Текущий тариф аккаунта"
            ))
            add(metricCard(
                "ПалЭфир",
                if (live?.optBoolean("enabled") == true) "Доступен" else "Недоступен",
                liveError.orEmpty()
            ))
        }
        add(metrics)
        add(vGap(24))
        add(sectionHeading("Разделы ПалКонт"))
        add(vGap(10))

        // The first page entry is skipped, and the rest are laid out two per row. An odd count
        // leaves a last row of one. For example, five entries give rows of 2, 2 and 1.
        ArkWorkspacePage.entries.drop(1).chunked(2).forEach { row ->
            add(JPanel(GridLayout(1, 2, 12, 0)).apply {
                isOpaque = false
                row.forEach { add(featureCard(it)) }
                // The empty filler takes the second grid cell, so a lone card keeps half the width
                // instead of stretching across the row.
                if (row.size == 1) add(JPanel().apply { isOpaque = false })
            })
            add(vGap(12))
        }
    }

    private fun mailboxContent(items: JSONArray, mailbox: JSONObject, content: JPanel) {
        content.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(sectionHeading(mailbox.optString("address", "Почта ПалКонт")))
                add(vGap(3))
                add(label("Непрочитанные: ${mailbox.optInt("unreadCount")}", 12, PalColors.MUTED))
            }, BorderLayout.CENTER)
            add(primaryButton("Написать письмо") {
                // Inside apply, plain this is the new panel, so the workspace receiver is named
                // explicitly.
                this@ArkServicesWorkspace.showMailComposer(controller) { refresh() }
            }.also { it.preferredSize = Dimension(165, 40) }, BorderLayout.EAST)
        })
        content.add(vGap(16))
        content.add(choiceBar(linkedMapOf(
            "inbox" to "Входящие",
            "sent" to "Отправленные",
            "archive" to "Архив",
            "trash" to "Корзина"
        ), mailFolder) {
            // The chosen folder is kept in the field before refresh so the reload shows that
            // folder.
            mailFolder = it
            refresh()
        })
        content.add(vGap(16))
        if (items.length() == 0) {
            content.add(emptyPanel("В этой папке писем нет", "Новые письма появятся автоматически"))
        } else {
            for (index in 0 until items.length()) {
                // Entries that are not JSON objects are skipped without a card or gap.
                val message = items.optJSONObject(index) ?: continue
                content.add(mailMessageCard(message))
                content.add(vGap(9))
            }
        }
    }

    private fun mailSetupContent(overview: JSONObject, content: JPanel) {
        content.add(sectionHeading("Создайте адрес Почты ПалКонт"))
        content.add(vGap(8))
        content.add(wrapText(
            "Адрес создаётся один раз и привязывается к текущему профилю.",
            13,
            PalColors.MUTED,
            2
        ))
        content.add(vGap(16))
        content.add(primaryButton("Создать адрес") {
            showCreateMailboxDialog(controller) { refresh() }
        }.also { it.maximumSize = Dimension(190, 42) })
        val suggested = overview.optString("suggestedLocalPart")
        // The suggestion line appears only for a non-blank local part. A missing domain falls back
        // to the default shown.
        if (suggested.isNotBlank()) {
            content.add(vGap(10))
            content.add(label(
                "Предложенный адрес: $suggested@${overview.optString("domain", "mail.example")}",
                12,
                PalColors.BLUE,
                true
            ))
        }
    }
}
