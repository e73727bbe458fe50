package drabenor.windows.swing

import java.awt.Dimension
import java.awt.FlowLayout
import java.time.format.DateTimeFormatter
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController

// This file shows one part of the ArkServicesWorkspace class: the history search
// panel and the small value type for cart lines. The members below are declared
// in the other parts of the class and are used here:
//   private fun closeWorkspace()
//   private fun sectionHeading(value: String): JLabel
//   private fun dataCard(title: String, subtitle: String, details: List<String>, body: String, actions: List<Pair<String, () -> Unit>>): JPanel
//   private fun applyHistorySearchResult(currentGeneration: Long, normalized: String, apiScope: String, value: JSONObject?, searchError: String?)
class ArkServicesWorkspace constructor (private val controller: DesktopController, private val status: JLabel) : JPanel(), AutoCloseable {

    /**
     * Shows the result of a previous search if there is one. A null response with no error is the
     * first render, and it shows only the form.
     */
    private fun renderHistorySearchContent(initialQuery: String, error: String?, response: JSONObject?, initialScope: String, currentGeneration: Long, replaceContent: JPanel) {
        val field = JTextField(initialQuery).apply {
            preferredSize = Dimension(520, 42)
            putClientProperty("JTextField.placeholderText", "Слова из сообщения")
            putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 17))
        }
        val query = field
        val scope = JComboBox(arrayOf("Чаты", "Каналы")).localizeChoices().apply { selectedIndex = if (initialScope == "channels") 1 else 0; setPreferredSize(Dimension(135, 42)) }
        // The click handler refers to the button before it exists. It is assigned right after
        // creation, before any click can run.
        lateinit var search: JButton
        val button = primaryButton("Найти") {
            val normalized = query.text.trim()
            // Queries shorter than two characters after trimming are ignored without a message.
            if (normalized.length < 2) return@primaryButton
            val button = search
            button.isEnabled = false
            status.text = "Ищем в серверной истории…"
            // Index 1 maps to "channels", the same mapping used to restore initialScope.
            val apiScope = if (scope.selectedIndex == 1) "channels" else "chats"
            // The limit of 40 must match the "first 40" notice shown when hasMore is set.
            controller.arkObject("/api/v1/search/history?q=${encode(normalized)}&scope=$apiScope&limit=40") { value, searchError ->
                applyHistorySearchResult(currentGeneration, normalized, apiScope, value, searchError)
            }
        }.apply { preferredSize = Dimension(100, 42) }
        search = button
        replaceContent.add(sectionHeading("Поиск по всей истории ПалКонт"))
        replaceContent.add(vGap(5))
        replaceContent.add(wrapText("Поиск выполняется на сервере и открывает точный контекст сообщения, даже если диалог сейчас не загружен.", 13, PalColors.MUTED, 2))
        replaceContent.add(vGap(15))
        replaceContent.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false; add(query); add(scope); add(search) })
        replaceContent.add(vGap(18))
        if (!error.isNullOrBlank()) replaceContent.add(emptyPanel("Поиск не выполнен", error))
        // A missing "hits" array counts as empty, so the loop below runs zero times.
        val hits = response?.optJSONArray("hits") ?: JSONArray()
        // "No matches" appears only for a real response with no error. An error panel replaces it.
        if (response != null && hits.length() == 0 && error.isNullOrBlank()) {
            replaceContent.add(emptyPanel("Совпадений нет", "Измените слова или область поиска"))
        }
        for (index in 0 until hits.length()) {
            // Entries that are not objects are skipped.
            val hit = hits.optJSONObject(index) ?: continue
            replaceContent.add(dataCard(hit.optString("conversationTitle", "Диалог"), if (hit.optString("conversationKind") == "channel") "Канал" else "Чат", listOf(formatServerTime(hit.optString("createdAt")), "№ ${hit.optLong("sequence")}"), hit.optString("snippet", "Сообщение"), listOf("Открыть контекст" to { controller.openHistoryHit(hit.optString("conversationId"), hit.optString("messageId")); closeWorkspace() })))
            replaceContent.add(vGap(8))
        }
        if (response?.optBoolean("hasMore") == true) {
            replaceContent.add(vGap(6))
            replaceContent.add(label("Показаны первые 40 совпадений", 11, PalColors.MUTED))
        }
    }

    private companion object {
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }

    /**
     * The quantity field can change, and data-class equals and hashCode include it. Changing it
     * alters equality and the hash.
     */
    private data class ArkCartLine(
        val storeId: Int,
        val productId: Int,
        val title: String,
        val price: Double,
        val currency: String,
        var quantity: Double
    )
}
