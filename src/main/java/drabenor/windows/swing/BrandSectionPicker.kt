/*
 * Builds the header strip that shows the brand logo, a profile avatar button, an account-switch
 * button, and settings and refresh buttons, all placed by hand because the panel has no layout
 * manager. render stores the latest DesktopSnapshot and updates text, avatar and enabled states
 * from it. doLayout then positions the children from the current width. The account and avatar
 * click handlers read that stored snapshot, so until render has run they do nothing.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants
import kotlin.math.min
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

internal class BrandSectionPicker(
    private val controller: DesktopController,
    private val onSettings: () -> Unit
) : JPanel(null) {
    private val brandLogo = CompactHeaderBrand()
    private val refreshButton: JButton
    private val settingsButton: JButton
    private val avatarButton: JButton
    private val accountButton: JButton
    /**
     * Null until the first render; handlers that need a session return early while it is null.
     */
    private var snapshot: DesktopSnapshot? = null

    init {
        refreshButton = flatButton(icon = LineIcon(Glyph.REFRESH, Color.BLACK, 22), onClick = { showWindowsUpdateDialog(this) }).apply {
            toolTipText = "Проверить обновления ПалКонт"
            accessibleContext.accessibleName = "Проверить обновления"
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = Dimension(38, 22)
        }
        settingsButton = flatButton(icon = LineIcon(Glyph.SETTINGS, Color.BLACK, 22), onClick = onSettings).apply {
            toolTipText = "Настройки"
            accessibleContext.accessibleName = "Настройки"
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = Dimension(38, 22)
        }
        // Starts with a neutral placeholder avatar, which updateAvatarIcon replaces once a user is
        // known.
        avatarButton = flatButton(icon = HeaderProfileIcon(AvatarIcon("Пользователь ПалКонт", dimension = 48, defaultAvatarKey = "neutral"), 54), onClick = { showAvatarMenu() }).apply {
            horizontalAlignment = SwingConstants.CENTER
            toolTipText = "ПалЛик"
            accessibleContext.accessibleName = "Аватар профиля"
            border = javax.swing.BorderFactory.createEmptyBorder()
        }
        accountButton = flatButton(text = "@аккаунт", onClick = {
            val value = snapshot ?: return@flatButton
            showAccountSwitcherDialog(this, controller, value)
        }).apply {
            foreground = Color.BLACK
            font = palFont(13, bold = true)
            horizontalAlignment = SwingConstants.CENTER
            toolTipText = "Сменить профиль"
            accessibleContext.accessibleName = "Сменить профиль"
            border = javax.swing.BorderFactory.createEmptyBorder()
        }
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        // Height is fixed at 104 through minimum, preferred and maximum, so a vertical container
        // can stretch only the width.
        minimumSize = Dimension(0, 104)
        preferredSize = Dimension(330, 104)
        maximumSize = Dimension(Int.MAX_VALUE, 104)
        add(brandLogo)
        add(avatarButton)
        add(accountButton)
        add(settingsButton)
        add(refreshButton)
        useAppearanceButtonRole(AppearanceButtonRole.TOP)
    }

    override fun doLayout() {
        // Coordinates derive from the width: width 330 gives rightEdge 287 and avatarX 229, and
        // 229 - 24 = 205 is at least 190, so the full header is used. Width 300 gives avatarX 199
        // and 175 < 190, so the compact header is used.
        val rightEdge = width - 12 - 31
        val gap = 8
        val avatarSize = 50
        val avatarX = rightEdge - gap - avatarSize
        val compactHeader = avatarX - 24 < 190
        brandLogo.configure(compactHeader)
        val logoSize = brandLogo.preferredSize
        // The logo is clipped so it ends 24px before the avatar.
        brandLogo.setBounds(12, 21, min(logoSize.width, avatarX - 24), logoSize.height)
        settingsButton.setBounds(rightEdge, 14, 38, 32)
        refreshButton.setBounds(rightEdge, 48, 38, 32)
        avatarButton.setBounds(avatarX, 17, avatarSize, avatarSize)
        // The avatar icon is rebuilt at the laid-out size, because render may have built it at the
        // 54px fallback before any bounds existed.
        snapshot?.session?.user?.let { updateAvatarIcon(it, avatarSize) }
        val accountWidth = if (compactHeader) 98 else 108
        // The account button is centred under the avatar and may extend past it: with width 108 it
        // starts 29px left of avatarX.
        accountButton.setBounds(avatarX + (avatarSize - accountWidth) / 2, 72, accountWidth, 23)
    }

    override fun paintComponent(graphics: Graphics) {
        // Painting goes through a copy so quality hints and disposal do not affect the Graphics
        // that super uses.
        val g = graphics.create() as Graphics2D
        configureQuality(g)
        DesktopAppearanceSettings.paintHeader(g, width, height)
        g.dispose()
        // The panel is not opaque, so the super call does not clear the header that was just
        // painted.
        super.paintComponent(graphics)
    }

    fun render(value: DesktopSnapshot) {
        snapshot = value
        val user = value.session?.user
        // The handle is trimmed and a leading @ is removed before one is added back, so "  @ivan "
        // is shown as "@ivan". A null or blank handle falls back to "Аккаунты".
        val name = user?.handle.orEmpty().trim().removePrefix("@")
        accountButton.text = if (name.isBlank()) "Аккаунты" else "@$name"
        accountButton.accessibleContext.accessibleName = "Переключить аккаунт ${accountButton.text}"
        if (user != null) {
            // Before the first layout the button width is 0, so 54 is used and doLayout later
            // rebuilds the icon at 50.
            val avatarSize = avatarButton.width.takeIf { it > 0 } ?: 54
            updateAvatarIcon(user, avatarSize)
        }
        // Avatar and account actions need a signed-in user. Every button is disabled while the
        // snapshot is busy.
        avatarButton.isEnabled = user != null && !value.busy
        accountButton.isEnabled = user != null && !value.busy
        refreshButton.isEnabled = !value.busy
        settingsButton.isEnabled = !value.busy
        revalidate()
        repaint()
    }

    private fun updateAvatarIcon(user: PalUser, avatarSize: Int) {
        // The inner avatar is 6px smaller than the frame but never below 42, so a 50px button gets
        // a 44px avatar.
        avatarButton.icon = HeaderProfileIcon(userAvatarIcon(controller, user, (avatarSize - 6).coerceAtLeast(42), false), avatarSize)
        avatarButton.accessibleContext.accessibleName = "Аватар профиля ${user.displayName}"
    }

    private fun showAvatarMenu() {
        val menu = createAvatarMenu() ?: return
        menu.show(avatarButton, 0, avatarButton.height + 2)
    }

    private fun createAvatarMenu(): JPopupMenu? {
        // No menu is built without a snapshot, without a session user, or while busy;
        // showAvatarMenu then shows nothing.
        val state = snapshot ?: return null
        val user = state.session?.user ?: return null
        if (state.busy) return null
        val menu = JPopupMenu()
        menu.border = javax.swing.BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 12), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5))
        val publicItem = JMenuItem("Открыть ПалЛик", LineIcon(Glyph.EXTERNAL, PalColors.BLUE, 19)).apply {
            font = palFont(14)
            preferredSize = Dimension(230, 38)
            addActionListener { ProfilePortraitPanel(controller, PalPublicProfile(user)).openGallery(this@BrandSectionPicker, fullScreen = true) }
        }
        menu.add(publicItem)
        val directoryItem = JMenuItem("Сменить ПалЛик", LineIcon(Glyph.PERSON, PalColors.BLUE, 19)).apply {
            font = palFont(14)
            preferredSize = Dimension(230, 38)
            addActionListener { showProfileAvatarGallery(this@BrandSectionPicker, controller) }
        }
        menu.add(directoryItem)
        DesktopI18n.localize(menu)
        return menu
    }
}
