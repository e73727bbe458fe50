/*
 * Builds the reaction controls for a chat message: a row of reaction count buttons, a picker popup
 * for adding a reaction, and a dialog that lists the user's custom emoji. The row's buttons call
 * messageReactionAction, and its add button opens showMessageReactionPicker, which can in turn
 * open chooseCustomMessageEmoji. Each entry point records the session token when it is created and
 * ignores later actions once the token differs. The controller's reaction policy decides what is
 * offered: mode "none" hides adding, "some" limits choices to policy.allowed, and "all" leaves
 * them open.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import org.json.JSONArray
import drabenor.windows.data.parseCustomEmoji
import drabenor.windows.model.PalCustomEmoji
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopController

/**
 * Loads the user's custom emoji asynchronously and shows them as a grid. A null allowedIds shows
 * every emoji; otherwise an emoji is kept only if its id with the "custom:" prefix is in the set.
 */
fun chooseCustomMessageEmoji(
    parent: Component,
    controller: DesktopController,
    allowedIds: Set<String>? = null,
    onSelected: (PalCustomEmoji) -> Unit,
) {
    controller.arkObject("/api/v1/me/custom-emojis") { response, error ->
        if (response == null) {
            controller.showNotice(error ?: "Не удалось загрузить пользовательские эмодзи")
            return@arkObject
        }
        val items = response.optJSONArray("items") ?: JSONArray()
        val emojis = buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // A single malformed item is skipped instead of failing the whole list. Blank ids
                // are dropped because the id becomes the reaction key.
                runCatching { parseCustomEmoji(item) }.getOrNull()
                    ?.takeIf { it.id.isNotBlank() }
                    ?.let(::add)
            }
        }
            .filter { allowedIds == null || "custom:${it.id}" in allowedIds }
        // The list can also be empty after filtering by allowedIds, so the upload hint appears
        // even when none of the user's emoji are permitted.
        if (emojis.isEmpty()) {
            controller.showNotice("Загрузите свои эмодзи в разделе «Профиль»")
            return@arkObject
        }
        val dialog = secondaryDialog(parent, "Мои эмодзи", 520, 520, false)
        // Zero rows lets the grid add rows as needed with four columns, so 9 emoji take 3 rows.
        val wrapper = JPanel(GridLayout(0, 4, 7, 7)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(3, 2, 10, 2)
        }
        emojis.forEach { emoji ->
            val button = JButton().apply {
                isContentAreaFilled = false
                isFocusPainted = false
                border = lineBorder(PalColors.LINE, 14)
                // Falls back to a smile glyph when the controller has no image for the emoji.
                icon = controller.customEmojiImage(emoji)?.let { BufferedArtworkIcon(it, 38) }
                    ?: LineIcon(Glyph.SMILE, PalColors.BLUE, 27)
                // The label prefers the shortcode and falls back to the name, cut to 14
                // characters.
                text = emoji.shortcode.ifBlank { emoji.name }.take(14)
                horizontalTextPosition = SwingConstants.CENTER
                verticalTextPosition = SwingConstants.BOTTOM
                font = palFont(10, true)
                toolTipText = emoji.name.ifBlank { emoji.shortcode }
                preferredSize = Dimension(108, 88)
                addActionListener {
                    // The dialog is disposed before the callback runs, so it is already gone when
                    // the selection is handled.
                    dialog.dispose()
                    onSelected(emoji)
                }
            }
            wrapper.add(button)
        }
        dialog.content.add(scrollPane(wrapper), BorderLayout.CENTER)
        closeMessageDialogOnAccountChange(dialog.dialog, controller)
        dialog.open()
    }
}

