package drabenor.windows.swing

import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController

internal class PalCityEditorialWorkspace(
    private val controller: DesktopController,
    private val dialog: JDialog,
) {
    private val globalQuery = JTextField()
    private var actor: JSONObject? = null
    /**
     * Each load carries the generation it started with, and every callback compares it to this
     * counter. Bumping the counter makes replies still in flight from an earlier load get ignored.
     */
    private var loadGeneration = 0L
    private var automationSettings: JSONObject? = null

    /**
     * A null result with no error means there is no session, so the plain login screen opens
     * without a message.
     */
    private fun openSessionResult(result: JSONObject?, error: String?) {
        if (result != null) applySession(result)
        else if (error != null) showLogin(error)
        else showLogin()
    }

    private fun submitLoginResult(password: JPasswordField, message: JLabel, result: JSONObject?, error: String?) {
        // The password field is cleared on both success and failure, so a rejected password never
        // stays in the field.
        password.text = ""
        if (result == null) {
            message.text = error ?: "Вход не выполнен"
            return
        }
        message.text = " "
        applySession(result)
    }

    private fun passwordCardRestoreResult(session: JSONObject?, restoreError: String?) {
        if (session != null) applySession(session)
        else showLogin(restoreError)
    }

    private fun passwordChangeResult(
        current: JPasswordField,
        next: JPasswordField,
        repeat: JPasswordField,
        message: JLabel,
        error: String?,
    ) {
        // All three fields are cleared whatever the outcome.
        current.text = ""
        next.text = ""
        repeat.text = ""
        if (error != null) {
            message.text = error
        } else {
            // After a successful change the session is fetched again. If that fails, the login
            // screen opens with the restore error.
            controller.restorePalCitySession(::passwordCardRestoreResult)
        }
    }

    private fun loadTodayAutomationResult(
        generation: Long,
        dashboard: JSONObject,
        automation: JSONObject?,
        automationError: String?,
    ) {
        // This is checked again at every step of the dashboard, settings and posts chain, because
        // a newer load may start between any two requests.
        if (generation != loadGeneration) return
        automationSettings = automation
        // The settings are stored before the posts arrive, even if this load is dropped at the
        // next step.
        controller.palCityArray("/channels/recent?limit=30") { posts, postsError ->
            loadTodayPostsResult(generation, dashboard, automation, automationError, posts, postsError)
        }
    }

    private fun loadTodayPostsResult(
        generation: Long,
        dashboard: JSONObject,
        automation: JSONObject?,
        automationError: String?,
        posts: JSONArray?,
        postsError: String?,
    ) {
        if (generation != loadGeneration) return
        // Missing posts still render as an empty list, so the dashboard shows even when one
        // request failed.
        val recentPosts = posts ?: JSONArray()
        renderToday(dashboard, automation, recentPosts)
        // Only one error is shown. A settings error takes precedence over a posts error.
        val message = automationError ?: postsError
        if (message == null) setReady("Оперативные данные обновлены") else showWorkspaceError(message)
    }

    private fun toggleEmergencyStopResult(result: JSONObject?, error: String?) {
        if (result == null) {
            showWorkspaceError(error ?: "Настройки не сохранены")
        } else {
            // The counter is bumped before reloading, so any load in flight drops its replies.
            loadGeneration += 1
            loadToday(loadGeneration)
        }
    }

    private fun loadTodayResult(generation: Long, dashboard: JSONObject?, error: String?) {
        // Responses from an older load are dropped.
        if (generation != loadGeneration) return
        if (dashboard == null) {
            showWorkspaceError(error ?: "Не удалось загрузить оперативный центр")
            return
        }
        controller.palCityObject("/automation/settings") { automation, automationError ->
            loadTodayAutomationResult(generation, dashboard, automation, automationError)
        }
    }

    private fun loadSources(generation: Long) {
        val query = globalQuery.text.trim()
        // A blank or whitespace-only query lists all sources. Otherwise the trimmed text is sent
        // encoded.
        val path = if (query.isBlank()) "/sources" else "/sources?query=${encodeQuery(query)}"
        controller.palCityArray(path) { sources, error ->
            loadSourcesResult(generation, sources, error)
        }
    }

    private fun sourceRow(source: JSONObject): JPanel {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // The review buttons appear only for admins, and only on sources still in the "proposed"
        // state.
        if (actor?.optString("role") == "admin" && source.optString("verificationStatus") == "proposed") {
            actions.add("Подтвердить" to { reviewSource(source, "verified") })
            actions.add("Отклонить" to { reviewSource(source, "rejected") })
        }
        return editorialCard(
            title = source.optString("displayName"),
            body = "${source.optString("publisher").ifBlank { source.optString("domain") }} · ${editorialLabel(source.optString("sourceType"))}",
            meta = "${editorialLabel(source.optString("verificationStatus"))} · ${editorialLabel(source.optString("rightsBasis"))} · ${source.optString("geography", "Вся Россия")}",
            actions = actions,
            accent = editorialStatusColor(source.optString("verificationStatus")),
        )
    }

    private fun reviewSource(source: JSONObject, status: String) {
        // Verifying uses a fixed note. Rejecting needs a reason, and cancelling the prompt sends
        // nothing.
        val note = if (status == "verified") "Проверен администратором ПалСити" else promptText(dialog, "Отклонить источник", "Причина", "") ?: return
        controller.mutatePalCity(
            "/sources/${encodePath(source.optString("id"))}/verification",
            "PATCH",
            JSONObject().put("status", status).put("note", note),
        ) { result, error -> reviewSourceResult(result, error) }
    }

    private fun createSourceDialog() {
        val url = JTextField("https://")
        val name = JTextField()
        val publisher = JTextField()
        // The raw codes go to the server, and only their displayed labels are localized.
        val type = localizeChoices(JComboBox(arrayOf("official", "local_media", "organization", "original", "other"))) { value, index -> createSourceTypeLabel(value, index) }
        val ok = UiDialogs.showConfirmDialog(dialog, formPanel("Адрес" to url, "Название" to name, "Издатель" to publisher, "Тип" to type), "Новый источник", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (ok != JOptionPane.OK_OPTION) return
        controller.mutatePalCity(
            "/sources",
            body = JSONObject()
                .put("url", url.text.trim())
                .put("displayName", name.text.trim())
                .put("publisher", publisher.text.trim())
                .put("sourceType", type.selectedItem)
                .put("geography", "")
                .put("rightsBasis", "link_only")
                .put("rightsNote", ""),
        ) { result, error -> createSourceResult(result, error) }
    }

    private fun loadMonitoring(generation: Long) {
        controller.palCityArray("/monitoring") { values, error ->
            loadMonitoringResult(generation, values, error)
        }
    }

    private fun createMonitorDialog() {
        val title = JTextField()
        val query = JTextField(globalQuery.text)
        val period = localizeChoices(JComboBox(arrayOf("day", "2_weeks", "month", "all"))) { value, index -> createMonitorPeriodLabel(value, index) }
        val ok = UiDialogs.showConfirmDialog(dialog, formPanel("Название" to title, "Поисковый запрос" to query, "Период" to period), "Новая тема мониторинга", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (ok != JOptionPane.OK_OPTION) return
        // The monitor uses the actor's first scope. It falls back to the network scope when there
        // is no actor, no scopes, or a blank first entry.
        val scope = actor?.optJSONArray("scopes")?.optString(0).orEmpty().ifBlank { "network:ru-localities" }
        controller.mutatePalCity(
            "/monitoring",
            body = JSONObject()
                .put("title", title.text.trim())
                .put("query", query.text.trim())
                .put("scope", scope)
                .put("region", "225")
                .put("period", period.selectedItem)
                .put("enabled", true),
        ) { result, error -> createMonitorResult(result, error) }
    }

    private fun runMonitor(monitor: JSONObject) {
        setBusy("Запускаю мониторинг…")
        controller.mutatePalCity("/monitoring/${encodePath(monitor.optString("id"))}/run") { result, error ->
            runMonitorResult(monitor, result, error)
        }
    }

    private fun renderSearchResults(title: String, values: JSONArray) {
        val section = editorialSection(title, "Найдено: ${values.length()}")
        // An empty result still replaces the content with a section showing a placeholder line.
        if (values.length() == 0) section.add(emptyInline("Совпадений нет"))
        objects(values).forEach { value ->
            section.add(
                editorialCard(
                    title = value.optString("title", value.optString("headline", "Результат")),
                    body = value.optString("snippet", value.optString("description")),
                    meta = value.optString("domain", editorialDate(value.optString("publishedAt"))),
                ),
            )
        }
        replaceContent(section)
        setReady("Поиск завершён")
    }

    private fun loadAudit(generation: Long) {
        controller.palCityArray("/audit?limit=150") { entries, error ->
            loadAuditResult(generation, entries, error)
        }
    }

    private fun openMaterialEditor(material: JSONObject? = null, presetTarget: JSONObject? = null) {
        PalCityMaterialEditor(dialog, controller, material, presetTarget) { updated ->
            openMaterialEditorResult(updated)
        }.open()
    }
}
