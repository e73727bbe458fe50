/*
 * A Swing form that creates or edits a blog or squad profile, seeded from an optional JSON object.
 * Each field is filled once from that object at construction, and init lays the fields out as rows
 * in a scrollable column above a footer holding a status line and the Cancel and Save buttons.
 * Save first validates the fields into a request through payload(). It then chains the avatar
 * upload, the cover upload and the profile save through the injected callbacks. Every callback
 * first checks current(), so results that arrive after close() or after a session change are
 * dropped.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.localizeChoices
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * The default callbacks send files to the attachments endpoint. They choose POST /api/v1/blogs
 * when current is null and PUT /api/v1/blogs/me otherwise. Each callback reports either a JSON
 * result or an error message.
 */
internal class BlogProfileEditorPanel(
    private val controller: DesktopController,
    current: JSONObject?,
    private val onDone: () -> Unit,
    onCancel: () -> Unit,
    private val upload: (File, String, (JSONObject?, String?) -> Unit) -> Unit = { file, uploadId, done ->
        controller.arkUpload("/api/v1/attachments", file, uploadId = uploadId, done = done)
    },
    private val saveProfile: (JSONObject, (JSONObject?, String?) -> Unit) -> Unit = { request, done ->
        controller.arkObject(
            if (current == null) "/api/v1/blogs" else "/api/v1/blogs/me",
            if (current == null) "POST" else "PUT",
            request,
            done,
        )
    },
) : JPanel(BorderLayout(0, 10)), AutoCloseable {
    // The session is captured once here, and current() compares it with the live session on every
    // callback. If the account changes mid-save, later steps stop silently.
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private val original = current ?: JSONObject()
    // This is true for a new profile as well as for an existing one flagged isSquad. It switches
    // labels, hides the presentation row and forces presentation to showcase in payload().
    private val squad = current == null || original.optBoolean("isSquad", false)
    // The id is generated once per panel, so repeated save attempts from the same form send the
    // same creationId.
    private val creationId = UUID.randomUUID().toString()
    // A missing memberCount defaults to 1, so the policy stays editable. For example, memberCount
    // 3 gives false and the combo box is disabled.
    private val ratingPolicyEditable = original.optInt("memberCount", 1) <= 1
    private val ratingPolicy = JComboBox(
        arrayOf("Остаётся скваду", "Доля уходит с участником"),
    ).localizeChoices().apply {
        // Only a stored "portable" selects index 1. Any other or missing value selects 0, which
        // payload() sends back as "team".
        selectedIndex = if (original.optString("ratingPolicy") == "portable") 1 else 0
        isEnabled = ratingPolicyEditable
    }
    private val body = ScrollableColumn().apply {
        border = BorderFactory.createEmptyBorder(20, 24, 12, 24)
    }
    // A missing key yields an empty field. The name pattern "blogProfile-<key>" is shared by the
    // other named components.
    private fun field(key: String): JTextField = JTextField(original.optString(key))
        .also { it.name = "blogProfile-$key" }
    private val handle = field("handle")
    private val titleField = field("title")
    private val description = JTextArea(original.optString("description"), 4, 30).apply {
        name = "blogProfile-description"
        font = palFont(14)
        lineWrap = true
        wrapStyleWord = true
    }
    private val phone = field("phone")
    private val website = field("websiteUrl")
    // The stored array is joined with ", ", so ["art","music"] shows as "art, music". payload()
    // splits on commas, trims each piece and drops blanks.
    private val categories = JTextField(
        original.optJSONArray("categories").let { values ->
            if (values == null) "" else (0 until values.length()).joinToString(", ") {
                values.optString(it)
            }
        },
    )
    private fun choice(
        key: String,
        options: List<BlogProfileChoice>,
        fallback: String,
    ): JComboBox<BlogProfileChoice> = JComboBox(options.toTypedArray()).apply {
        name = "blogProfile-$key"
        // A stored key that matches no option falls back to the fallback choice. first{} throws if
        // the fallback key itself is not among the options.
        selectedItem = options.firstOrNull { it.key == original.optString(key, fallback) }
            ?: options.first { it.key == fallback }
    }
    private val kind = choice("kind", blogKinds, "personal")
    private val presentation = choice("presentation", blogPresentations, "adaptive")
    private val composition = choice("composition", blogCompositions, "immersive")
    private val inherit = JCheckBox(
        "Наследовать тему ПалКонт",
        original.optBoolean("inheritTheme", true),
    ).apply { name = "blogProfile-inheritTheme" }
    private val reactions = JCheckBox(
        "Разрешить реакции",
        original.optBoolean("reactionsEnabled", true),
    )
    private val accent = JTextField(original.optString("accentHex", "#087AF5"))
    // There is one empty field per external link kind, keyed like blogExternalLinks. init fills
    // them from the saved links.
    private val external = blogExternalLinks.mapValues { (key, _) ->
        JTextField().apply { name = "blogProfile-link-$key" }
    }
    // The map is filled in init, keyed by conversationId in display order. payload() emits the
    // selected keys in that same order.
    private val publicLinks = linkedMapOf<String, JCheckBox>()
    private val originalLinks = original.optJSONArray("links") ?: JSONArray()
    private val avatar = BlogArtworkDraft("avatar", "БлогЛик", original.optJSONObject("avatar"), controller)
    private val cover = BlogArtworkDraft("cover", "Шапка", original.optJSONObject("cover"), controller)
    private val status = uiBodyText("", 13, PalColors.DANGER).apply { name = "blogProfile-status" }
    private val save = primaryButton("Сохранить") { saveDraft() }.apply { name = "blogProfile-save" }
    private var closed = false
    private var saving = false

    init {
        name = "blogProfileEditor"
        background = Color.WHITE
        body.background = Color.WHITE
        body.add(
            label(
                "Шапка, БлогЛик, описание и контакты",
                19,
                PalColors.INK,
                bold = true,
            ),
        )
        body.add(vGap(14))
        body.add(avatar)
        body.add(vGap(14))
        body.add(cover)
        body.add(vGap(14))
        row(if (squad) "Название команды" else "Название", titleField)
        row(if (squad) "Адрес сквада" else "Адрес блога", handle)
        val descriptionScroll = scrollPane(description)
        descriptionScroll.preferredSize = Dimension(600, 94)
        descriptionScroll.maximumSize = Dimension(Int.MAX_VALUE, 94)
        row("Описание", descriptionScroll)
        row("Направление", categories)
        row("Рейтинг при выходе", ratingPolicy)
        body.add(
            uiBodyText(
                "Рейтинг делится поровну между участниками. Правило видно в приглашении.",
                13,
                PalColors.MUTED,
            ),
        )
        body.add(vGap(12))
        body.add(
            uiBodyText(
                "Эти контакты видны на странице блога. Они не меняют телефон и настройки вашего аккаунта.",
                13,
                PalColors.MUTED,
            ),
        )
        body.add(vGap(10))
        row("Телефон", phone)
        row("Сайт", website)
        body.add(label("Ваши публичные чаты и каналы · до 3", 14, PalColors.INK, bold = true))
        body.add(vGap(6))
        val selectedPublicLinks = (0 until originalLinks.length())
            .mapNotNull { originalLinks.optJSONObject(it) }
        // Live rooms are inserted first, so their current labels take precedence over titles
        // stored in saved links.
        val publicRooms = blogManagedConversations(controller.conversations)
        val publicRoomChoices = linkedMapOf<String, String>()
        publicRooms.forEach { room ->
            publicRoomChoices[room.id] = "${room.title} · @${room.publicHandle}"
        }
        selectedPublicLinks
            .filter { it.optString("kind") == "drabenor" }
            .forEach { link ->
                val conversationId = link.optString("conversationId")
                if (conversationId.isNotBlank()) {
                    val stored = link.optString("title")
                    // Rooms from blogManagedConversations keep their live labels. Saved drabenor
                    // links are added only if absent, so a saved room no longer in that list still
                    // gets a checkbox.
                    publicRoomChoices.putIfAbsent(
                        conversationId,
                        stored.ifBlank { "Сохранённая ссылка ПалКонт" },
                    )
                }
            }
        if (publicRoomChoices.isEmpty()) {
            body.add(
                uiBodyText(
                    "Здесь появятся публичные чаты и каналы, которыми вы управляете.",
                    13,
                    PalColors.MUTED,
                ),
            )
        }
        for ((conversationId, label) in publicRoomChoices) {
            // A box starts checked only when a saved drabenor link points at the same
            // conversationId.
            val checked = selectedPublicLinks.any {
                it.optString("kind") == "drabenor" &&
                    it.optString("conversationId") == conversationId
            }
            val checkBox = JCheckBox(label, checked)
            checkBox.name = "blogProfile-public-$conversationId"
            publicLinks[conversationId] = checkBox
            checkBox.addActionListener {
                // The listener runs after the click has toggled the box. A fourth selection makes
                // the count 4, so that box is unchecked again and the status explains the limit.
                if (publicLinks.values.count { it.isSelected } > 3) {
                    checkBox.isSelected = false
                    status.text = "Можно добавить до трёх чатов и каналов"
                }
            }
            checkBox.alignmentX = LEFT_ALIGNMENT
            body.add(checkBox)
        }
        body.add(vGap(14))
        for ((kind, field) in external) {
            // Only the first saved link of each kind fills the field. Further saved links of that
            // kind are not shown.
            val link = selectedPublicLinks.firstOrNull { it.optString("kind") == kind }
            field.text = link?.optString("url").orEmpty()
            row(blogExternalLinks.getValue(kind), field)
        }

        // Squads get no presentation row because payload() always sends "showcase" for them.
        if (!squad) {
            row("Представление материалов", presentation)
        }
        row("Композиция профиля", composition)
        inherit.alignmentX = LEFT_ALIGNMENT
        body.add(inherit)
        body.add(vGap(10))
        val palette = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 42)
        }
        // Each swatch only writes its hex into the accent field. The value is validated later with
        // the rest of the form.
        for (hex in listOf("#087AF5", "#00A67A", "#7C4DFF", "#D49A16", "#D84262", "#172033", "#F06B32")) {
            val swatch = JButton().apply {
                preferredSize = Dimension(34, 34)
                background = parseHex(hex)
                isOpaque = true
                toolTipText = hex
                accessibleContext.accessibleName = "Цвет $hex"
                addActionListener { accent.text = hex }
            }
            palette.add(swatch)
        }
        body.add(palette)
        row("Акцентный цвет", accent)
        reactions.alignmentX = LEFT_ALIGNMENT
        body.add(reactions)

        add(scrollPane(body))
        val footer = JPanel(BorderLayout(12, 6)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(6, 24, 16, 24)
        }
        footer.add(status, BorderLayout.CENTER)
        footer.add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            // close() runs before onCancel, so any upload or save still in flight is ignored when
            // it reports back.
            add(outlinedButton("Отмена") {
                close()
                onCancel()
            })
            add(save)
        }, BorderLayout.SOUTH)
        add(footer, BorderLayout.SOUTH)
    }

    // Each row adds a muted label, a 5px gap, the component and a 14px gap. Non-scroll components
    // are pinned to height 36, while scroll panes keep their own size (94 for the description).
    private fun row(title: String, component: JComponent) {
        body.add(label(title, 13, PalColors.MUTED, bold = true))
        body.add(vGap(5))
        component.font = palFont(14)
        component.alignmentX = LEFT_ALIGNMENT
        if (component !is JScrollPane) {
            component.preferredSize = Dimension(600, 36)
            component.maximumSize = Dimension(Int.MAX_VALUE, 36)
        }
        body.add(component)
        body.add(vGap(14))
    }

    // This returns false once closed. Otherwise, if a session was captured it must still match. If
    // there was none at construction, it holds only while the controller still has no session.
    private fun current(): Boolean = !closed && account?.matches(controller.session) ?: (controller.session == null)

    // The method validates the fields and builds the request. Failures throw
    // IllegalArgumentException carrying the user-facing message. A leading @ is stripped, so
    // "@my_blog" becomes "my_blog", and an empty handle is accepted.
    private fun payload(): JSONObject {
        val normalizedHandle = handle.text.trim().removePrefix("@")
        require(normalizedHandle.isBlank() || normalizedHandle.matches(Regex("[A-Za-z0-9_]{3,32}"))) {
            "Адрес: от 3 до 32 латинских букв, цифр или знаков _"
        }
        require(titleField.text.trim().length in 2..60) { "Название: от 2 до 60 символов" }
        require(description.text.trim().length <= 240) { "Описание: до 240 символов" }
        // The normalizers return null for invalid input, and that null becomes a validation error.
        val normalizedPhone = normalizeBlogPhone(phone.text)
            ?: throw IllegalArgumentException("Проверьте номер телефона")
        val normalizedWebsite = normalizeBlogWebsite(website.text)
            ?: throw IllegalArgumentException("Проверьте адрес сайта")
        val normalizedAccent = accent.text.trim()
        // The accent must be exactly # plus six hex digits, in either case. For example, "#087af5"
        // passes and "087AF5" fails.
        require(normalizedAccent.matches(Regex("#[A-Fa-f0-9]{6}"))) {
            "Цвет указывается в формате #087AF5"
        }
        // Checked rooms come first as drabenor links, then external links in blogExternalLinks
        // order. Blank external values are left out.
        val outgoingLinks = JSONArray()
        publicLinks
            .filterValues { it.isSelected }
            .keys
            .forEach { conversationId ->
                outgoingLinks.put(
                    JSONObject()
                        .put("kind", "drabenor")
                        .put("conversationId", conversationId),
                )
            }
        for ((kind, field) in external) {
            val value = normalizeBlogExternalLink(kind, field.text)
                ?: throw IllegalArgumentException("Проверьте ссылку ${blogExternalLinks[kind]}")
            if (value.isNotBlank()) {
                outgoingLinks.put(JSONObject().put("kind", kind).put("url", value))
            }
        }
        // Attachment ids are not set here. saveAt adds them just before the final save.
        return JSONObject()
            .put("squadMode", squad)
            .put("squadId", original.optString("id").ifBlank { JSONObject.NULL })
            .put("creationId", creationId)
            .put("ratingPolicy", if (ratingPolicy.selectedIndex == 1) "portable" else "team")
            .put("handle", normalizedHandle)
            .put("title", titleField.text.trim())
            .put("description", description.text.trim())
            .put("kind", (kind.selectedItem as BlogProfileChoice).key)
            .put(
                "categories",
                JSONArray(categories.text.split(',').map { it.trim() }.filter { it.isNotBlank() }),
            )
            .put(
                "presentation",
                if (squad) {
                    "showcase"
                } else {
                    (presentation.selectedItem as BlogProfileChoice).key
                },
            )
            .put("composition", (composition.selectedItem as BlogProfileChoice).key)
            .put("accentHex", normalizedAccent)
            .put("inheritTheme", inherit.isSelected)
            .put("reactionsEnabled", reactions.isSelected)
            .put("phone", normalizedPhone)
            .put("websiteUrl", normalizedWebsite)
            .put("links", outgoingLinks)
    }

    private fun saveDraft() {
        // The method returns early while a save is running or when the form is stale. A validation
        // error only shows its message and leaves the form enabled.
        if (saving || !current()) return
        val request = try {
            payload()
        } catch (e: IllegalArgumentException) {
            status.foreground = PalColors.DANGER
            status.text = e.message.orEmpty()
            return
        }
        saving = true
        // The whole body is disabled recursively along with Save. The Cancel button in the footer
        // stays usable.
        setFormEnabled(body, false)
        save.isEnabled = false
        status.foreground = PalColors.MUTED
        fun fail(message: String) {
            if (!current()) return
            saving = false
            setFormEnabled(body, true)
            // setFormEnabled re-enabled every control, so the rating policy is disabled again when
            // it is not editable.
            ratingPolicy.isEnabled = ratingPolicyEditable
            save.isEnabled = true
            status.foreground = PalColors.DANGER
            status.text = message
        }
        // Step 0 uploads the avatar, step 1 the cover, step 2 saves the profile.
        fun saveAt(index: Int) {
            if (!current()) return
            if (index == 2) {
                // An artwork without an attachment id is sent as JSON null.
                request.put("avatarAttachmentId", avatar.attachmentId ?: JSONObject.NULL)
                request.put("coverAttachmentId", cover.attachmentId ?: JSONObject.NULL)
                status.text = "Сохраняем блог…"
                saveProfile(request) { profile, error ->
                    if (!current()) return@saveProfile
                    if (profile == null) {
                        fail(error ?: "Не удалось сохранить блог")
                    } else {
                        // The panel is closed before onDone, so it ignores anything that arrives
                        // afterwards.
                        close()
                        onDone()
                    }
                }
                return
            }
            val art = if (index == 0) avatar else cover
            val file = art.pendingFile
            // A step is skipped when there is no pending file or the draft already holds an id. A
            // retry after a later failure therefore does not upload the same image again.
            if (file == null || art.attachmentId != null) {
                saveAt(index + 1)
                return
            }
            status.text = if (index == 0) "Загружаем БлогЛик…" else "Загружаем шапку…"
            // The draft's uploadId travels with each upload request.
            upload(file, art.uploadId) { uploaded, error ->
                if (!current()) return@upload
                // A missing result, or one without a non-blank id, counts as a failed upload.
                val id = uploaded?.optString("id")?.takeIf(String::isNotBlank)
                if (id == null) {
                    fail(error ?: "Не удалось загрузить изображение")
                    return@upload
                }
                art.attachmentId = id
                // The id is kept on the draft before moving on, so that the final step and any
                // retry can see it.
                saveAt(index + 1)
            }
        }
        saveAt(0)
    }

    // The method walks the component tree depth-first and sets the same enabled state on every
    // descendant.
    private fun setFormEnabled(component: Component, enabled: Boolean) {
        component.isEnabled = enabled
        if (component is Container) {
            component.components.forEach { setFormEnabled(it, enabled) }
        }
    }

    override fun close() {
        // From here on current() is false, and every pending callback returns early.
        closed = true
        avatar.close()
        cover.close()
    }
}
