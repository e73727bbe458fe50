/*
 * Lets the user manage the account's appearance assets: one message background and a list of
 * custom emojis. A secondary dialog hosts the screen, activates it only after the dialog is shown,
 * and closes it when the window closes. The screen loads each asset list over JSON requests.
 * Uploads, renames and deletes all finish by reloading the affected list. Every reply is dropped
 * unless the page is still current and the generation it captured is unchanged. A single render
 * method rebuilds the labels, button states and emoji cards from the fields after every change.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URLEncoder
import javax.swing.BorderFactory
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.filechooser.FileNameExtensionFilter
import org.json.JSONObject
import drabenor.windows.data.parseCustomEmoji
import drabenor.windows.data.parseMessageBackground
import drabenor.windows.model.PalCustomEmoji
import drabenor.windows.model.PalMessageBackground
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Applies form encoding, so a space becomes "+" and "/" becomes "%2F"; it is used to place asset
 * ids into request paths.
 */
internal fun String.encoded(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

/**
 * Returns null on cancel; with the accept-all filter turned off, only files with the given
 * extensions are listed, judged by name and not by content.
 */
internal fun chooseAppearanceFile(
    parent: Component,
    title: String,
    extensions: Array<String>
): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileFilter = FileNameExtensionFilter("Изображения", *extensions)
        isAcceptAllFileFilterUsed = false
    }
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile
    } else null
}

internal fun showAppearanceAssetsDialog(
    parent: Component,
    controller: DesktopController,
    kind: AppearanceAssetKind
) {
    // The kind picks the title here and decides which sections the screen builds.
    val shell = secondaryDialog(
        parent,
        if (kind == AppearanceAssetKind.EMOJI) "Мои эмодзи Premium" else "Фирменная подложка сообщений",
        620,
        560
    )
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    val content = AppearanceAccountAssets(shell.dialog, controller, kind)
    shell.body.add(content)
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent?) {
            // Closing the screen marks it closed, so later replies and image callbacks do nothing
            // once the window is gone.
            content.close()
        }
    })
    shell.openAfterShown { content.setPageActive(true) }
}

