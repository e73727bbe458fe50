package drabenor.windows.swing

import java.io.File

/**
 * Колбэки действий меню вложений; у всех, кроме onAddGallery, есть пустые значения по умолчанию.
 */
internal data class AttachmentPickerActions(
    val onAddGallery: (List<File>) -> Unit,
    val onCamera: () -> Unit = {},
    val onFile: (List<File>) -> Unit = {},
    val onVideoNote: () -> Unit = {},
    val onVoice: () -> Unit = {},
    val onContact: () -> Unit = {},
    val onLocation: () -> Unit = {},
    val onPoll: () -> Unit = {},
    val onSchedule: () -> Unit = {},
    val onBrowseGallery: (List<File>) -> Unit = {},
)
