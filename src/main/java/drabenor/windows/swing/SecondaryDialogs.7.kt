/*
 * Builds a search dialog over one conversation's messages, together with the clickable card used
 * for each hit. Typing clears any server results, restarts a one-shot 260 ms timer and redraws
 * right away from local text matching. When the timer fires, it asks the controller for a server
 * search and merges the returned ids into the match set. Closing the dialog cancels the search,
 * and a click on a card passes that message to the caller's callback and disposes the dialog.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

// Repeat of showMessageSearchDialog (SecondaryDialogs.kt), written against an older message model; kept out of the build.

private val contentReportReasons = linkedMapOf(
    "spam" to "Спам или навязчивая реклама",
    "abuse" to "Оскорбления, травля или преследование",
    "threats" to "Угрозы или призывы к насилию",
    "sexual_content" to "Недопустимый сексуальный контент",
    "illegal_content" to "Предположительно незаконный материал",
    "fraud" to "Мошенничество или выдача себя за другого",
    "personal_data" to "Публикация чужих персональных данных",
    "other" to "Другая причина",
)

fun showMessageSearchDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    messages: List<PalMessage>,
    onSelect: (PalMessage) -> Unit,
) {
    val dialog = secondaryDialog(parent, "Поиск в диалоге", 570, 650)
    val search = JTextField().apply {
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        putClientProperty("JTextField.placeholderText", "Текст, имя или файл")
        putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 17))
    }
    val counter = label("Введите запрос", 11, PalColors.MUTED)
    val results = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    // Server-side search state; the generation drops answers to outdated queries.
    var requestGeneration = 0L
    var remoteIds: List<String> = emptyList()
    var remoteHasMore = false
    var remoteLoading = false
    var remoteError: String? = null
    // Rebuilds the list from the current state. A message matches when the query is non-blank and
    // either the server returned its id or any of five text fields contains the trimmed,
    // lowercased query. For example, " Foo " becomes "foo" and matches a fileName of "FOO.pdf". A
    // blank query yields no matches.
    fun rebuild() {
        results.removeAll()
        val query = search.text
        val normalized = query.trim().lowercase()
        val matches = messages.filter {
            normalized.isNotBlank() && (
                it.id in remoteIds ||
                    listOf(it.bodyEn, it.bodyRu, it.placementText, it.fileName, it.authorName)
                        .any { value -> value.lowercase().contains(normalized) }
                )
        }
        // The branch order sets priority: loading wins over an error, and an error wins over
        // "nothing found". Local matches are still listed while the counter reads "Поиск…".
        counter.text = when {
            remoteLoading -> "Поиск…"
            remoteError != null -> remoteError
            matches.isEmpty() -> "Ничего не найдено"
            remoteHasMore -> "Показаны первые ${matches.size}, уточните запрос"
            else -> "Результатов: ${matches.size}"
        }
        // The empty-state panel uses the counter text just computed as its heading.
        if (matches.isEmpty()) {
            results.add(emptyPanel(counter.text, "Проверьте другое слово, имя, ссылку, дату или расширение файла."))
        } else {
            matches.forEach { message ->
                results.add(MessageSearchResultRow(controller, message, query) {
                    onSelect(message)
                    dialog.dispose()
                })
                results.add(vGap(8))
            }
        }
        // Both the results panel and the dialog body are revalidated so the scroll pane lays out
        // the replaced children again.
        results.revalidate()
        results.repaint()
        dialog.body.revalidate()
        dialog.body.repaint()
    }
    // The timer does not repeat, so it fires once after typing pauses, and every restart in the
    // document listener pushes it back.
    val debounce = Timer(260) {
        val query = search.text.trim()
        // Each fire takes a new generation before sending its request. If "ab" gets generation 1
        // and "abc" gets generation 2, a late answer for 1 fails the check and is dropped.
        val generation = ++requestGeneration
        remoteIds = emptyList()
        remoteHasMore = false
        remoteError = null
        // Only a non-blank query sends a request, so a blank one never stays in the loading state.
        remoteLoading = query.isNotBlank()
        if (query.isNotBlank()) {
            controller.searchMessages(conversation.id, query) { ids, hasMore, error ->
                if (generation == requestGeneration) {
                    remoteIds = ids
                    remoteHasMore = hasMore
                    remoteError = error
                    remoteLoading = false
                    rebuild()
                }
            }
        }
        // Redraws at once so the loading counter shows before the answer arrives.
        rebuild()
    }.apply { isRepeats = false }
    // Stale server ids are cleared on every edit so they cannot match text they were not found
    // for.
    search.document.addDocumentListener(simpleDocumentListener {
        remoteIds = emptyList()
        remoteHasMore = false
        remoteError = null
        debounce.restart()
        rebuild()
    })
    // Disposing the dialog after a selection also raises windowClosed, so the search is cancelled
    // on that path too.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            controller.cancelMessageSearch()
        }
    })
    dialog.body.add(search)
    dialog.body.add(vGap(7))
    dialog.body.add(counter)
    dialog.body.add(vGap(8))
    dialog.body.add(JScrollPane(results).apply {
        border = null
        viewport.isOpaque = false
        isOpaque = false
    })
    rebuild()
    // The focus request is deferred to a later event so that it runs after the dialog has been
    // opened.
    SwingUtilities.invokeLater { search.requestFocusInWindow() }
    dialog.open()
}

/**
 * A rounded card for one search hit, with the avatar on the left and the author, a one-line
 * summary and the placement text in the middle. Hovering switches the card to its hover colours.
 */
