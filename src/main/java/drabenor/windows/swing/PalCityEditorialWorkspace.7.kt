/*
 * Drives an editorial workspace by sending requests through the controller's palCityObject,
 * palCityArray and mutatePalCity calls and rebuilding the shown content from their JSON replies.
 * Each screen load raises the shared loadGeneration counter and keeps the new value, so its
 * asynchronous callbacks return early once a newer load has started. After a successful task
 * status change, plan creation or task creation, a fresh generation starts and the planning chain
 * reruns, filling cachedPlans before moving on to the task cache. The Today view chains three
 * requests, starting each one only after the previous one succeeds, and renders once all three
 * replies have arrived.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.net.URLEncoder
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.localizeChoices
import drabenor.windows.localization.uiText
import drabenor.windows.state.DesktopController

// Repeat of PalCityEditorialWorkspace members (PalCityEditorialWorkspace.kt) on another controller
// API (controller.palCity(method, path, body)); its planning chain now stands in loadPlanning there.

private class PalCityEditorialWorkspace(private val controller: DesktopController) {

    // Raised for every new load; callbacks that belong to an older load are ignored.
    private var loadGeneration = 0L

    /**
     * Plans from the last planning load; loadPlanning replaces this array with one built from the
     * reply rows, or with an empty one when no rows came back and no error was given.
     */
    private var cachedPlans = JSONArray()

    private var cachedTasks = JSONArray()

    private var cachedTeam = JSONArray()

    /**
     * Fetches the object at the given path and shows its items array as activity cards; a reply
     * without an items key counts as an empty list, so the empty notice appears and the status
     * reads zero events.
     */
    private fun loadActivity(path: String) {
        // The value kept here is what the callback compares against, so a later call to any loader
        // turns this reply into a no-op.
        val generation = ++loadGeneration
        setBusy("Загружаю ленту события территории…")
        controller.palCityObject(path) { result, error ->
            if (generation != loadGeneration) return@palCityObject
            if (result == null) {
                showWorkspaceError(error ?: "Не удалось загрузить ленту")
                return@palCityObject
            }
            val items = result.optJSONArray("items") ?: JSONArray()
            val layout = editorialSection("Весь проходящий контент", "Публикации каналов, сообщения связанных чатов и комментарии")
            if (items.length() == 0) {
                layout.add(emptyInline("В доступных территориях пока нет событий"))
            }
            objects(items).forEach { layout.add(activityCard(it)) }
            replaceContent(layout)
            setReady("Событий: ${items.length()}")
        }
    }

    private fun loadMaterials(query: String) {
        val generation = ++loadGeneration
        setBusy("Загружаю редакционные материалы…")
        // A blank query leaves the path as "/materials?"; the query "a b" gives
        // "/materials?query=a+b&", since URLEncoder turns spaces into plus signs.
        val path = buildString {
            append("/materials?")
            if (query.isNotBlank()) append("query=${URLEncoder.encode(query, "UTF-8")}&")
        }
        controller.palCityArray(path) { values, error ->
            if (generation != loadGeneration) return@palCityArray
            if (values == null) {
                showWorkspaceError(error ?: "Не удалось загрузить материалы")
                return@palCityArray
            }
            // The order of these labels must match the status codes in the listener below, because
            // a selection is mapped to its code by index.
            val statusFilter = JComboBox(
                arrayOf("Все статусы", "Черновики", "На проверке", "На доработке", "Утверждённые", "Запланированные", "Опубликованные")
            ).localizeChoices()

            statusFilter.maximumSize = Dimension(230, 38)
            val layout = editorialSection(
                "Редакционный конвейер",
                "Черновик → проверка → утверждение → расписание или выпуск"
            )
            val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(statusFilter)
                add(hGap(9))
                add(primaryButton("Создать материал") { openMaterialEditor() })
            }
            layout.add(toolbar)
            layout.add(vGap(12))
            if (values.length() == 0) {
                layout.add(emptyInline("Материалов по выбранным условиям нет"))
            }
            objects(values).forEach { layout.add(materialRow(it)) }
            // Index 0 maps to an empty code, so choosing it sends no status parameter and lists
            // materials of every status.
            statusFilter.addActionListener {
                val statuses = listOf("", "draft", "review", "returned", "approved", "scheduled", "published")
                val selectedStatus = statuses[statusFilter.selectedIndex]
                // Example: query "a b" with the second entry selected builds
                // "/materials?query=a+b&status=draft", while a blank query with the first entry
                // builds "/materials?", which the trim cuts to "/materials".
                val filtered = buildString {
                    append("/materials?")
                    if (query.isNotBlank()) append("query=${URLEncoder.encode(query, "UTF-8")}&")
                    if (selectedStatus.isNotBlank()) append("status=$selectedStatus")
                }.trimEnd('?', '&')
                // Raising the counter before the request makes any older load still in flight
                // drop its result instead of overwriting the filtered list.
                val filterGeneration = ++loadGeneration
                setBusy("Фильтрую материалы…")
                controller.palCityArray(filtered) { filteredValues, filterError ->
                    if (filterGeneration != loadGeneration) return@palCityArray
                    if (filteredValues == null) {
                        showWorkspaceError(filterError ?: "Фильтр не применён")
                    } else {
                        renderMaterialList(filteredValues, statusFilter)
                    }
                }
            }
            // The layout is swapped in only after the filter listener is attached, so the combo
            // box works as soon as it appears.
            replaceContent(layout)
            setReady("Материалов: ${values.length()}")
        }
    }

    /**
     * Sends only the new status in a PATCH for the task's id, and shows the error text when the
     * reply is null.
     */
    private fun updateTaskStatus(task: JSONObject, status: String) {
        controller.mutatePalCity("/tasks/${task.optString("id")}", "PATCH", JSONObject().put("status", status)) { result, error ->
            if (result == null) {
                showWorkspaceError(error ?: "Статус не изменён")
            } else {
                // The counter is raised before the new generation is passed on, so callbacks from
                // any load that was still running are dropped.
                loadGeneration++
                loadPlanning(loadGeneration)
            }
        }
    }

    /**
     * Cancelling or closing the dialog returns before any request is sent. The combo box holds the
     * raw status values and localizes only their display, so the payload carries the raw value. A
     * missing selection becomes an empty string, and the title is trimmed.
     */
    private fun createPlanDialog(statuses: Array<String>) {
        val title = JTextField()
        val status = JComboBox(statuses).localizeChoices { value, _ -> uiText(editorialLabel(value)) }
        val form = JPanel(GridLayout(0, 1, 0, 6)).apply {
            add(title)
            add(status)
        }
        if (JOptionPane.showConfirmDialog(null, form, uiText("Контент-план"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return
        val payload = JSONObject()
            .put("title", title.text.trim())
            .put("status", status.selectedItem as? String ?: "")
        controller.mutatePalCity("/plans", "POST", payload) { result, error ->
            if (result == null) {
                showWorkspaceError(error ?: "План не создан")
            } else {
                loadGeneration++
                loadPlanning(loadGeneration)
            }
        }
    }

    /**
     * Works like the plan dialog but also links the task to a plan; with no plan given, planId is
     * sent as an empty string.
     */
    private fun createTaskDialog(plan: JSONObject?, statuses: Array<String>) {
        val title = JTextField()
        val status = JComboBox(statuses).localizeChoices { value, _ -> uiText(editorialLabel(value)) }
        val form = JPanel(GridLayout(0, 1, 0, 6)).apply {
            add(title)
            add(status)
        }
        if (JOptionPane.showConfirmDialog(null, form, uiText("Новое редакционное задание"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return
        val payload = JSONObject()
            .put("title", title.text.trim())
            .put("status", status.selectedItem as? String ?: "")
            .put("planId", plan?.optString("id").orEmpty())
        controller.mutatePalCity("/tasks", "POST", payload) { result, error ->
            if (result == null) {
                showWorkspaceError(error ?: "Задание не создано")
            } else {
                loadGeneration++
                loadPlanning(loadGeneration)
            }
        }
    }

    private fun searchChannels(query: String) {
        val generation = ++loadGeneration
        setBusy("Ищу пользовательские каналы…")
        // The query is always encoded, even when blank, so an empty search still sends "query=".
        controller.palCityArray("/channels?query=${URLEncoder.encode(query, "UTF-8")}") { items, error ->
            if (generation != loadGeneration) return@palCityArray
            if (items == null) { showWorkspaceError(error ?: "Поиск не выполнен"); return@palCityArray }
            val layout = editorialSection("Каналы сети", "Найдено: ${items.length()}")
            if (items.length() == 0) layout.add(emptyInline("Совпадений не найдено"))
            objects(items).forEach { place ->
                layout.add(editorialCard(
                    place.optString("name"),
                    place.optString("regionName"),
                    "@${place.optString("channelHandle")} · ${place.optString("scope", "территория")}",
                    listOf("Открыть поток" to { openChannel(place) }, "Создать публикацию" to { openMaterialEditor(place = place) })
                ))
            }
            replaceContent(layout)
            setReady("Найдено каналов: ${items.length()}")
        }
    }

    /**
     * Takes no generation, so the channel is rendered when its reply arrives even if another load
     * started in the meantime.
     */
    private fun openChannel(place: JSONObject) {
        setBusy("Открываю канал и проверяю участие…")
        controller.palCityObject("/channels/${place.optString("id")}") { feed, error ->
            if (feed == null) { showWorkspaceError(error ?: "Канал не открыт"); return@palCityObject }
            renderChannel(place, feed)
            setReady("Канал обновлён")
        }
    }

    /**
     * The messages array falls back to an empty one when absent. Unlike openChannel, this path
     * leaves the busy text in place on success.
     */
    private fun openChannelDiscussion(place: JSONObject) {
        setBusy("Загружаю сообщения связанных групп…")
        controller.palCityObject("/discussions/${place.optString("id")}") { response, error ->
            if (response == null) { showWorkspaceError(error ?: "Чат не открыт"); return@palCityObject }
            renderMessages("Связанный чат", response.optJSONArray("messages") ?: JSONArray())
        }
    }

    // Repeats of the Today chain (/editorial/settings, /editorial/channels/feed), the planning load and
    // the emergency stop of the first commit; PalCityEditorialWorkspace.kt loads Today through
    // /automation/settings and /channels/recent and planning through /plans, /tasks and /team.

    private fun loadToday(generation: Long) {
        // Each request is sent only from inside the previous one's success callback, so the first
        // failure shows its error and stops the chain. The generation is rechecked after every
        // reply.
        controller.palCityObject("/dashboard") { dashboard, dashboardError ->
            // Responses for an outdated load are dropped.
            if (generation != loadGeneration) return@palCityObject
            if (dashboard == null) return@palCityObject showWorkspaceError(dashboardError ?: "Редакционная сводка недоступна")
            controller.palCityObject("/editorial/settings") { settings, settingsError ->
                if (generation != loadGeneration) return@palCityObject
                if (settings == null) return@palCityObject showWorkspaceError(settingsError ?: "Настройки редакционного фильтра недоступны")
                controller.palCityArray("/editorial/channels/feed?limit=12") { posts, postsError ->
                    if (generation != loadGeneration) return@palCityArray
                    if (posts == null) return@palCityArray showWorkspaceError(postsError ?: "Лента публикаций недоступна")
                    renderToday(dashboard, settings, posts)
                    // Seconds and nanoseconds are cleared, so a clock of 14:37:52.123 is shown as
                    // 14:37.
                    setReady("Данные обновлены ${java.time.LocalTime.now().withSecond(0).withNano(0)}")
                }
            }
        }
    }

    /**
     * An error ends the chain before the cache changes. Rows that are null without an error are
     * stored as an empty array, and the task load then continues under the same generation.
     */
    private fun loadPlanning(generation: Long) {
        controller.palCityArray("/plans") { rows, error ->
            if (generation != loadGeneration) return@palCityArray
            error?.let { return@palCityArray setError(it) }
            cachedPlans = JSONArray(objects(rows ?: JSONArray()))
            loadTaskCache(generation)
        }
    }

    /**
     * Parsing the toString output builds a separate JSONObject, so adding emergencyStop leaves the
     * caller's settings object unchanged. A failure puts the error text in the status line;
     * success also calls loadSettings.
     */
    private fun toggleEmergencyStop(value: JSONObject, enabled: Boolean) {
        // Only stopping the automation asks for confirmation.
        if (enabled && !confirmAction(dialog, "Остановить автоматический выпуск?","Новые публикации не будут выпущены до ручного включения.")) return
        setBusy("Сохраняю режим автоматизации…")
        controller.mutatePalCity("/automation/settings", "PUT", JSONObject(value.toString()).put("emergencyStop", enabled)) { _, error -> error?.let { setReady(it) } ?: run { setReady("Режим автоматизации сохранён"); loadSettings() } }
    }
}
