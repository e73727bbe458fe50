/*
 * Builds the Swing dialogs for marketplace listings: a detail reader, a paged list of buyer chats
 * for the owner, and a create or edit form. Every dialog talks to MarketplaceClient through
 * callbacks and checks a `current` predicate before touching widgets, so results that arrive after
 * the dialog has gone are dropped. The editor's predicate also drops results after the signed-in
 * account changes. The detail reader's `load` closure rebuilds its whole page through
 * renderMarketplaceDetail, whose edit action reopens the editor and then calls `load` again. The
 * editor uploads a newly chosen photo first and only then saves the listing with the returned
 * attachment id.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.math.BigDecimal
import java.util.UUID

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

import org.json.JSONObject

import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalMarketplaceChat
import drabenor.windows.model.PalMarketplaceListing
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.MarketplaceClient
import drabenor.windows.state.MarketplaceDraft

/**
 * Captures the session fence when the dialog opens and watches the controller from then on. If the
 * account differs, the dialog is disposed; otherwise it is only repainted. When no session exists
 * at open, the captured fence is null, and the dialog stays valid only while there is still no
 * session.
 */
private fun marketplaceDialogCurrent(shell: SecondaryDialog, controller: DesktopController): () -> Boolean {
    val account = controller.session?.let { DesktopSessionFence.capture(it) }
    val subscription = controller.addListener {
        if (!isSameAccount(account, controller)) shell.dispose() else shell.repaint()
    }
    // Removes the controller listener when the window closes, so a closed dialog no longer reacts
    // to controller changes.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            subscription.close()
        }
    })
    // The returned predicate is true only while the dialog can still be shown and the account has
    // not changed.
    return { shell.dialog.isDisplayable && isSameAccount(account, controller) }
}

/**
 * With a captured fence, `matches` decides. Without one, the result is true only when the
 * controller still has no session.
 */
private fun isSameAccount(account: DesktopSessionFence?, controller: DesktopController): Boolean =
    account?.matches(controller.session) ?: (controller.session == null)

internal fun showMarketplaceDetail(
    parent: Component,
    controller: DesktopController,
    client: MarketplaceClient,
    id: String,
    onChanged: () -> Unit
) {
    // workspaceReader may return null, and then nothing is opened or loaded.
    val shell = workspaceReader(parent, controller, "Объявление") ?: return
    // Staleness here depends only on whether the reader is open, not on the account fence that the
    // editor uses.
    val current = { shell.isOpen }
    val body = ScrollableColumn().apply { border = BorderFactory.createEmptyBorder(18, 24, 16, 24) }
    val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 12)).apply { isOpaque = false }
    // The same status label is reused by renderMarketplaceDetail, which clears it and re-adds it
    // at the bottom of the rebuilt body.
    val status = uiBodyText("Загружаем объявление…", 14, PalColors.MUTED)
    body.add(status)
    shell.content.add(settingsScroll(body, true), BorderLayout.CENTER)
    shell.content.add(actions, BorderLayout.SOUTH)

    // Declared as lateinit so the closure can refer to itself for the retry button and for the
    // reload that runs after an edit.
    lateinit var load: () -> Unit
    load = {
        client.detail(id) { item, error ->
            if (current()) {
                if (item != null) renderMarketplaceDetail(
                    body, actions, controller, status, shell, current, client, id, onChanged, load, item
                )
                else {
                    // A null error shows an empty message. The label stays in the body because
                    // each render re-adds it.
                    status.setText(error.orEmpty())
                    status.foreground = PalColors.DANGER
                    actions.removeAll()
                    // Any actions from an earlier successful render are replaced by a single retry
                    // button.
                    actions.add(outlinedButton("Повторить") { load() })
                    shell.component.revalidate()
                    shell.component.repaint()
                }
            }
        }
    }
    // The first request starts only after the reader has been shown.
    shell.openAfterShown(load)
}

/**
 * `cursor` holds the next offset to request, starting at 0; null means there are no more pages.
 * The `loading` flag stops a second click from sending another request while one is pending.
 */
