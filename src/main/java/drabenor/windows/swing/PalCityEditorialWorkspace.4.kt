package drabenor.windows.swing

import java.awt.Dimension
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController

private class PalCityEditorialWorkspace(
    private val controller: DesktopController,
    private val dialog: JDialog,
    private val globalQuery: JTextField,
    private var actor: JSONObject?,
    private var cachedPlans: JSONArray,
    private var cachedTasks: JSONArray
) {

    private fun toggleEmergencyStop(value: JSONObject, enabled: Boolean) {
        // Only stopping the automation asks for confirmation.
        if (enabled && !confirmAction(dialog, "Остановить автоматический выпуск?","Новые публикации не будут выпущены до ручного включения.")) return
        setBusy("Сохраняю режим автоматизации…")
        // The settings are copied through toString so that put does not change the caller's
        // object. On success the settings are reloaded from the server.
        controller.mutatePalCity("/automation/settings", "PUT", JSONObject(value.toString()).put("emergencyStop", enabled)) { _, error -> error?.let { setReady(it) } ?: run { setReady("Режим автоматизации сохранён"); loadSettings() } }
    }

    private fun loadActivity(generation: Long) {
        controller.palCityObject("/activity?limit=100") { value, error ->
            if (generation != loadGeneration) return@palCityObject
            error?.let { return@palCityObject setError(it) }
            val entries = value?.optJSONArray("entries") ?: JSONArray()
            setReady("Событий: ${entries.length()}")
            replaceContent(editorialSection("Хроника действий", "Последние решения редакции, системы и подключённых каналов").also { panel ->
                if (entries.length()==0) panel.add(emptyInline("Событий пока нет"))
                objects(entries).forEach { panel.add(activityCard(it)) }
            })
        }
    }

    private fun activityCard(value: JSONObject) : JPanel {
        val channel = value.optJSONObject("channel") ?: JSONObject()
        // A "message" object takes precedence over "post". If neither is present, an empty object
        // keeps the lookups below from failing.
        val post = value.optJSONObject("message") ?: value.optJSONObject("post") ?: JSONObject()
        // The title falls back from channelTitle to name to "ПалСити". The text is cut to 260
        // characters.
        return editorialCard(channel.optString("channelTitle",channel.optString("name","ПалСити")), post.optString("text").ifBlank{"Вложение или системное событие"}.take(260),"${editorialLabel(value.optString("kind",value.optString("activityKind")))} · @${channel.optString("channelHandle")} · ${editorialDate(post.optString("createdAt"))}")
    }

    private fun loadMaterials(generation: Long) {
        // The query is trimmed before encoding. A blank query leaves out the parameter entirely.
        val query = globalQuery.text.trim().let(::encodeQuery)
        controller.palCityArray(if (query.isBlank()) "/materials" else "/materials?query=$query") { rows, error ->
            if (generation != loadGeneration) return@palCityArray
            error?.let { return@palCityArray setError(it) }
            // An empty materialFilter keeps every row. The status filter is applied locally after
            // the server-side text query.
            val selected = JSONArray(objects(rows ?: JSONArray()).filter { materialFilter.isBlank() || it.optString("status")==materialFilter })
            val filter = JComboBox(materialStatuses.map{it.first}.toTypedArray()).localizeChoices { label, _ -> label }
            // The chosen index maps to the status code in the second item of the pair. Picking one
            // reloads section 3 with that filter.
            filter.addActionListener{ materialFilter = materialStatuses[filter.selectedIndex].second; loadSection(3) }
            renderMaterialList(selected, filter)
        }
    }

    private fun renderMaterialList(values: JSONArray, filter: JComboBox<String>) {
        replaceContent(editorialSection("Редакционный конвейер", "Материалы по выбранному состоянию").also { panel -> panel.add(filter); panel.add(vGap(12)); if(values.length()==0) panel.add(emptyInline("Материалов нет")); objects(values).forEach{ panel.add(materialRow(it)) } })
        setReady("Материалов: ${values.length()}")
    }

    private fun materialRow(value: JSONObject): JPanel {
        val actions = listOf("Открыть" to { openMaterialEditor(value) })
        return editorialCard(value.optString("headline","Без заголовка"), value.optString("body").ifBlank{"Текст ещё не добавлен"}.take(190),"${editorialLabel(value.optString("status"))} · ${value.optString("authorName")} · каналов: ${value.optJSONArray("targets")?.length()?:0} · ${editorialDate(value.optString("updatedAt"))}",actions,editorialStatusColor(value.optString("status")))
    }

    private fun loadPlanning(generation: Long) {
        controller.palCityArray("/plans") { rows, error ->
            if (generation != loadGeneration) return@palCityArray
            error?.let { return@palCityArray setError(it) }
            cachedPlans = JSONArray(objects(rows ?: JSONArray()))
            // The same generation is passed on so that a superseded planning load also discards
            // its task response.
            loadTaskCache(generation)
        }
    }

    private fun renderPlanning() {
        val plans = editorialSection("Планы выпуска", "Цели редакции и сроки").also { panel ->
            if(actor?.optString("role")=="admin") panel.add(primaryButton("Новый план"){ createPlanDialog() }.apply{ maximumSize=Dimension(150,38) })
            panel.add(vGap(10)); if(cachedPlans.length()==0) panel.add(emptyInline("Планов пока нет"))
            objects(cachedPlans).forEach{ panel.add(editorialCard(it.optString("title"),it.optString("description"),"${editorialLabel(it.optString("priority"))} · ${editorialLabel(it.optString("status"))} · до ${editorialDate(it.optString("dueAt"))}")) }
        }
        val tasks = editorialSection("Задания", "Назначение, приоритет и движение по конвейеру").also { panel ->
            if(actor?.optString("role")=="admin") panel.add(primaryButton("Новое задание"){ createTaskDialog() }.apply{ maximumSize=Dimension(170,38) })
            panel.add(vGap(10)); if(cachedTasks.length()==0) panel.add(emptyInline("Заданий пока нет"))
            objects(cachedTasks).forEach{ panel.add(taskRow(it)) }
        }
        replaceContent(plans, vGap(15), tasks)
    }

    private fun taskRow(value: JSONObject, compact: Boolean = false) : JPanel {
        // Compact rows and tasks that are done or cancelled get no status buttons.
        val actions = if(compact || value.optString("status") in setOf("done","cancelled")) emptyList() else listOf("В работу" to { updateTaskStatus(value,"in_progress") }, "На проверку" to { updateTaskStatus(value,"review") })
        return editorialCard(value.optString("title"),value.optString("brief").take(if(compact) 110 else 220),"${editorialLabel(value.optString("priority"))} · ${editorialLabel(value.optString("status"))} · ${value.optString("assigneeName","Без исполнителя")} · до ${editorialDate(value.optString("dueAt"))}",actions,editorialStatusColor(value.optString("status")))
    }

    private fun updateTaskStatus(value: JSONObject, status: String) {
        // The task cache is cleared and planning reloads under the current loadGeneration. The
        // reload is then not mistaken for a stale response.
        controller.mutatePalCity("/tasks/${encodePath(value.optString("id"))}/status","PATCH",JSONObject().put("status",status)) { _, error -> error?.let{setError(it)} ?: run{ setReady("Задание обновлено"); cachedTasks=JSONArray(); loadPlanning(loadGeneration) } }
    }

    private fun createPlanDialog() {
        val title=JTextField(); val description=JTextArea(4,30).apply{lineWrap=true;wrapStyleWord=true}; val priority=JComboBox(arrayOf("normal","high","urgent")).localizeChoices {value,_ -> editorialLabel(value)}
        val panel=formPanel("Название" to title,"Описание" to JScrollPane(description),"Приоритет" to priority)
        if(UiDialogs.showConfirmDialog(dialog,panel,"Новый редакционный план",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION) return
        // startsAt and dueAt are sent as explicit JSON nulls rather than left out. Priority is
        // sent as the raw code, such as "high", and not the localized label.
        controller.mutatePalCity("/plans",body=JSONObject().put("title",title.text.trim()).put("description",description.text.trim()).put("priority",priority.selectedItem).put("startsAt",JSONObject.NULL).put("dueAt",JSONObject.NULL)) { _,error -> error?.let{setError(it)} ?: run{setReady("План создан");cachedPlans=JSONArray();loadSection(2)} }
    }

}
