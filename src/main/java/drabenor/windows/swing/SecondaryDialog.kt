package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.MenuSelectionManager
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.setUiTitle

/**
 * Вторичное модальное диалоговое окно с фоном страницы и необязательной прокруткой.
 *
 * Обертка:
 * локализует окно при каждом открытии,
 * вписывает окно в рабочую область экрана,
 * позволяет запустить загрузку после фактического появления окна.
 */
class SecondaryDialog(
    owner: Window?,
    title: String,
    width: Int,
    height: Int,
    useScroll: Boolean,
    useContentBackground: Boolean = false,
    modal: Boolean = true,
    private val center: Boolean = true,
    resizable: Boolean = true,
    decorated: Boolean = true,
    private val dismissible: Boolean = true,
    private val preserveParentBounds: Boolean = false,
) {

    val dialog: JDialog = JDialog(owner, title, if (modal) Dialog.ModalityType.APPLICATION_MODAL else Dialog.ModalityType.MODELESS)

    val isDisplayable: Boolean get() = dialog.isDisplayable

    /**
     * Панель содержимого с фоном страницы.
     */
    val content: PalPageBackgroundPanel = PalPageBackgroundPanel(artworkEnabled = useContentBackground)

    val body: JPanel = pagePanel().apply {
        // The body is opaque only when the content background is off, so the page background can
        // show through it.
        isOpaque = !useContentBackground
    }

    init {
        setUiTitle(dialog, title)
        dialog.defaultCloseOperation = if (dismissible) JDialog.DISPOSE_ON_CLOSE else JDialog.DO_NOTHING_ON_CLOSE
        dialog.isResizable = resizable
        dialog.isUndecorated = !decorated
        // The requested minimum is capped at 460×420. A smaller requested size stays the floor,
        // while a larger dialog may still shrink down to that cap.
        dialog.minimumSize = Dimension(width.coerceAtMost(460), height.coerceAtMost(420))
        dialog.size = Dimension(width, height)
        content.background = PalColors.SURFACE
        if (useScroll) {
            content.add(settingsScroll(body, useContentBackground), BorderLayout.CENTER)
        }
        dialog.contentPane = content
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(event: WindowEvent) {
                DesktopI18n.localize(dialog)
            }
        })
        // Escape сначала закрывает открытое меню, а если меню нет — закрывает окно.
        dialog.rootPane.bind("ESCAPE") {
            val menus = MenuSelectionManager.defaultManager()
            if (menus.selectedPath.isNotEmpty()) {
                menus.clearSelectedPath()
            } else if (dismissible) {
                // Sending WINDOW_CLOSING instead of calling dispose() runs the close operation and
                // any closing listeners, just like the title-bar close button.
                dialog.dispatchEvent(WindowEvent(dialog, WindowEvent.WINDOW_CLOSING))
            }
        }
        dialog.setLocationRelativeTo(owner)
    }

    /**
     * Локализует окно, размещает его относительно владельца и показывает.
     */
    fun open() {
        DesktopI18n.localize(dialog)
        val owner = dialog.owner
        // Preserving the parent's bounds lays the dialog over its owner window at the owner's size.
        if (preserveParentBounds && owner != null) dialog.bounds = owner.bounds
        else if (center) dialog.setLocationRelativeTo(owner)
        fitToWorkArea()
        dialog.isVisible = true
    }

    /**
     * Вписывает окно в рабочую область экрана владельца, при необходимости
     * уменьшая минимальный размер.
     */
    private fun fitToWorkArea() {
        // A dialog without an owner is fitted to its own screen.
        val config = dialog.owner?.graphicsConfiguration ?: dialog.graphicsConfiguration
        val bounds = config.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        val workArea = Rectangle(
            bounds.x + insets.left,
            bounds.y + insets.top,
            bounds.width - insets.left - insets.right,
            bounds.height - insets.top - insets.bottom,
        )
        val fitted = secondaryDialogBounds(dialog.bounds, workArea)
        // The minimum size is lowered first, because bounds smaller than the minimum would be
        // enlarged back.
        dialog.minimumSize = Dimension(
            dialog.minimumSize.width.coerceAtMost(fitted.width),
            dialog.minimumSize.height.coerceAtMost(fitted.height),
        )
        dialog.bounds = fitted
    }

    /**
     * Открывает окно и вызывает [load] после того, как оно впервые появится на экране.
     */
    fun openAfterShown(load: () -> Unit) {
        // The listener is registered before open(), because showing a modal dialog blocks until
        // the dialog closes.
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(event: WindowEvent) {
                // The listener removes itself, so load runs only on the first showing.
                dialog.removeWindowListener(this)
                load()
            }
        })
        open()
    }

    fun dispose() = dialog.dispose()

    fun revalidate() = content.revalidate()

    fun repaint() = content.repaint()
}
