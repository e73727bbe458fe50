/*
 * Opens a dialog that loads message backgrounds from the server and shows them as a two-column
 * grid of cards, then reports the chosen background to onSelected. The cards write to the shared
 * `selected` variable, and the Choose button reads it. A controller listener repaints the previews
 * or closes the dialog. The stillCurrent check runs on apply, on every controller change and when
 * the response arrives; whenever it is false the dialog closes without calling onSelected.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JPanel

import drabenor.windows.data.parseMessageBackground
import drabenor.windows.model.PalMessageBackground
import drabenor.windows.state.DesktopController

fun showMessageBackgroundPicker(
    parent: Component,
    controller: DesktopController,
    selectedId: String?,
    currentBackground: PalMessageBackground? = null,
    stillCurrent: () -> Boolean = { true },
    onSelected: (PalMessageBackground?) -> Unit,
) {
    val shell = secondaryDialog(parent, "Подложка сообщения", 570, 490)
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    val status = label("Загружаю подложки…", 12, PalColors.MUTED)
    val cards = JPanel(GridLayout(0, 2, 10, 10)).apply { isOpaque = false; alignmentX = java.awt.Component.LEFT_ALIGNMENT }
    val group = ButtonGroup()
    var selected: PalMessageBackground? = null
    // A null `selected` means "no background" and is still passed to onSelected.
    val apply = primaryButton("Выбрать") {
        if (stillCurrent()) {
            onSelected(selected)
            shell.dispose()
        } else {
            shell.dispose()
        }
    }
    // The button stays disabled until a card is preselected or clicked.
    apply.isEnabled = false
    apply.name = "message.background.apply"
    shell.body.add(status)
    shell.body.add(vGap(10))
    shell.body.add(cards)
    shell.content.add(
        JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(12, 24, 18, 24)
            add(outlinedButton("Отмена") { shell.dispose() })
            add(apply)
        },
        BorderLayout.SOUTH,
    )

    // Local helper that captures `selected`, `apply` and `group`. A card is preselected when its
    // id matches selectedId. The null card has a null id, so it is preselected when selectedId is
    // null.
    fun addChoice(background: PalMessageBackground?) {
        val name = background?.name ?: "Без подложки"
        val choice = MessageBackgroundChoice(name) { controller.messageBackgroundImage(background) }
        // MessageBackgroundChoice reads these names to choose its hint text.
        choice.name = if (background == null) "message.background.none" else "message.background.choice"
        choice.isSelected = background?.id == selectedId
        if (choice.isSelected) {
            selected = background
            apply.isEnabled = true
        }
        choice.addActionListener {
            selected = background
            apply.isEnabled = true
        }
        // The ButtonGroup keeps only one card selected at a time.
        group.add(choice)
        cards.add(choice)
    }

    // Repainting makes every card call messageBackgroundImage again, so images that arrive later
    // appear in the cards.
    val subscription = controller.addListener {
        if (!stillCurrent()) {
            shell.dispose()
        } else {
            cards.repaint()
        }
    }
    // The listener is closed once the dialog is closed, so it stops firing after dispose.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            subscription.close()
        }
    })
    shell.openAfterShown {
        controller.arkObject("/api/v1/me/message-backgrounds") { response, error ->
            if (!shell.dialog.isDisplayable) return@arkObject
            if (!stillCurrent()) {
                shell.dispose()
                return@arkObject
            }
            // The no-background card is added first, even when loading fails.
            addChoice(null)
            val items = response?.optJSONArray("items")
            val loaded = buildList {
                if (items != null) {
                    for (index in 0 until items.length()) {
                        val json = items.optJSONObject(index) ?: continue
                        // Entries that fail to parse or have a blank id are skipped.
                        val background = runCatching { json.parseMessageBackground() }.getOrNull()?.takeIf { it.id.isNotBlank() } ?: continue
                        add(background)
                    }
                }
                // The current background is added if the server list lacks it, so it can still be
                // shown and preselected.
                currentBackground?.let { current ->
                    if (none { it.id == current.id }) add(current)
                }
            }.distinctBy { it.id }
            loaded.forEach(::addChoice)
            // A null response shows the error or a fallback message. An empty list shows an upload
            // hint, and otherwise a general note appears.
            status.text = when {
                response == null -> error ?: "Не удалось загрузить галерею"
                loaded.isEmpty() -> "Загрузите личную подложку в Настройки → Оформление и темы → Фирменная подложка сообщений."
                else -> "Подложка применяется ко всему сообщению."
            }
            // Cards added after the dialog appears need a new layout pass.
            cards.revalidate()
            cards.repaint()
            shell.body.revalidate()
        }
    }
}
