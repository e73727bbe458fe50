package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.filechooser.FileNameExtensionFilter
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.state.DesktopController

fun chooseStoreImage(
    parent: Component,
    title: String = "Выберите изображение магазина"
): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = title; isMultiSelectionEnabled = false
        fileFilter = FileNameExtensionFilter(
            "Изображения",
            "jpg", "jpeg", "png", "webp", "gif", "bmp"
        )
    }
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile
    } else {
        null
    }
}

fun prepareStoreProfileImage(
    sourceFile: File,
    targetWidth: Int,
    targetHeight: Int,
    prefix: String
): File {
    require(sourceFile.isFile) { "Изображение не найдено" }
    require(targetWidth > 0 && targetHeight > 0) { "Некорректный размер изображения" }
    val source = ImageIO.read(sourceFile)
        ?: error("Выбранный файл не является корректным изображением")
    // The width is widened to Long so the pixel product cannot overflow Int. For example,
    // 20000×20000 gives 400,000,000 and is rejected.
    require(source.width.toLong() * source.height <= 100_000_000L) {
        "Изображение слишком большое"
    }
    // Centre-crop the source to the target aspect ratio.
    val targetRatio = targetWidth.toDouble() / targetHeight.toDouble()
    val sourceRatio = source.width.toDouble() / source.height.toDouble()
    val sourceX: Int
    val sourceY: Int
    val sourceWidth: Int
    val sourceHeight: Int
    // For example, a 4000×3000 source (ratio 1.33) and a 600×300 target (ratio 2.0) take the else
    // branch. That keeps width 4000, gives height 4000/2.0 = 2000, and sets sourceY =
    // (3000-2000)/2 = 500.
    if (sourceRatio > targetRatio) {
        sourceHeight = source.height
        // The clamp keeps at least one pixel after truncation and never reaches past the source
        // edge.
        sourceWidth = (source.height * targetRatio).toInt().coerceIn(1, source.width)
        sourceX = (source.width - sourceWidth) / 2
        sourceY = 0
    } else {
        sourceWidth = source.width
        sourceHeight = (source.width / targetRatio).toInt().coerceIn(1, source.height)
        sourceX = 0
        sourceY = (source.height - sourceHeight) / 2
    }
    val rendered = BufferedImage(
        targetWidth,
        targetHeight,
        BufferedImage.TYPE_INT_ARGB
    )
    rendered.createGraphics().also { graphics ->
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC
            )
            graphics.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY
            )
            graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            // This drawImage overload maps the cropped source rectangle onto the whole target, so
            // the crop is scaled to exactly targetWidth×targetHeight.
            graphics.drawImage(
                source,
                0,
                0,
                targetWidth,
                targetHeight,
                sourceX,
                sourceY,
                sourceX + sourceWidth,
                sourceY + sourceHeight,
                null
            )
        } finally {
            // This runs in finally so the graphics context and source image are released even if
            // drawing throws.
            graphics.dispose()
            source.flush()
        }
    }
    val webpTarget = Files.createTempFile("drabenor-$prefix-", ".webp").toFile()
    // ImageIO.write returns false when no writer is registered for the format. runCatching also
    // turns a thrown exception into false, so the PNG fallback handles both cases.
    val hasWebpWriter = runCatching { ImageIO.write(rendered, "webp", webpTarget) }
        .getOrDefault(false)
    // A writer that reports success but leaves an empty file is still treated as a failure.
    if (hasWebpWriter && webpTarget.length() > 0L) {
        rendered.flush()
        // The temp file must outlive this call for the caller to use it. It is removed only when
        // the JVM exits.
        webpTarget.deleteOnExit()
        return webpTarget
    }
    // The unused WebP temp file is dropped before the PNG attempt.
    webpTarget.delete()

    val pngTarget = Files.createTempFile("drabenor-$prefix-", ".png").toFile()
    if (!ImageIO.write(rendered, "png", pngTarget)) {
        rendered.flush()
        pngTarget.delete()
        error("Не удалось подготовить изображение магазина")
    }
    rendered.flush()
    pngTarget.deleteOnExit()
    return pngTarget
}

/* ============================ БИЗНЕС-ТАРИФ ============================ */
fun showBusinessTariffDialog(parent: Component, controller: DesktopController) {
    showTariffsDialog(parent, controller, true)
}

