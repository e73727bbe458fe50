/*
 * Edits how one store product is presented: whether it is pinned, whether it has a gold frame, and
 * its discount price. storePresentationChanges compares the form values with the product and
 * returns a JSON object holding only the fields that differ. It throws IllegalArgumentException,
 * with a message for the user, when the discount text is invalid. The dialog runs it after every
 * edit to show that error and to enable Save only when something changed. On Save it runs it again
 * and sends the result to the controller. A controller listener closes the dialog if the session
 * token changes.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.math.BigDecimal

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JTextField

import org.json.JSONObject

import drabenor.windows.model.PalStoreProduct
import drabenor.windows.state.DesktopController

internal fun storePresentationChanges(
    product: PalStoreProduct,
    pinned: Boolean,
    gold: Boolean,
    discountText: String,
): JSONObject {
    val changes = JSONObject()
    if (pinned != product.isPinned) changes.put("isPinned", pinned)
    if (gold != product.goldFrame) changes.put("goldFrame", gold)
    // Commas become dots, so "9,99" parses as 9.99.
    val text = discountText.trim().replace(',', '.')
    if (text.isEmpty()) {
        // A non-null originalPrice means a discount is active, so an empty field clears it; with
        // no discount, an empty field adds nothing.
        if (product.originalPrice != null) changes.put("discountPrice", JSONObject.NULL)
    } else {
        val discount = text.toBigDecimalOrNull()
        // The limit is the undiscounted price, which is originalPrice when a discount is active,
        // otherwise the current price.
        val original = BigDecimal((product.originalPrice ?: product.price).toString())
        // Up to 12 integer digits and at most two decimals. With an original of 100, "99.99"
        // passes, while "100", "0" and "10.555" throw.
        require(
            text.matches(Regex("[0-9]{1,12}(\\.[0-9]{1,2})?")) &&
                discount != null &&
                discount.signum() > 0 &&
                discount < original,
        ) { "Укажите цену больше нуля и ниже исходной, не более двух знаков после запятой." }
        // compareTo ignores scale, so entering "50.0" while the product is already discounted to
        // 50 yields no change.
        if (product.originalPrice == null || discount.compareTo(BigDecimal(product.price.toString())) != 0) {
            changes.put("discountPrice", discount.stripTrailingZeros().toPlainString())
        }
    }
    if (changes.has("discountPrice")) {
        // Whenever the discount changes, the current price is sent alongside it, trimmed so that
        // 50.00 becomes "50".
        changes.put("expectedPrice", BigDecimal(product.price.toString()).stripTrailingZeros().toPlainString())
    }
    return changes
}

internal fun showStoreProductPresentation(
    parent: Component,
    controller: DesktopController,
    storeId: Int,
    product: PalStoreProduct,
    onDone: () -> Unit = {},
) {
    val shell = secondaryDialog(parent, "Оформление карточки", 540, 410, false)
    // The token is captured at opening and compared by the session listener below.
    val token = controller.session?.token
    val pinned = JCheckBox("Закрепить сверху", product.isPinned).apply { isOpaque = false; font = palFont(14) }
    val gold = JCheckBox("Золотая рамка", product.goldFrame).apply { isOpaque = false; font = palFont(14) }
    // Prefilled with the current price only while a discount is active; an empty field means no
    // discount.
    val price = JTextField(
        if (product.originalPrice != null) BigDecimal(product.price.toString()).stripTrailingZeros().toPlainString() else "",
    ).apply {
        font = palFont(15)
        maximumSize = Dimension(Int.MAX_VALUE, 38)
        accessibleContext.accessibleName = "Цена со скидкой"
    }
    val status = uiBodyText("", 13, PalColors.DANGER).apply { isVisible = false }
    var busy = false
    // lateinit lets refresh reference the button before it is assigned; refresh is first called
    // after the assignment.
    lateinit var save: JButton
    fun refresh() {
        val built = runCatching { storePresentationChanges(product, pinned.isSelected, gold.isSelected, price.text) }
        status.text = built.exceptionOrNull()?.message.orEmpty()
        status.isVisible = built.isFailure
        // Save is enabled only when idle and the built object has at least one key; a validation
        // failure gives null and so false.
        save.isEnabled = !busy && built.getOrNull()?.length()?.let { it > 0 } == true
    }
    save = primaryButton("Сохранить") {
        if (busy) return@primaryButton
        // Invalid input returns silently, because refresh already shows the message.
        val changes = runCatching { storePresentationChanges(product, pinned.isSelected, gold.isSelected, price.text) }
            .getOrNull() ?: return@primaryButton
        busy = true
        save.isEnabled = false
        save.text = "Сохранение…"
        listOf(pinned, gold, price).forEach { it.isEnabled = false }
        controller.updateStoreProductPresentation(storeId, product.id, changes) { result, error ->
            if (!shell.dialog.isDisplayable) return@updateStoreProductPresentation
            if (result != null) {
                shell.dispose()
                onDone()
            } else {
                busy = false
                save.text = "Сохранить"
                listOf(pinned, gold, price).forEach { it.isEnabled = true }
                // refresh runs first so the server error written next replaces any validation
                // text.
                refresh()
                status.text = error ?: "Не удалось сохранить карточку"
                status.isVisible = true
            }
        }
    }
    price.document.addDocumentListener(simpleDocumentListener { refresh() })
    pinned.addActionListener { refresh() }
    gold.addActionListener { refresh() }
    shell.content.add(
        ScrollableColumn().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(20, 22, 12, 22)
            add(ContentBodyText(product.name, 18, PalColors.INK))
            add(vGap(10))
            add(pinned)
            add(vGap(6))
            add(gold)
            add(vGap(16))
            add(label("Исходная цена: ${formatPrice(product.originalPrice ?: product.price, product.currency)}", 14, PalColors.MUTED))
            add(vGap(8))
            add(label("Цена со скидкой", 13, PalColors.MUTED))
            add(vGap(4))
            add(price)
            add(vGap(5))
            add(uiBodyText("Пустое поле — без скидки.", 13, PalColors.MUTED))
            add(vGap(8))
            add(status)
        }.let(::settingsScroll),
        BorderLayout.CENTER,
    )
    shell.content.add(
        JPanel(FlowLayout(FlowLayout.RIGHT, 10, 14)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, 12, 0, 12)
            add(outlinedButton("Отмена") { shell.dispose() })
            add(save)
        },
        BorderLayout.SOUTH,
    )
    // Close the dialog when the session changes (e.g. logout or account switch).
    val subscription = controller.addListener { if (it.session?.token != token) shell.dispose() }
    shell.dialog.addWindowListener(
        object : WindowAdapter() {
            // Removes the session listener so that a closed dialog is not kept subscribed.
            override fun windowClosed(event: WindowEvent) = subscription.close()
        },
    )
    // Sets the initial state; with unchanged values Save starts disabled.
    refresh()
    shell.open()
}
