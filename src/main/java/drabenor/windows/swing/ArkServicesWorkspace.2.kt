package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import org.json.JSONObject
import drabenor.windows.state.DesktopController

class ArkServicesWorkspace(private val controller: DesktopController) : JPanel(), AutoCloseable {
    private val status = label("", 11)

    private fun showFailure(currentGeneration: Long, message: String) {
        replaceContent(currentGeneration) { panel -> showFailureContent(message, panel) }
        status.text = "Ошибка"
        status.foreground = PalColors.DANGER
    }

    private fun loadOverview(currentGeneration: Long) {
        controller.arkObject("/api/v1/me") { me, error ->
            loadOverviewResult(currentGeneration, me, error)
        }
    }

    private fun loadMail(currentGeneration: Long) {
        controller.arkObject("/api/v1/mailbox") { overview, error ->
            loadMailResult(currentGeneration, overview, error)
        }
    }

    private fun mailMessageCard(message: JSONObject): JPanel {
        // Falls back to "id" when the message has no "deliveryId". All three mail actions address
        // the message by this value.
        val deliveryId = message.optString("deliveryId", message.optString("id"))
        // Anything other than an explicit "outgoing", including a missing direction, is treated as
        // incoming.
        val incoming = message.optString("direction", "incoming") != "outgoing"
        val address = if (incoming) {
            message.optString("senderAddress")
        } else {
            // Outgoing messages list their recipients instead. An empty or absent "to" yields a
            // blank string, which the subtitle then replaces with the default.
            jsonStrings(message.optJSONArray("to")).joinToString(", ")
        }
        val read = message.optBoolean("read")
        val important = message.optBoolean("important")
        return dataCard(
            title = message.optString("subject", "Без темы"),
            subtitle = address.ifBlank { "Почта ПалКонт" },
            details = listOf(
                formatServerTime(message.optString("createdAt")),
                if (read) "Прочитано" else "Новое",
                if (important) "Важное" else "",
            ),
            body = message.optString("bodyPreview", message.optString("body")),
            actions = listOf(
                (if (read) "Как непрочитанное" else "Прочитано") to {
                    // Each toggle sends the negation of the state captured when this card was
                    // built. Repeated clicks keep sending the same value until the list is
                    // refreshed.
                    mutateAndRefresh("/api/v1/mail/messages/${encode(deliveryId)}", "PATCH", JSONObject().put("read", !read))
                },
                (if (important) "Снять важность" else "Важное") to {
                    mutateAndRefresh("/api/v1/mail/messages/${encode(deliveryId)}", "PATCH", JSONObject().put("important", !important))
                },
                "В архив" to {
                    mutateAndRefresh("/api/v1/mail/messages/${encode(deliveryId)}", "PATCH", JSONObject().put("folder", "archive"))
                },
            ),
        )
    }

    private fun loadBlog(currentGeneration: Long) {
        replaceContent(currentGeneration) { panel -> loadBlogContent(panel) }
    }

    private fun loadingCard(): JPanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        preferredSize = Dimension(800, 180)
        add(label("Получаем актуальные данные через защищённый канал…", 14, PalColors.MUTED, true), BorderLayout.NORTH)
    }

    private fun sectionHeading(value: String): JLabel = label(value, 19, PalColors.INK, true)

    private fun metricCard(title: String, value: String, note: String): JPanel = JPanel().apply {
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(16, 17, 16, 17),
        )
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(title, 11, PalColors.MUTED, true))
        add(vGap(7))
        // Shows a dash instead of an empty value.
        add(label(value.ifBlank { "—" }, 18, PalColors.DEEP_BLUE, true))
        add(vGap(4))
        // A blank note becomes a single space so the label keeps its line height and the metric
        // cards stay aligned.
        add(label(note.ifBlank { " " }, 10, PalColors.MUTED))
    }

    private fun featureCard(destination: ArkWorkspacePage): ConversationButton = ConversationButton {
        select(destination)
    }.apply {
        setSelectedConversation(false)
        layout = BorderLayout(13, 0)
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(14, 15, 14, 15),
        )
        add(JLabel(LineIcon(destination.glyph, PalColors.BLUE, 27)), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label(destination.title, 14, PalColors.INK, true))
            add(vGap(4))
            add(label(destination.subtitle, 11, PalColors.MUTED))
        }, BorderLayout.CENTER)
        add(JLabel(LineIcon(Glyph.FORWARD, PalColors.MUTED, 17)), BorderLayout.EAST)
    }

    private fun choiceBar(options: LinkedHashMap<String, String>, selected: String, onSelect: (String) -> Unit): JPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 7, 0)).apply {
            isOpaque = false
            for ((key, title) in options) {
                // Only the selected key gets the primary style. Every button, including the
                // selected one, reports its key through onSelect.
                add(if (key == selected) primaryButton(title) { onSelect(key) } else outlinedButton(title) { onSelect(key) })
            }
        }

    private fun dataCard(
        title: String,
        subtitle: String,
        details: List<String> = emptyList(),
        body: String = "",
        actions: List<Pair<String, () -> Unit>> = emptyList(),
    ): JPanel = JPanel(BorderLayout(14, 0)).apply {
        background = PalColors.SURFACE
        // Caps the height so the card does not stretch to fill its parent: 94 without a body, 132
        // with the two-line preview.
        maximumSize = Dimension(Int.MAX_VALUE, if (body.isBlank()) 94 else 132)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(14, 16, 14, 16),
        )
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(
                if (title.isBlank()) {
                    label("Без названия", 14, PalColors.INK, true)
                } else {
                    rawLabel(title, 14, PalColors.INK, true)
                },
            )
            add(vGap(4))
            add(rawLabel(subtitle, 11, PalColors.MUTED))
            // Blank entries are dropped so no empty separators appear. For example, ["12:00",
            // "Новое", ""] for an unread, unimportant message renders as "12:00  •  Новое".
            val cleanDetails = details.filter(String::isNotBlank)
            if (cleanDetails.isNotEmpty()) {
                add(vGap(5))
                add(label(cleanDetails.joinToString("  •  "), 10, PalColors.BLUE, true))
            }
            if (body.isNotBlank()) {
                add(vGap(7))
                add(
                    rawWrapText(body, 12, PalColors.INK, 2).apply {
                        // Limits the preview to two wrapped lines within 720 by 42.
                        maximumSize = Dimension(720, 42)
                    },
                )
            }
        }, BorderLayout.CENTER)
        // The action column is only added when there are actions, so otherwise the text takes the
        // full width.
        if (actions.isNotEmpty()) {
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                isOpaque = false
                for ((text, callback) in actions) {
                    add(outlinedButton(text, callback))
                }
            }, BorderLayout.EAST)
        }
    }
}
