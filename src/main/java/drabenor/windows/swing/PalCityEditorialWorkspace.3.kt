package drabenor.windows.swing

import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.GridLayout
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

private class PalCityEditorialWorkspace(
    private val controller: DesktopController
) {
    private val cards = CardLayout()
    private val root = JPanel(cards)
    private val loginError = JLabel(" ")
    private val workspaceCard = JPanel()
    private val content = JPanel()
    private val contentScroll = JScrollPane(content)
    private val viewTitle = JLabel()
    private val viewSubtitle = JLabel()
    private val status = JLabel()
    private val globalQuery = JTextField()
    private val globalAction = JButton()
    private val createButton = JButton()
    private val navButtons = LinkedHashMap<EditorialView, JButton>()
    private var actor: JSONObject? = null
    private var currentView = EditorialView.TODAY
    /**
     * Incremented for every load or search; a callback renders only if this still equals the
     * generation it was started with, so a slow response cannot overwrite a newer view.
     */
    private var loadGeneration = 0L

    private fun updateActorLabels() {
        // A blank display name falls back to the login; with no actor both are empty.
        val name = actor?.optString("displayName").orEmpty().ifBlank { actor?.optString("login").orEmpty() }
        // Any role other than "admin", including a missing one, shows the editor label.
        val role = if (actor?.optString("role") == "admin") "Администратор ПалСити" else "Редактор"
        workspaceCard.findByName("actor-name")?.text = name
        workspaceCard.findByName("actor-role")?.text = role
    }

    private fun showLogin(message: String? = null) {
        actor = null
        cards.show(root, "login")
        loginError.text = message ?: " "
    }

    private fun switchView(view: EditorialView) {
        currentView = view
        viewTitle.text = view.title
        viewSubtitle.text = view.subtitle
        navButtons.forEach { (item, button) ->
            button.background = if (item == view) Color(0x1769D2) else Color(0x0D2D54)
            button.foreground = Color.WHITE
            button.icon = LineIcon(item.glyph, if (item == view) Color.WHITE else Color(0xB9D0E9), 19)
        }
        createButton.isVisible = view in setOf(EditorialView.TODAY, EditorialView.MATERIALS, EditorialView.CHANNELS)
        globalQuery.isVisible = view in setOf(EditorialView.MATERIALS, EditorialView.CHANNELS, EditorialView.SOURCES, EditorialView.MONITORING)
        globalAction.isVisible = globalQuery.isVisible
        // Cleared on every switch so a search term never carries over into another view.
        globalQuery.text = ""
        globalQuery.putClientProperty("JTextField.placeholderText", when (view) {
            EditorialView.MATERIALS -> "Поиск материалов"
            EditorialView.CHANNELS -> "Населённый пункт или регион"
            EditorialView.SOURCES -> "Источник или издатель"
            EditorialView.MONITORING -> "Тема мониторинга"
            else -> "Поиск"
        })
        loadCurrentView()
    }

    private fun loadCurrentView() {
        // Bumped before any request starts, so callbacks still pending from the previous view or
        // search become stale.
        val generation = ++loadGeneration
        setBusy("Обновляю данные…")
        when (currentView) {
            EditorialView.TODAY -> loadToday(generation)
            EditorialView.MATERIALS -> loadMaterials(generation)
            // No request is made here, but the generation has still advanced, so late responses
            // for the previous view are dropped.
            EditorialView.CHANNELS -> renderChannelSearchPrompt()
            EditorialView.SOURCES -> loadSources(generation)
            EditorialView.MONITORING -> loadMonitoring(generation)
            EditorialView.ACTIVITY -> loadActivity(generation)
            EditorialView.PLANS -> loadPlanning(generation)
            EditorialView.AUDIT -> loadAudit(generation)
        }
    }

    private fun handleContextSearch() {
        when (currentView) {
            // Each search takes a fresh generation, which also drops results from the load started
            // by switchView.
            EditorialView.MATERIALS -> loadMaterials(++loadGeneration)
            EditorialView.CHANNELS -> searchChannels(++loadGeneration)
            EditorialView.SOURCES -> loadSources(++loadGeneration)
            EditorialView.MONITORING -> loadMonitoring(++loadGeneration)
            else -> Unit
        }
    }

    private fun setBusy(message: String) {
        status.foreground = PalColors.MUTED
        status.text = message
    }

    private fun setReady(message: String = "Готово") {
        status.foreground = PalColors.GREEN
        status.text = message
    }

    private fun showWorkspaceError(message: String) {
        status.foreground = PalColors.DANGER
        status.text = message
        // Errors mentioning either phrase also switch to the login card and clear the actor; any
        // other error only sets the status line.
        if (message.contains("вход в редакцию", ignoreCase = true) || message.contains("сессия", ignoreCase = true)) {
            showLogin(message)
        }
    }

    private fun replaceContent(vararg components: Component) {
        content.removeAll()
        components.forEach { component ->
            (component as? javax.swing.JComponent)?.alignmentX = Component.LEFT_ALIGNMENT
            content.add(component)
        }
        content.add(Box.createVerticalGlue())
        content.revalidate(); content.repaint()
        // Deferred so the reset runs after the pending layout from revalidate, and the list opens
        // at its top.
        SwingUtilities.invokeLater { contentScroll.verticalScrollBar.value = 0 }
    }

    private fun loadToday(generation: Long) {
        controller.palCityObject("/dashboard") { dashboard, dashboardError ->
            // Responses for an outdated load are dropped.
            if (generation != loadGeneration) return@palCityObject
            if (dashboard == null) return@palCityObject showWorkspaceError(dashboardError ?: "Редакционная сводка недоступна")
            // The requests run in sequence, and each step checks the generation again; any failure
            // stops the chain, so nothing is rendered from partial data.
            controller.palCityObject("/editorial/settings") { settings, settingsError ->
                if (generation != loadGeneration) return@palCityObject
                if (settings == null) return@palCityObject showWorkspaceError(settingsError ?: "Настройки редакционного фильтра недоступны")
                controller.palCityArray("/editorial/channels/feed?limit=12") { posts, postsError ->
                    if (generation != loadGeneration) return@palCityArray
                    if (posts == null) return@palCityArray showWorkspaceError(postsError ?: "Лента публикаций недоступна")
                    renderToday(dashboard, settings, posts)
                    // Seconds and nanos are zeroed, so LocalTime prints only hours and minutes,
                    // e.g. 14:05.
                    setReady("Данные обновлены ${java.time.LocalTime.now().withSecond(0).withNano(0)}")
                }
            }
        }
    }

    private fun renderToday(dashboard: JSONObject, automation: JSONObject?, posts: JSONArray) {
        val contentSummary = dashboard.optJSONObject("tasks") ?: JSONObject()
        val materialSummary = dashboard.optJSONObject("materials") ?: JSONObject()
        val metrics = JPanel(GridLayout(1, 4, 12, 0)).apply {
            isOpaque = false
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, 112)
            add(metricCard("К работе", contentSummary.optInt("todo") + contentSummary.optInt("in_progress"), PalColors.BLUE))
            add(metricCard("На проверке", materialSummary.optInt("review"), Color(0xD17A00)))
            add(metricCard("Запланировано", materialSummary.optInt("scheduled"), Color(0x6B46D8)))
            add(metricCard("Опубликовано", materialSummary.optInt("published"), PalColors.GREEN))
        }

        val automationPanel = editorialSection("Автоматическая редакция", "Правовой фильтр всегда работает fail-closed")
        // Null settings count as not stopped.
        val emergency = automation?.optBoolean("emergencyStop") == true
        automationPanel.add(editorialStatusLine(
            if (emergency) "Выпуск экстренно остановлен" else "Режим: ${editorialLabel(automation?.optString("mode"))}",
            if (emergency) PalColors.DANGER else PalColors.GREEN
        ))
        automationPanel.add(vGap(8))
        // Missing keys or null settings fall back to 70, 65, 7 and 22, giving "окно 7:00–22:00".
        automationPanel.add(label(
            "Источники от ${automation?.optInt("minSourceTrust", 70) ?: 70}/100 · новости от ${automation?.optInt("minItemScore", 65) ?: 65}/100 · окно ${automation?.optInt("publicationStartHour", 7) ?: 7}:00–${automation?.optInt("publicationEndHour", 22) ?: 22}:00",
            size = 11, color = PalColors.MUTED
        ))
        // Shown only to admins with loaded settings; the click requests the opposite of the
        // current stop state.
        if (actor?.optString("role") == "admin" && automation != null) {
            automationPanel.add(vGap(12))
            val emergencyButton = outlinedButton(
                if (emergency) "Снять экстренную остановку" else "Экстренно остановить выпуск"
            ) { toggleEmergencyStop(automation, !emergency) }
            emergencyButton.maximumSize = java.awt.Dimension(260, 38)
            automationPanel.add(emergencyButton)
        }

        val dueTasks = dashboard.optJSONArray("dueTasks") ?: JSONArray()
        val dueSection = editorialSection("Ближайшие задания", "Приоритетная очередь редакции")
        if (dueTasks.length() == 0) dueSection.add(emptyInline("Активных заданий нет"))
        objects(dueTasks).forEach { dueSection.add(taskRow(it, compact = true)) }
        val activitySection = editorialSection("Последние публикации сети", "Каналы ПалСити в реальном редакционном контуре")
        if (posts.length() == 0) activitySection.add(emptyInline("Публикаций пока нет"))
        // Capped at 12 even if the response holds more, matching the limit in the request.
        objects(posts).take(12).forEach { item ->
            val channel = item.optJSONObject("channel") ?: JSONObject()
            val post = item.optJSONObject("post") ?: JSONObject()
            // The title falls back to "name", then to a fixed label.
            val title = channel.optString("channelTitle", channel.optString("name", "Канал ПалСити"))
            val text = post.optString("text").ifBlank { "Медиапубликация" }
            activitySection.add(editorialCard(title, text.take(180), "@${channel.optString("channelHandle")} · ${editorialDate(post.optString("createdAt"))}"))
        }
        replaceContent(metrics, vGap(15), automationPanel, vGap(15), dueSection, vGap(15), activitySection)
    }

}
