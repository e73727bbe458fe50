/*
 * A Swing panel that loads the signed-in account's store profile, lets the user pick a 1600 × 600
 * cover image and a background colour, and saves both back. Activating the page runs load(), which
 * fetches the store and then calls discard() to reset pending edits to the loaded values. save()
 * may upload the cover first, then saveUpdate() sends a PUT built by storeAppearancePayload. The
 * generation counter and the captured account fence are shared by all asynchronous callbacks, so
 * late responses are dropped after deactivation, close or an account switch. The busy flag keeps a
 * load and a save from overlapping.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLEncoder
import javax.swing.JButton
import javax.swing.JLabel
import org.json.JSONObject
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

class AppearanceStorePanel(
    private val owner: Component,
    private val controller: DesktopController,
    private val request: (String, String, JSONObject?, (JSONObject?, String?) -> Unit) -> Unit = { path, method, body, completion ->
        controller.arkObject(path, method, body, completion)
    },
) : ScrollableColumn(), AutoCloseable {
    // Captured once at construction, so a later sign-in as another account makes current() false
    // for good; with no session it stays null and the panel never loads.
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private var active = false
    private var closed = false
    // Each callback captures this value and compares it on return, so responses started before a
    // deactivation or close are ignored.
    private var generation = 0
    private var store: JSONObject? = null
    private var cover: File? = null
    private var coverBitmap: BufferedImage? = null
    private var busy = false
    private var color = Color(0xF1F4F8)
    private val status = label(" ", 11, PalColors.MUTED)
    private val card = AppearanceAssetCard(
        title = "Шапка профиля магазина",
        description = "Точный размер 1600 × 600 px · JPG, PNG или WebP · до 10 МБ",
        preview = appearancePicture {
            // A locally chosen bitmap wins; the remote cover is fetched only while the panel is
            // current.
            coverBitmap ?: if (current()) store?.optString("coverImageUrl")?.takeIf(String::isNotBlank)?.let { controller.remoteImage("appearance-store-cover", it, 512) } else null
        },
        onChoose = ::chooseCover,
    )
    private val spectrum = AppearanceColorSpectrum("Цвет фона магазина", color) { color = it }
    private val retry = flatButton("Повторить") { load() }
    private val subscription = controller.addListener { if (current()) repaint() }

    init {
        name = "appearance.store"
        add(label("Оформление магазина", 17, bold = true))
        add(vGap(7))
        add(appearanceHint("Единое оформление магазина в ПалКонт и рабочего профиля в ККЦ."))
        add(vGap(10))
        add(card)
        add(vGap(12))
        add(spectrum)
        add(vGap(7))
        add(appearanceHint("После сохранения оформление изменится в магазине и в ККЦ."))
        add(status)
        retry.isVisible = false
        add(retry)
        // Runs while inactive, so current() is false and every control starts disabled.
        render()
    }

    private fun current(): Boolean = !closed && active && account?.matches(controller.session) == true

    fun setPageActive(value: Boolean) {
        if (closed || active == value) return
        active = value
        // busy is cleared here because stale callbacks return early without resetting it, and the
        // next load() would otherwise be blocked.
        generation += 1
        busy = false
        if (value) load() else discard()
    }

    private fun load() {
        if (!current() || busy) return
        val expected = generation
        busy = true
        status.text = "Загружаю профиль магазина…"
        retry.isVisible = false
        render()
        request("/api/v1/me/store", "GET", null) { response, error ->
            if (!current() || expected != generation) return@request
            busy = false
            if (response == null) {
                store = null
                status.text = error ?: "Не удалось загрузить магазин"
                retry.isVisible = true
            } else {
                // Accepts both a wrapped {"store": …} reply and a bare store object.
                store = response.optJSONObject("store") ?: response
                discard()
                status.text = " "
            }
            render()
        }
    }

    private fun render() {
        // Shows the pending file's name, else a fixed caption when the server has a cover URL,
        // else null.
        card.render(cover?.name ?: store?.optString("coverImageUrl")?.takeIf(String::isNotBlank)?.let { "Текущая шапка магазина" })
        card.setActionsEnabled(current() && store != null && !busy)
        spectrum.slider.isEnabled = current() && store != null && !busy
        revalidate(); repaint()
    }

    fun chooseCover() {
        if (!current() || busy || store == null) return
        val selected = chooseAppearanceFile(owner, "Шапка профиля магазина", arrayOf("jpg", "jpeg", "png", "webp")) ?: return
        runCatching { validateAppearanceStoreCover(selected) }.onSuccess {
            // The session may have changed while the file dialog was open, so currency is checked
            // again before the choice is kept.
            if (current()) {
                cover = selected
                coverBitmap = it
                status.text = "Шапка выбрана. Нажмите «Сохранить»"
                render()
            }
        }.onFailure { status.text = it.message ?: "Изображение недоступно" }
    }

    fun discard() {
        cover = null
        coverBitmap = null
        // A missing key gives the default, and a value that Color.decode rejects, such as "blue",
        // falls back to the same colour.
        color = runCatching { Color.decode(store?.optString("backgroundColor", "#F1F4F8") ?: "#F1F4F8") }.getOrDefault(Color(0xF1F4F8))
        spectrum.setColor(color)
        render()
    }

    fun save(done: (String?) -> Unit) {
        val original = store ?: return done("Дождитесь загрузки профиля магазина")
        if (!current() || busy) return done("Дождитесь загрузки профиля магазина")
        val hex = appearanceColorHex(color)
        // Case-insensitive, so "#f1f4f8" against the default "#F1F4F8" counts as unchanged and
        // finishes with done(null) without any request.
        if (cover == null && hex.equals(original.optString("backgroundColor", "#F1F4F8"), true)) return done(null)
        // The file is checked again because it may have changed on disk after it was chosen; the
        // return inside onFailure exits save() itself.
        cover?.let { selected -> runCatching { validateAppearanceStoreCover(selected) }.onFailure { failure -> return done(failure.message ?: "Обложка недоступна") } }
        val expected = generation
        busy = true
        status.text = "Сохраняю оформление магазина…"
        render()
        val top = cover
        if (top == null) saveUpdate(expected, original, hex, done, null)
        else controller.arkUpload("/api/v1/attachments", top) { uploaded, error ->
            val id = uploaded?.optString("id")?.takeIf(String::isNotBlank)
            if (!current() || expected != generation) {
                // The upload finished after the panel went stale, so the new attachment would
                // never be linked and is deleted.
                saveCleanUpload(id)
                return@arkUpload
            }
            if (id == null) {
                busy = false
                render()
                done(error ?: "Не удалось загрузить шапку магазина")
            } else saveUpdate(expected, original, hex, done, id)
        }
    }

    // Removes an uploaded attachment that will not be used by the store.
    private fun saveCleanUpload(id: String?) {
        val own = id ?: return
        val fence = account ?: return
        // The delete is sent only while the same account is still signed in.
        if (fence.matches(controller.session)) controller.arkObject("/api/v1/attachments/${URLEncoder.encode(own, Charsets.UTF_8.name())}", "DELETE", JSONObject()) { _, _ -> }
    }

    private fun saveUpdate(expected: Int, original: JSONObject, hex: String, done: (String?) -> Unit, coverId: String?) {
        if (!current() || expected != generation) {
            saveCleanUpload(coverId)
            return
        }
        request("/api/v1/me/store", "PUT", storeAppearancePayload(original, hex, coverId)) { response, error ->
            if (response == null) saveCleanUpload(coverId)
            if (!current() || expected != generation) return@request
            busy = false
            if (response == null) status.text = error ?: "Не удалось сохранить оформление магазина"
            else {
                store = response.optJSONObject("store") ?: response
                discard()
                // Forces the controller to reload its own copy of the store so that other views
                // see the new appearance.
                controller.loadOwnedStore(force = true)
                status.text = " "
            }
            render()
            // status.text holds the error message at this point, so the caller gets the same text
            // that the panel shows.
            done(if (response == null) status.text else null)
        }
    }

    override fun close() {
        closed = true
        active = false
        // Pending requests are not cancelled; bumping the counter only makes their callbacks
        // return early.
        generation += 1
        subscription.close()
    }
}

/**
 * Проверяет шапку магазина: формат (jpg, jpeg, png, webp), размер файла
 * до 10 МБ и точные размеры изображения 1600 × 600 px.
 */
