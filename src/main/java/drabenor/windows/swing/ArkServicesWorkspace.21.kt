package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File
import java.util.UUID
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalSellerDraft
import drabenor.windows.model.PalSellerProfile
import drabenor.windows.state.DesktopController

// Builds the settings dialog for a store the current user owns: its fields, image pickers,
// linked chat and channel choices, seller details and the save action.
internal fun showOwnedStoreEditor(
    parent: Component,
    controller: DesktopController,
    store: JSONObject,
    onDone: () -> Unit
) {
    // With no signed-in user, the dialog is not shown at all.
    val me = controller.session?.user?.id ?: return
    val shell = secondaryDialog(parent, "Настройки магазина", 650, 690)

    val name = JTextField(store.optString("name"))
    val description = JTextArea(store.optString("description"), 7, 38).apply {
        lineWrap = true
        wrapStyleWord = true
    }
    val phone = JTextField(store.optString("phone"))
    val website = JTextField(store.optString("websiteUrl"))
    // A missing color falls back to white.
    val background = JTextField(store.optString("backgroundColor", "#FFFFFF"))

    var selectedLogo: File? = null
    var selectedCover: File? = null
    // Stays null unless the seller editor returns a draft.
    var sellerDraftForSave: JSONObject? = null

    val currentLogo = store.optJSONObject("logo")
    val logoLabel = label(
        currentLogo?.optString("name")?.takeIf { it.isNotBlank() } ?: "Используется текущий логотип",
        11,
        PalColors.MUTED
    )
    val currentCover = store.optJSONObject("cover")
    val coverLabel = label(
        currentCover?.optString("name")?.takeIf { it.isNotBlank() } ?: "Используется текущая обложка",
        11,
        PalColors.MUTED
    )

    val chats = controller.conversations.filter { it.kind == "group" && it.canManage }
    val channels = controller.conversations.filter { it.kind == "channel" && it.canManage }
    // Index 0 is the "not linked" placeholder, so combo index i + 1 maps to chats[i]. At save,
    // selectedIndex - 1 gives -1 for the placeholder, and getOrNull turns that into a null link.
    val chatOptions = listOf("Не привязан") + chats.map { it.title }
    val channelOptions = listOf("Не привязан") + channels.map { it.title }
    val chat = JComboBox(chatOptions.toTypedArray()).apply {
        // Selection is by title. A linked id that is not among the manageable groups falls back to
        // "not linked". With duplicate titles, the first entry with that title wins.
        selectedItem = chats.firstOrNull { it.id == store.optString("linkedChatId") }?.title ?: chatOptions.first()
    }
    val channel = JComboBox(channelOptions.toTypedArray()).apply {
        selectedItem = channels.firstOrNull { it.id == store.optString("linkedChannelId") }?.title ?: channelOptions.first()
    }

    val status = label(" ", 12, PalColors.DANGER)
    // lateinit lets the click handler disable and re-enable its own button.
    lateinit var save: JButton
    save = primaryButton("Сохранить магазин") {
        // The session may have switched to another account while the dialog was open.
        if (controller.session?.user?.id != me) {
            shell.dispose()
            return@primaryButton
        }
        if (name.text.isBlank()) {
            status.text = "Укажите название"
            return@primaryButton
        }
        save.isEnabled = false
        status.foreground = PalColors.BLUE
        status.text = "Подготавливаем оформление…"

        // Both images are prepared before any network call. A bad cover therefore fails the save
        // before the logo is uploaded.
        val logoResult = runCatching { selectedLogo?.let { prepareStoreProfileImage(it, 1024, 1024, "store-logo") } }
        val logoError = logoResult.exceptionOrNull()
        if (logoError != null) {
            save.isEnabled = true
            status.foreground = PalColors.DANGER
            status.text = logoError.message ?: "Не удалось подготовить логотип"
            return@primaryButton
        }
        val preparedLogo = logoResult.getOrNull()
        val coverResult = runCatching { selectedCover?.let { prepareStoreProfileImage(it, 1600, 600, "store-cover") } }
        val coverError = coverResult.exceptionOrNull()
        if (coverError != null) {
            // The logo was already prepared, so its temp file is removed before giving up.
            preparedLogo?.delete()
            save.isEnabled = true
            status.foreground = PalColors.DANGER
            status.text = coverError.message ?: "Не удалось подготовить обложку"
            return@primaryButton
        }
        val preparedCover = coverResult.getOrNull()
        fun uploadCover(uploadedLogo: JSONObject?) {
            fun finish(uploadedCover: JSONObject?) {
                // A picked image is always uploaded before this runs, since a failed upload never
                // reaches finish. So the stored logo or cover is sent only when no new file was
                // prepared.
                val body = ArkServiceRequests.storeUpdateBody(
                    name.text,
                    description.text,
                    chats.getOrNull(chat.selectedIndex - 1)?.id,
                    channels.getOrNull(channel.selectedIndex - 1)?.id,
                    phone.text,
                    website.text,
                    store.optJSONArray("socialLinks") ?: JSONArray(),
                    uploadedLogo
                        ?: if (preparedLogo == null) store.optJSONObject("logo") else null,
                    uploadedCover
                        ?: if (preparedCover == null) store.optJSONObject("cover") else null,
                    background.text,
                    sellerDraftForSave
                )
                controller.arkObject(
                    method = "PUT",
                    path = "/api/v1/ark/stores/mine",
                    body = body
                ) { result, _ ->
                    preparedLogo?.delete()
                    preparedCover?.delete()
                    save.isEnabled = true
                    if (result is JSONObject) {
                        onDone()
                        shell.dispose()
                    } else {
                        status.foreground = PalColors.DANGER
                        // A non-JSONObject result counts as failure. A String result is shown as
                        // is; anything else gets the generic message.
                        status.text = result as? String ?: "Не удалось сохранить магазин"
                    }
                }
            }
            if (preparedCover == null) {
                finish(null)
            } else {
                status.text = "Загружаем обложку…"
                // Each upload gets a fresh random messageId.
                controller.arkUpload(
                    path = "/api/v1/attachments",
                    file = preparedCover,
                    uploadId = "store-cover-${UUID.randomUUID()}"
                ) { uploaded, error ->
                    (uploaded as? JSONObject)
                        ?.optJSONArray("attachments")
                        ?.optJSONObject(0)
                        ?.let(::finish)
                        ?: run {
                            // A failed cover upload also drops the prepared logo file, even though
                            // the logo already uploaded.
                            preparedLogo?.delete()
                            preparedCover.delete()
                            save.isEnabled = true
                            status.foreground = PalColors.DANGER
                            status.text = error ?: "Не удалось загрузить обложку"
                        }
                }
            }
        }
        // The order is logo upload, then cover upload, then the PUT. Each step runs only if the
        // one before it returned an attachment.
        if (preparedLogo == null) {
            uploadCover(null)
        } else {
            status.text = "Загружаем логотип…"
            controller.arkUpload(
                path = "/api/v1/attachments",
                file = preparedLogo,
                uploadId = "store-logo-${UUID.randomUUID()}"
            ) { uploaded, error ->
                (uploaded as? JSONObject)
                    ?.optJSONArray("attachments")
                    ?.optJSONObject(0)
                    ?.let(::uploadCover)
                    ?: run {
                        // A failed logo upload ends the save, so both prepared files are deleted
                        // here. The cover was prepared but never uploaded.
                        preparedLogo.delete()
                        preparedCover?.delete()
                        save.isEnabled = true
                        status.foreground = PalColors.DANGER
                        status.text = error ?: "Не удалось загрузить логотип"
                    }
            }
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) }

    val body = shell.body
    body.add(label("Название", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(name)
    body.add(vGap(10)); body.add(label("Описание", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(JScrollPane(description))
    body.add(vGap(10)); body.add(label("Связанный чат", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(chat)
    body.add(vGap(10)); body.add(label("Связанный канал", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(channel)
    body.add(vGap(10)); body.add(label("Телефон", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(phone)
    body.add(vGap(10)); body.add(label("Сайт", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(website)
    body.add(vGap(10))
    body.add(label("Логотип · квадрат 1024 × 1024", 12, PalColors.MUTED, true)); body.add(vGap(5))
    body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Выбрать логотип") {
            chooseStoreImage(parent)?.let {
                selectedLogo = it
                logoLabel.text = it.name
            }
        })
        add(logoLabel)
    })
    body.add(vGap(10))
    body.add(label("Обложка · 1600 × 600", 12, PalColors.MUTED, true)); body.add(vGap(5))
    body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Выбрать обложку") {
            chooseStoreImage(parent)?.let {
                selectedCover = it
                coverLabel.text = it.name
            }
        })
        add(coverLabel)
    })
    body.add(vGap(10))
    body.add(outlinedButton("Сведения о продавце") {
        // Reopening the editor starts from the unsaved draft, then the store's seller profile,
        // then an empty draft.
        val current = sellerDraftForSave?.let { PalSellerDraft.parse(it) }
            ?: PalSellerProfile.parse(store.optJSONObject("seller"))?.draft()
            ?: PalSellerDraft()
        showSellerEditor(shell.dialog, current) { sellerDraftForSave = it }
    })
    body.add(vGap(10)); body.add(label("Цвет фона", 12, PalColors.MUTED, true)); body.add(vGap(5)); body.add(background)
    body.add(vGap(10)); body.add(status)
    body.add(Box.createVerticalGlue()); body.add(save)
    shell.open()
}
