package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.state.DesktopController

internal fun showAiTrainingBackgroundContribution(
    parent: Component,
    controller: DesktopController,
    consentVersion: String,
    serverConsentText: String,
    onDone: () -> Unit
) {
    val files = chooseFiles(parent)
    // Only the first chosen file is used. An empty selection closes nothing and just returns.
    val file = files.firstOrNull() ?: return
    val extension = file.extension.lowercase()
    if (extension !in setOf("jpg", "jpeg", "png", "webp")) {
        UiDialogs.showMessageDialog(
            parent,
            "Выберите JPG, PNG или WebP.",
            "Изображение не подходит",
            JOptionPane.ERROR_MESSAGE
        )
        return
    }
    // Accepts 1 byte up to 20 MiB (20 × 1024 × 1024 = 20 971 520 bytes), so empty files are
    // rejected too.
    if (file.length() !in 1L..(20L * 1024L * 1024L)) {
        UiDialogs.showMessageDialog(
            parent,
            "Размер изображения должен быть не больше 20 МБ.",
            "Изображение не подходит",
            JOptionPane.ERROR_MESSAGE
        )
        return
    }

    val shell = secondaryDialog(
        parent,
        "Добровольный вклад в обучение",
        650,
        610
    )
    // A blank server text falls back to this local consent wording.
    val consentText = serverConsentText.ifBlank {
        "Я разрешаю использовать только выбранное изображение для обучения функции замены фона ПалКонт. " +
            "Мои звонки, сообщения и личные видео для этого не используются."
    }
    val consent = JCheckBox(
        "Я прочитал(а) текст и добровольно даю согласие",
        false
    ).apply { isOpaque = false }
    val status = label(
        "Файл: ${file.name} · ${formatFileSize(file.length())}",
        11,
        PalColors.MUTED
    )
    // Declared lateinit so the click handler can disable and relabel its own button.
    lateinit var submit: JButton
    submit = primaryButton("Передать изображение") {
        // The button is also disabled until consent is ticked. This check still blocks an upload
        // without consent if the click somehow arrives.
        if (!consent.isSelected) return@primaryButton
        submit.isEnabled = false
        status.text = "Защищённо передаём выбранный файл…"
        status.foreground = PalColors.BLUE
        controller.arkUpload(
            "/api/v1/me/ai-training/backgrounds",
            file,
            extraFields = mapOf("consent_version" to consentVersion)
        ) { value, error ->
            SwingUtilities.invokeLater {
                // On error the button is enabled again so the user can retry. On success it stays
                // disabled to prevent a second upload.
                if (error != null) {
                    submit.isEnabled = true
                    status.text = error
                    status.foreground = PalColors.DANGER
                } else {
                    status.text = "Изображение получено и ожидает проверки." +
                        "\n" + (value?.optString("message") ?: "")
                    status.foreground = PalColors.TEAL
                    submit.text = "Готово"
                    submit.isEnabled = false
                    controller.refreshPalApiServicesAfterAction()
                    onDone()
                }
            }
        }
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        isEnabled = false
    }
    // Submit is enabled exactly while the box is ticked.
    consent.addActionListener { submit.isEnabled = consent.isSelected }

    shell.body.apply {
        add(label("Что именно будет передано", 16, PalColors.INK, true))
        add(vGap(7))
        add(rawWrapText(
            "Только файл «${file.name}». Доступ к папке, камере, звонкам и переписке приложение не получает.",
            12,
            PalColors.INK,
            4
        ).apply { maximumSize = Dimension(560, 86) })
        add(vGap(14))
        add(label("Текст согласия сервера", 13, PalColors.MUTED, true))
        add(vGap(6))
        val consentArea = JTextArea(consentText, 9, 46).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            font = palFont(12)
            background = PalColors.SURFACE
            border = BorderFactory.createEmptyBorder(8, 9, 8, 9)
        }
        add(JScrollPane(consentArea).apply { border = lineBorder(PalColors.LINE, 13) })
        add(vGap(10))
        add(label(
            "Версия согласия: $consentVersion",
            10,
            PalColors.MUTED
        ))
        add(vGap(10))
        add(consent)
        add(vGap(10))
        add(status)
        add(Box.createVerticalGlue())
        add(submit)
    }
    shell.open()
}

fun showCreateMailboxDialog(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    val shell = secondaryDialog(
        parent,
        "Создать Почту ПалКонт",
        520,
        350
    )
    val localPart = JTextField(28).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        putClientProperty(
            "JTextField.placeholderText",
            "например, redactor"
        )
    }
    val status = label("Введите будущий адрес", 11, PalColors.MUTED)
    var available = false
    lateinit var create: JButton
    create = primaryButton("Создать адрес") {
        val requested = localPart.text.trim().lowercase()
        // Only a successful availability check sets this flag. Any edit clears it, so the name
        // sent is the one last reported free.
        if (!available) return@primaryButton
        create.isEnabled = false
        status.text = "Создаём защищённый почтовый ящик…"
        status.foreground = PalColors.BLUE
        controller.arkObject(
            "/api/v1/mailbox",
            "POST",
            JSONObject().put("localPart", requested)
        ) { created, error ->
            SwingUtilities.invokeLater {
                if (error != null) {
                    create.isEnabled = true
                    status.text = error
                    status.foreground = PalColors.DANGER
                } else {
                    status.text = "Ваша почта ПалКонт: ${created?.optString("email").orEmpty()}"
                    status.foreground = PalColors.TEAL
                    create.text = "Готово"
                    create.isEnabled = false
                    onDone()
                }
            }
        }
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        isEnabled = false
    }
    // Availability check runs once typing pauses
    val timer = Timer(320) {
        val requested = localPart.text.trim().lowercase()
        available = false
        create.isEnabled = false
        // The input is lowercased first, so "Ab.c" becomes "ab.c" and matches. Anything else
        // outside 3–32 of a–z, 0–9, "_", "." or "-" fails before any request.
        val valid = Regex("[a-z0-9_.-]{3,32}").matches(requested)
        if (!valid) {
            status.text = "3–32 символа: латиница, цифры, точка, дефис или _"
            status.foreground = PalColors.DANGER
            return@Timer
        }
        status.text = "Проверяем $requested@mail.example…"
        status.foreground = PalColors.BLUE
        controller.arkObject(
            "/api/v1/mailbox/available?localPart=${encode(requested)}"
        ) { value, error ->
            SwingUtilities.invokeLater {
                // The message shown is the server's error text first, then the transport error,
                // then a default "taken" message.
                if (error != null || value == null || !value.optBoolean("available")) {
                    status.text = value?.optString("error")
                        ?.takeIf(String::isNotBlank)
                        ?: error
                            ?.takeIf(String::isNotBlank)
                            ?: "Этот адрес уже занят"
                    status.foreground = PalColors.DANGER
                } else {
                    available = true
                    status.text = "$requested@mail.example свободен"
                    status.foreground = PalColors.TEAL
                    create.isEnabled = true
                }
            }
        }
    }.apply { isRepeats = false }
    // Each edit disables creation and restarts the 320 ms delay. A check starts only after 320 ms
    // without typing.
    localPart.document.addDocumentListener(simpleDocumentListener {
        available = false
        create.isEnabled = false
        status.text = "Проверяем адрес…"
        status.foreground = PalColors.MUTED
        timer.restart()
    })
    shell.body.apply {
        add(label("Адрес до @mail.example", 12, PalColors.MUTED, true))
        add(vGap(7))
        add(localPart)
        add(vGap(7))
        add(status)
        add(Box.createVerticalGlue())
        add(create)
    }
    shell.open()
}
