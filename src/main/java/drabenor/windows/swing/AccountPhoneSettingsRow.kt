/*
 * Shows the account's phone line with an add or change button that opens the phone dialog and
 * refreshes the row when it completes. The row refreshes whenever it becomes visible and clears
 * when it is hidden or removed. For a verified phone, it asks the controller for the public
 * profile and fills in the number asynchronously. A revision counter, bumped by both refresh and
 * clear, lets a late reply see that it is stale and discard itself.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.HierarchyEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import drabenor.windows.model.publicProfilePhone
import drabenor.windows.state.DesktopController

internal class AccountPhoneSettingsRow(
    private val controller: DesktopController,
    private val parent: Component
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    private val phone = label("Телефон: …", 15)
    private val change = flatButton("изм.") {
        showAccountPhoneDialog(parent, controller) { refresh() }
    }.apply {
        font = palFont(14)
        toolTipText = "Изменить номер телефона"
    }
    /**
     * Each refresh captures the value after incrementing it; a reply applies only if the value is
     * still unchanged.
     */
    private var revision = 0

    init {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        add(phone)
        add(hGap(8))
        add(change)
        addHierarchyListener { event ->
            if (event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                if (isShowing) refresh() else clear()
            }
        }
    }

    fun refresh() {
        val user = controller.session?.user ?: run {
            clear()
            return
        }
        // Example: refresh makes revision 1, then the row is hidden and clear makes it 2, so the
        // reply still carrying 1 is dropped.
        val current = ++revision
        change.text = if (user.phoneVerified) "изм." else "Добавить"
        phone.text = if (user.phoneVerified) "Телефон: …" else "Телефон: не указан"
        // An unverified account sends no profile request and keeps the "not specified" text.
        if (!user.phoneVerified) return
        controller.publicProfile(user) { profile, _ ->
            if (current != revision || !isShowing) return@publicProfile
            // Also guards against a switch to another user while the request was pending.
            if (controller.session?.user?.id != user.id) return@publicProfile
            // A dash is shown when publicProfilePhone yields null.
            phone.text = "Телефон: ${publicProfilePhone(profile?.contactPhone) ?: "—"}"
            revalidate(); repaint()
        }
    }

    private fun clear() {
        revision++
        phone.text = "Телефон: —"
    }

    /**
     * Bumps the revision before the component leaves the hierarchy, so pending profile replies
     * cannot update it.
     */
    override fun removeNotify() {
        clear()
        super.removeNotify()
    }
}
