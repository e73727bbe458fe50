package drabenor.windows.swing

import java.awt.Component
import java.awt.Desktop
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController

private fun setOwnedStoreSellerDraft(sellerDraft: Ref.ObjectRef<JSONObject?>, it: JSONObject) {
    sellerDraft.element = it
}

private fun payStoreOrderFromShell(shell: SecondaryDialog, controller: DesktopController, order: JSONObject, onDone: () -> Unit) {
    payStoreOrderWithWallet(shell.dialog, controller, order.optInt("id")) {
        shell.dispose()
        onDone()
    }
}

private fun walletPaymentResult(parent: Component, orderId: Int, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Оплата из кошелька не выполнена", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
    } else {
        // The response may wrap the order under "order" or be the order itself.
        val order = value.optJSONObject("order") ?: value
        UiDialogs.showMessageDialog(parent, "Сумма зарезервирована.\nСтатус: ${order.optString("paymentStatus", order.optString("status"))}", "Заказ №$orderId", JOptionPane.INFORMATION_MESSAGE)
        onDone()
    }
}

private fun yooKassaPaymentResult(parent: Component, orderId: Int, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        UiDialogs.showMessageDialog(parent, error ?: "ЮKassa недоступна", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
        return
    }
    // With no order object, the status check fails and the payment page is opened.
    val order = value.optJSONObject("order") ?: JSONObject()
    if (order.optString("paymentStatus") == "confirmed") {
        UiDialogs.showMessageDialog(parent, "Оплата уже подтверждена", "Заказ №$orderId", JOptionPane.INFORMATION_MESSAGE)
        onDone()
        return
    }
    // A null URI means the confirmation URL was rejected, and no browser is opened.
    val url = secureYooKassaUri(value.optString("confirmationUrl"))
    if (url == null) {
        UiDialogs.showMessageDialog(parent, "Сервер не вернул безопасную страницу оплаты", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
        return
    }
    // onDone runs only after the browser opened. The test-mode notice is shown after the page
    // opens.
    if (runCatching { Desktop.getDesktop().browse(url) }.isFailure) {
        UiDialogs.showMessageDialog(parent, "Не удалось открыть браузер", "Заказ №$orderId", JOptionPane.ERROR_MESSAGE)
        return
    }
    if (value.optBoolean("testMode")) {
        UiDialogs.showMessageDialog(parent, "Открыт тестовый режим ЮKassa: деньги не списываются", "ЮKassa", JOptionPane.INFORMATION_MESSAGE)
    }
    onDone()
}

private fun saveProductTextOverlays(controller: DesktopController, store: JSONObject, product: JSONObject, selected: JSONObject, values: JSONArray, done: (Boolean, String?) -> Unit) {
    controller.arkObject("/api/v1/stores/${store.optInt("id")}/products/${product.optInt("id")}/text-overlays", "PATCH", JSONObject().put("assetId", selected.optInt("id")).put("textOverlays", values)) { value, error ->
        done(value != null, error)
    }
}

private fun insertOverlayText(textField: JTextField, it: String) {
    // The text replaces any selected text at the caret. Focus goes back so typing can continue.
    textField.replaceSelection(it)
    textField.requestFocusInWindow()
}

/**
 * With no selection the combo box reports -1, which maps to the first overlay.
 */
private fun cardOverlayCurrentIndex(overlay: JComboBox<String>): Int = overlay.selectedIndex.coerceAtLeast(0)

private fun rebuildCardOverlayPicker(preview: Component, overlay: JComboBox<String>, values: Ref.ObjectRef<List<JSONObject>>, selected: Int = 0) {
    preview.repaint()
    overlay.removeAllItems()
    values.element.forEachIndexed { index, item ->
        val text = item.optString("text").take(38)
        overlay.addItem(text.ifBlank { "Надпись ${index + 1}" })
    }
    overlay.isEnabled = values.element.isNotEmpty()
    // The kept index is clamped, so deleting the last overlay selects the new last one.
    if (values.element.isNotEmpty()) overlay.selectedIndex = selected.coerceIn(0, values.element.lastIndex)
}

private fun loadCardOverlayFields(values: Ref.ObjectRef<List<JSONObject>>, textField: JTextField, x: JTextField, y: JTextField, color: JTextField, font: JComboBox<String>, scale: JTextField, overlay: JComboBox<String>) {
    val value = values.element.getOrNull(cardOverlayCurrentIndex(overlay)) ?: return
    textField.text = value.optString("text")
    // These defaults match the ones used when an asset has no overlays.
    x.text = value.optDouble("x", 0.08).toString()
    y.text = value.optDouble("y", 0.72).toString()
    color.text = value.optString("color", "#FFFFFF")
    font.selectedItem = value.optString("fontFamily", "sans")
    scale.text = value.optDouble("scale", 1.0).toString()
}

private fun storeCardOverlayFields(values: Ref.ObjectRef<List<JSONObject>>, textField: JTextField, x: JTextField, y: JTextField, scale: JTextField, color: JTextField, status: JLabel, font: JComboBox<String>, overlay: JComboBox<String>, preview: Component): Boolean {
    // With no overlay to edit there is nothing to validate, so the save may go ahead.
    val value = values.element.getOrNull(cardOverlayCurrentIndex(overlay)) ?: return true
    val normalizedText = textField.text.trim()
    val xValue = x.text.toDoubleOrNull()
    val yValue = y.text.toDoubleOrNull()
    val scaleValue = scale.text.toDoubleOrNull()
    val colorValue = color.text.trim().uppercase()
    // Text must be non-blank and at most 280 code points, so surrogate pairs count once. X and y
    // are fractions from 0 to 1 and scale runs from 0.65 to 2.4. Colour is upper-cased before the
    // check, so "#ffaa00" passes as "#FFAA00".
    if (normalizedText.isBlank() || normalizedText.codePointCount(0, normalizedText.length) > 280 || xValue == null || xValue !in 0.0..1.0 || yValue == null || yValue !in 0.0..1.0 || scaleValue == null || scaleValue !in 0.65..2.4 || !Regex("#[0-9A-F]{6}").matches(colorValue)) {
        status.text = "Проверьте текст, координаты 0–1, цвет #RRGGBB и масштаб 0,65–2,4"
        return false
    }
    value.put("text", normalizedText).put("x", xValue).put("y", yValue).put("color", colorValue).put("fontFamily", font.selectedItem.toString()).put("scale", scaleValue)
    // The index is read before the rebuild, because removeAllItems clears the selection. It is
    // then passed back so the same overlay stays selected.
    val selected = cardOverlayCurrentIndex(overlay)
    rebuildCardOverlayPicker(preview, overlay, values, selected)
    status.text = "Надпись обновлена в макете"
    status.foreground = PalColors.GREEN
    return true
}

private fun loadCardOverlayAsset(assets: List<JSONObject>, asset: JComboBox<String>, legacy: JSONArray, values: Ref.ObjectRef<List<JSONObject>>, textField: JTextField, x: JTextField, y: JTextField, color: JTextField, scale: JTextField, preview: Component, overlay: JComboBox<String>, font: JComboBox<String>) {
    // The list of assets must not be empty. With no selection (-1), the first asset is used.
    val selectedAsset = assets[asset.selectedIndex.coerceAtLeast(0)]
    // Only the first asset falls back to the legacy overlay list.
    val raw = selectedAsset.optJSONArray("textOverlays") ?: if (asset.selectedIndex == 0) legacy else JSONArray()
    values.element = buildList {
        for (i in 0 until raw.length()) {
            // Each overlay is copied by re-parsing its JSON text, so field edits change only the
            // copy until saved. Entries that are not objects are dropped.
            raw.optJSONObject(i)?.let { add(JSONObject(it.toString())) }
        }
    }.toMutableList()
    rebuildCardOverlayPicker(preview, overlay, values)
    if (values.element.isNotEmpty()) loadCardOverlayFields(values, textField, x, y, color, font, scale, overlay)
    else {
        textField.text = ""; x.text = "0.08"; y.text = "0.72"; color.text = "#FFFFFF"; scale.text = "1.0"
    }
}

private fun saveCardOverlayEditor(save: Ref.ObjectRef<JButton?>, assets: List<JSONObject>, asset: JComboBox<String>, saveAction: (JSONObject, JSONArray, (Boolean, String?) -> Unit) -> Unit, values: Ref.ObjectRef<List<JSONObject>>, textField: JTextField, x: JTextField, y: JTextField, scale: JTextField, color: JTextField, status: JLabel, font: JComboBox<String>, overlay: JComboBox<String>, preview: Component, shell: SecondaryDialog, onDone: () -> Unit) {
    // Pending field edits are validated and written into the list first, so the save sends them
    // too. An invalid field stops the save with the button still enabled.
    if (!storeCardOverlayFields(values, textField, x, y, scale, color, status, font, overlay, preview)) return
    (save.element ?: throw UninitializedPropertyAccessException("lateinit property save has not been initialized")).isEnabled = false
    val selectedAsset = assets[asset.selectedIndex.coerceAtLeast(0)]
    saveAction(selectedAsset, JSONArray(values.element)) { success, error ->
        if (!success) {
            (save.element ?: throw UninitializedPropertyAccessException("lateinit property save has not been initialized")).isEnabled = true
            status.text = error ?: "Надписи не сохранены"
            status.foreground = PalColors.DANGER
        } else {
            shell.dispose()
            onDone()
        }
    }
}

private fun liveSessionCreated(save: Ref.ObjectRef<JButton?>, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, created: JSONObject?, error: String?) {
    if (created == null) {
        (save.element ?: throw UninitializedPropertyAccessException("lateinit property save has not been initialized")).isEnabled = true
        status.text = error ?: "Не удалось создать эфир"
    } else {
        shell.dispose()
        onDone()
    }
}

private fun liveSessionConversationTitle(conversations: List<PalConversation>, s: String, index: Int): String {
    val value = conversations[index]
    val type = if (value.kind == "channel") "Канал" else "Группа"
    return "${uiText(type)} · ${value.title}"
}

private fun promoRedeemResult(parent: Component, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) UiDialogs.showMessageDialog(parent, error ?: "Промокод не применён", "Промокод", JOptionPane.ERROR_MESSAGE)
    else {
        // "accessUntil" falls back to "premiumUntil" when missing.
        UiDialogs.showMessageDialog(parent, "Доступ активирован до ${formatServerTime(value.optString("accessUntil", value.optString("premiumUntil")))}", "Промокод", JOptionPane.INFORMATION_MESSAGE)
        onDone()
    }
}

private fun moderationAppealSent(send: Ref.ObjectRef<JButton?>, status: JLabel, shell: SecondaryDialog, onDone: () -> Unit, value: JSONObject?, error: String?) {
    if (value == null) {
        (send.element ?: throw UninitializedPropertyAccessException("lateinit property send has not been initialized")).isEnabled = true
        status.text = error ?: "Апелляция не отправлена"
    } else {
        shell.dispose()
        onDone()
    }
}
