@file:JvmName("TopSectionNavigationKt")

package drabenor.windows.swing

import java.awt.Dimension
import javax.swing.JButton

/**
 * The first argument is the key passed to onSelect; "Популярные" gets the rocket icon.
 */
val bloggerSectionTabs: List<SectionTab> = listOf(
    SectionTab("Мой блог", "Мой сквад"),
    SectionTab("Популярные", "Топ"),
)

/**
 * Channels omit bots, contacts and mail; insertion order is the tab order.
 */
fun conversationSectionTabs(channel: Boolean): List<SectionTab> = buildList {
    add(SectionTab("subscriptions", "Мои подписки"))
    if (!channel) add(SectionTab("bots", "Боты"))
    if (!channel) add(SectionTab("contacts", "Контакты"))
    add(SectionTab("managed", "Администрируемые"))
    add(SectionTab("unread", "Непрочитанные"))
    add(SectionTab("favorites", "Избранные"))
    add(SectionTab("services", "Сервисы"))
    if (!channel) add(SectionTab("mail", "Почта"))
}

/**
 * The button has no text, so the title is used only as tooltip and accessible name; height 34
 * matches the tabs.
 */
fun sectionAction(title: String, glyph: Glyph = Glyph.PLUS, action: () -> Unit): JButton =
    flatButton(icon = LineIcon(glyph, PalColors.BLUE, 20), action = action).apply {
        preferredSize = Dimension(36, 34)
        toolTipText = title
        accessibleContext.accessibleName = title
    }