private class MessageSearchResultRow(
    controller: DesktopController,
    private val message: PalMessage,
    private val query: String,
    private val onSelect: () -> Unit,
) : JPanel(BorderLayout(12, 0)) {
    private var hovered = false

    init {
        // The card is non-opaque so Swing does not fill a square background, and paintComponent
        // draws the rounded shape instead.
        isOpaque = false
        border = BorderFactory.createCompoundBorder(shadow(13), EmptyBorder(12, 13, 12, 13))
        // The height cap keeps BoxLayout from stretching a card to fill spare vertical space.
        maximumSize = Dimension(Int.MAX_VALUE, 116)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        add(JLabel(AvatarIcon(message.authorName, message.isMine, 36, message.avatarPath, message.authorSex)).apply {
            imageFrame(message.authorId, message.authorName, message.authorSex, controller)?.let(controller::loadImageAsync)
        }, BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(message.authorName, 12, PalColors.INK, true).localized())
            add(vGap(4))
            val documents = message.documentNames
            // Attached documents take precedence, then stickers, then the text with markers
            // stripped, which falls back to the placement text and then the file name. For
            // example, ["C:\\docs\\a.pdf", ""] becomes "Файл: a.pdf, Файл".
            val body = when {
                documents.isNotEmpty() -> documents.joinToString {
                    // Both separators are stripped, so "dir/sub\\x.txt" shows as "x.txt".
                    if (it.isBlank()) "Файл" else "Файл: ${it.substringAfterLast('/').substringAfterLast('\\')}"
                }
                message.isSticker -> "Стикер"
                else -> message.bodyEn
                    .replace(Regex("""\[(emoji|math):[^\]]\]"""), "")
                    .trim()
                    .ifBlank { message.placementText.ifBlank { message.fileName } }
            }
            add(rawLabel(body, 12, PalColors.INK))
            add(vGap(4))
            add(rawLabel(message.placementText, 11, PalColors.MUTED).localized())
        }, BorderLayout.CENTER)
        add(rawLabel(message.bodyEn, 11, PalColors.MUTED).localized().apply {
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = Dimension(72, 84)
        }, BorderLayout.EAST)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(event: MouseEvent) { hovered = true; repaint() }
            override fun mouseExited(event: MouseEvent) { hovered = false; repaint() }
            override fun mouseClicked(event: MouseEvent) { onSelect() }
        })
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.graphics2d()
        val radius = 13
        // Subtracting 1 keeps the outline stroke inside the component, and an arc of radius*2
        // gives 13-pixel corners.
        val rectangle = RoundRectangle2D.Float(0f, 0f, width - 1f, height - 1f, radius * 2f, radius * 2f)
        g.color = if (hovered) PalColors.PanelHover else PalColors.Panel
        g.fill(rectangle)
        g.color = if (hovered) PalColors.Accent else PalColors.LineSoft
        g.draw(rectangle)
    }
}
