/*
 * Hosts a ProfileSubscriptionsPanel in a secondary dialog and builds the clickable row shown for
 * each subscription. The dialog's window events drive the panel. Activation resumes loading.
 * Deactivation suspends it and clears the data. Closing the window closes the panel. Each row
 * shows an avatar, the title, a kind label and a forward arrow.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JLabel

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalProfileSubscription
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController

internal fun showProfileSubscriptionsDialog(
    parent: Component,
    controller: DesktopController,
    user: PalUser,
    onOpened: () -> Unit,
) {
    val shell = secondaryDialog(
        parent,
        "Подписки",
        width = 620,
        height = 680,
        preserveParentBounds = false,
    )
    // The opened callback disposes the dialog before it runs the caller's callback, so the dialog
    // is already gone when whatever the caller shows appears.
    val panel = ProfileSubscriptionsPanel(
        controller,
        user.id,
        onOpened = {
            shell.dispose()
            onOpened()
        },
        onClose = shell::dispose,
    )
    shell.content.add(panel)
    // resume does nothing while the panel is already active, so repeated activation does not
    // reload. Deactivation discards pending results, and windowClosed releases the panel's
    // controller listener.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowActivated(event: WindowEvent) = panel.resume()
        override fun windowDeactivated(event: WindowEvent) = panel.suspendData()
        override fun windowClosed(event: WindowEvent) = panel.close()
    })
    // This call and the first windowActivated may both reach resume; only the first of them starts
    // a load.
    shell.openAfterShown(panel::resume)
}

internal fun profileSubscriptionRow(
    controller: DesktopController,
    item: PalProfileSubscription,
    onOpen: () -> Unit,
): JComponent {
    val button = ConversationButton(onOpen)
    button.name = "subscription-${item.key}"
    button.layout = BorderLayout(12, 0)
    button.maximumSize = Dimension(Int.MAX_VALUE, 68)
    button.preferredSize = Dimension(400, 68)
    // This conversation object exists only to feed conversationAvatarIcon, so its role and access
    // mode are fixed values.
    val avatarRoom = PalConversation(
        id = item.id,
        kind = item.kind,
        title = item.title,
        avatar = item.avatar,
        publicHandle = item.handle,
        role = "guest",
        accessMode = "public",
    )
    button.add(JLabel(conversationAvatarIcon(controller, avatarRoom, 44)), BorderLayout.WEST)
    button.add(
        ScrollableColumn().apply {
            isOpaque = false
            add(rawLabel(item.title, 14, PalColors.INK, true))
            add(vGap(3))
            add(label(item.kindTitle, 12, PalColors.MUTED))
        },
        BorderLayout.CENTER,
    )
    button.add(
        JLabel(LineIcon(Glyph.FORWARD, PalColors.BLUE, 17)),
        BorderLayout.EAST,
    )
    // Gives screen readers the kind and the title together, for example "kindTitle: title".
    button.accessibleContext.accessibleName = "${item.kindTitle}: ${item.title}"
    return button
}
