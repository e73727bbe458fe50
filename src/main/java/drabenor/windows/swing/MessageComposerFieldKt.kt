@file:JvmName("MessageComposerFieldKt")

package drabenor.windows.swing

import javax.swing.JButton

/**
 * Disabled attach button whose tooltip explains where attachments go.
 */
internal fun shareCommentPaperclip(): JButton = JButton().apply {
    isEnabled = false
    toolTipText = "Вложения пересылаются вместе с выбранными сообщениями"
}