private fun showMarketplaceSellerChats(
    parent: Component,
    controller: DesktopController,
    client: MarketplaceClient,
    id: String,
    onOpen: (PalMarketplaceChat) -> Unit
) {
    val shell = workspaceReader(parent, controller, "Чаты с покупателями") ?: return
    val current = { shell.isOpen }
    val body = ScrollableColumn().apply { border = BorderFactory.createEmptyBorder(16, 20, 12, 20) }
    val status = uiBodyText("Загружаем переписку…", 14, PalColors.MUTED)
    val loaded = mutableListOf<PalMarketplaceChat>()
    var cursor: Int? = 0
    var loading = false
    lateinit var load: () -> Unit
    val more = outlinedButton("Показать ещё") { load() }
    shell.content.add(settingsScroll(body, true), BorderLayout.CENTER)
    shell.content.add(JPanel(BorderLayout()).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 20, 16, 20)
        add(status, BorderLayout.CENTER)
        add(more, BorderLayout.EAST)
    }, BorderLayout.SOUTH)

    load = {
        val requested = cursor
        if (requested != null && !loading) {
            loading = true
            more.isEnabled = false
            client.sellerChats(id, requested) { page, error ->
                if (current()) {
                    loading = false
                    // On failure, `cursor` is left unchanged, so the button (relabelled
                    // "Повторить") requests the same offset again.
                    val failed = page == null
                    if (page != null) {
                        // Chats are deduplicated by the id of their root message, so overlapping
                        // pages never show a buyer twice.
                        page.items.forEach { item ->
                            if (loaded.none { it.openedThread.rootMessage.id == item.openedThread.rootMessage.id }) loaded.add(item)
                        }
                        // The cursor advances only when the next offset is greater than the
                        // requested one. For example, requested 20 with nextOffset 40 gives 40;
                        // nextOffset 20 or null gives null, which hides the button and prevents a
                        // request loop.
                        cursor = page.nextOffset?.takeIf { it > requested }
                        // The list is rebuilt from every loaded chat each time, not appended.
                        body.removeAll()
                        loaded.forEach { item ->
                            body.add(ConversationButton {
                                if (current()) {
                                    // Selecting a chat closes this list before handing the chat to
                                    // the caller.
                                    shell.dispose()
                                    onOpen(item)
                                }
                            }.apply {
                                layout = BorderLayout(10, 0)
                                maximumSize = Dimension(Int.MAX_VALUE, 60)
                                border = BorderFactory.createEmptyBorder(10, 12, 10, 12)
                                add(rawLabel(item.conversation.title, 16, PalColors.INK), BorderLayout.CENTER)
                                add(JLabel(LineIcon(Glyph.CHAT, PalColors.BLUE, 24)), BorderLayout.WEST)
                            })
                            body.add(vGap(6))
                        }
                    }
                    // A server error takes priority; otherwise the text depends on whether any
                    // chat has loaded.
                    status.text = error ?: if (loaded.isEmpty()) "По этому объявлению пока нет переписки" else "Выберите покупателя"
                    status.foreground = if (failed) PalColors.DANGER else PalColors.MUTED
                    more.text = if (failed) "Повторить" else "Показать ещё"
                    more.isEnabled = true
                    more.isVisible = cursor != null
                    shell.component.revalidate()
                    shell.component.repaint()
                }
            }
        }
    }
    shell.openAfterShown(load)
}

