/*
 * Wraps a secondary dialog with a bottom row holding a status label and a save button, and sends
 * both Escape and window closing through one close check. Callers set onSave and dirty, use open
 * to load data once the dialog shows, and wrap saving in working(true) followed by finish or
 * failure. While busy, body and all its descendants are disabled, and their earlier enabled flags
 * are restored when work ends.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.IdentityHashMap
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import drabenor.windows.state.DesktopController

/**
 * Общий контур модалок сообществ для создания и редактирования: рамка, кнопки,
 * busy/dirty/failure и закрытие живут в одном месте.
 */
class CommunityEditor(
    parent: Component,
    controller: DesktopController,
    title: String,
    height: Int = 680,
) {
    val shell = secondaryDialog(parent, title, width = 600, height = height)
    val body: JPanel get() = shell.body
    val status = uiBodyText("", 13, PalColors.DANGER)
    /**
     * The lambda reads onSave on each click, so assigning onSave later still takes effect.
     */
    val save: JButton = primaryButton("Сохранить") { onSave() }
    val current = bindCommunityDialog(shell, controller)

    var onSave: () -> Unit = {}

    var dirty: () -> Boolean = { false }
    /**
     * Keys are compared by identity, so two components that are equal by equals() keep separate
     * entries.
     */
    private val enabledBeforeSave = IdentityHashMap<Component, Boolean>()
    private var saveEnabledBeforeWork = false
    var busy = false
        private set

    init {
        // Closing is left to the window listener, so requestClose can refuse it.
        shell.dialog.defaultCloseOperation = javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE
        bind(shell.dialog.rootPane, "ESCAPE") { requestClose() }
        shell.dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent) = requestClose()
        })
        save.isEnabled = false
        shell.content.add(JPanel(BorderLayout(8, 8)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(8, 24, 18, 24)
            add(status)
            add(save, BorderLayout.EAST)
        }, BorderLayout.SOUTH)
    }

    fun working(value: Boolean) {
        // The busy guard stops a second working(true) from saving snapshots of already disabled
        // components. For example, two true calls in a row restore the original states once.
        if (value && !busy) {
            saveEnabledBeforeWork = save.isEnabled
            freeze(body)
        } else if (!value && busy) {
            enabledBeforeSave.forEach { (component, enabled) -> component.isEnabled = enabled }
            enabledBeforeSave.clear()
        }
        busy = value
        // Save comes back only if it was enabled when work began.
        save.isEnabled = !value && saveEnabledBeforeWork
        status.text = if (value) "Сохраняем…" else ""
    }

    fun failure(error: String?) {
        working(false)
        // working(false) has just cleared the label, so the error is written after it.
        status.text = error ?: "Не удалось сохранить"
    }
    fun open(load: () -> Unit) = shell.openAfterShown(load)
    fun finish(onSaved: () -> Unit) { shell.dispose(); onSaved() }
    private fun requestClose() {
        if (busy) return
        val ownedDirty = dirty()
        if (!ownedDirty || confirmAction(shell.dialog, "Отменить изменения?",
                "Несохранённые изменения будут отменены.")) shell.dispose()
    }

    private fun freeze(component: Component) {
        enabledBeforeSave[component] = component.isEnabled
        component.isEnabled = false
        (component as? Container)?.components?.forEach(::freeze)
    }
}
