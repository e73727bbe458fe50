/*
 * Builds modeless Swing dialogs that collect a voice recording, a contact card, a location, a poll
 * draft or a scheduled send time, and return the result through callbacks. Each show function
 * creates its window with featureDialog, puts a formPanel at the centre and an actionRow of
 * buttons at the bottom, makes it visible, then starts any background work and returns the dialog.
 * Slow work such as starting or stopping the recorder, loading the contact book or running the
 * location broker happens off the event thread. Its completion checks that the dialog is still
 * open before it touches widgets. Voice and poll callbacks receive a completion function, and the
 * dialog closes only when that function is called with true; otherwise sending is enabled again.
 */
package drabenor.windows.swing

import com.sun.jna.Native
import com.sun.jna.Pointer

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URI
import java.text.ParseException
import java.time.Instant
import java.util.Calendar
import java.util.Date

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SpinnerDateModel
import javax.swing.SwingWorker
import javax.swing.Timer

import org.json.JSONObject

import drabenor.windows.data.WindowsMediaBroker
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.model.desktopContactMatchesQuery
import drabenor.windows.state.DesktopController

fun showVoiceRecorderDialog(
    owner: Window?,
    onRecorded: (File, (Boolean) -> Unit) -> Unit,
    onError: (String) -> Unit,
    recorder: VoiceRecorder = VoiceMessageRecorder(),
): JDialog {
    // Set when the window is disposed. Background completions check it so they cancel the recorder
    // instead of updating a closed dialog.
    var closed = false
    // True once onRecorded has accepted the file, so closing the window afterwards must not cancel
    // the recorder.
    var handedOff = false
    // True while onRecorded has not answered yet. During that time the close handler leaves
    // cancelling to deliver's callback, which cancels if the answer is false after the window has
    // closed.
    var deliveryStarted = false
    var startedAt = 0L
    var recorded: File? = null
    val status = label("Подготовка микрофона…", 13, PalColors.INK, true)
    val timer = label("0:00", 22, PalColors.DANGER, true)
    // Declared lateinit because the clock lambda and stopAndDeliver refer to it before it is built
    // below. The clock only ticks after start, and by then the button exists.
    lateinit var send: JButton
    val clock = Timer(250) {
        // Whole seconds since recording began, clamped at zero; for example 75.4 s elapsed is
        // shown as 1:15.
        val seconds = ((System.nanoTime() - startedAt) / 1_000_000_000L).coerceAtLeast(0)
        timer.text = "%d:%02d".format(seconds / 60, seconds % 60)
        // Sending is allowed only after a full second of recording; at 0.9 s the button stays
        // disabled.
        send.isEnabled = seconds >= 1
    }
    val dialog = featureDialog(owner, "Голосовое сообщение", Dimension(460, 240)).apply {
        add(
            formPanel().apply {
                add(status)
                add(vGap(12))
                add(timer)
            },
            BorderLayout.CENTER,
        )
    }
    // Keeps the file in recorded so a retry resends the same recording instead of stopping the
    // recorder again. An accepted file closes the dialog. A rejection after the window closed
    // cancels the recorder on a virtual thread. A rejection while the window is open keeps the
    // file and enables Send for another try.
    fun deliver(file: File) {
        recorded = file
        deliveryStarted = true
        onRecorded(file) { accepted ->
            deliveryStarted = false
            if (accepted) {
                handedOff = true
                dialog.dispose()
            } else if (closed) {
                Thread.ofVirtual().start(recorder::cancel)
            } else {
                status.text = "Не отправлено. Запись сохранена — можно повторить"
                send.isEnabled = true
            }
        }
    }
    // Disables Send and stops the clock first, so a second click cannot start a second stop while
    // the first one is still running.
    fun stopAndDeliver() {
        send.isEnabled = false
        clock.stop()
        // A recording that was already saved is resent instead of stopping the recorder again.
        val ready = recorded
        if (ready != null) {
            deliver(ready)
        } else {
            status.text = "Сохраняем запись…"
            object : SwingWorker<File?, Unit>() {
                /**
                 * Stopping runs off the event thread; a null result means no usable recording.
                 */
                override fun doInBackground(): File? = recorder.stop()
                override fun done() {
                    // If the window closed meanwhile, the close handler has already cancelled the
                    // recorder, so this does nothing.
                    if (closed) return
                    // get() rethrows any failure from stop; that failure becomes null and shows
                    // the same too-short message.
                    val file = runCatching { get() }.getOrNull()
                    if (file == null) {
                        status.text = "Запись слишком короткая. Закройте окно и повторите"
                    } else {
                        deliver(file)
                    }
                }
            }.execute()
        }
    }
    // Starts disabled; the clock enables it after the first second.
    send = flatButton("Отправить") { stopAndDeliver() }.apply { isEnabled = false }
    dialog.add(
        actionRow(
            flatButton("Отменить") { dialog.dispose() },
            send,
        ),
        BorderLayout.SOUTH,
    )
    dialog.addWindowListener(
        object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                closed = true
                clock.stop()
                // Cancels only when nothing was handed off and no delivery is waiting for an
                // answer; a waiting delivery is settled in deliver's callback.
                if (!handedOff && !deliveryStarted) {
                    Thread.ofVirtual().name("DrabeNor-cancel-voice").start(recorder::cancel)
                }
            }
        },
    )
    // Shown before the recorder starts so the preparing status is visible while the microphone
    // opens.
    dialog.isVisible = true
    object : SwingWorker<Unit, Unit>() {
        override fun doInBackground() {
            recorder.start()
        }

        override fun done() {
            // The window closed while the recorder was starting, so the fresh recording is
            // cancelled and no widgets are touched.
            if (closed) {
                Thread.ofVirtual().start(recorder::cancel)
                return
            }
            runCatching { get() }
                .onSuccess {
                    // startedAt is set only after a successful start, so the clock counts from the
                    // real start of recording.
                    startedAt = System.nanoTime()
                    status.text = "Запись голосового сообщения"
                    clock.start()
                }
                .onFailure {
                    status.text = "Микрофон недоступен"
                    onError("Проверьте доступ ПалКонт к микрофону в Windows")
                }
        }
    }.execute()
    return dialog
}

