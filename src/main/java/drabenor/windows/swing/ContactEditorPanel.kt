/*
 * Builds a vertical form with a name field, a multi-line phones field and two profile-link fields.
 * Every input is kept in a map keyed by its visible title. `value()` passes the four texts to
 * `contactEditorValue`, shows any thrown exception's message in `error` and returns null in that
 * case. Any edit clears that message.
 */
package drabenor.windows.swing

import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.text.JTextComponent
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.model.contactEditorValue

class ContactEditorPanel(initial: WindowsImportedContact?) : JPanel() {
    /**
     * `value()` and `focus()` look inputs up by these exact title strings, so renaming a title
     * here breaks those lookups.
     */
    private val inputs = linkedMapOf<String, JTextComponent>()
    val error = uiBodyText("", 13, PalColors.DANGER)

    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        field("Имя", initial?.name.orEmpty(), "Имя контакта")
        // Each phone goes on its own line, so ["1", "2"] becomes "1\n2".
        field("Телефоны", initial?.phones?.joinToString("\n").orEmpty(), "Каждый номер с новой строки", multiline = true)
        add(uiBodyText("Можно указать несколько номеров. Ссылки ВК и MAX необязательны.", 13, PalColors.MUTED))
        add(vGap(12))
        field("ВК", initial?.profileLinks?.get("VK").orEmpty(), "https://vk.com/имя")
        field("MAX", initial?.profileLinks?.get("MAX").orEmpty(), "https://max.ru/u/…")
        add(error)
    }

    private fun field(title: String, value: String, hint: String, multiline: Boolean = false) {
        add(label(title, 14, PalColors.MUTED))
        add(vGap(5))
        val input = if (multiline) JTextArea(value, 3, 20).apply { lineWrap = true; wrapStyleWord = true }
        else JTextField(value)
        input.font = palFont(15)
        input.accessibleContext.accessibleName = title
        input.putClientProperty("JTextField.placeholderText", hint)
        input.putClientProperty("FlatLaf.style", if (multiline) "margin: 6,11,6,11" else "arc: 19; margin: 6,11,6,11")
        input.document.addDocumentListener(simpleDocumentListener { error.text = "" })
        inputs[title] = input
        // The text area wraps its lines, so it only needs vertical scrolling.
        val component: JComponent = if (multiline) JScrollPane(input).apply {
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        } else input
        component.alignmentX = LEFT_ALIGNMENT
        // The unbounded width with a fixed height lets BoxLayout stretch the field across the
        // panel without growing it taller.
        component.maximumSize = Dimension(Int.MAX_VALUE, if (multiline) 86 else 40)
        component.preferredSize = Dimension(440, if (multiline) 86 else 40)
        add(component)
        add(vGap(12))
    }

    fun value(): WindowsImportedContact? =
        runCatching {
            contactEditorValue(
                inputs.getValue("Имя").text,
                inputs.getValue("Телефоны").text,
                inputs.getValue("ВК").text,
                inputs.getValue("MAX").text,
            )
        }
            .onFailure {
                error.foreground = PalColors.DANGER
                error.text = it.message ?: "Проверьте данные контакта"
            }
            .onSuccess { error.text = "" }
            .getOrNull()

    fun working(value: Boolean) {
        // This only locks the inputs; the dialog disables its own buttons.
        inputs.values.forEach { it.isEnabled = !value }
    }

    fun focus(service: String?) {
        // "VK" maps to its Cyrillic title, "MAX" matches its title directly, and null or any other
        // service such as "Telegram" falls back to the name field.
        val key = when {
            service == "VK" -> "ВК"
            service != null && service in inputs -> service
            else -> "Имя"
        }
        inputs.getValue(key).requestFocusInWindow()
    }
}
