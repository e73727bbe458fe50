/*
 * Shows a mail workspace inside the desktop window: a header with the mailbox address and load
 * status, and a scrollable content area that is rebuilt on each load. open() fetches the mailbox
 * overview from the controller. For folders the server holds, it then fetches a page of messages.
 * It renders a setup prompt, the folder view with message cards, or a failure panel. A shared
 * generation counter is bumped by open, deactivate and showMessageDetail, and async callbacks and
 * replaceContent compare their captured value against it, so a late response cannot overwrite a
 * newer view. Message edits go through patchMessage, which either reloads the folder or re-renders
 * the open message.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.net.URLEncoder
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingConstants
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.parseAttachment
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController

/**
 * Holds the controller for server requests and event subscription, and calls onClose after
 * deactivating when the user leaves for chats.
 */
internal class MailWorkspacePanel(
    private val controller: DesktopController,
    private val onClose: () -> Unit
) : JPanel(BorderLayout()) {
    /**
     * The text is computed from currentMailbox, so the label falls back to the localized product
     * name until open() has stored a mailbox with a non-blank address.
     */
    private val title = boundLabel(19, PalColors.INK, bold = true) {
        currentMailbox?.optString("address")?.takeIf(String::isNotBlank) ?: uiText("Почта ПалКонт")
    }
    private val subtitle = label("Защищённая почта вашего профиля", 11, PalColors.MUTED)
    private val status = label("", 11, PalColors.BLUE, bold = true)
    /**
     * Choosing the tab that is already selected does nothing; any other key switches the folder
     * and reloads.
     */
    private val folders = TopSectionNavigation { key -> if (folder != key) { folder = key; open() } }
    private val content = JPanel()
    private var folder = "inbox"
    /**
     * Request token for asynchronous work. A view may draw only if the value it captured still
     * equals this field, so bumping it cancels the rendering of all pending responses.
     */
    private var generation = 0L
    /**
     * Gates the event-driven reload below, so a hidden panel does not fetch mail after
     * deactivate().
     */
    private var active = false
    private var currentMailbox: JSONObject? = null
    /**
     * Reloads on incoming mail only while the panel is shown and the inbox is selected, so other
     * folders and the message detail are not replaced by a new-mail event.
     */
    private val arkEventWatch = controller.observeArkEvents { event ->
        if (active && folder == "inbox" && event.optString("type") == "mail.received") open()
    }

    init {
        background = PalColors.BACKGROUND
        add(JPanel(BorderLayout()).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
                BorderFactory.createEmptyBorder(12, 20, 11, 18)
            )
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(title)
                add(vGap(2))
                add(subtitle)
            }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 7, 1)).apply {
                isOpaque = false
                add(status)
                add(outlinedButton("Обновить") { open() })
                add(outlinedButton("К чатам") { deactivate(); onClose() })
            }, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        content.isOpaque = false
        content.layout = BoxLayout(content, BoxLayout.Y_AXIS)
        content.border = BorderFactory.createEmptyBorder(18, 24, 28, 24)
        add(JScrollPane(content).apply {
            border = null
            viewport.background = PalColors.BACKGROUND
            verticalScrollBar.unitIncrement = 20
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }, BorderLayout.CENTER)
    }

    /**
     * Marks the panel active and takes a fresh generation, then shows a loading placeholder at
     * once while the requests run.
     */
    fun open() {
        active = true
        val currentGeneration = ++generation
        status.foreground = PalColors.BLUE
        status.text = "Загрузка…"
        content.removeAll()
        content.add(emptyPanel("Открываем почту", "Получаем адрес и письма из ПалКонт"))
        content.revalidate()
        content.repaint()
        // First stage: the overview decides whether a mailbox exists at all. Each callback
        // re-checks the generation before touching the UI.
        controller.arkObject("/api/v1/mailbox") { overview, error ->
            if (currentGeneration != generation) return@arkObject
            if (overview == null) return@arkObject showFailure(currentGeneration, error ?: "Почта недоступна")
            // A response without a mailbox object means no address has been created yet, so the
            // setup prompt is shown instead of a folder.
            val mailbox = overview.optJSONObject("mailbox") ?: return@arkObject renderNoMailbox(currentGeneration, overview)
            currentMailbox = mailbox
            // Outbox, drafts, settings and services have no server listing, so they render with an
            // empty message array and skip the second request.
            if (folder !in SERVER_MAIL_FOLDERS) return@arkObject renderMailbox(currentGeneration, mailbox, JSONArray())
            val encodedFolder = URLEncoder.encode(folder, Charsets.UTF_8.name())
            // Second stage: at most 50 messages of the current folder, with the folder name
            // URL-encoded for the query string.
            controller.arkObject("/api/v1/mail/messages?folder=$encodedFolder&limit=50") { page, pageError ->
                if (currentGeneration != generation) return@arkObject
                if (page == null) showFailure(currentGeneration, pageError ?: "Письма недоступны")
                else renderMailbox(currentGeneration, mailbox, page.optJSONArray("items") ?: JSONArray())
            }
        }
    }

    /**
     * Bumping the generation here drops any response still in flight, so a late reply cannot
     * repaint the panel after it was closed.
     */
    fun deactivate() {
        active = false
        generation += 1
    }

    /**
     * Shown when the overview has no mailbox; after the create dialog succeeds, open() reloads and
     * finds the new mailbox.
     */
    private fun renderNoMailbox(currentGeneration: Long, overview: JSONObject) = replaceContent(currentGeneration) {
        add(emptyPanel("Создайте адрес Почты ПалКонт", "Адрес один раз привязывается к текущему профилю"))
        add(vGap(12))
        add(primaryButton("Создать адрес") { showCreateMailboxDialog(this@MailWorkspacePanel, controller) { open() } }.apply {
            alignmentX = Component.LEFT_ALIGNMENT; maximumSize = Dimension(180, 40)
        })
        overview.optString("suggestedLocalPart").takeIf(String::isNotBlank)?.let {
            add(vGap(9))
            add(label("Предложенный адрес: $it@${overview.optString("domain", "mail.example")}", 11, PalColors.BLUE, bold = true))
        }
    }

    /**
     * Always redraws the folder bar first. The body then depends on the folder: fixed placeholders
     * for client-only folders, the address block for settings, and message cards otherwise.
     */
    private fun renderMailbox(currentGeneration: Long, mailbox: JSONObject, items: JSONArray) {
        // open() has already assigned currentMailbox, so the title's computed text can now use the
        // mailbox address.
        DesktopI18n.localize(title)
        subtitle.text = "Непрочитанные: ${mailbox.optInt("unreadCount")}"
        replaceContent(currentGeneration) {
            add(buildFolderBar())
            add(vGap(16))
            when (folder) {
                "drafts" -> add(emptyPanel("Черновиков пока нет", "Сохранённые черновики появятся в этом разделе"))
                "outbox" -> add(emptyPanel("Исходящих писем нет", "Здесь появятся письма, ожидающие отправки"))
                "services" -> add(emptyPanel("Подключаемые почтовые сервисы", "Интеграции появятся здесь после их включения сервером ПалКонт"))
                "settings" -> {
                    add(JPanel(FlowLayout(FlowLayout.LEFT, 7, 0)).apply {
                        isOpaque = false
                        // Archive and trash have no tab of their own; they are reached only from
                        // settings, and both are server folders, so open() fetches their messages.
                        add(outlinedButton("Архив писем") { folder = "archive"; open() })
                        add(outlinedButton("Удалённые письма") { folder = "trash"; open() })
                    })
                    add(vGap(12))
                    add(label("Ваш почтовый адрес", 13, PalColors.MUTED, bold = true))
                    add(vGap(8))
                    add(rawLabel(mailbox.optString("address", "Почта ПалКонт"), 20, PalColors.BLUE, bold = true))
                    add(vGap(10))
                    add(wrapText("Адрес назначен по профилю ПалКонт. Отдельный пароль не требуется, соединение проходит через защищённый канал.", 13, PalColors.MUTED, 4).apply {
                        maximumSize = Dimension(700, 92)
                    })
                }
                else -> if (items.length() == 0) {
                    add(emptyPanel("В этой папке писем нет", "Новые письма появятся здесь автоматически"))
                } else {
                    // Entries that are not JSON objects are skipped without a card or gap.
                    for (index in 0 until items.length()) {
                        items.optJSONObject(index)?.let {
                            add(messageCard(it))
                            add(vGap(8))
                        }
                    }
                }
            }
        }
    }

    /**
     * The same navigation component is re-rendered with the current folder as selection and
     * returned for re-adding, since replaceContent removed it from content.
     */
    private fun buildFolderBar(): JPanel {
        folders.render(
            listOf(
                SectionTab("inbox", "Входящие"),
                SectionTab("outbox", "Исходящие"),
                SectionTab("sent", "Отправленные"),
                SectionTab("drafts", "Черновики"),
                SectionTab("spam", "Спам"),
                SectionTab("settings", "Настройки"),
                SectionTab("services", "Сервисы")
            ),
            folder,
            listOf(sectionAction("Написать письмо") { showMailComposer(this, controller) { open() } })
        )
        return folders
    }

    /**
     * Builds one list row. Its buttons patch the message by id and, with no callback, reload the
     * whole folder afterwards.
     */
    private fun messageCard(message: JSONObject): JPanel {
        // deliveryId is preferred and the plain id is the fallback; the same id is later
        // URL-encoded into the PATCH path.
        val id = message.optString("deliveryId", message.optString("id"))
        // Any direction other than "outgoing", including a missing one, counts as incoming and
        // shows the sender; outgoing rows show the joined "to" addresses.
        val incoming = message.optString("direction", "incoming") != "outgoing"
        val address = if (incoming) message.optString("senderAddress") else jsonAddresses(message.optJSONArray("to"))
        val read = message.optBoolean("read")
        val important = message.optBoolean("important")
        return JPanel(BorderLayout(12, 0)).apply {
            // Unread rows get a light blue fill and important rows an amber border, so both states
            // are visible without opening the message.
            background = if (read) PalColors.SURFACE else Color(232, 242, 255)
            border = BorderFactory.createCompoundBorder(lineBorder(if (important) Color(224, 163, 0) else PalColors.LINE, 16), BorderFactory.createEmptyBorder(12, 14, 12, 12))
            maximumSize = Dimension(Int.MAX_VALUE, 116)
            add(JLabel(LineIcon(Glyph.INBOX, if (read) PalColors.MUTED else PalColors.BLUE, 24)), BorderLayout.WEST)
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(rawLabel(message.optString("subject", "Без темы"), 13, PalColors.INK, bold = !read))
                add(vGap(3))
                add(rawLabel(address.ifBlank { "Почта ПалКонт" }, 11, PalColors.BLUE, bold = true))
                add(vGap(4))
                add(rawWrapText(message.optString("bodyPreview", message.optString("body")), 11, PalColors.MUTED, 2).apply { maximumSize = Dimension(620, 38) })
            }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                isOpaque = false
                add(primaryButton("Открыть") { showMessageDetail(message) })
                // Each toggle sends the inverse of the state the card was built with, so a card is
                // good for one flip until the reload redraws it.
                add(outlinedButton(if (read) "Непрочитанное" else "Прочитано") {
                    patchMessage(id, JSONObject().put("read", !read))
                })
                add(outlinedButton(if (important) "Обычное" else "Важное") {
                    patchMessage(id, JSONObject().put("important", !important))
                })
                // The archive action is hidden while already viewing the archive, where moving
                // there again would change nothing.
                if (folder != "archive") add(outlinedButton("В архив") { patchMessage(id, JSONObject().put("folder", "archive")) })
            }, BorderLayout.EAST)
        }
    }

    /**
     * Replaces the folder list with one message. It takes its own generation, so a pending folder
     * load cannot overwrite the detail view.
     */
    internal fun showMessageDetail(message: JSONObject) {
        val id = message.optString("deliveryId", message.optString("id"))
        // Stricter than the card: a message flagged as mine is treated as sent even when its
        // direction is not outgoing, which also hides the reply button.
        val incoming = message.optString("direction", "incoming") != "outgoing" && !message.optBoolean("mine")
        val sender = message.optString("senderAddress")
        val recipients = jsonAddresses(message.optJSONArray("to"))
        val subject = message.optString("subject", "Без темы")
        val attachments = message.optJSONArray("attachments") ?: JSONArray()
        val currentGeneration = ++generation
        // A patched copy is shown again only while this message is still the view on screen.
        val showIfCurrent: (JSONObject) -> Unit = { if (currentGeneration == generation) showMessageDetail(it) }
        replaceContent(currentGeneration) {
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(subject, 21, PalColors.INK, bold = true))
                    add(vGap(5))
                    add(boundLabel(12, PalColors.BLUE, bold = true) {
                        if (incoming) uiText("От: ${sender.ifBlank { uiText("Почта ПалКонт") }}") else uiText("Кому: ${recipients.ifBlank { uiText("Почта ПалКонт") }}")
                    })
                    add(vGap(3))
                    add(rawLabel(message.optString("createdAt"), 11, PalColors.MUTED))
                }, BorderLayout.CENTER)
                add(outlinedButton("Назад к письмам") { open() }, BorderLayout.EAST)
            })
            add(vGap(18))
            add(JTextArea(message.optString("body")).apply {
                isEditable = false; lineWrap = true; wrapStyleWord = true
                font = palFont(14); foreground = PalColors.INK; background = PalColors.SURFACE
                border = BorderFactory.createEmptyBorder(14, 15, 14, 15)
            }.let { body ->
                JScrollPane(body).apply {
                    alignmentX = Component.LEFT_ALIGNMENT
                    maximumSize = Dimension(Int.MAX_VALUE, 300)
                    preferredSize = Dimension(720, 220)
                    border = lineBorder(PalColors.LINE, 16)
                }
            })
            if (attachments.length() > 0) {
                add(vGap(18))
                // The count covers every array entry, including ones that fail to parse and are
                // skipped below.
                add(label("Вложения · ${attachments.length()}", 14, PalColors.INK, bold = true))
                add(vGap(8))
                for (index in 0 until attachments.length()) {
                    // Entries that are not objects, or that parseAttachment rejects by throwing,
                    // are skipped instead of failing the whole view.
                    val attachment = attachments.optJSONObject(index)?.let { runCatching { parseAttachment(it) }.getOrNull() } ?: continue
                    add(outlinedButton("${userFacingAttachmentName(attachment)} · ${attachment.mimeType}") {
                        openAttachmentPreview(this@MailWorkspacePanel, controller, attachment)
                    }.apply {
                        alignmentX = Component.LEFT_ALIGNMENT
                        horizontalAlignment = SwingConstants.LEFT
                        maximumSize = Dimension(Int.MAX_VALUE, 40)
                    })
                    add(vGap(6))
                }
            }
            add(vGap(18))
            add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                isOpaque = false
                // Reply is offered only for incoming mail that has a sender address to answer.
                if (incoming && sender.isNotBlank()) add(primaryButton("Ответить") {
                    // The prefix check ignores case, so "re: Hi" stays as it is while "Hi" becomes
                    // "Re: Hi", avoiding repeated prefixes.
                    val replySubject = if (subject.startsWith("Re:", true)) subject else "Re: $subject"
                    showMailComposer(this@MailWorkspacePanel, controller, sender, replySubject) { open() }
                })
                add(outlinedButton(if (message.optBoolean("important")) "Снять важность" else "Важное") {
                    patchMessage(id, JSONObject().put("important", !message.optBoolean("important")), showIfCurrent)
                })
                // Uses the message's own folder field and falls back to the selected folder. Trash
                // shows a restore action and every other folder shows a move to trash.
                if (message.optString("folder", folder) == "trash") add(outlinedButton("Вернуть во входящие") {
                    patchMessage(id, JSONObject().put("folder", "inbox"))
                })
                else add(outlinedButton("В корзину") {
                    patchMessage(id, JSONObject().put("folder", "trash"))
                }.apply { foreground = PalColors.DANGER })
            })
        }
        // Opening an unread message marks it read. The server's returned copy is rendered again
        // through showIfCurrent.
        if (!message.optBoolean("read")) patchMessage(id, JSONObject().put("read", true), showIfCurrent)
    }

    /**
     * Sends a PATCH with only the changed fields. On failure it shows an error dialog and keeps
     * the current view. On success it hands the returned message to onUpdated, or reloads the
     * folder when no callback was given.
     */
    private fun patchMessage(id: String, payload: JSONObject, onUpdated: ((JSONObject) -> Unit)? = null) {
        controller.arkObject("/api/v1/mail/messages/${URLEncoder.encode(id, Charsets.UTF_8.name())}", "PATCH", payload) { value, error ->
            if (value == null) UiDialogs.showMessageDialog(this, error ?: "Письмо не обновлено", "Почта", JOptionPane.ERROR_MESSAGE)
            else {
                // Accepts either a wrapper with a "message" object or the message itself as the
                // response body.
                val updated = value.optJSONObject("message") ?: value
                // invoke returns Unit, which is never null, so open() runs only when onUpdated is
                // absent.
                onUpdated?.invoke(updated) ?: open()
            }
        }
    }

    /**
     * Takes the generation so that a failure for an outdated request does not replace a newer
     * view.
     */
    private fun showFailure(currentGeneration: Long, message: String) {
        replaceContent(currentGeneration) {
            add(emptyPanel("Не удалось открыть почту", message))
            add(vGap(12))
            add(outlinedButton("Повторить") { open() }.apply { maximumSize = Dimension(140, 38) })
        }
        // Must follow replaceContent, which sets the status to ready; reversing the order would
        // leave a green ready label over the error panel.
        status.foreground = PalColors.DANGER
        status.text = "Ошибка"
    }

    /**
     * The single place that swaps the content area. It returns silently for a stale generation,
     * and otherwise clears, rebuilds through the block, relayouts, repaints and marks the status
     * ready.
     */
    private fun replaceContent(currentGeneration: Long, block: JPanel.() -> Unit) {
        if (currentGeneration != generation) return
        content.removeAll()
        content.block()
        content.revalidate()
        content.repaint()
        status.foreground = PalColors.GREEN
        status.text = "Готово"
    }

    /**
     * Joins the non-blank strings of the array with commas. For ["a@x", "", "b@y"] the result is
     * "a@x, b@y". A null or empty array gives an empty string, which callers replace with a
     * fallback.
     */
    private fun jsonAddresses(values: JSONArray?): String {
        return buildList {
            for (index in 0 until (values?.length() ?: 0)) values?.optString(index)?.takeIf(String::isNotBlank)?.let(::add)
        }.joinToString(", ")
    }

    private companion object {
        /**
         * Folders that have a server-side listing and trigger the messages request in open(); any
         * other folder renders with no messages.
         */
        val SERVER_MAIL_FOLDERS = setOf("inbox", "sent", "spam", "archive", "trash")
    }
}