/** Account-owned appearance assets and their read/mutate screen state. */
internal class AppearanceAccountAssets(
    private val owner: Component,
    private val controller: DesktopController,
    private val kind: AppearanceAssetKind = AppearanceAssetKind.ALL,
    private val request: (String, String, JSONObject?, (JSONObject?, String?) -> Unit) -> Unit = { path, method, body, callback -> controller.arkObject(path, method, body, callback) },
) : ScrollableColumn(), AutoCloseable {
    // The session fence is captured once at construction and is null when no one is signed in;
    // current() compares against it.
    private val account = controller.session?.let { DesktopSessionFence.capture(it) }
    private var active = false
    private var closed = false
    private var generation = 0
    private var messageBackground: PalMessageBackground? = null
    private var emojis: List<PalCustomEmoji> = emptyList()
    // The limit stays at 100 until a server reply supplies its own value.
    private var emojiLimit = 100; private var emojiCount = 0
    // Busy flags allow only one request at a time per asset; loaded flags keep the actions
    // disabled until the first successful load.
    private var backgroundBusy = false; private var emojiBusy = false
    private var backgroundLoaded = false; private var emojiLoaded = false
    private val backgroundStatus = label(" ", 11, PalColors.MUTED)
    private val emojiStatus = label(" ", 11, PalColors.MUTED)
    private val backgroundRetry = flatButton("Повторить") { loadBackground() }.apply {
        name = "appearance.background.retry"; isVisible = false
    }
    private val emojiRetry = flatButton("Повторить") { loadEmojis() }.apply {
        name = "appearance.emoji.retry"; isVisible = false
    }
    private val backgroundCard = AppearanceAssetCard(
        title = "Фирменная подложка сообщений",
        description = "Одна личная карточка бренда, магазина или автора · JPG, PNG или GIF",
        preview = appearancePicture { if (current()) controller.messageBackgroundImage(messageBackground) else null },
        onChoose = { upload(emoji = false) },
    )
    private val emojiCards = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false }
    private val emojiStrip = appearanceStrip(emojiCards, 94)
    private val counter = label("0/100", 12, PalColors.MUTED)
    private val addEmoji = outlinedButton("Добавить свой эмодзи") { upload(emoji = true) }
    // Repaints on every controller notification while the page is current, so images the
    // controller provides later appear.
    private val imageSubscription = controller.addListener { if (current()) repaint() }

    init {
        name = "appearance.assets"
        // EMOJI omits the background section, BACKGROUND omits the emoji section, and ALL builds
        // both.
        if (kind != AppearanceAssetKind.EMOJI) {
            add(backgroundCard)
            add(vGap(7))
            add(appearanceHint("Одна фирменная подложка до 20 МБ. Новая картинка заменяет текущую; уже отправленные сообщения сохраняют прежнее оформление."))
            add(backgroundStatus); add(backgroundRetry); add(vGap(15))
        }
        if (kind != AppearanceAssetKind.BACKGROUND) {
            val panel = ScrollableColumn().apply { border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(PalColors.LINE, 1, true),
                BorderFactory.createEmptyBorder(13, 13, 13, 13),
            ) }
            panel.add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(label("Мои эмодзи Premium", 15, bold = true))
                add(counter, BorderLayout.EAST)
            })
            panel.add(vGap(5))
            panel.add(label("Свои изображения для реакций", 11, PalColors.MUTED))
            panel.add(vGap(10)); panel.add(addEmoji); panel.add(vGap(9)); panel.add(emojiStrip); panel.add(emojiStatus); panel.add(emojiRetry); add(panel)
        }
        // The first render happens while the page is inactive, so every action starts disabled.
        render()
    }

    /** True only while this page is active, not closed and still on the account it was created for. */
    private fun current(): Boolean = active && !closed && (if (account != null) account.matches(controller.session) else controller.session == null)
    // A missing session or any tier outside the two listed counts as not premium.
    private fun premium(): Boolean = controller.session?.user?.accountTier in setOf("premium", "business")

    /** Starts account loads when the page becomes active; bumping generation drops replies to earlier requests. */
    fun setPageActive(value: Boolean) {
        if (closed || active == value) return
        active = value
        generation++
        backgroundBusy = false
        // Replies that would have cleared these flags are now ignored, so the flags are reset
        // here; otherwise reactivation could not start new loads.
        emojiBusy = false
        if (value) {
            if (kind != AppearanceAssetKind.EMOJI) loadBackground()
            if (kind != AppearanceAssetKind.BACKGROUND) loadEmojis()
        }
        render()
    }

    private fun loadBackground() {
        // Does nothing while a background request is already running, which also prevents
        // duplicate retries.
        if (!current() || backgroundBusy) return
        val snapshot = generation; backgroundBusy = true; backgroundRetry.isVisible = false
        backgroundStatus.text = "Загружаю подложку…"; render()
        request("/api/v1/me/message-backgrounds", "GET", null) { value, failure ->
            if (!current() || snapshot != generation) return@request
            backgroundBusy = false; backgroundLoaded = value != null; backgroundRetry.isVisible = value == null
            // Only the first item is used; an empty or missing items array sets the background to
            // null, while a failed request keeps the previous one.
            if (value != null) messageBackground = value.optJSONArray("items")?.optJSONObject(0)?.let(::parseMessageBackground)
            backgroundStatus.text = if (value == null) failure ?: "Не удалось загрузить подложку" else " "
            render()
        }
    }

    private fun loadEmojis() {
        if (!current() || emojiBusy) return
        val snapshot = generation; emojiBusy = true; emojiRetry.isVisible = false
        emojiStatus.text = "Загружаю эмодзи…"; render()
        request("/api/v1/me/custom-emojis", "GET", null) { value, failure ->
            if (!current() || snapshot != generation) return@request
            emojiBusy = false; emojiLoaded = value != null; emojiRetry.isVisible = value == null
            value?.let { result ->
                val array = result.optJSONArray("items")
                // Items that fail to parse are skipped, and for duplicate ids the first occurrence
                // is kept.
                emojis = buildList {
                    for (index in 0 until (array?.length() ?: 0)) {
                        array?.optJSONObject(index)?.let(::parseCustomEmoji)?.let(::add)
                    }
                }.distinctBy { it.id }
                // A negative limit becomes 0, and the count never drops below the listed items;
                // for example, count 3 with 5 items gives 5, and a missing count gives the list
                // size.
                emojiLimit = result.optInt("limit", 100).coerceAtLeast(0)
                emojiCount = result.optInt("count", emojis.size).coerceAtLeast(emojis.size)
            }
            // A failed request shows the failure text; an empty list shows a hint that depends on
            // whether the account is premium.
            emojiStatus.text = value?.let {
                if (emojis.isEmpty()) if (premium()) "Добавьте первое изображение." else "Свои эмодзи доступны с тарифом Premium или Business."
                else " "
            } ?: failure ?: "Не удалось загрузить эмодзи"
            render()
        }
    }

    // Rename and clear callbacks exist only while a background is loaded; the emoji cards are
    // removed and rebuilt from scratch on each call.
    private fun render() {
        backgroundCard.render(messageBackground?.name, onRename = messageBackground?.let { item -> { rename(item) } }, onClear = messageBackground?.let { item -> { deleteBackground(item) } })
        backgroundCard.setActionsEnabled(current() && backgroundLoaded && !backgroundBusy)
        counter.text = "$emojiCount/$emojiLimit"
        addEmoji.text = if (premium()) "Добавить свой эмодзи" else "Доступно в Premium"
        // Example: with 100 of 100 emojis, the button stays disabled even for a premium account.
        addEmoji.isEnabled = current() && emojiLoaded && !emojiBusy && premium() && emojiCount < emojiLimit
        emojiCards.removeAll()
        emojiStrip.isVisible = emojis.isNotEmpty()
        emojis.forEach { emoji ->
            val card = JPanel(BorderLayout(0, 2)).apply { isOpaque = false; preferredSize = Dimension(72, 72) }
            // Each picture asks for its image only while the page is current, so a closed or
            // inactive page draws nothing.
            card.add(appearancePicture { if (current()) controller.customEmojiImage(emoji) else null }, BorderLayout.CENTER)
            val delete = flatButton("Удалить") { deleteEmoji(emoji) }.apply {
                font = palFont(10); toolTipText = emoji.name; isEnabled = current() && !emojiBusy; name = "appearance.emoji.delete"
            }
            card.add(delete, BorderLayout.SOUTH)
            emojiCards.add(card)
        }
        revalidate(); repaint()
    }

    private fun upload(emoji: Boolean) {
        // These are the same conditions render uses to enable the controls, checked again at the
        // moment the action runs.
        val allowed = if (emoji) !emojiBusy && emojiLoaded && premium() && emojiCount < emojiLimit
        else !backgroundBusy && backgroundLoaded
        if (!current() || !allowed) return
        val file = chooseAppearanceFile(owner, if (emoji) "Свой эмодзи" else "Фирменная подложка сообщения",
            if (emoji) arrayOf("jpg", "jpeg", "png", "gif", "webp") else arrayOf("jpg", "jpeg", "png", "gif")) ?: return
        // Checked again because the page may have been closed or the account switched while the
        // file chooser was open.
        if (!current()) return
        val target = if (emoji) emojiStatus else backgroundStatus
        // Accepts 1 to 20,971,520 bytes (20 × 1024 × 1024), which rejects empty files, and the
        // file must also decode as an image.
        if (file.length() !in 1..20_971_520L || readAppearanceImage(file) == null) {
            target.text = "Выберите изображение до 20 МБ"; return
        }
        val snapshot = generation
        if (emoji) emojiBusy = true else backgroundBusy = true
        target.text = "Загружаю…"; render()
        controller.arkUpload(if (emoji) "/api/v1/me/custom-emojis" else "/api/v1/me/message-backgrounds", file) { value, failure ->
            if (!current() || snapshot != generation) return@arkUpload
            // The busy flag is cleared before the reload, because the load methods return
            // immediately while it is set.
            if (emoji) emojiBusy = false else backgroundBusy = false
            // A successful upload is not parsed; the affected list is reloaded from the server
            // instead.
            if (value == null) { target.text = failure ?: "Не удалось загрузить изображение"; render() } else if (emoji) loadEmojis() else loadBackground()
        }
    }

    private fun rename(item: PalMessageBackground) {
        if (!current() || backgroundBusy) return
        // Cancelling the prompt gives null and ends the rename.
        val name = promptText(owner, "Название подложки", "Название", item.name)?.trim() ?: return
        // The name must be 1 to 80 characters after trimming.
        if (name.isEmpty() || name.length > 80 || !current()) { backgroundStatus.text = "Введите название до 80 символов"; return }
        mutate(emoji = false, "/api/v1/me/message-backgrounds/${item.id.encoded()}", "PUT", JSONObject().put("name", name))
    }
    private fun deleteBackground(item: PalMessageBackground) {
        // The confirmation is asked only when the page is current and the background is not busy.
        if (!current() || backgroundBusy || !confirmAction(owner, "Удалить подложку?", "Она исчезнет из быстрого выбора. Уже отправленные сообщения сохранят оформление.")) return
        mutate(emoji = false, "/api/v1/me/message-backgrounds/${item.id.encoded()}", "DELETE", JSONObject())
    }
    private fun deleteEmoji(emoji: PalCustomEmoji) {
        if (!current() || emojiBusy || !confirmAction(owner, "Удалить эмодзи?", "Он исчезнет на всех устройствах вашего аккаунта.")) return
        mutate(emoji = true, "/api/v1/me/custom-emojis/${emoji.id.encoded()}", "DELETE", JSONObject())
    }
    // Shared by rename and both deletes: the asset's busy flag is set, failures are shown on that
    // asset's status label, and success reloads that asset's list.
    private fun mutate(emoji: Boolean, path: String, method: String, body: JSONObject) {
        if (!current()) return
        val snapshot = generation
        if (emoji) emojiBusy = true else backgroundBusy = true
        render()
        request(path, method, body) { value, failure ->
            if (!current() || snapshot != generation) return@request
            if (emoji) emojiBusy = false else backgroundBusy = false
            if (value == null) { (if (emoji) emojiStatus else backgroundStatus).text = failure ?: "Не удалось сохранить изменение"; render() }
            else if (emoji) loadEmojis() else loadBackground()
        }
    }

    // Closing is permanent; setPageActive ignores every later call, the generation bump drops
    // pending replies, and the controller listener is removed.
    override fun close() { closed = true; active = false; generation++; imageSubscription.close() }
}
