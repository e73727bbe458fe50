/*
 * Installs the transfer handler on a composer editor. Each import is gated on three conditions:
 * the session fence captured at install time, the editor's displayability and canImport. Files go
 * straight to addFiles with false. Images are written to a file on a SwingWorker thread; in done,
 * on the event thread, the file goes to addFiles with true only if the checks still pass and both
 * the scope key and the displayability generation are unchanged. Otherwise the written file is
 * deleted.
 */
package drabenor.windows.swing

import java.awt.Image
import java.awt.event.HierarchyEvent
import java.io.File
import javax.swing.SwingWorker
import javax.swing.TransferHandler
import javax.swing.text.JTextComponent
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Accepts dropped or pasted files and clipboard images into the composer.
 * Imports are rejected once the editor is no longer displayable, the session
 * has changed or [canImport] returns false.
 */
fun installComposerFileImport(
    editor: JTextComponent,
    controller: DesktopController,
    scopeKey: () -> Any?,
    canImport: () -> Boolean,
    addFiles: (List<File>, Boolean) -> Boolean,
) {
    // The fence is captured once. With no session it is null, and isCurrentImport then rejects
    // every import.
    val account = controller.session?.let(DesktopSessionFence::capture)
    // This counter increases on each displayability change. Each image import compares against the
    // value it saw at start, so it is dropped if the editor was removed or re-added meanwhile.
    var generation = 0L
    // Invalidates pending image imports whenever the editor's displayability changes.
    editor.addHierarchyListener { event ->
        if (event.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L) {
            generation += 1
        }
    }
    // The editor's previous handler becomes the delegate, so plain text paste and copy keep their
    // behaviour.
    editor.transferHandler = ComposerClipboardTransferHandler(
        textDelegate = editor.transferHandler,
        onFiles = { files ->
            isCurrentImport(editor, account, controller, canImport) && addFiles(files, false)
        },
        onImage = { image ->
            if (!isCurrentImport(editor, account, controller, canImport)) {
                false
            } else {
                // Scope and generation are snapshotted before the background write and compared
                // again in done.
                val scope = scopeKey()
                val targetGeneration = generation
                object : SwingWorker<ClipboardImageAttachment, Unit>() {
                    override fun doInBackground(): ClipboardImageAttachment =
                        writeClipboardImageAttachment(image)

                    override fun done() {
                        val stillAllowed =
                            isCurrentImport(editor, account, controller, canImport) &&
                                targetGeneration == generation &&
                                scope == scopeKey()
                        // get() rethrows any failure from writeClipboardImageAttachment, which
                        // routes to onFailure.
                        runCatching { get() }
                            .onSuccess { attachment ->
                                attachment.preview.flush()
                                // The file is deleted if the import is stale or addFiles refuses
                                // it. Its parent directory is also removed, but only if the name
                                // starts with ".draft-", and File.delete succeeds only when that
                                // directory is empty.
                                if (!stillAllowed || !addFiles(listOf(attachment.file), true)) {
                                    attachment.file.delete()
                                    attachment.file.parentFile
                                        .takeIf { it.name.startsWith(".draft-") }
                                        ?.delete()
                                }
                            }
                            .onFailure {
                                if (stillAllowed) {
                                    // The notice is shown only while the import is still relevant,
                                    // so failures after a session or scope change stay silent.
                                    controller.showNotice("Не удалось вставить изображение из буфера обмена")
                                }
                            }
                    }
                }.execute()
                // Returns true as soon as the worker starts; whether the image is kept is decided
                // later in done.
                true
            }
        },
    )
}

/**
 * With a null fence, matches is never called and the comparison with true gives false.
 */
private fun isCurrentImport(
    editor: JTextComponent,
    account: DesktopSessionFence?,
    controller: DesktopController,
    canImport: () -> Boolean,
): Boolean = editor.isDisplayable &&
    account?.matches(controller.session) == true &&
    canImport()
