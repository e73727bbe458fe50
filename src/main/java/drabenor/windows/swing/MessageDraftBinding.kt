/*
 * Keeps a text editor in sync with the stored draft for one destination, using the session
 * captured at construction. Each user edit bumps a revision counter and saves the draft through
 * the controller. restore loads the stored draft asynchronously, at most once, and applies it only
 * if nothing changed meanwhile. captureForSend saves the draft and returns a revision token, and
 * submitted uses that token to clear the stored draft only if it is unchanged. close detaches the
 * listener and invalidates loads that are still pending.
 */
package drabenor.windows.swing

import javax.swing.JTextPane
import javax.swing.event.DocumentListener
import drabenor.windows.data.DesktopStoredDraft
import drabenor.windows.model.PalSession
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/** Binds an editor to its stored message draft and owns the async load/clear race. */
class MessageDraftBinding(
    private val controller: DesktopController,
    private val editor: JTextPane,
    private val destinationKey: String,
) : AutoCloseable {
    data class Submission(val draft: DesktopStoredDraft, val revision: Long?)

    private val account = controller.session?.let(DesktopSessionFence::capture)
    private var revision = 0L
    private var restoring = false
    private var requestedRestore = false
    private var closed = false
    /**
     * Changes made by setValue are skipped through the restoring flag, so applying a stored draft
     * neither saves it back nor bumps the revision.
     */
    private val listener: DocumentListener = simpleDocumentListener {
        if (!restoring && !closed) {
            revision += 1
            save()
        }
    }

    init {
        editor.document.addDocumentListener(listener)
    }

    private fun value(): DesktopStoredDraft = DesktopStoredDraft(
        text = editor.text,
        entities = extractTextEntities(editor),
    )

    private fun save(): Long? = account?.let { controller.saveMessageDraft(destinationKey, value(), it) }

    fun restore() {
        if (closed || requestedRestore) return
        requestedRestore = true
        // Skips loading when the user has already edited or the editor holds text, so a stored
        // draft never overwrites live input. requestedRestore stays set, so later calls do
        // nothing.
        if (revision != 0L || editor.text.isNotEmpty()) return
        val fence = account ?: return
        val expected = revision
        controller.loadMessageDraft(destinationKey, fence) { stored ->
            if (!closed && expected == revision && fence.matches(controller.session) && stored != null) {
                setValue(stored)
            }
        }
    }

    fun captureForSend(): Submission {
        revision += 1
        val captured = value()
        // The revision returned by the controller becomes the token that submitted later passes to
        // the conditional clear.
        return Submission(captured, account?.let { controller.saveMessageDraft(destinationKey, captured, it) })
    }

    fun submitted(submission: Submission) {
        val fence = account ?: return
        if (!controller.clearMessageDraftIfUnchanged(destinationKey, submission.revision, fence)) return
        revision += 1
        // Empties the editor only if it still shows exactly what was sent, so text typed after
        // sending is kept.
        if (!closed && value() == submission.draft) setValue(DesktopStoredDraft(""))
    }

    private fun setValue(value: DesktopStoredDraft) {
        restoring = true
        try {
            editor.text = value.text
            applyTextEntities(editor, value.entities)
        } finally {
            restoring = false
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Bumping the revision makes any load callback still in flight fail its expected ==
        // revision check.
        revision += 1
        editor.document.removeDocumentListener(listener)
    }
}
