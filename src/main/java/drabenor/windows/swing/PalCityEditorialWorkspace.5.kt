package drabenor.windows.swing

import java.awt.Dialog
import java.awt.Dimension
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController

private class PalCityEditorialWorkspace(
    private val controller: DesktopController,
) {
    /**
     * Modeless, so the main window stays usable while this dialog is open.
     */
    private val dialog = JDialog(controller, "Редакция", Dialog.ModalityType.MODELESS)
    private var cachedTeam = JSONArray()
    private val globalQuery = JTextField()
    /**
     * Each search checks this value when its response arrives. Only responses whose generation
     * still matches are rendered.
     */
    private var globalGeneration = 0L

    private fun createTaskDialog() {
        val title = JTextField()
        val brief = JTextArea(4, 30).apply {
            lineWrap = true
            wrapStyleWord = true
        }
        val priority = localizeChoices(JComboBox(arrayOf("normal", "high", "urgent"))) { value, _ ->
            when (value) {
                "high" -> "Высокий"
                "urgent" -> "Срочный"
                else -> "Обычный"
            }
        }
        // Editors are taken from the team cached when the dialog opens. A later team reload does
        // not change an open dialog.
        val editors = objects(cachedTeam).filter { it.optString("role") == "editor" }
        val assignee = localizeChoices(JComboBox(
            arrayOf("Без исполнителя") + editors.map { it.optString("displayName") }
        ), setOf(0))
        val pairs = arrayOf(
            "Название" to title,
            "Задача" to JScrollPane(brief),
            "Исполнитель" to assignee,
            "Приоритет" to priority,
        )
        val panel = formPanel(pairs)
        if (UiDialogs.showConfirmDialog(
                dialog,
                panel,
                "Новое задание",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
            ) != JOptionPane.OK_OPTION
        ) return
        // Row 0 of the assignee combo is the "no assignee" placeholder, so the row index is
        // shifted down by one to match `editors`. Row 0 gives -1 and no selection gives -2, and
        // both become null.
        val selectedEditor = editors.getOrNull(assignee.selectedIndex - 1)
        // The scope is the editor's first scope. It falls back to "network:ru-localities" when
        // there is no editor, no scopes array, or a blank first entry.
        val body = JSONObject()
            .put("planId", JSONObject.NULL)
            .put("title", title.text.trim())
            .put("brief", brief.text.trim())
            .put("assigneeId", selectedEditor?.optString("id") ?: JSONObject.NULL)
            .put("scope", selectedEditor?.optJSONArray("scopes")?.optString(0)
                .orEmpty().ifBlank { "network:ru-localities" })
            .put("dueAt", JSONObject.NULL)
            .put("priority", priority.selectedItem)
        controller.mutatePalCity("/tasks", body = body) { result, error ->
            if (error != null) UiDialogs.showMessageDialog(dialog, error, "Редакция", JOptionPane.ERROR_MESSAGE)
            else {
                loadCockpit()
                // `optLong` yields 0 when the response has no "id".
                loadTaskDetail(result.optLong("id"))
            }
        }
    }

    private fun renderChannelSearchPrompt() {
        val panel = editorialSection(
            "157 000+ каналов и связанных чатов",
            "Введите населённый пункт, регион или публичный адрес",
        )
        panel.add(emptyInline(
            "Поиск не загружает всю сеть в память и работает по территориям доступа",
        ))
        replaceContent(panel)
        setReady("Введите минимум 2 символа")
        // Deferred so focus is requested after the replaced content is in place.
        SwingUtilities.invokeLater { globalQuery.requestFocusInWindow() }
    }

    private fun searchChannels(generation: Long) {
        val query = globalQuery.text.trim()
        // Queries shorter than 2 characters after trimming send no request.
        if (query.length < 2) {
            setBusy("Введите минимум 2 символа")
            return
        }
        setBusy("Ищу каналы и чаты…")
        controller.palCityArray("/territories?query=${encodeQuery(query)}") { items, error ->
            // Ignore responses to a search that has since been superseded.
            if (generation != globalGeneration) return@palCityArray
            if (error != null) {
                // Retry reuses the same generation, so a retry is dropped once a newer search has
                // started.
                replaceContent(emptyState(error) { searchChannels(generation) })
                setReady(error)
                return@palCityArray
            }
            val panel = editorialSection("Результаты поиска", "Показано: ${items.length()}")
            if (items.length() == 0) {
                panel.add(emptyInline("Каналы по запросу не найдены"))
            }
            for (place in objects(items)) {
                // Cards fall back to the locality name when the channel has a blank title.
                val title = place.optString("channelTitle").ifBlank { place.optString("name") }
                panel.add(editorialCard(
                    title,
                    "${place.optString("name")} · ${place.optString("regionName")}",
                    "@${place.optString("channelHandle")}",
                    actions = listOf(
                        "Открыть канал" to { openChannel(place) },
                        "Чат" to { openChannelDiscussion(place) },
                    ),
                ))
            }
            replaceContent(panel)
            setReady("Найдено: ${items.length()}")
        }
    }

    private fun openChannel(place: JSONObject) {
        // Channels are addressed by their "oktmoCode", percent-encoded into the path. The same key
        // is used for the feed and both discussion calls.
        val id = place.optString("oktmoCode")
        setBusy("Загружаю канал и связанный чат…")
        controller.palCityObject(
            "/channels/${encodePath(id)}/feed?limit=40",
        ) { feed, error ->
            if (error != null) UiDialogs.showMessageDialog(
                dialog, error, "Канал", JOptionPane.ERROR_MESSAGE,
            )
            else renderChannel(place, feed)
        }
    }

    private fun renderChannel(place: JSONObject, feed: JSONObject) {
        // When the feed has no "channel" object, the header is built from the search result
        // instead.
        val channel = feed.optJSONObject("channel") ?: place
        val posts = feed.optJSONArray("posts") ?: JSONArray()
        val panel = editorialSection(
            channel.optString("channelTitle", channel.optString("name")),
            "${channel.optString("regionName")} · @${channel.optString("channelHandle")}",
        )
        panel.add(primaryButton("Новая публикация") {
            openMaterialEditor(place = place)
        }.apply { maximumSize = Dimension(170, 38) })

        val posted = editorialSection("Публикации", "Показано: ${posts.length()}")
        if (posts.length() == 0) {
            posted.add(emptyInline("В канале пока нет публикаций"))
        }
        objects(posts).forEach { post ->
            val actions = mutableListOf<Pair<String, () -> Unit>>()
            // The comments action is offered only when the channel has a linked discussion.
            if (feed.optJSONObject("discussion") != null) {
                actions += "Комментарии" to { openPostDiscussion(place, post) }
            }
            posted.add(editorialCard(
                post.optString("senderName", "ПалСити"),
                post.optString("text").ifBlank { "Медиапубликация" }.take(280),
                editorialDate(post.optString("createdAt")),
                actions,
            ))
        }

        val discussion = feed.optJSONObject("discussion")
        val discussionSection = editorialSection(
            "Связанный чат",
            discussion?.optString("title") ?: "Чат не привязан",
        )
        if (discussion == null) {
            discussionSection.add(emptyInline(
                "У канала нет связанного чата",
            ))
        } else {
            discussionSection.add(outlinedButton("Открыть весь проходящий чат") {
                openChannelDiscussion(place)
            }.apply { maximumSize = Dimension(260, 38) })
        }
        // Sections are stacked in this order: channel header, posts, linked chat.
        replaceContent(panel, vGap(15), posted, vGap(15), discussionSection)
    }

    private fun openChannelDiscussion(place: JSONObject) {
        val id = place.optString("oktmoCode")
        controller.palCityObject("/channels/${encodePath(id)}/discussion?limit=100") { result, error ->
            if (error != null) UiDialogs.showMessageDialog(
                dialog, error, "Связанный чат", JOptionPane.ERROR_MESSAGE,
            )
            else renderMessages(
                result.optString("title", "Связанный чат"),
                result.optJSONArray("messages") ?: JSONArray(),
            )
        }
    }

    private fun openPostDiscussion(place: JSONObject, post: JSONObject) {
        val id = encodePath(place.optString("oktmoCode"))
        val postId = encodePath(post.optString("id"))
        controller.palCityObject("/channels/$id/posts/$postId/discussion?limit=100") { result, error ->
            if (error != null) UiDialogs.showMessageDialog(
                dialog, error, "Комментарии", JOptionPane.ERROR_MESSAGE,
            )
            else renderMessages(
                result.optString("title", "Комментарии"),
                result.optJSONArray("messages") ?: JSONArray(),
            )
        }
    }

    private fun renderMessages(title: String, values: JSONArray) {
        val panel = editorialSection(title, "Сообщений: ${values.length()}")
        if (values.length() == 0) panel.add(emptyInline("Сообщений пока нет"))
        objects(values).forEach { message ->
            val sender = message.optJSONObject("sender")?.optString("displayName") ?: "Участник"
            panel.add(editorialCard(
                message.optString("senderName", sender),
                message.optString("text").ifBlank { "Вложение" },
                editorialDate(message.optString("createdAt")),
            ))
        }
        replaceContent(panel)
    }
}
