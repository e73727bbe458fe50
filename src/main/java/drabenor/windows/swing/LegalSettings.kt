/*
 * Builds the Swing content for legal information: a page of document links, a rights-holder page,
 * and a dialog that shows license texts packaged as classpath resources. Both page builders return
 * a ScrollableColumn filled top to bottom with labels, wrapped text, spacers and action rows.
 * Opening links is left to the caller's callbacks. bundledLicenses maps each display title to a
 * resource file name. The dialog's selector lists those titles in map order, and
 * bundledLicenseText resolves the selected title to a file under /licenses and reads it.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Insets
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

/**
 * Order here is the order of the action rows on the documents page. Each entry pairs a title, a
 * URL passed to the open callback, and an icon.
 */
val legalDocuments = listOf(
    LegalDocument("Пользовательское соглашение", "https://docs.example/legal/agreement/", Glyph.FILE),
    LegalDocument("Политика конфиденциальности", "https://docs.example/legal/privacy/", Glyph.LOCK),
    LegalDocument("Согласие на обработку данных", "https://docs.example/legal/consent/", Glyph.CHECK_CIRCLE),
    LegalDocument("Анкета ПалПары 18+", "https://docs.example/legal/palpara-consent/", Glyph.PERSON),
    LegalDocument("Публичная оферта", "https://docs.example/legal/tariff-offer/", Glyph.FILE),
    LegalDocument("Правила ПалКонт", "https://docs.example/legal/rules/", Glyph.GAVEL),
    LegalDocument("Удаление аккаунта", "https://docs.example/legal/account-deletion/", Glyph.DELETE),
    LegalDocument("Безопасность детей", "https://docs.example/legal/child-safety/", Glyph.LOCK)
)

/**
 * A linked map keeps insertion order, so the combo box lists titles exactly as written here. Keys
 * must match the strings later passed to bundledLicenseText.
 */
val bundledLicenses = linkedMapOf(
    "Сторонние компоненты ПалКонт для Windows" to "THIRD-PARTY-NOTICES.md",
    "WebRTC — уведомление" to "webrtc-NOTICE.txt",
    "WebRTC — BSD 3-Clause" to "webrtc-BSD-LICENSE.txt",
    "LiveKit — уведомление" to "livekit-NOTICE.txt",
    "Vosk — уведомление" to "vosk-NOTICE.txt",
    "Material Icons / Apache License 2.0" to "material-icons-LICENSE.txt",
    "Twemoji — уведомление" to "twemoji-NOTICE.txt",
    "Twemoji — CC BY 4.0" to "twemoji-LICENSE-GRAPHICS.txt",
    "Marmelad — SIL Open Font License" to "Marmelad_OFL.txt",
    "Marck Script — SIL Open Font License" to "Marck_Script_OFL.txt",
    "Caveat — SIL Open Font License" to "Caveat_OFL.txt"
)

/**
 * Rows are appended in sequence, so the vGap calls between texts set the vertical spacing. The
 * callback receives a document's URL when its row is activated.
 */
fun createLegalDocumentsPage(open: (String) -> Unit): ScrollableColumn {
    val page = ScrollableColumn()
    page.add(label("Документы ПалКонт", 18, PalColors.INK, true))
    page.add(vGap(8))
    page.add(
        rawWrapText(
            "Реестр организаторов распространения информации Роскомнадзора: № 592-РР от 01.10.2026.",
            12,
            PalColors.MUTED,
            3
        )
    )
    page.add(vGap(10))
    page.add(
        wrapText("ПалКонт. Ваше доверие дороже рекламы.", 15, PalColors.INK, rows = 2)
    )
    page.add(vGap(6))
    page.add(
        wrapText(
            "Мы сосредоточены на защите вашей информации от сторонних сборщиков данных. Противодействуем ботам, автоматическому перебору профилей и массовому сбору сведений об абонентах.",
            12,
            PalColors.MUTED,
            rows = 4
        )
    )
    page.add(vGap(6))
    page.add(
        wrapText(
            "Уважение к личной жизни — принцип, на котором мы формируем экосистему ПалКонт.",
            13,
            PalColors.INK,
            rows = 3
        )
    )
    page.add(vGap(8))
    page.add(
        wrapText(
            "Актуальные документы открываются на официальном сайте ПалКонт.",
            12,
            PalColors.MUTED,
            rows = 3
        )
    )
    page.add(vGap(15))
    // Each row's lambda captures its own document, so activating any row passes that row's URL
    // rather than the last one in the list.
    legalDocuments.forEach { document ->
        page.add(actionRow(document.title, document.glyph) { open(document.url) })
    }
    return page
}

