package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File
import org.json.JSONObject

/**
 * Проверяет шапку магазина: формат (jpg, jpeg, png, webp), размер файла
 * до 10 МБ и точные размеры изображения 1600 × 600 px.
 */
fun validateAppearanceStoreCover(file: File): BufferedImage {
    val cls = setOf("jpg", "jpeg", "png", "webp")

    // 1. Сначала проверяем расширение.
    if (file.extension.lowercase() !in cls) {
        throw IllegalArgumentException("Шапка магазина должна быть в формате JPG, PNG или WebP.")
    }
    // 2. Проверяем размер файла.
    if (!file.isFile || file.length() !in 1L..(10L * 1024 * 1024)) {
        throw IllegalArgumentException("Размер шапки магазина не должен превышать 10 МБ.")
    }
    // 3. Декодируем изображение и проверяем размеры.
    val img = readAppearanceImage(file) ?: throw IllegalStateException("Не удалось прочитать изображение. Выберите другой файл.")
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
        // Keys absent from the store are written as empty strings.
        listOf("name", "description", "phone", "websiteUrl").forEach { put(it, store.optString(it)) }
        // Missing or blank ids are sent as JSON null rather than "".
        listOf("linkedChatId", "linkedChannelId").forEach { key ->
            put(key, store.optString(key).takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        }
        // Copied only when present, keeping its stored value type.
        if (store.has("brandColor")) put("brandColor", store.get("brandColor"))
        // Always cleared, whatever logo the store had.
        put("logoAttachmentId", JSONObject.NULL)
        put("coverAttachmentId", coverId ?: JSONObject.NULL)
        put("backgroundColor", color)
    }
