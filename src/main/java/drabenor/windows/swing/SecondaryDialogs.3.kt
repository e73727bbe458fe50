package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.Timer
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import drabenor.windows.localization.localizeChoices
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController

fun showCreateConversationDialog(parent: Component, controller: DesktopController, destination: RootDestination) {
    val dialog = secondaryDialog(parent, "Новое пространство", 620, 690)
    dialog.body.add(flatButton("Вступить по QR-коду или ссылке") {
        dialog.dispose()
        showConversationInviteEntry(parent, controller)
    })
    dialog.body.add(vGap(10))
    // Opening from the channels destination preselects "Канал" (index 2).
    val kind = JComboBox(arrayOf("Личный диалог", "Группа", "Канал")).localizeChoices().apply { selectedIndex = if (destination == RootDestination.CHANNELS) 2 else 0; maximumSize = Dimension(Int.MAX_VALUE, 40) }
    val title = JTextField().apply { maximumSize = Dimension(Int.MAX_VALUE, 40) }
    val description = JTextArea(3, 20).apply { font = palFont(13); lineWrap = true; wrapStyleWord = true; border = BorderFactory.createEmptyBorder(8, 10, 8, 10) }
    val handle = JTextField().apply { maximumSize = Dimension(Int.MAX_VALUE, 40) }
    val handleStatus = label("Необязательно · 3–32 символа: латиница, цифры или _", 10, PalColors.MUTED)
    // Result of the last public-handle check: null while unknown or pending.
    val handleAvailable = Ref.ObjectRef<Boolean?>()
    val search = JTextField().apply { maximumSize = Dimension(Int.MAX_VALUE, 40) }
    // Insertion order is kept, so members are sent in the order they were picked.
    val selected = linkedMapOf<String, String>()
    val selectedLabel = label("Участники не выбраны", 11, PalColors.MUTED)
    val results = JPanel().apply { isOpaque = false; layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) }
    val managedFields = JPanel().apply { isOpaque = false; layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) }.apply {
        add(label("Название", 12, PalColors.MUTED, true)); add(vGap(5)); add(title); add(vGap(12)); add(label("Описание", 12, PalColors.MUTED, true)); add(vGap(5))
        add(JScrollPane(description).apply { border = lineBorder(PalColors.LINE, 13) }); add(vGap(12)); add(label("Публичный адрес канала", 12, PalColors.MUTED, true)); add(vGap(5)); add(handle); add(vGap(4)); add(handleStatus); add(vGap(12))
    }
    val submit = primaryButton("Открыть диалог") {}
    // Non-repeating and restarted on every search edit, so a search runs only after a 330 ms
    // pause.
    val debounce = Timer(330) { event ->
        onSearchTimer(search, controller, results, selected, kind, dialog, selectedLabel, event)
    }.apply { isRepeats = false }
    search.document.addDocumentListener(simpleDocumentListener { debounce.restart() })
    val handleDebounce = Timer(360) {
        // Normalised the same way as at submit, so the checked handle is the one sent, e.g. "
        // @My_Chan " becomes "my_chan".
        val requested = handle.text.trim().removePrefix("@").lowercase(java.util.Locale.ROOT)
        handleAvailable.element = null
        if (requested.isBlank()) { handleStatus.text = "Необязательно · без адреса канал останется закрытым"; handleStatus.foreground = PalColors.MUTED }
        else if (!requested.matches(Regex("[a-z0-9_]{3,32}"))) { handleAvailable.element = false; handleStatus.text = "Нужно 3–32 символа: латиница, цифры или _"; handleStatus.foreground = PalColors.DANGER }
        else {
            handleStatus.text = "Проверяем адрес @$requested…"; handleStatus.foreground = PalColors.BLUE
            controller.publicHandleAvailable(requested) { available, error ->
                handleAvailabilityReply(handle, requested, handleAvailable, handleStatus, available, error)
            }
        }
    }.apply { isRepeats = false }
    // Every edit clears the last result at once, so submit cannot act on a check made for earlier
    // text; the real check runs 360 ms after typing stops.
    handle.document.addDocumentListener(simpleDocumentListener {
        handleAvailable.element = null
        handleStatus.text = "Проверяем адрес…"
        handleStatus.foreground = PalColors.MUTED
        handleDebounce.restart()
    })
    kind.addActionListener { updateKind(kind, managedFields, selectedLabel, submit, results, dialog) }
    submit.addActionListener {
        val channel = kind.selectedIndex == 2
        val cleanTitle = title.text.trim()
        val cleanHandle = handle.text.trim().removePrefix("@").lowercase(java.util.Locale.ROOT)
        // Titles must be at least two characters after trimming.
        if (cleanTitle.length < 2) { UiDialogs.showMessageDialog(dialog.dialog, "Введите название не короче двух символов", "ПалКонт", JOptionPane.WARNING_MESSAGE); return@addActionListener }
        // A channel with a handle needs a confirmed true: null means the check is pending, false
        // means the handle is invalid or taken.
        if (channel && cleanHandle.isNotBlank() && handleAvailable.element != true) {
            UiDialogs.showMessageDialog(
                dialog.dialog,
                if (handleAvailable.element == false) "Выберите свободный публичный адрес" else "Дождитесь проверки публичного адреса",
                "ПалКонт",
                JOptionPane.WARNING_MESSAGE
            )
            return@addActionListener
        }
        // Only channels may be created without members.
        if (!channel && selected.isEmpty()) { UiDialogs.showMessageDialog(dialog.dialog, "Выберите хотя бы одного участника", "ПалКонт", JOptionPane.WARNING_MESSAGE); return@addActionListener }
        // Disabled before the request so a second click cannot send a duplicate while this one is
        // pending.
        submit.isEnabled = false
        // Indices 0 and 1 both send "group", and only a channel sends its handle.
        controller.createConversation(if (channel) "channel" else "group", cleanTitle, description.text, selected.values.toList(), if (channel) cleanHandle else "") {
            success, error -> createConversationReply(dialog, submit, success, error) }
    }
    dialog.body.add(label("Тип", 12, PalColors.MUTED, true)); dialog.body.add(vGap(5)); dialog.body.add(kind); dialog.body.add(vGap(14)); dialog.body.add(managedFields)
    dialog.body.add(label("Поиск людей", 12, PalColors.MUTED, true)); dialog.body.add(vGap(5)); dialog.body.add(search); dialog.body.add(vGap(7)); dialog.body.add(selectedLabel); dialog.body.add(vGap(8))
    dialog.body.add(JScrollPane(results).apply { border = null; viewport.isOpaque = false; isOpaque = false; preferredSize = Dimension(540, 255) }); dialog.body.add(vGap(12)); dialog.body.add(submit.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) })
    // Applies the initial kind's layout before the dialog is shown.
    updateKind(kind, managedFields, selectedLabel, submit, results, dialog)
    rebuildResults(search, results, selected, kind, controller, dialog, selectedLabel, emptyList(), "")
    dialog.open()
}