fun validateAppearanceStoreCover(file: File): BufferedImage {
    val allowedExtensions = setOf("jpg", "jpeg", "png", "webp")

    // 1. Сначала проверяем расширение.
    if (file.extension.lowercase() !in allowedExtensions) {
        throw IllegalArgumentException("Шапка магазина должна быть в формате JPG, PNG или WebP.")
    }
    // 2. Проверяем размер файла.
    if (!file.isFile || file.length() !in 1L..(10L * 1024 * 1024)) {
        throw IllegalArgumentException("Размер шапки магазина не должен превышать 10 МБ.")
    }
    // 3. Декодируем изображение и проверяем размеры.
    val img = readAppearanceImage(file) ?: throw IllegalStateException("Не удалось прочитать изображение. Выберите другой файл.")
    // The dimensions must match exactly, so a 1600 × 601 image fails.
    if (img.width != 1600 || img.height != 600) {
        throw IllegalArgumentException("Точный размер шапки магазина — 1600 × 600 px.")
    }
    return img
}

/**
 * Собирает данные магазина для сохранения оформления. Пустые привязки чата и
 * канала передаются как null, логотип сбрасывается.
 */
fun storeAppearancePayload(store: JSONObject, color: String, coverId: String?): JSONObject =
    JSONObject().apply {
        // Missing keys are sent as empty strings, since optString returns "" for them.
        listOf("name", "description", "phone", "websiteUrl").forEach { put(it, store.optString(it)) }
        listOf("linkedChatId", "linkedChannelId").forEach { key ->
            put(key, store.optString(key).takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        }
        // Copied unchanged and only when present, so an absent brand colour is left out of the
        // payload.
        if (store.has("brandColor")) put("brandColor", store.get("brandColor"))
        put("logoAttachmentId", JSONObject.NULL)
        // A newly uploaded id wins, else the id of the existing nested cover object is kept, else
        // null clears the cover.
        put("coverAttachmentId", coverId ?: store.optJSONObject("cover")?.optString("id")?.takeIf(String::isNotBlank) ?: JSONObject.NULL)
        put("backgroundColor", color)
    }