fun showContactAttachmentDialog(
    owner: Window?,
    onCreated: (File) -> Unit,
    onChooseVCard: () -> Unit,
    controller: DesktopController? = null,
): JDialog {
    val name = JTextField()
    val phone = JTextField()
    val email = JTextField()
    val error = label("", 11, PalColors.DANGER)
    // Full loaded contact list; the JList only ever shows up to 100 entries from it.
    var book = emptyList<WindowsImportedContact>()
    // Last contact picked from the list; used only to attach its profile links if the fields are
    // left unchanged.
    var selected: WindowsImportedContact? = null
    val dialog = featureDialog(owner, "Контакт", Dimension(600, 520))
    val listModel = DefaultListModel<WindowsImportedContact>()
    val contacts = JList(listModel).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                index: Int,
                selected: Boolean,
                focus: Boolean,
            ): Component {
                val item = super.getListCellRendererComponent(list, value, index, selected, focus) as JLabel
                val contact = value as? WindowsImportedContact
                item.text = contact?.let { "${it.name} · ${it.phones.joinToString(" · ") }" }.orEmpty()
                item.border = BorderFactory.createEmptyBorder(7, 8, 7, 8)
                return item
            }
        }
    }
    // Rebuilds the list model from book on every call, passing the trimmed query with an empty map
    // and keeping the first 100 matches.
    fun filterBook(rawQuery: String) {
        val query = rawQuery.trim()
        listModel.clear()
        book.filter { desktopContactMatchesQuery(it, query, emptyMap()) }
            .take(100)
            .forEach(listModel::addElement)
    }
    val search = JTextField().apply {
        putClientProperty("JTextField.placeholderText", "Поиск в контактах")
        this.name = "attachmentContactSearch"
        this.enableSearchClearButton()
        maximumSize = Dimension(Int.MAX_VALUE, 36)
        preferredSize = Dimension(500, 36)
        // Every edit of the search text filters the list again.
        document.addDocumentListener(simpleDocumentListener { filterBook(text) })
    }
    // Intermediate selection events are skipped. Phones are joined with "; ", the same separator
    // the Add button compares against, and email is cleared because imported contacts supply none
    // here.
    contacts.addListSelectionListener {
        if (!it.valueIsAdjusting) {
            contacts.selectedValue?.let { contact ->
                name.text = contact.name
                phone.text = contact.phones.joinToString("; ")
                email.text = ""
                selected = contact
            }
        }
    }
    dialog.add(
        formPanel().apply {
            add(search)
            add(vGap(5))
            add(JScrollPane(contacts).apply { preferredSize = Dimension(500, 150); maximumSize = Dimension(Int.MAX_VALUE, 150) })
            add(vGap(8))
            add(fieldGroup("Имя", name))
            add(vGap(8))
            add(fieldGroup("Телефон", phone))
            add(vGap(8))
            add(fieldGroup("Электронная почта", email))
            add(vGap(5))
            add(error)
        },
        BorderLayout.CENTER,
    )
    dialog.add(
        actionRow(
            flatButton("Выбрать vCard…") {
                // Disposes before calling onChooseVCard, so the vCard chooser opens after this
                // dialog has closed.
                dialog.dispose()
                onChooseVCard()
            },
            flatButton("Добавить") {
                runCatching {
                    // Profile links are kept only while the fields still show the chosen contact.
                    val matching = selected?.takeIf { it.name == name.text && it.phones.joinToString("; ") == phone.text }
                    // Phones and emails are split on semicolons or newlines, so "1; 2" gives two
                    // entries. Any exception message, including a validation failure, is shown in
                    // the error label.
                    writeContactAttachment(
                        name.text,
                        phone.text.split(';', '\n'),
                        email.text.split(';', '\n'),
                        matching?.profileLinks?.values?.toList().orEmpty(),
                    )
                }.onSuccess {
                    dialog.dispose()
                    onCreated(it)
                }.onFailure {
                    error.text = it.message ?: "Не удалось подготовить контакт"
                }
            },
        ),
        BorderLayout.SOUTH,
    )
    dialog.isVisible = true
    // Loading starts after the dialog is shown. Results that arrive after it was disposed are
    // dropped. The list is replaced with the first 100 contacts without applying any query already
    // typed. With no controller only the manual fields are available.
    controller?.loadContactBook { loaded, loadError ->
        if (dialog.isDisplayable) {
            book = loaded?.book?.contacts.orEmpty()
            listModel.clear()
            book.take(100).forEach(listModel::addElement)
            // An empty book shows the load error if there is one, otherwise a hint to use a vCard
            // or fill in the fields.
            if (book.isEmpty()) error.text = loadError ?: "Выберите vCard или заполните контакт ниже"
        }
    }
    search.requestFocusInWindow()
    return dialog
}

