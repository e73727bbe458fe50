package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File
import java.util.UUID
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController

/**
 * Opens the editor for a blog material. A null current means a new draft; squadId only changes the
 * default format.
 */
fun showBlogMaterialEditor(
    parent: Component,
    controller: DesktopController,
    current: JSONObject?,
    squadId: String?,
    onDone: () -> Unit,
) {
    val shell = secondaryDialog(
        parent,
        if (current == null) "Новый материал" else "Редактировать материал",
        760,
        860,
    )
    val type = JComboBox(arrayOf("article", "photo", "video", "video_note", "audio", "live", "report", "product", "poll"))
        .localizeChoices { value, index -> localizeMaterialType(value, index) }.apply {
        // A stored materialType always wins; squadId only picks the default for a new material. A
        // value missing from the list leaves the first choice selected.
        selectedItem = current?.optString("materialType", "article")
            ?: if (squadId != null) "video" else "article"
    }
    val title = JTextField(current?.optString("title") ?: "")
    val summary = JTextArea(current?.optString("summary") ?: "", 3, 45).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
    }
    val body = JTextArea(current?.optString("body") ?: "", 11, 45).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
    }
    val visibility = JComboBox(arrayOf("public", "subscribers", "private"))
        .localizeChoices { value, index -> localizeVisibility(value, index) }
        .apply { selectedItem = current?.optString("visibility", "public") ?: "public" }
    val mediaLayout = JComboBox(arrayOf("grid", "carousel"))
        .localizeChoices { value, index -> localizeMediaLayout(value, index) }.apply {
        selectedItem = current?.optString("mediaLayout", "grid") ?: "grid"
    }
    val allowComments = JCheckBox("Разрешить комментарии", current?.optBoolean("allowComments", true) ?: true)
    val allowCopy = JCheckBox("Разрешить копирование", current?.optBoolean("allowCopy", true) ?: true)

    // Work on a copy so edits to the poll fields never touch the original material.
    val metadata = current?.optJSONObject("metadata")?.let { JSONObject(it.toString()) } ?: JSONObject()
    val pollQuestion = JTextField(metadata.optString("question"))
    val pollOptions = JTextArea(jsonStrings(metadata.optJSONArray("options")).joinToString("\n"), 4, 36).apply {
        lineWrap = true
        wrapStyleWord = true
    }
    val publicVoters = JCheckBox("Показывать проголосовавших", metadata.optBoolean("publicVoters"))
    val audience = JComboBox(arrayOf("all", "ru"))
        .localizeChoices { value, index -> localizeAudience(value, index) }
        .apply { selectedItem = metadata.optString("audienceScope", "all") }
    val pollPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Вопрос", 11, PalColors.MUTED, true)); add(vGap(4)); add(pollQuestion)
        add(vGap(7)); add(label("Варианты · по одному в строке", 11, PalColors.MUTED, true))
        add(vGap(4)); add(JScrollPane(pollOptions)); add(vGap(5))
        add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false; add(publicVoters); add(audience)
        })
    }

    val rightsBasis = JComboBox(arrayOf("own", "quotation", "link", "permission", "open_license", "public_domain"))
        .apply { selectedItem = current?.optString("rightsBasis", "own") ?: "own" }
    val sourceUrl = JTextField(current?.optString("sourceUrl") ?: "")
    val sourceTitle = JTextField(current?.optString("sourceTitle") ?: "")
    val aiDisclosure = JCheckBox("Материал создан или существенно изменён ИИ", current?.optBoolean("aiDisclosure") ?: false)
    val commercial = JCheckBox("Коммерческий материал", current?.optBoolean("commercial") ?: false)
    val scheduledAt = JTextField(current?.optString("scheduledAt") ?: "").apply {
        putClientProperty("JTextField.placeholderText", "ISO-время или пусто")
    }

    // Generated once when the dialog opens, so every save attempt from this dialog passes the same
    // creationId to saveAfterUpload, even after a failed try.
    val creationId = UUID.randomUUID().toString()
    val existingAttachments = current?.optJSONArray("attachments") ?: JSONArray()
    // Checked by default so existing attachments are kept unless the user opts out; hidden when
    // there are none.
    val keepExisting = JCheckBox("Сохранить текущие вложения (${existingAttachments.length()})", true).apply {
        isVisible = existingAttachments.length() > 0
    }
    val files = mutableListOf<File>()
    val fileLabel = label("Без вложений", 11, PalColors.MUTED)
    val status = label(" ", 12, PalColors.DANGER)
    // Declared lateinit because the click handler disables the button it is being built into.
    lateinit var save: JButton
    save = primaryButton(if (current == null) "Сохранить черновик" else "Сохранить изменения") {
        // A summary alone is not enough; the title or the body must have text.
        if (title.text.isBlank() && body.text.isBlank()) {
            status.text = "Введите заголовок или текст"
            return@primaryButton
        }
        if (type.selectedItem == "poll") {
            // Lines are trimmed and blank ones dropped first, so "Yes\n\n yes " gives ["Yes",
            // "yes"]; that is 2 entries but only 1 ignoring case, so it is rejected.
            val options = pollOptions.text.lines().map { it.trim() }.filter { it.isNotBlank() }
            // A poll needs a question and 2 to 10 options that differ ignoring case.
            if (pollQuestion.text.isBlank() ||
                options.size !in 2..10 ||
                options.distinctBy { it.lowercase() }.size != options.size
            ) {
                status.text = "Для опроса укажите вопрос и 2–10 разных вариантов"
                return@primaryButton
            }
        }
        // Only these bases need a source link; own, quotation and permission may be saved without
        // one.
        if (rightsBasis.selectedItem.toString() in setOf("link", "open_license", "public_domain") &&
            sourceUrl.text.isBlank()
        ) {
            status.text = "Для выбранного основания нужна ссылка на источник"
            return@primaryButton
        }
        // The button is disabled before the upload starts so a second click cannot begin another
        // upload while this one is pending.
        save.isEnabled = false
        status.foreground = PalColors.BLUE
        status.text = "Загружаем вложения…"
        // This runs even with no files chosen; the callback receives the uploaded result or the
        // error, and saving continues from there.
        uploadFiles(controller, files) { uploaded, error ->
            saveAfterUpload(
                save, status, type, squadId, metadata, keepExisting, existingAttachments,
                current, title, summary, body, mediaLayout, visibility, allowComments,
                allowCopy, sourceUrl, sourceTitle, rightsBasis, aiDisclosure, commercial,
                scheduledAt, controller, pollQuestion, pollOptions, publicVoters, audience,
                creationId, shell, onDone, uploaded, error,
            )
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 45) }

    shell.body.add(label("Формат", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(type); shell.body.add(vGap(10))
    shell.body.add(label("Заголовок", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(title); shell.body.add(vGap(10))
    shell.body.add(label("Краткое описание", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(JScrollPane(summary)); shell.body.add(vGap(10))
    shell.body.add(label("Материал", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(JScrollPane(body)); shell.body.add(vGap(9))
    shell.body.add(pollPanel); shell.body.add(vGap(10))
    shell.body.add(label("Видимость", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(visibility); shell.body.add(vGap(8))
    shell.body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false; add(mediaLayout); add(allowComments); add(allowCopy)
    })
    shell.body.add(vGap(8)); shell.body.add(keepExisting)
    shell.body.add(vGap(8))
    shell.body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Добавить файлы") { chooseAttachments(parent, fileLabel, files) })
        add(fileLabel)
    })
    shell.body.add(vGap(10))
    shell.body.add(label("Права и источник", 12, PalColors.MUTED, true)); shell.body.add(vGap(5))
    shell.body.add(rightsBasis); shell.body.add(vGap(6)); shell.body.add(sourceUrl)
    shell.body.add(vGap(6)); shell.body.add(sourceTitle); shell.body.add(vGap(7))
    shell.body.add(aiDisclosure); shell.body.add(commercial); shell.body.add(vGap(8))
    shell.body.add(label("Запланировать", 11, PalColors.MUTED, true))
    shell.body.add(vGap(4)); shell.body.add(scheduledAt); shell.body.add(vGap(8))
    shell.body.add(status)
    shell.body.add(Box.createVerticalGlue())
    shell.body.add(save)
    type.addActionListener { updateTypeFields(pollPanel, type, commercial, shell) }
    // Called once directly because the selection was set before the listener was added, and the
    // listener only reacts to later changes.
    updateTypeFields(pollPanel, type, commercial, shell)
    shell.open()
}