/**
 * Uses the same column layout as the documents page. The only interactive element is the final
 * row, which runs openLicenses.
 */
fun createOwnerInformation(openLicenses: () -> Unit): ScrollableColumn {
    val page = ScrollableColumn()
    page.add(label("Правообладатель", 15, PalColors.INK, true))
    page.add(vGap(6))
    page.add(
        rawWrapText(
            "ИП Иванов Пётр Андреевич",
            15,
            PalColors.INK,
            2
        )
    )
    page.add(vGap(5))
    page.add(
        rawWrapText(
            "ИНН 000000000000 · ОГРНИП 000000000000000",
            12,
            PalColors.MUTED,
            rows = 2
        )
    )
    page.add(vGap(8))
    page.add(
        rawWrapText(
            "Реестр организаторов распространения информации Роскомнадзора: № 592-РР от 01.10.2026.",
            12,
            PalColors.MUTED,
            rows = 3
        )
    )
    page.add(vGap(8))
    page.add(
        rawWrapText(
            "© 2026 ИП Иванов Пётр Андреевич. Все права защищены.",
            12,
            PalColors.MUTED,
            rows = 2
        )
    )
    page.add(vGap(8))
    page.add(
        wrapText(
            "Права на сторонние компоненты принадлежат их правообладателям и регулируются соответствующими лицензиями.",
            12,
            PalColors.MUTED,
            rows = 3
        )
    )
    page.add(vGap(10))
    page.add(
        actionRow("Лицензии сторонних компонентов", Glyph.FILE, action = openLicenses)
    )
    return page
}

/**
 * Throws IllegalArgumentException when name is not a key, and also when the resource is absent
 * from the build, using the given message. The stream is read fully as UTF-8 and closed by use.
 */
fun bundledLicenseText(name: String): String {
    val resource = requireNotNull(bundledLicenses[name])
    val stream = requireNotNull(LegalDocument::class.java.getResourceAsStream("/licenses/$resource")) {
        "Текст лицензии недоступен в этой сборке."
    }
    return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

/**
 * Builds the dialog, fills it, loads the first license, and only then opens it, so the text area
 * already holds text when the dialog appears.
 */
fun showThirdPartyLicenses(parent: Component) {
    val dialog = secondaryDialog(
        parent,
        "Лицензии сторонних компонентов",
        820,
        650,
        false
    )

    // selectedItem starts as the first key, so the initial refresh shows the first listed license.
    // The String cast holds because the only items are map keys.
    val selector = JComboBox(bundledLicenses.keys.toTypedArray()).apply {
        font = palFont(14)
    }
    val textArea = JTextArea().apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
        margin = Insets(12, 12, 12, 12)
    }

    fun refresh() {
        // runCatching catches any failure from bundledLicenseText and substitutes a fixed fallback
        // message, so a missing resource shows text instead of propagating an exception.
        textArea.text = runCatching {
            bundledLicenseText(selector.selectedItem as String)
        }.getOrElse {
            "Не удалось открыть текст лицензии. Полные тексты доступны на docs.example/legal/licenses/."
        }
        // Moves the caret to the start so the scroll pane shows the beginning of the newly loaded
        // text.
        textArea.caretPosition = 0
    }

    // Each selection in the combo box reloads the text for the chosen title.
    selector.addActionListener { refresh() }
    dialog.content.add(
        JPanel(BorderLayout(0, 12)).apply {
            isOpaque = false
            add(selector, BorderLayout.NORTH)
            add(JScrollPane(textArea), BorderLayout.CENTER)
            // Sets the panel's preferred size, which is what the dialog's layout uses when sizing
            // this content.
            preferredSize = Dimension(760, 550)
        }
    )
    refresh()
    dialog.open()
}
