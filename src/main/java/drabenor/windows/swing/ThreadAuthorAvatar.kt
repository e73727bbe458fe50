/*
 * Shows a thread author's avatar as a Swing label bound to the session that was active when the
 * label was built. While the label is displayed, it refreshes on every controller change. When the
 * session no longer matches, the icon is cleared. Otherwise it draws the live session user when
 * that user's id equals the author's id, and falls back to the given user in all other cases. It
 * also repaints whenever the controller's media revision moves.
 */
package drabenor.windows.swing

import javax.swing.JLabel

import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

class ThreadAuthorAvatar(
    private val controller: DesktopController,
    private val sourceUser: PalUser,
    private val avatarSize: Int = 36,
) : JLabel() {
    /**
     * Captured once. If there was no session at construction, this stays null and the icon stays
     * empty.
     */
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private var subscription: AutoCloseable? = null
    private var renderedUser: PalUser? = null
    private var mediaRevision = -1L

    init {
        name = "threadAuthorAvatar"
        refreshAvatar()
    }

    override fun addNotify() {
        super.addNotify()
        // Stops a second listener from being added when the label is shown again without being
        // removed first.
        if (subscription != null) return
        subscription = controller.addListener { refreshAvatar() }
    }

    override fun removeNotify() {
        subscription?.close()
        subscription = null
        super.removeNotify()
    }

    private fun refreshAvatar() {
        val session = account
        if (session == null || !session.matches(controller.session)) {
            icon = null
            return
        }
        // For example, when the author is the signed-in user, the session's copy is used so that
        // profile changes show; other authors keep sourceUser.
        val user = controller.session?.user
            ?.takeIf { it.id == sourceUser.id }
            ?: sourceUser
        // The null check rebuilds the icon after a session mismatch has cleared it, even if the
        // user is unchanged.
        if (renderedUser != user || icon == null) {
            renderedUser = user
            icon = userAvatarIcon(controller, user, avatarSize)
            getAccessibleContext().accessibleName = "\u041f\u0430\u043b\u041b\u0438\u043a: ${user.displayName}"
        }
        // Repaint once per media revision so newly loaded images show up.
        if (mediaRevision != controller.mediaRevision) {
            mediaRevision = controller.mediaRevision
            repaint()
        }
    }
}
