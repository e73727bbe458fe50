/*
 * A modal Swing editor for one PalCity material: it fills its form from a JSON object, sends edits
 * and workflow actions through DesktopController, and shows the server's reply. The field
 * `material` holds the last server copy and is null until the first save creates one. Each
 * successful reply replaces `material`, is also stored as `closedResult`, and triggers `populate`,
 * which refills the fields and rebuilds the target, attachment, source and button panels. Actions
 * that need a material id, such as adding files or a source, save a new material first and then
 * run again. When the window closes, `onClosed` receives the last stored reply, or null.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingConstants
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.localization.uiText
import drabenor.windows.state.DesktopController

internal class PalCityMaterialEditor(
    owner: Window,
    private val controller: DesktopController,
    initial: JSONObject?,
    presetTarget: JSONObject?,
    private val onClosed: (JSONObject?) -> Unit,
) {
    /**
     * APPLICATION_MODAL blocks input to every other window of the application while the editor is
     * shown.
     */
    private val dialog = JDialog(owner, "Материал ПалСити", Dialog.ModalityType.APPLICATION_MODAL)
    private val headline = JTextField()
    private val body = JTextArea(14, 60)
    /**
     * The combo box holds the raw kind codes that are sent to the server; only the text shown to
     * the user is localized through editorialLabel.
     */
    private val kind = JComboBox(arrayOf("news", "announcement", "emergency", "report", "original")).localizeChoices { value, _ -> uiText(editorialLabel(value)) }
    private val note = JTextArea(3, 30)
    private val schedule = JTextField()
    private val targetSearch = JTextField()
    private val targetResults = JPanel()
    /**
     * Selected channels are keyed by oktmoCode, so adding the same territory twice replaces the
     * entry instead of duplicating it, and LinkedHashMap keeps the order in which the channels
     * were chosen, both on screen and in the payload.
     */
    private val targets = LinkedHashMap<String, JSONObject>()
    private val attachments = JPanel()
    private val sources = JPanel()
    private val status = JLabel(" ")
    private val workflow = JPanel(FlowLayout(FlowLayout.RIGHT, 7, 0))

    /**
     * A null value means nothing has been created on the server yet; it decides between POST and
     * PATCH and which workflow buttons appear.
     */
    private var material: JSONObject? = initial
    /**
     * This is set only from successful server replies, so it stays null if the dialog is closed
     * without one, even when an `initial` object was passed in.
     */
    private var closedResult: JSONObject? = null

    init {
        // The preset target is inserted first; if the initial material lists the same oktmoCode,
        // its object replaces the value but the entry keeps its first position.
        presetTarget?.optString("oktmoCode")?.takeIf(String::isNotBlank)?.let { targets[it] = presetTarget }
        initial?.optJSONArray("targets")?.objects()?.forEach { targets[it.optString("oktmoCode")] = it }
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        dialog.minimumSize = Dimension(780, 680)
        dialog.size = Dimension(980, 820)
        dialog.contentPane = buildContent()
        dialog.addWindowListener(object : WindowAdapter() {
            // Both the window's close box (DISPOSE_ON_CLOSE) and the "Закрыть" button dispose the
            // dialog, and that fires windowClosed, so the callback runs once per dispose.
            override fun windowClosed(event: WindowEvent) = onClosed(closedResult)
        })
        populate()
        dialog.setLocationRelativeTo(owner)
    }

    fun open() {
        // Because the dialog is modal, this call blocks until the dialog is hidden or disposed.
        dialog.isVisible = true
    }

    private fun buildContent(): JPanel {
        val root = JPanel(BorderLayout()).apply { background = PalColors.BACKGROUND }
        val header = JPanel(BorderLayout()).apply {
            background = PalColors.DEEP_BLUE
            border = BorderFactory.createEmptyBorder(16, 22, 16, 22)
        }
        header.add(label("Редактор публикации", 20, Color.WHITE, true), BorderLayout.WEST)
        status.font = palFont(11, true)
        status.foreground = Color(0xD7E7FA)
        status.horizontalAlignment = SwingConstants.RIGHT
        header.add(status, BorderLayout.EAST)
        root.add(header, BorderLayout.NORTH)

        val content = JPanel().apply {
            background = PalColors.SURFACE
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(20, 24, 24, 24)
        }
        content.add(formField("Заголовок", headline))
        content.add(vGap(12))
        content.add(JPanel(GridLayout(1, 2, 12, 0)).apply {
            isOpaque = false
            add(formField("Тип материала", kind))
            add(formField("Время выпуска (ISO, необязательно)", schedule))
        })
        content.add(vGap(12))
        body.apply { lineWrap = true; wrapStyleWord = true; font = palFont(14) }
        content.add(formField("Текст публикации", JScrollPane(body).apply { preferredSize = Dimension(700, 250) }))
        content.add(vGap(12))
        content.add(editorialSection("Каналы назначения", "От одного до 100 каналов в материале").also { section ->
            section.add(JPanel(BorderLayout(7, 0)).apply {
                isOpaque = false
                targetSearch.putClientProperty("JTextField.placeholderText", "Населённый пункт")
                add(targetSearch, BorderLayout.CENTER)
                add(outlinedButton("Найти") { searchTargets() }, BorderLayout.EAST)
            })
            section.add(vGap(7))
            // The same panel shows both search results and the chosen channels: renderTargets
            // clears any search results, and a new search clears the chosen-channel cards until
            // the next render.
            targetResults.apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
            section.add(targetResults)
        })
        content.add(vGap(12))
        content.add(editorialSection("Вложения", "Файлы проходят тот же защищённый медиаконтур ПалКонт").also { section ->
            attachments.apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
            section.add(attachments)
            section.add(vGap(7))
            section.add(outlinedButton("Добавить файлы") { chooseFiles() }.apply { maximumSize = Dimension(150, 36) })
        })
        content.add(vGap(12))
        content.add(editorialSection("Первоисточники", "Для новости обязателен один первичный источник").also { section ->
            sources.apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
            section.add(sources)
            section.add(vGap(7))
            section.add(outlinedButton("Привязать источник") { attachSource() }.apply { maximumSize = Dimension(170, 36) })
        })
        content.add(vGap(12))
        note.apply { lineWrap = true; wrapStyleWord = true }
        content.add(formField("Редакционная заметка", JScrollPane(note)))

        root.add(JScrollPane(content).apply {
            border = null
            verticalScrollBar.unitIncrement = 20
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }, BorderLayout.CENTER)

        val footer = JPanel(BorderLayout()).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, PalColors.LINE),
                BorderFactory.createEmptyBorder(10, 18, 10, 18),
            )
        }
        footer.add(outlinedButton("Закрыть") { dialog.dispose() }, BorderLayout.WEST)
        footer.add(workflow, BorderLayout.EAST)
        root.add(footer, BorderLayout.SOUTH)
        return root
    }

    private fun populate() {
        // With no material, the fields keep whatever they already contain, and only the panels and
        // buttons are rebuilt.
        material?.let { item ->
            headline.text = item.optString("headline")
            body.text = item.optString("body")
            // A contentKind that is not one of the combo's codes leaves the current selection
            // unchanged, because a non-editable JComboBox ignores items that are not in its model.
            kind.selectedItem = item.optString("contentKind", "news")
            note.text = item.optString("editorialNote")
            schedule.text = item.optString("scheduledAt")
        }
        renderTargets()
        renderAttachments()
        renderSources()
        rebuildWorkflow()
    }

    private fun rebuildWorkflow() {
        workflow.removeAll()
        // The save button comes first, in every state; its caption only tells creating and
        // updating apart.
        workflow.add(primaryButton(if (material == null) "Создать черновик" else "Сохранить") { save() })
        material?.let { item ->
            val status = item.optString("status")
            // Sending for review is offered only for the "draft" and "returned" statuses.
            if (status == "draft" || status == "returned") {
                workflow.add(outlinedButton("На проверку") { workflowAction("submit") })
            }
            if (item.optBoolean("canApprove")) {
                workflow.add(outlinedButton("Утвердить") { workflowAction("approve") })
            }
            if (item.optBoolean("canPublish")) {
                // The caption depends on the schedule text at the time of the rebuild; typing in
                // the schedule field does not update it until the next populate.
                val label = if (schedule.text.isBlank()) "Опубликовать" else "Запланировать"
                workflow.add(primaryButton(label) { publish() })
            }
            // Returning a material needs both a status of "review" or "approved" and the server's
            // canApprove flag.
            if ((status == "review" || status == "approved") && item.optBoolean("canApprove")) {
                workflow.add(outlinedButton("Вернуть") { returnMaterial() })
            }
        }
        // Buttons added after removeAll are not laid out or drawn until the panel is revalidated
        // and repainted.
        workflow.revalidate()
        workflow.repaint()
    }

    /**
     * Text fields come from the form, but the attachment ids, layout, background and task come
     * from the last server copy, so files appear here only after a reload. The spoiler list is the
     * subset of attachments flagged "spoiler". expectedVersion carries the server version for
     * conflict checks: version 4 is sent as 4, while a missing version reads as 0 and is sent as
     * null.
     */
    private fun payload(): JSONObject {
        val item = material
        val files = item?.optJSONArray("attachments") ?: JSONArray()
        return JSONObject()
            .put("headline", headline.text.trim())
            .put("body", body.text.trim())
            .put("entities", JSONArray())
            .put("mediaLayout", item?.optString("mediaLayout", "grid") ?: "grid")
            .put("textBackgroundId", item?.opt("textBackgroundId") ?: JSONObject.NULL)
            .put("attachmentIds", JSONArray(files.objects().map { it.optString("id") }))
            .put("spoilerAttachmentIds", JSONArray(files.objects().filter { it.optBoolean("spoiler") }.map { it.optString("id") }))
            .put("poll", JSONObject.NULL)
            .put("contentKind", kind.selectedItem)
            .put("taskId", item?.opt("taskId") ?: JSONObject.NULL)
            .put("targetOktmoCodes", JSONArray(targets.keys))
            .put("editorialNote", note.text.trim())
            .put("scheduledAt", schedule.text.trim().ifBlank { JSONObject.NULL })
            .put("expectedVersion", item?.optInt("version")?.takeIf { it > 0 } ?: JSONObject.NULL)
    }

    private fun save(after: ((JSONObject) -> Unit)? = null) {
        // The headline is checked after trimming, so "Ок " (length 2 once trimmed) is rejected;
        // nothing is sent until there are at least three characters and one channel.
        if (headline.text.trim().length < 3 || targets.isEmpty()) {
            status.text = "Нужны заголовок и хотя бы один канал"
            status.foreground = Color(0xFFD0D0)
            return
        }
        status.text = "Сохраняю…"
        val item = material
        // With no material this creates one by POST to /materials; otherwise it PATCHes
        // /materials/{id} with the id path-encoded.
        val path = if (item == null) "/materials" else "/materials/${encodePath(item.optString("id"))}"
        controller.mutatePalCity(path, if (item == null) "POST" else "PATCH", payload()) { saved, err ->
            if (saved == null) {
                status.text = err ?: "Материал не сохранён"
                status.foreground = Color(0xFFD0D0)
            } else {
                // The `after` continuation runs only on success, with `material` already set,
                // which lets chooseFiles and attachSource call themselves again and pass their
                // null check.
                material = saved
                closedResult = saved
                status.text = "Сохранено"
                status.foreground = Color(0xBFEFC8)
                populate()
                after?.invoke(saved)
            }
        }
    }

    /**
     * Used for "submit" and "approve"; the action name becomes the last path segment, and the note
     * is sent empty.
     */
    private fun workflowAction(action: String) {
        val item = material ?: return
        controller.mutatePalCity("/materials/${encodePath(item.optString("id"))}/$action", body = JSONObject().put("note", "")) { result, err ->
            if (result == null) {
                status.text = err ?: "Действие не выполнено"
                status.foreground = Color(0xFFD0D0)
            } else {
                material = result
                closedResult = result
                populate()
            }
        }
    }

    private fun returnMaterial() {
        val item = material ?: return
        // Cancelling the prompt gives null and nothing is sent; the text entered becomes the
        // return note.
        val reason = promptText(dialog, "Вернуть на доработку", "Что требуется исправить", "") ?: return
        controller.mutatePalCity("/materials/${encodePath(item.optString("id"))}/return", body = JSONObject().put("note", reason)) { result, err ->
            if (result == null) status.text = err else {
                material = result
                closedResult = result
                populate()
            }
        }
    }

    private fun publish() {
        val item = material ?: return
        val future = schedule.text.trim()
        // A blank schedule means publish now; any other text is sent as scheduledAt and the
        // material is put in the schedule.
        if (!confirmAction(dialog, if (future.isBlank()) "Опубликовать материал сейчас?" else "Поставить материал в расписание?", "Публикация будет отправлена во все выбранные каналы.")) return
        val path = "/materials/${encodePath(item.optString("id"))}/publish"
        controller.mutatePalCity(path, body = JSONObject().put("scheduledAt", future.ifBlank { JSONObject.NULL }).put("overrideReason", "")) { result, err ->
            if (result == null) {
                status.text = err ?: "Публикация не выполнена"
                status.foreground = Color(0xFFD0D0)
            } else {
                // The publish reply is not used as the material; the card is read again from
                // /materials/{id} so the form shows the server's state after publishing.
                controller.palCityObject("/materials/${encodePath(item.optString("id"))}") { refreshed, readErr ->
                    if (refreshed != null) {
                        material = refreshed
                        closedResult = refreshed
                        populate()
                    } else {
                        status.text = readErr ?: "Опубликовано, но карточка не обновилась"
                    }
                }
            }
        }
    }

    private fun searchTargets() {
        val query = targetSearch.text.trim()
        // Queries shorter than two characters are ignored without a message.
        if (query.length < 2) return
        controller.palCityArray("/territories?query=${encodeQuery(query)}") { territories, err ->
            targetResults.removeAll()
            if (territories == null) targetResults.add(label(err ?: "Поиск не выполнен", 11, PalColors.DANGER))
            else territories.objects().take(12).forEach { territory ->
                targetResults.add(outlinedButton("${territory.optString("name")} · ${territory.optString("regionName")} · @${territory.optString("channelHandle")}") {
                    // Choosing a result adds or replaces that channel, and the rerender replaces
                    // the search results with the list of chosen cards.
                    targets[territory.optString("oktmoCode")] = territory
                    renderTargets()
                }.apply { maximumSize = Dimension(Int.MAX_VALUE, 36); horizontalAlignment = SwingConstants.LEFT })
            }
            targetResults.revalidate()
            targetResults.repaint()
        }
    }

    private fun renderTargets() {
        targetResults.removeAll()
        // The empty-state label is shown only when no channel is chosen; otherwise every entry of
        // `targets` gets a card.
        if (targets.isEmpty()) targetResults.add(label("Каналы не выбраны", 11, PalColors.MUTED))
        targets.values.forEach { target ->
            targetResults.add(editorialCard(
                target.optString("name", target.optString("channelTitle")),
                target.optString("regionName"),
                "@${target.optString("channelHandle")}",
                listOf("Убрать" to {
                    // Removal uses the same oktmoCode key that was used to insert the entry.
                    targets.remove(target.optString("oktmoCode"))
                    renderTargets()
                }),
            ))
        }
        targetResults.revalidate()
        targetResults.repaint()
    }

    private fun chooseFiles() {
        val item = material
        // Uploads need a material id, so a new material is saved first; if that save fails, the
        // continuation does not run and no chooser opens.
        if (item == null) {
            save { chooseFiles() }
            return
        }
        val chooser = JFileChooser().apply {
            isMultiSelectionEnabled = true
            dialogTitle = "Вложения материала"
        }
        if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return
        // Only regular files are kept, so selected directories are dropped.
        val files = chooser.selectedFiles.filter(File::isFile)
        // Uploads the files one after another, then reloads the material.
        fun uploadAt(index: Int) {
            // Each upload starts from the callback of the one before it, so the files go one at a
            // time: with three files the calls are uploadAt(0), (1), (2), and then index 3 reloads
            // the material. A failed upload stops the chain before the reload, and with no files
            // at all the reload runs at once.
            if (index >= files.size) {
                controller.palCityObject("/materials/${encodePath(item.optString("id"))}") { fresh, error ->
                    if (fresh != null) {
                        material = fresh
                        closedResult = fresh
                        status.text = " "
                        populate()
                    } else status.text = error
                }
                return
            }
            // The counter is shown 1-based, so the first of three files reads "1 из 3".
            status.text = "Загружаю ${index + 1} из ${files.size}…"
            controller.uploadPalCityMaterialAttachment(item.optString("id"), files[index]) { result, err ->
                if (result == null) {
                    status.text = err ?: "Файл не загружен"
                    status.foreground = Color(0xFFD0D0)
                } else uploadAt(index + 1)
            }
        }
        uploadAt(0)
    }

    private fun renderAttachments() {
        attachments.removeAll()
        // The list is read from the server copy of the material, not from local state, so it
        // changes only after a reload or save.
        val files = material?.optJSONArray("attachments") ?: JSONArray()
        if (files.length() == 0) attachments.add(label("Вложений нет", 11, PalColors.MUTED))
        files.objects().forEach { file ->
            attachments.add(label("• ${file.optString("name")} · ${formatFileSize(file.optLong("size"))}", 11, PalColors.INK))
        }
        attachments.revalidate()
        attachments.repaint()
    }

    private fun attachSource() {
        val item = material
        if (item == null) {
            save { attachSource() }
            return
        }
        // Cancelling the search prompt ends the action; the query is URL-encoded into /sources.
        val query = promptText(dialog, "Найти источник", "Название, домен или издатель", "") ?: return
        controller.palCityArray("/sources?query=${encodeQuery(query)}") { list, err ->
            if (list == null) {
                status.text = err
                return@palCityArray
            }
            val choices = list.objects()
            if (choices.isEmpty()) {
                status.text = "Источники не найдены"
                return@palCityArray
            }
            val labels = choices.map { "${it.optString("displayName")} · ${it.optString("domain")}" }.toTypedArray()
            // labels.first() cannot fail here, because the empty list case has already returned.
            // Dismissing the choice dialog gives no String, and the action ends.
            val selected = UiDialogs.showInputDialog(dialog, "Выберите первоисточник", "Источники", JOptionPane.PLAIN_MESSAGE, null, arrayOf<Any?>(*labels), labels.first()) as? String ?: return@palCityArray
            // indexOf returns -1 when no label matches, and that is coerced to the first source;
            // when labels repeat, the first matching source is chosen.
            val source = choices[labels.indexOf(selected).coerceAtLeast(0)]
            // The chosen source is always linked with the "primary" role, by PUT to the material's
            // sources path, and its display name is used as the public label.
            val payload = JSONObject()
                .put("sourceId", source.optString("id"))
                .put("role", "primary")
                .put("publicLabel", source.optString("displayName"))
                .put("publishedAt", JSONObject.NULL)
            controller.mutatePalCity("/materials/${encodePath(item.optString("id"))}/sources", "PUT", payload) { result, mutateErr ->
                if (result == null) status.text = mutateErr else {
                    material = result
                    closedResult = result
                    populate()
                }
            }
        }
    }

    private fun renderSources() {
        sources.removeAll()
        val list = material?.optJSONArray("sources") ?: JSONArray()
        if (list.length() == 0) sources.add(label("Первоисточник не указан", 11, PalColors.MUTED))
        list.objects().forEach { source ->
            sources.add(label("• ${source.optString("publicLabel", source.optString("displayName"))} · ${editorialLabel(source.optString("role"))}", 11, PalColors.INK))
        }
        sources.revalidate()
        sources.repaint()
    }
}
