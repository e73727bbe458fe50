package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.uiText

// This file shows the last part of the PalCityEditorialWorkspace class. It holds the result
// callbacks for sources, monitoring, audit and the material editor, plus the label helpers
// used by the source and monitor dialogs. The other parts of the class declare these members,
// which this part uses:
//   private fun setReady(message: String)
//   private fun showWorkspaceError(message: String)
//   private fun replaceContent(vararg components: Component)
//   private fun loadMaterials(generation: Long)
//   private fun renderMessages(title: String, values: JSONArray)
//   private fun loadSources(generation: Long)
//   private fun sourceRow(source: JSONObject): JPanel
//   private fun createSourceDialog()
//   private fun loadMonitoring(generation: Long)
//   private fun createMonitorDialog()
//   private fun runMonitor(monitor: JSONObject)
//   private fun renderSearchResults(title: String, values: JSONArray)
internal class PalCityEditorialWorkspace(
  private val api: PalCityApiClient,
  private val session: DesktopSession,
  private val onOpenInBrowser: () -> Unit,
  private val onLogout: () -> Unit
) : JPanel(BorderLayout()) {
  private enum class EditorialView(val label: String, val requiredPermission: String? = null) {
    MATERIALS("Материалы", MinimalPermissions.MATERIAL_EDITOR),
    MESSAGES("Сообщения", MinimalPermissions.MESSAGES_WRITE),
    SEARCH("AI-поиск", MinimalPermissions.INFO_RESEARCH),
    SOURCES("Источники", MinimalPermissions.SOURCES_READ),
    MONITORING("Мониторинг", MinimalPermissions.MONITORING_MANAGE),
    AUDIT("Журнал", MinimalPermissions.INTERNAL_ACCESS)
  }

  private data class EditorialStatus(
    val material: JSONObject,
    val statusId: String
  )

  private val independentEditorialRole = desktopRoleLabel(session.role) == "Редактор ПалСити"
  private val scrollPane: JScrollPane
  private val content = JPanel()
  private val status = JLabel("Инициализация редакционного рабочего места")
  /**
   * Only views whose permission the session holds are offered. The session must grant at least one
   * of them, because first() throws on an empty list.
   */
  private val views = EditorialView.entries.filter { view ->
    view.requiredPermission == null || session.hasPermission(view.requiredPermission)
  }
  private var currentView = views.first()
  /**
   * Stamp for the latest load. Load callbacks whose generation differs return without touching the
   * screen, so a slow earlier response cannot overwrite a newer view.
   */
  private var loadGeneration = 0L

  private fun openPostDiscussionCallback(result: JSONObject?, error: String?) {
    if (result == null) {
      showWorkspaceError(error ?: "Комментарии не открыты")
      return
    }
    // This callback has no generation check, so it renders whenever it arrives. A missing
    // "messages" array renders as an empty discussion.
    renderMessages("Комментарии к публикации", result.optJSONArray("messages") ?: JSONArray())
  }


  private fun loadSourcesCallback(generation: Long, sources: JSONArray?, error: String?) {
    if (generation != loadGeneration) return
    if (sources == null) {
      showWorkspaceError(error ?: "Источники не загружены")
      return
    }
    val section = editorialSection(
      "Проверенные источники",
      "Правовой статус и основания использования"
    )
    section.add(primaryButton("Добавить источник", ::createSourceDialog).apply {
      maximumSize = Dimension(170, 38)
    })
    section.add(vGap(10))
    // An empty list still gets the add button and a placeholder, and the status reads zero.
    if (sources.length() == 0) section.add(emptyInline("Источников по выбранным условиям нет"))
    sources.objects().forEach { source ->
      section.add(
        sourceRow(source)
      )
    }
    replaceContent(section)
    setReady("Источников: ${sources.length()}")
  }

  private fun reviewSourceCallback(result: JSONObject?, error: String?) {
    // On success, the generation moves forward before the reload, so a list load started before
    // the decision is discarded.
    if (result == null) showWorkspaceError(error ?: "Решение не сохранено")
    else { loadGeneration += 1; loadSources(loadGeneration) }
  }


  /**
   * The index is ignored; each option is labelled from its value alone.
   */
  private fun createSourceDialogLabel(value: String, i: Int): String = editorialLabel(value).uiText()


  private fun createSourceDialogCallback(result: JSONObject?, error: String?) {
    if (result == null) showWorkspaceError(error ?: "Источник не добавлен")
    else { loadGeneration += 1; loadSources(loadGeneration) }
  }

  private fun loadMonitoringCallback(generation: Long, values: JSONArray?, error: String?) {
    if (generation != loadGeneration) return
    if (values == null) {
      showWorkspaceError(error ?: "Мониторинг не загружен")
      return
    }
    val section = editorialSection(
      "Темы мониторинга",
      "Регулярный поиск сигналов и новостей"
    )
    section.add(primaryButton("Новая тема", ::createMonitorDialog).apply {
      maximumSize = Dimension(150, 38)
    })
    section.add(vGap(10))
    if (values.length() == 0) section.add(emptyInline("Темы ещё не созданы"))
    values.objects().forEach { monitor ->
      section.add(
        editorialCard(
          monitor.optString("title"),
          monitor.optString("query"),
          editorialLabel(monitor.optString("period")) +
            " · " +
            (if (monitor.optBoolean("enabled")) "включено" else "выключено"),
          listOf("Запустить" to { runMonitor(monitor) })
        )
      )
    }
    replaceContent(section)
    setReady("Тем мониторинга: ${values.length()}")
  }

  private fun createMonitorDialogLabel(value: String, i: Int): String = editorialLabel(value).uiText()


  private fun createMonitorDialogCallback(result: JSONObject?, error: String?) {
    if (result == null) showWorkspaceError(error ?: "Тема не создана")
    else { loadGeneration += 1; loadMonitoring(loadGeneration) }
  }


  /**
   * The run's items are read from "results", then "items". If neither array is present, an empty
   * result list is shown.
   */
  private fun runMonitorCallback(monitor: JSONObject, result: JSONObject?, error: String?) {
    if (result == null) showWorkspaceError(error ?: "Мониторинг не выполнен")
    else renderSearchResults("Результаты: ${monitor.optString("title")}", result.optJSONArray("results") ?: result.optJSONArray("items") ?: JSONArray())
  }

  private fun loadAuditCallback(generation: Long, entries: JSONArray?, error: String?) {
    if (generation != loadGeneration) return
    if (entries == null) {
      showWorkspaceError(error ?: "Журнал не загружен")
      return
    }
    val section = editorialSection(
      "Неизменяемая история действий",
      "Сотрудник, действие, объект и точное время"
    )
    if (entries.length() == 0) section.add(emptyInline("Журнал пока пуст"))
    entries.objects().forEach { item ->
      section.add(
        editorialCard(
          item.optString("actorName", "Система ПалСити"),
          editorialLabel(item.optString("action")),
          item.optString("targetType") + " · " + item.optString("targetId") + " · " +
            editorialDate(item.optString("createdAt"))
        )
      )
    }
    replaceContent(section)
    setReady("Записей: ${entries.length()}")
  }

  /**
   * Reloads only when the editor returned a material and the materials view is still shown.
   * Otherwise a save made after switching views would replace the other view's content.
   */
  private fun openMaterialEditorCallback(updated: JSONObject?) {
    if (updated != null && currentView == EditorialView.MATERIALS) {
      // Bumping before the reload makes any older in-flight materials load stale.
      loadGeneration += 1
      loadMaterials(loadGeneration)
    }
  }
}