fun showLocationAttachmentDialog(
    owner: Window?,
    onCreated: (File) -> Unit,
): JDialog {
    val latitude = JTextField()
    val longitude = JTextField()
    val error = label("", 11, PalColors.DANGER)
    // Latitude, longitude and raw event data of the last successful fix, kept so accuracy and
    // capture time can be reused.
    var measured: Triple<Double, Double, JSONObject>? = null
    // The broker of the lookup in progress; it is closed when a new lookup starts or the window
    // closes.
    var locationBroker: WindowsMediaBroker? = null
    val dialog = featureDialog(owner, "Геопозиция", Dimension(550, 340))
    dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent?) {
            locationBroker?.close()
        }
    })
    lateinit var locate: JButton
    locate = outlinedButton("Определить моё местоположение") {
        // Closes any earlier lookup so only one broker delivers events into the fields.
        locationBroker?.close()
        locate.isEnabled = false
        error.text = "Определяем геопозицию…"
        val broker = WindowsMediaBroker()
        locationBroker = broker
        // The dialog's native window handle is sent to the broker as an unsigned decimal string
        // under "owner".
        val ownerWindow = Pointer.nativeValue(Native.getWindowPointer(dialog))
        broker.start(JSONObject().put("mode", "location").put("owner", java.lang.Long.toUnsignedString(ownerWindow))) { event ->
            if (!dialog.isDisplayable) return@start
            when (event.kind) {
                "location" -> {
                    broker.close()
                    locate.isEnabled = true
                    val lat = event.data.optDouble("latitude")
                    val lon = event.data.optDouble("longitude")
                    // optDouble yields NaN for a missing key, and NaN fails both range checks, so
                    // missing coordinates lead to the failure message.
                    if (lat in -90.0..90.0 && lon in -180.0..180.0) {
                        latitude.text = lat.toString()
                        longitude.text = lon.toString()
                        measured = Triple(lat, lon, event.data)
                        error.text = "Местоположение определено"
                    } else {
                        error.text = "Не удалось определить местоположение"
                    }
                }
                "error" -> {
                    broker.close()
                    locate.isEnabled = true
                    error.text = "Проверьте геолокацию в Windows или укажите координаты"
                }
            }
        }
    }
    dialog.add(
        formPanel().apply {
            add(locate)
            add(flatButton("Настройки геолокации Windows") {
                runCatching {
                    // Opens the Windows location privacy settings; any failure to launch is
                    // silently ignored.
                    Desktop.getDesktop().browse(URI("ms-settings:privacy-location"))
                }
            })
            add(label("Или укажите координаты из приложения карт", 12, PalColors.MUTED))
            add(vGap(10))
            add(fieldGroup("Широта", latitude))
            add(vGap(8))
            add(fieldGroup("Долгота", longitude))
            add(vGap(5))
            add(error)
        },
        BorderLayout.CENTER,
    )
    dialog.add(
        actionRow(
            flatButton("Отменить") { dialog.dispose() },
            flatButton("Добавить") {
                runCatching {
                    // Parse failures raise exceptions whose messages end up in the error label
                    // through onFailure.
                    val lat = parseCoordinate(latitude.text, "широту")
                    val lon = parseCoordinate(longitude.text, "долготу")
                    // Accuracy and capture time apply only while the fields still hold the measured coordinates.
                    val precise = measured?.takeIf { it.first == lat && it.second == lon }?.third
                    writeLocationAttachment(
                        latitude = lat,
                        longitude = lon,
                        accuracyMeters = precise?.optDouble("accuracyMeters", 0.0) ?: 0.0,
                        capturedAt = precise?.optLong("capturedAtMs")?.takeIf { it > 0 }?.let(Instant::ofEpochMilli) ?: Instant.now(),
                    )
                }.onSuccess {
                    dialog.dispose()
                    onCreated(it)
                }.onFailure {
                    error.text = it.message ?: "Не удалось подготовить геопозицию"
                }
            },
        ),
        BorderLayout.SOUTH,
    )
    dialog.isVisible = true
    latitude.requestFocusInWindow()
    return dialog
}