internal fun showMessageReactionPicker(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    onChanged: () -> Unit = {},
) {
    // Actions are ignored once the signed-in account has changed.
    val token = controller.session?.token
    val policy = controller.messageReactionPolicy(message)
    // With mode "none", no popup is shown at all.
    if (policy.mode == "none") return
    val popup = EmojiPickerPopup(
        onCustomEmoji = if (policy.mode == "all" || policy.allowed.any { it.startsWith("custom:") }) {
            {
                if (controller.session?.token == token) {
                    // allowedIds is passed only in mode "some". In mode "all" it is null, so every
                    // custom emoji is listed.
                    chooseCustomMessageEmoji(
                        parent = parent,
                        controller = controller,
                        allowedIds = policy.allowed.takeIf { policy.mode == "some" },
                    ) { emoji -> controller.toggleReaction(message, "custom:${emoji.id}", onChanged) }
                }
            }
        } else null,
        allowedEmojis = policy.allowed.takeIf { policy.mode == "some" },
        onTrend = if (canSendMessageToTrend(controller, message)) {
            {
                // The trend callbacks exist only when canSendMessageToTrend allows it; otherwise
                // they are null.
                if (controller.session?.token == token) sendPaidTrend(controller, "message", message.id)
            }
        } else null,
        onTrendAmount = if (canSendMessageToTrend(controller, message)) {
            {
                if (controller.session?.token == token) showPaidTrendAmount(parent, controller, "message", message.id)
            }
        } else null,
    ) { emoji ->
    if (controller.session?.token == token) controller.toggleReaction(message, emoji, onChanged)
    }
    // Centers a 390 by 258 area on the parent. A 500-wide parent gives x = 55, and a narrower
    // parent clamps x to 0.
    val x = ((parent.width - 390).coerceAtLeast(0)) / 2
    val y = ((parent.height - 258).coerceAtLeast(0)) / 2
    popup.show(parent, x, y)
}

/**
 * Captures the token once; the returned function toggles a reaction only while the same session is
 * signed in.
 */
internal fun messageReactionAction(
    controller: DesktopController,
    message: PalMessage,
    onChanged: () -> Unit = {},
): (String) -> Unit {
    val token = controller.session?.token
    return { emoji ->
        if (controller.session?.token == token) {
            controller.toggleReaction(message, emoji, onChanged)
        }
    }
}

internal fun messageReactionPanel(
    controller: DesktopController,
    message: PalMessage,
    onChanged: () -> Unit = {},
): JPanel {
    val row = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }
    val react = messageReactionAction(controller, message, onChanged)
    val policy = controller.messageReactionPolicy(message)
    // One button per existing reaction, labelled with its count.
    message.reactions.forEach { reaction ->
        val button = flatButton(
            reaction.count.toString(),
            icon = reaction.customEmoji?.let { emoji ->
                controller.customEmojiImage(emoji)?.let { BufferedArtworkIcon(it, 16) }
            } ?: EmojiArt.icon(reaction.emoji, 16),
        ) { react(reaction.emoji) }.apply {
            foreground = if (reaction.mine) PalColors.BLUE else PalColors.INK
            font = palFont(12, reaction.mine)
            iconTextGap = 3
            margin = Insets(0, 2, 0, 2)
            toolTipText = if (reaction.mine) "Убрать реакцию" else "Поставить реакцию"
            // The user's own reaction stays enabled so it can be removed; other reactions are
            // enabled only if the policy permits them.
            isEnabled = reaction.mine || policy.permits(reaction.emoji)
        }
        row.add(button)
    }
    // The action here is empty; the real listener is attached below, after the token is captured.
    val add = flatButton(
        icon = LineIcon(Glyph.SMILE, PalColors.MUTED, 16),
    ) {}.apply {
        margin = Insets(0, 2, 0, 2)
        toolTipText = "Добавить реакцию"
    }
    val token = controller.session?.token
    add.addActionListener {
        if (controller.session?.token == token) {
            showMessageReactionPicker(add, controller, message, onChanged)
        }
    }
    // Existing reactions are still shown in mode "none"; only the add button is left out.
    if (policy.mode != "none") row.add(add)
    return row
}
