package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import drabenor.windows.state.DesktopController

// The mail composer, the blog profile editor entry point and the blog series creation prompt.
// These members are declared elsewhere and are used here:
//   private fun uploadFiles(controller: DesktopController, files: List<File>, onDone: (List<String>, String) -> Unit)
//   fun chooseFiles(parent: Component): List<File>
//   private fun showCreateBlogSeriesResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?)
//   mailComposerUploaded, which handles the result of the attachment upload
fun showMailComposer(
    parent: Component,
    controller: DesktopController,
    initialRecipient: String = "",
    initialSubject: String = "",
    onDone: () -> Unit
) {
    val shell = secondaryDialog(parent, "Новое письмо", 620, 680)
    val to = JTextField(initialRecipient.take(512)).apply { maximumSize = Dimension(Int.MAX_VALUE, 42) }
    val subject = JTextField(initialSubject.take(240)).apply { maximumSize = Dimension(Int.MAX_VALUE, 42) }
    val body = JTextArea(12, 40).apply { lineWrap = true; wrapStyleWord = true; font = palFont(13) }
    val files = mutableListOf<File>()
    val fileText = label("Вложений нет", 11, PalColors.MUTED)
    val status = label(" ", 12, PalColors.DANGER)
    // A holder is needed because submit refers to the button, which is only created after submit
    // is defined.
    val send = Ref.ObjectRef<JButton>()
    fun submit() {
        // Both "," and ";" separate addresses and empty entries are dropped, so "a@x, ;b@y" yields
        // two recipients.
        val recipients = to.text.split(',', ';').map(String::trim).filter(String::isNotBlank)
        // The fields can be typed past the limits applied to the initial values, so they are
        // checked again here.
        if (to.text.length > 512 || subject.text.length > 240 || body.text.length > 64_000) {
            status.text = "Превышена допустимая длина одного из полей"
            return
        }
        if (recipients.isEmpty() || (subject.text.isBlank() && body.text.isBlank() && files.isEmpty())) {
            status.text = "Укажите получателя и добавьте тему, текст или вложение"
            return
        }
        // Disabled first so further clicks cannot start a second upload while this one runs.
        send.element.isEnabled = false
        status.foreground = PalColors.BLUE
        status.text = "Подготавливаем вложения…"
        uploadFiles(controller, files) { attachmentIds, error ->
                mailComposerUploaded(send, status, controller, recipients, subject, body, shell, onDone, attachmentIds, error)
                }
    }
    send.element = primaryButton("Отправить", ::submit).apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }
    with(shell.body) {
        add(label("Получатели", 12, PalColors.MUTED, true)); add(vGap(5)); add(to); add(vGap(11))
        add(label("Тема", 12, PalColors.MUTED, true)); add(vGap(5)); add(subject); add(vGap(11))
        add(label("Текст", 12, PalColors.MUTED, true)); add(vGap(5)); add(JScrollPane(body)); add(vGap(10))
        add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false
            add(outlinedButton("Добавить файлы") {
                    // Files already attached are skipped and only the free slots are filled, so
                    // the list never holds more than 10. With 8 attached and 5 new picks, 2 are
                    // added.
                    val remaining = (10 - files.size).coerceAtLeast(0)
                    val chosen = chooseFiles(parent).filterNot(files::contains)
                    val added = chosen.take(remaining)
                    files += added
                    fileText.text = if (files.isEmpty()) "Вложений нет"
                    else "Файлов: ${files.size}"
                    // The colour is reset because submit may have left the status blue.
                    if (remaining == 0 || added.size < chosen.size) { status.foreground = PalColors.DANGER; status.text = "К письму можно прикрепить не более 10 файлов" }
                }); add(fileText)
        }); add(vGap(10)); add(status); add(Box.createVerticalGlue()); add(send.element)
    }
    shell.open()
}

fun showBlogProfileEditor(
    parent: Component,
    controller: DesktopController,
    current: JSONObject?,
    onDone: () -> Unit
) {
    openBlogProfileEditor(parent, controller, current, onDone)
}

fun showCreateBlogSeries(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    val title = parent.promptText("Новая серия", "Название серии", "")
        ?: return
    // Runs of characters outside a-z, 0-9, "_" and "-" become one "_", so "My Series 2" gives
    // "my_series_2". A Cyrillic-only title collapses to "" after trimming, so the timestamp
    // fallback is used.
    val slug = title.lowercase().replace(Regex("[^a-z0-9_-]+"), "_").trim('_').take(80)
        .ifBlank { "series_${System.currentTimeMillis()}" }
    controller.arkObject(
        "/api/v1/blogs/me/series",
        "POST",
        JSONObject()
            .put("title", title)
            .put("slug", slug)
            .put("description", "")
            .put("coverAttachmentId", JSONObject.NULL)
            .put("position", 0)
            .put("visibility", "public")
    ) { value, error ->
        showCreateBlogSeriesResult(parent, onDone, value, error)
    }
}
