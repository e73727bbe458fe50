/*
 * Opens secondary dialogs for a seller. One is read-only and shows the profile description, or a
 * fixed text when profile is null. The other hosts SellerEditorPanel, forwards its payload to the
 * caller, and then closes.
 */
package drabenor.windows.swing

import java.awt.Component

import org.json.JSONObject

import drabenor.windows.model.PalSellerDraft
import drabenor.windows.model.PalSellerProfile

fun showSellerDetails(parent: Component, profile: PalSellerProfile?) {
    val shell = secondaryDialog(parent, "Продавец", 560, 540)
    shell.body.add(
        rawWrapText(
            profile?.description() ?: "Продавец ещё не указал реквизиты.",
            15,
            PalColors.INK,
            14,
        ),
    )
    shell.open()
}

fun showSellerEditor(parent: Component, initial: PalSellerDraft, onApply: (JSONObject) -> Unit) {
    val shell = secondaryDialog(parent, "Сведения о продавце", 600, 760)
    shell.body.add(
        SellerEditorPanel(initial) { payload ->
            onApply(payload)
            // The dialog is disposed only after onApply returns, so an exception from onApply
            // leaves it open.
            shell.dispose()
        },
    )
    shell.open()
}