internal fun showMarketplaceEditor(
    parent: Component,
    controller: DesktopController,
    client: MarketplaceClient,
    initial: PalMarketplaceListing?,
    onDone: () -> Unit
) {
    val shell = secondaryDialog(
        parent,
        if (initial == null) "Новое объявление" else "Изменить объявление",
        640, 780, false, true
    )
    val current = marketplaceDialogCurrent(shell, controller)
    // The same client id is sent on every save attempt from this dialog. It comes from the
    // existing listing when that id is not blank, and is otherwise a fresh UUID.
    val clientId = initial?.clientId?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString()
    // Stays the same across retries of one photo and is regenerated only when a different photo is
    // chosen.
    var uploadId = UUID.randomUUID().toString()
    // Holds the last payload sent, so a resubmission can be compared with it.
    var submitted: JSONObject? = null
    // Once set, this flag stays true for all later saves from this dialog.
    var replaceDuplicate = false
    var image: File? = null
    // Null means the selected photo has not been uploaded yet. Choosing a new photo resets it,
    // which forces a new upload.
    var attachmentId: String? = null
    var busy = false
    val kind = JComboBox(arrayOf("Товар", "Услуга")).localizeChoices().apply {
        font = palFont(15)
        // Index 1 maps to "service" here and in the save handler; any other index is saved as
        // "goods".
        selectedIndex = if (initial?.kind == "service") 1 else 0
    }

    fun field(value: String = "") = JTextField(value).apply {
        font = palFont(15)
        maximumSize = Dimension(Int.MAX_VALUE, 38)
    }
    val title = field(initial?.title.orEmpty())
    val description = JTextArea(initial?.description.orEmpty(), 5, 30).apply {
        font = palFont(15)
        lineWrap = true
        wrapStyleWord = true
    }
    val category = field(initial?.category.orEmpty())
    // Kopecks are shown as rubles without trailing zeros. For example, 150000 gives "1500", 12345
    // gives "123.45", and 0 gives "0".
    val price = field(initial?.let { BigDecimal.valueOf(it.priceKopecks, 2).stripTrailingZeros().toPlainString() }.orEmpty())
    val unit = field(initial?.priceUnit.orEmpty())
    val city = field(initial?.city.orEmpty())
    val phone = field(initial?.phone.orEmpty())
    val status = uiBodyText("", 13, PalColors.DANGER)
    // The text is computed from `image` each time it is refreshed, so `refreshTranslation` after
    // choosing a photo shows the new file name.
    val photoName = boundBodyText(13, PalColors.MUTED) {
        image?.name ?: uiText(if (initial == null) "Фотография не выбрана" else "Текущая фотография сохранится")
    }
    val choose = outlinedButton("Выбрать фотографию") {
        // Cancelling the chooser returns null and leaves the previous photo and upload state
        // untouched.
        chooseStoreImage(shell.dialog, "Фотография объявления")?.let {
            image = it
            attachmentId = null
            uploadId = UUID.randomUUID().toString()
            photoName.refreshTranslation()
        }
    }
    // These controls are disabled while a save is running and re-enabled by `unlock`.
    val controls = listOf(
        kind, title, description, category, price, unit, city, phone, choose
    )
    lateinit var save: JButton
    // Ends a failed attempt: restores the save button's label, re-enables the form and shows the
    // message as an error.
    fun unlock(message: String) {
        busy = false
        save.apply {
            isEnabled = true
            text = if (initial == null) "Опубликовать" else "Сохранить"
        }
        controls.forEach { it.isEnabled = true }
        status.text = message
        status.foreground = PalColors.DANGER
    }
    fun publish(draft: MarketplaceDraft) {
        // The payload carries the current attachment id, which is null when no new photo has been
        // uploaded.
        val payload = draft.payload(attachmentId)
        // A new listing resubmitted with changed content asks the server to reconcile the earlier create.
        if (initial == null && submitted?.similar(payload) == false) replaceDuplicate = true
        // A new JSONObject is parsed from the serialized payload, so the next comparison is made
        // against what was sent.
        submitted = JSONObject(payload.toString())
        client.save(
            initial?.id,
            payload,
            replaceDuplicate
        ) { saved, error ->
            if (current()) {
                // On success the dialog closes before onDone runs. Any failure without a message
                // falls back to a generic text.
                if (saved != null) {
                    shell.dispose()
                    onDone()
                } else unlock(error ?: "Не удалось сохранить объявление")
            }
        }
    }
    save = primaryButton(if (initial == null) "Опубликовать" else "Сохранить") {
        // Ignores clicks while a save is running or after the dialog has become stale.
        if (busy || !current()) return@primaryButton
        val draft = MarketplaceDraft(
            clientId,
            if (kind.selectedIndex == 1) "service" else "goods",
            title.text,
            description.text,
            category.text,
            price.text,
            unit.text,
            city.text,
            phone.text
        )
        // Validation is told whether a photo is available: either a newly chosen one or an
        // existing listing. A message stops the save before the form is locked.
        draft.validation(image != null || initial != null)?.let {
            status.text = it
            status.foreground = PalColors.DANGER
            return@primaryButton
        }
        busy = true
        save.apply {
            isEnabled = false
            text = "Сохранение…"
        }
        controls.forEach { it.isEnabled = false }
        status.text = ""
        status.foreground = PalColors.MUTED
        val selected = image
        // The upload runs only for a chosen photo that has no attachment id yet. After an upload
        // succeeds but the save fails, a retry skips the upload and reuses the id.
        if (selected != null && attachmentId == null) {
            status.text = "Загружаем фотографию…"
            controller.arkUpload(
                "/api/v1/attachments",
                selected,
                uploadId = uploadId
            ) { result, error ->
                if (!current()) return@arkUpload
                // A missing or blank id in the upload result is treated as a failed upload.
                val uploaded = result?.optString("id")?.takeIf(String::isNotBlank)
                if (uploaded == null) unlock(error ?: "Не удалось загрузить фотографию")
                else {
                    attachmentId = uploaded
                    status.text = "Сохраняем объявление…"
                    publish(draft)
                }
            }
        } else publish(draft)
    }

    val form = ScrollableColumn().apply { border = BorderFactory.createEmptyBorder(18, 24, 12, 24) }
    // Each field gets a caption label above it, and the caption also becomes its accessible name.
    fun row(caption: String, component: JComponent) {
        component.accessibleContext.accessibleName = caption
        form.add(rawLabel(caption, 13, PalColors.MUTED))
        form.add(vGap(4))
        form.add(component)
        form.add(vGap(12))
    }
    form.add(uiBodyText("Барахолка — только для частных объявлений. До 5 позиций от одного пользователя.", 14, PalColors.MUTED))
    form.add(vGap(10))
    kind.maximumSize = Dimension(Int.MAX_VALUE, 36)
    row("Тип объявления", kind)
    form.add(choose)
    form.add(vGap(4))
    form.add(photoName)
    form.add(vGap(12))
    row("Название", title)
    row("Описание", JScrollPane(description).apply {
        preferredSize = Dimension(1, 122)
        maximumSize = Dimension(Int.MAX_VALUE, 122)
    })
    row("Категория", category)
    row("Цена, ₽ · 0 — бесплатно", price)
    row("Пояснение к цене, например «за час»", unit)
    row("Город", city)
    row("Контактный телефон", phone)

    shell.content.add(settingsScroll(form, true), BorderLayout.CENTER)
    shell.content.add(JPanel(BorderLayout(0, 10)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 24, 14, 24)
        add(status, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            add(outlinedButton("Отмена") { shell.dispose() })
            add(save)
        }, BorderLayout.SOUTH)
    }, BorderLayout.SOUTH)
    // The form is fully built before the dialog is opened.
    shell.open()
}

