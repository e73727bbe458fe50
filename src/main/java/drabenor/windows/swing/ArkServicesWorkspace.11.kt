package drabenor.windows.swing

import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController

class ArkServicesWorkspace(private val controller: DesktopController) : JPanel(), AutoCloseable {

    // Fills the content panel with the channel list: a summary header, then one card per channel.
    private fun loadChannelsPage(content: JPanel, channels: List<PalConversation>) {
        content.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(sectionHeading("Каналы и авторские предложения"))
                add(vGap(3))
                add(label(
                    "Подписки: ${channels.size} · администрируемые: ${channels.count { it.canManage }}",
                    12,
                    PalColors.MUTED
                ))
            }, BorderLayout.CENTER)
        })
        content.add(vGap(17))
        // An empty list still shows the header, with both counts at zero.
        if (channels.isEmpty()) {
            content.add(emptyPanel(
                "Каналов пока нет",
                "Найдите публичный канал через Ctrl+K или создайте свой"
            ))
        }
        channels.forEach { channel ->
            val subtitle = (channel.publicHandle?.let { "@$it" } ?: "") +
                " · ${channel.memberCount} подписчиков · ${channel.role}"
            val actions = mutableListOf<Pair<String, () -> Unit>>()
            actions += "Открыть" to {
                controller.openConversation(channel)
                closeWorkspace()
            }
            // The discussion action needs comments enabled and a non-blank linked chat id; if
            // either is missing, the card offers no way into the discussion.
            if (channel.commentsEnabled && !channel.linkedChatId.isNullOrBlank()) {
                actions += "Обсуждение" to {
                    controller.openChannelDiscussion(channel)
                    closeWorkspace()
                }
            }
            if (channel.canManage) {
                actions += "Предложения" to { showChannelProposalQueue(this, controller, channel) }
                // Only the role editor gets a refresh callback, so the channel list is rebuilt
                // after role changes.
                actions += "Роли" to { showAdvancedMemberManager(this, controller, channel) { refresh() } }
                actions += "Модерация автора" to { showAuthorModeration(this, controller, channel) }
            } else if (!channel.canPost) {
                actions += "Предложить публикацию" to { showChannelProposalComposer(this, controller, channel) }
            }
            content.add(dataCard(
                title = channel.title,
                subtitle = subtitle,
                details = listOf(
                    if (channel.commentsEnabled) "Комментарии включены" else "Комментарии выключены",
                    channel.linkedChatTitle ?: ""
                ),
                body = channel.description,
                actions = actions
            ))
            content.add(vGap(9))
        }
    }
}