fun showPollCreationDialog(
    owner: Window?,
    onCreated: (PalPollDraft, (Boolean) -> Unit) -> Unit,
): JDialog {
    val question = JTextField()
    // The field list is the source of truth; renderOptions rebuilds the visible rows from it,
    // starting with two empty options.
    val options = mutableListOf(JTextField(), JTextField())
    val optionRows = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    val counter = label("", 12, PalColors.MUTED)
    val public = JCheckBox("Открытое голосование — видно, кто как проголосовал").apply { isOpaque = false }
    val russiaOnly = JCheckBox("Только Российская Федерация").apply { isOpaque = false }
    val error = label("", 12, PalColors.DANGER)
    // Declared lateinit because the add and remove buttons call it; it is assigned before its
    // first call below.
    lateinit var renderOptions: () -> Unit
    val addOption = outlinedButton("Добавить вариант") {
        // At most 20 options; at the limit the button is also disabled by renderOptions.
        if (options.size < 20) {
            options += JTextField()
            renderOptions()
            options.last().requestFocusInWindow()
        }
    }
    // Rebuilds every row numbered from 1. Remove buttons appear only when more than two options
    // exist, so the count never drops below two. revalidate and repaint are needed after removeAll
    // for the panel to lay out again.
    renderOptions = {
        optionRows.removeAll()
        options.forEachIndexed { index, field ->
            optionRows.add(
                JPanel(BorderLayout(8, 0)).apply {
                    isOpaque = false
                    border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
                    add(label("${index + 1}", 12, PalColors.BLUE), BorderLayout.WEST)
                    add(field, BorderLayout.CENTER)
                    if (options.size > 2) {
                        add(flatButton("×") { options.remove(field); renderOptions() }, BorderLayout.EAST)
                    }
                    maximumSize = Dimension(Int.MAX_VALUE, 44)
                },
            )
        }
        counter.text = "${options.size} из 20 вариантов ответа"
        addOption.isEnabled = options.size < 20
        optionRows.revalidate()
        optionRows.repaint()
    }
    renderOptions()
    val dialog = featureDialog(owner, "Создать опрос", Dimension(640, 630))
    dialog.add(
        formPanel().apply {
            add(fieldGroup("Вопрос", question))
            add(vGap(10))
            add(counter)
            add(JScrollPane(optionRows).apply {
                border = null
                preferredSize = Dimension(560, 280)
                maximumSize = Dimension(Int.MAX_VALUE, 350)
            })
            add(addOption)
            add(vGap(8))
            add(public)
            add(label("В закрытом голосовании видны только количество голосов и проценты", 11, PalColors.MUTED))
            add(vGap(8))
            add(russiaOnly)
            add(vGap(8))
            add(error)
        },
        BorderLayout.CENTER,
    )
    // Created with an empty action because the click handler must refer to send itself, which its
    // own initializer cannot do; the real listener is added next.
    val send = primaryButton("Опубликовать опрос") {}
    send.addActionListener {
        runCatching {
            // pollDraft validates the inputs; its exception message is shown in the error label.
            pollDraft(question.text, options.map(JTextField::getText), public.isSelected, russiaOnly.isSelected)
        }.onSuccess { draft ->
            send.isEnabled = false
            onCreated(draft) { accepted ->
                if (accepted) dialog.dispose() else {
                    send.isEnabled = true
                    error.text = "Опрос не отправлен. Можно повторить"
                }
            }
        }.onFailure { error.text = it.message }
    }
    dialog.add(
        actionRow(
            flatButton("Отменить") { dialog.dispose() },
            send,
        ),
        BorderLayout.SOUTH,
    )
    dialog.isVisible = true
    question.requestFocusInWindow()
    return dialog
}