/* ============================ ОПЛАТА ЗАКАЗА МАГАЗИНА ============================ */
private fun showStoreOrderPayment(parent: Component, controller: DesktopController,
                       order: JSONObject, onDone: () -> Unit) {
    val d = secondaryDialog(parent, "Оплата заказа №${order.optInt("id")}", 590, 500)
    val status = label("ПалКонт не получает и не хранит реквизиты карты.", 11, PalColors.MUTED)
    val buttons = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
        // The button appears only when the server sets this flag. The label changes when the order
        // already uses this provider.
        if (order.optBoolean("canPayWithYooKassa")) {
            val label = if (order.optString("paymentProvider") == "yookassa") "Продолжить в ЮKassa" else "Оплатить через ЮKassa"
            add(primaryButton(label) {
                payStoreOrderWithYooKassa(d.dialog, controller, order.optInt("id")) {
                    d.dispose(); onDone()
                }
            }.apply { maximumSize = Dimension(Int.MAX_VALUE, 43) })
        }
    }
    d.body.apply {
        add(label(
            order.optString("number", "Заказ №${order.optInt("id")}"),
            20,
            PalColors.INK,
            true
        )); add(vGap(7))
        add(label("К оплате: ${formatMoney(order.optDouble("total"),
            order.optString("currency", "RUB"))}", 15, PalColors.DEEP_BLUE, true))
        add(vGap(12))
        add(wrapText("ЮKassa открывается отдельно по HTTPS; реквизиты не проходят через клиент ПалКонт.", 12,
            PalColors.MUTED, 4)); add(vGap(12))
        add(status); add(Box.createVerticalGlue()); add(buttons)
    }
    d.open()
}

private fun payStoreOrderWithWallet(parent: Component, controller: DesktopController,
                                 orderId: Int, onDone: () -> Unit) {
    UiDialogs.showMessageDialog(
        parent,
        "Кошелёк пока недоступен: пополнение, переводы и оплата не выполняются.",
        "Кошелёк ПалКонт",
        JOptionPane.INFORMATION_MESSAGE
    )
}

private fun payStoreOrderWithYooKassa(parent: Component, controller: DesktopController,
                                   orderId: Int, onDone: () -> Unit) {
    controller.arkObject(
        "/api/v1/stores/orders/$orderId/pay-yookassa",
        "POST",
        JSONObject().put("idempotencyKey", "yookassa:order:$orderId")
    ) { payment, error ->
        if (error != null || payment == null) {
            UiDialogs.showMessageDialog(parent, error ?: "Не удалось открыть оплату", "ЮKassa", JOptionPane.ERROR_MESSAGE)
        } else {
            val url = secureYooKassaUri(payment.optString("confirmationUrl"))?.toString()
            if (url == null) {
                UiDialogs.showMessageDialog(parent, "Некорректный адрес оплаты YooKassa", "ЮKassa", JOptionPane.ERROR_MESSAGE)
            } else {
                UiDialogs.showMessageDialog(parent, "Статус изменится после уведомления ЮKassa", "ЮKassa", 1)
                onDone()
            }
        }
    }
}

/**
 * A malformed address becomes null instead of throwing. A URI with no host becomes an empty host
 * and fails the check.
 */
private fun secureYooKassaUri(value: String): URI? = runCatching { URI(value.trim()) }.getOrNull()?.takeIf {
    val host = it.host?.lowercase().orEmpty()
    // Only https is accepted, with the exact domain or a dot-separated subdomain. So a host like
    // "notyookassa.ru" does not pass.
    it.scheme.equals("https", true) && (host == "yookassa.ru" || host.endsWith(".yookassa.ru") || host == "yoomoney.ru" || host.endsWith(".yoomoney.ru"))
}

private fun showProductTextOverlayEditor(
    parent: Component,
    controller: DesktopController,
    store: JSONObject,
    product: JSONObject,
    onDone: () -> Unit
) {
    val sourceAssets = product.optJSONArray("assets") ?: JSONArray()
    // Entries that are not objects are dropped. Only image and video assets can carry overlays.
    val assets = (0 until sourceAssets.length()).mapNotNull(sourceAssets::optJSONObject)
        .filter { it.optString("kind") in setOf("image", "video") }
    if (assets.isEmpty()) {
        UiDialogs.showMessageDialog(
            parent,
            "У товара нет изображения или видео для надписи",
            "Надписи",
            JOptionPane.INFORMATION_MESSAGE
        )
        return
    }
    showCardTextOverlayEditor(
        parent,
        "Надписи на карточке товара",
        assets,
        product.optJSONArray("textOverlays") ?: JSONArray(),
        "Сохранить на карточке",
        onDone
    ) { selected, values, done ->
        controller.arkObject(
            "/api/v1/stores/${store.optInt("id")}/products/${product.optInt("id")}",
            "PUT",
            JSONObject()
                .put("assetId", selected.optInt("id"))
                .put("textOverlayEditable", true)
                .put("textOverlays", values)
        ) { saved, error ->
            if (saved == null) {
                // If the server returns neither a result nor an error, the fallback message is
                // used.
                done(error ?: "Не удалось сохранить карточку", false)
            } else {
                done(null, true)
            }
        }
    }
}
