/*
 * Builds a vertical seller form prefilled from a PalSellerDraft: a type combo box over the
 * PAL_SELLER_TYPES values, then text fields, each placed in a labelled row that is kept by key.
 * Changing the type shows or hides the number and address rows. The apply button builds a new
 * draft from the current inputs. It writes draft.problem() into the status text when that is
 * non-null, and otherwise passes draft.payload() to onApply.
 */
package drabenor.windows.swing

import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

import org.json.JSONObject

import drabenor.windows.model.PAL_SELLER_TYPES
import drabenor.windows.model.PalSellerDraft

/** Seller details form; hides the fields that do not apply to the selected seller type. */
class SellerEditorPanel(
    initial: PalSellerDraft,
    onApply: (JSONObject) -> Unit,
) : JPanel() {
    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)

        // Both the keys and the combo items come from the same map, so combo index i matches
        // keys[i]. syncFields and the apply handler rely on this to turn selectedIndex back into a
        // type key.
        val keys = PAL_SELLER_TYPES.keys.toList()
        val type = JComboBox(PAL_SELLER_TYPES.values.toTypedArray()).apply {
            // An entityType missing from the map gives indexOf -1, which coerceAtLeast turns into
            // 0, so the first type is preselected.
            selectedIndex = keys.indexOf(initial.entityType).coerceAtLeast(0)
        }
        val name = field(initial.registeredName)
        val taxId = field(initial.taxId)
        val number = field(initial.registrationNumber)
        val address = field(initial.legalAddress)
        val email = field(initial.contactEmail)
        val phone = field(initial.contactPhone)
        val status = wrapText("", 13, PalColors.DANGER)
        // Each row wrapper is stored by its key so syncFields can look it up. All seven row calls
        // must run before syncFields, because getValue throws for an absent key.
        val rows = linkedMapOf<String, JPanel>()

        // The component and its wrapper get maximum heights of 38 and 70 so the vertical BoxLayout
        // does not stretch rows to fill spare height. The label also becomes the component's
        // accessible name.
        fun row(key: String, label: String, component: JComponent) {
            component.accessibleContext.accessibleName = label
            component.alignmentX = LEFT_ALIGNMENT
            component.maximumSize = Dimension(Int.MAX_VALUE, 38)
            val line = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                alignmentX = LEFT_ALIGNMENT
                maximumSize = Dimension(Int.MAX_VALUE, 70)
                add(rawLabel(label, 13).apply { alignmentX = LEFT_ALIGNMENT })
                add(vGap(4))
                add(component)
                add(vGap(10))
            }
            rows[key] = line
            add(line)
        }
        add(
            rawWrapText(
                "Эти сведения будут видны покупателям. Укажите реквизиты продавца и контакты для обращений. Сохранение сведений не означает прохождения проверки.",
                14,
                PalColors.MUTED,
                4,
            ).apply { maximumSize = Dimension(Int.MAX_VALUE, 80) },
        )
        add(vGap(12))
        row("type", "Статус продавца", type)
        row("name", "Полное наименование или ФИО продавца", name)
        row("tax", "ИНН", taxId)
        row("number", "ОГРН или ОГРНИП", number)
        row("address", "Юридический адрес организации", address)
        row("email", "Почта для обращений", email)
        row("phone", "Телефон для обращений, начиная с +", phone)

        // The number row is hidden only for "self_employed", and the address row is shown only for
        // "legal_entity". revalidate is needed so BoxLayout recomputes the layout after visibility
        // changes.
        fun syncFields() {
            rows.getValue("number").isVisible = keys[type.selectedIndex] != "self_employed"
            rows.getValue("address").isVisible = keys[type.selectedIndex] == "legal_entity"
            revalidate()
            repaint()
        }
        type.addActionListener { syncFields() }
        // This first call makes the rows match the preselected type before the panel is shown.
        syncFields()
        status.maximumSize = Dimension(Int.MAX_VALUE, 44)
        add(status)
        val apply = primaryButton("Применить к настройкам магазина") {
            // The draft reads every field, including hidden ones, and carries
            // initial.expectedRevision through unchanged.
            val draft = PalSellerDraft(
                keys[type.selectedIndex],
                name.text,
                taxId.text,
                number.text,
                address.text,
                email.text,
                phone.text,
                initial.expectedRevision,
            )
            val problem = draft.problem()
            // On failure only the status text changes and onApply is not called. After a
            // successful apply, an earlier message stays in the status text.
            if (problem != null) {
                status.text = problem
            } else {
                onApply(draft.payload())
            }
        }
        apply.alignmentX = LEFT_ALIGNMENT
        apply.maximumSize = Dimension(Int.MAX_VALUE, 44)
        add(apply)
    }

    private fun field(value: String) = JTextField(value).apply {
        font = palFont(15)
        maximumSize = Dimension(Int.MAX_VALUE, 38)
    }
}