fun showScheduleDialog(
    owner: Window?,
    current: String?,
    onSelected: (String?) -> Unit,
): JDialog {
    // Opening time, captured once and used to judge the existing schedule.
    val minimum = System.currentTimeMillis()
    // The current value is read as an ISO instant and kept only if it is more than 20 s after
    // opening; otherwise the default is 10 minutes ahead. For example, a schedule 15 s ahead is
    // replaced by a time 10 minutes ahead.
    val initialDate = current
        ?.let { runCatching { Date.from(Instant.parse(it)) }.getOrNull() }
        ?.takeIf { it.time > minimum + 20_000 }
        ?: Date(minimum + 10 * 60_000L)
    // No lower or upper bound and a one-minute step; whether the time is in the future is checked
    // only on submit by validSchedule.
    val spinner = JSpinner(SpinnerDateModel(initialDate, null, null, Calendar.MINUTE)).apply {
        editor = JSpinner.DateEditor(this, "dd.MM.yyyy  HH:mm")
        maximumSize = Dimension(Int.MAX_VALUE, 42)
    }
    val error = label("", 11, PalColors.DANGER)
    val dialog = featureDialog(owner, "Отложенная отправка", Dimension(500, 260))
    dialog.add(
        formPanel().apply {
            add(label("Дата и время отправки", 13, PalColors.INK, true))
            add(vGap(8))
            add(spinner)
            add(vGap(7))
            add(error)
        },
        BorderLayout.CENTER,
    )
    dialog.add(
        actionRow(
            flatButton(if (current == null) "Отменить" else "Отправлять сразу") {
                dialog.dispose()
                if (current != null) onSelected(null)
            },
            flatButton("Запланировать") {
                try {
                    // Moves typed but uncommitted editor text into the model. Unparseable text
                    // keeps the dialog open with a message.
                    spinner.commitEdit()
                } catch (_: ParseException) {
                    error.text = "Проверьте дату и время"
                    return@flatButton
                }
                val selected = spinner.value as Date
                if (!validSchedule(selected.toInstant())) {
                    error.text = "Выберите время в будущем"
                } else {
                    dialog.dispose()
                    // Returned as an ISO-8601 instant string, the same format that is parsed when
                    // the dialog opens.
                    onSelected(selected.toInstant().toString())
                }
            },
        ),
        BorderLayout.SOUTH,
    )
    dialog.isVisible = true
    return dialog
}

/**
 * Creates a modeless dialog that disposes when closed or when Escape is pressed, which fires the
 * windowClosed listeners the voice and location dialogs rely on. The initial size is also the
 * minimum size, the window is centred on its owner, and the BorderLayout content pane expects the
 * form at CENTER and the buttons at SOUTH.
 */
fun featureDialog(owner: Window?, title: String, size: Dimension): JDialog =
    JDialog(owner, title, Dialog.ModalityType.MODELESS).apply {
        defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        minimumSize = size
        this.size = size
        contentPane = JPanel(BorderLayout(10, 10)).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createEmptyBorder(8, 10, 10, 10)
        }
        rootPane.registerKeyboardAction(
            { dispose() },
            KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        setLocationRelativeTo(owner)
    }

/**
 * Vertical, transparent, left-aligned stack of form rows with padding.
 */
private fun formPanel(): JPanel = JPanel().apply {
    isOpaque = false
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = BorderFactory.createEmptyBorder(14, 18, 8, 18)
    alignmentX = JComponent.LEFT_ALIGNMENT
}

/**
 * Caption above its field. Fixed heights of 36 for the field and 60 for the group, with unlimited
 * width, keep BoxLayout from stretching the rows vertically.
 */
private fun fieldGroup(title: String, field: Component): JPanel = JPanel().apply {
    isOpaque = false
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    add(label(title, 11, PalColors.MUTED, true))
    add(vGap(3))
    add(field)
    field.maximumSize = Dimension(Int.MAX_VALUE, 36)
    field.preferredSize = Dimension(200, 36)
    preferredSize = Dimension(200, 60)
    maximumSize = Dimension(Int.MAX_VALUE, 60)
}

/**
 * Right-aligned button row that keeps the argument order, so the last button passed appears
 * rightmost.
 */
private fun actionRow(vararg buttons: JButton): JPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 10, 4)).apply {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(0, 12, 8, 12)
    buttons.forEach { add(it) }
}