/**
 * Clears and rebuilds both the body and the action bar, so a reload after an edit replaces the
 * previous render entirely.
 */
private fun renderMarketplaceDetail(
    body: ScrollableColumn,
    actions: JPanel,
    controller: DesktopController,
    status: ContentBodyText,
    shell: WorkspaceReaderPage,
    current: () -> Boolean,
    client: MarketplaceClient,
    id: String,
    onChanged: () -> Unit,
    load: () -> Unit,
    item: PalMarketplaceListing
) {
    body.removeAll()
    actions.removeAll()

    // When the full image URL is blank, the thumbnail is shown instead. The same fallback applies
    // in the viewer opened by a click.
    body.add(StoreRemoteImagePanel(
        controller = controller,
        cacheKey = "market-detail-${item.id}",
        sourceUrl = item.imageUrl.ifBlank { item.thumbnailUrl },
        placeholder = Glyph.STORE,
        accent = PalColors.BLUE,
        crop = false,
        maximumEdge = 1600
    ).apply {
        preferredSize = Dimension(620, 330)
        maximumSize = Dimension(Int.MAX_VALUE, 330)
        installPaidTrendOverlay(this, PaidTrendBadge(controller, "marketplace", item.id, true))
        toolTipText = "Открыть фотографию"
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // The viewer opens only while the reader is still open.
                if (current()) MediaViewerDialog(
                    SwingUtilities.getWindowAncestor(shell.component), controller,
                    PalAttachment(
                        id = "market-image-${item.id}", name = "${item.title}.webp",
                        mimeType = "image/webp", downloadUrl = item.imageUrl.ifBlank { item.thumbnailUrl },
                        previewUrl = item.thumbnailUrl
                    )
                ).isVisible = true
            }
        })
    })
    body.add(vGap(16))
    body.add(ContentBodyText(item.title, 22, PalColors.INK))
    body.add(vGap(8))
    // A non-blank price unit is appended after " · ", for example priceLabel + " · за час"; a
    // blank unit adds nothing.
    body.add(rawLabel(item.priceLabel + item.priceUnit.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty(), 20, PalColors.GREEN, true))
    body.add(vGap(6))
    // Blank category or city values are dropped, so the line never starts or ends with a
    // separator.
    body.add(rawLabel(listOf(item.category, item.city).filter(String::isNotBlank).joinToString(" · "), 14, PalColors.MUTED))
    body.add(vGap(14))
    body.add(ContentBodyText(item.description, 16, PalColors.INK))
    body.add(vGap(12))
    // Created with an empty action so the real handler, which needs to refer to the button, can be
    // attached next.
    val seller = flatButton(item.ownerName.ifBlank { "Продавец" }, LineIcon(Glyph.PERSON, PalColors.BLUE, 20)) { }
    seller.addActionListener {
        seller.isEnabled = false
        // The button stays disabled until the seller lookup answers, so the request cannot be sent
        // twice at once.
        client.seller(id) { user, error ->
            if (current()) {
                seller.isEnabled = true
                if (user != null) showUserProfileDialog(shell.component, controller, user)
                else {
                    status.text = error.orEmpty()
                    status.foreground = PalColors.DANGER
                }
            }
        }
    }
    body.add(seller)
    if (item.phone.isNotBlank()) {
        body.add(vGap(4))
        body.add(rawWrapText("Телефон: ${item.phone}", 14, PalColors.BLUE))
    }
    if (item.isSynthetic) {
        body.add(vGap(8))
        body.add(label("Демонстрационное объявление", 13, PalColors.MUTED))
    }
    body.add(vGap(8))
    body.add(uiBodyText("Личная переписка по объявлению сохраняется в разделе «Чаты».", 13, PalColors.MUTED))
    // Clears any loading or error text from a previous render before the label is re-added.
    status.text = ""
    body.add(vGap(8))
    body.add(status)

    // Declared first so the click handler can disable its own button.
    lateinit var chat: JButton
    chat = primaryButton(if (item.isOwner) "Чаты с покупателями" else "Написать продавцу") {
        // For the owner, choosing a chat closes the chat list (which disposes itself) and this
        // reader, then opens the conversation.
        if (item.isOwner) showMarketplaceSellerChats(shell.component, controller, client, id) {
            shell.dispose()
            controller.openMarketplaceConversation(it)
        }
        else {
            chat.isEnabled = false
            status.text = "Открываем переписку…"
            status.foreground = PalColors.MUTED
            client.openChat(id) { thread, error ->
                if (!current()) return@openChat
                chat.isEnabled = true
                if (thread != null) {
                    shell.dispose()
                    controller.openMarketplaceConversation(thread)
                }
                else {
                    status.text = error.orEmpty()
                    status.foreground = PalColors.DANGER
                }
            }
        }
    }
    if (item.isOwner) {
        // For an owner, a review notice replaces the status text that was just cleared.
        item.commercialReview?.let { review ->
            status.text = "${review.notice}\nОбжалование: Настройки → Жалобы и решения."
        }
        val edit = outlinedButton("Изменить") {
            // After the editor saves, the caller is notified first and then this reader reloads
            // the listing.
            showMarketplaceEditor(shell.component, controller, client, item) { onChanged(); load() }
        }
        // Editing is blocked only when a review explicitly restricts the listing; with no review,
        // editing stays enabled.
        edit.isEnabled = item.commercialReview?.restricted != true
        actions.add(edit)
        lateinit var withdraw: JButton
        withdraw = outlinedButton("Снять") {
            // Staleness is checked again after the confirmation, since the reader may have closed
            // while the question was showing.
            if (UiDialogs.showConfirmDialog(
                    shell.component,
                    "Снять объявление «${item.title}» с публикации?",
                    "Снять объявление",
                    JOptionPane.OK_CANCEL_OPTION
                ) == JOptionPane.OK_OPTION && current()
            ) {
                withdraw.isEnabled = false
                client.remove(id) { removed, error ->
                    if (current()) {
                        if (removed != null) {
                            shell.dispose()
                            onChanged()
                        } else {
                            withdraw.isEnabled = true
                            status.text = error.orEmpty()
                            status.foreground = PalColors.DANGER
                        }
                    }
                }
            }
        }
        actions.add(withdraw)
    }
    // Added last, so in the right-aligned bar the chat button sits after Изменить and Снять.
    actions.add(chat)
    shell.component.revalidate()
    shell.component.repaint()
}
