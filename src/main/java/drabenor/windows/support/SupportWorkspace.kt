/*
 * Keeps a per-account view of support conversations built from the latest desktop snapshots,
 * pairing each conversation with a case state that is loaded lazily from the store and cached in
 * memory. update() replaces a snapshot and may reopen resolved cases. cases() is the one place
 * where the case list is built, filtered and ordered, and the case operations find their case
 * through it. A case therefore exists only while its account's snapshot has a session user and the
 * conversation is neither "self" nor archived. Every change goes through write(), and each caller
 * increments the revision.
 */
package drabenor.windows.support

import java.time.Instant
import java.util.UUID
import drabenor.windows.model.PalMessage
import drabenor.windows.state.DesktopSnapshot

/**
 * Support-inbox model: owns the case index per connected account, the case ordering
 * and the owner-approval workflow. Case states are loaded from and saved to [store].
 */
class SupportWorkspace(private val store: SupportCaseStore) {
    /**
     * Latest snapshot per account; an account whose snapshot has no session user contributes no
     * cases.
     */
    private val snapshots = LinkedHashMap<SupportAccount, DesktopSnapshot>()
    /**
     * Keys combine account, owner user id and conversation id, so another user on the same account
     * gets separate states.
     */
    private val states = mutableMapOf<SupportCaseKey, SupportCaseState>()
    /**
     * Cleared when its account is removed or a different user connects.
     */
    var selected: SupportCaseKey? = null
        private set

    fun snapshot(account: SupportAccount): DesktopSnapshot? = snapshots[account]

    fun remove(account: SupportAccount) {
        snapshots.remove(account)
        states.keys.removeAll { it.account == account }
        if (selected?.account == account) selected = null
    }

    fun update(account: SupportAccount, snapshot: DesktopSnapshot) {
        val connectedHandle = snapshot.session?.user?.handle
        // A null session passes, so a logged-out snapshot is accepted; a mismatch throws before
        // anything is stored.
        require(connectedHandle == null || connectedHandle.equals(account.handle, ignoreCase = true)) {
            "Подключён другой официальный профиль"
        }
        // Selection survives only if this account's new session user id equals the selected key's
        // userId, because keys embed that id.
        val stableRecipient = connectedHandle != null &&
            selected?.account == account && selected?.userId == snapshot.session?.user?.id
        snapshots[account] = snapshot
        if (selected?.account == account && !stableRecipient) selected = null
        // A new last message is recorded as observed; a resolved case is reopened only when that
        // message is incoming and newer than the sequence the case was closed through.
        cases(account = null).filter { it.key.account == account }.forEach { case ->
            val last = case.conversation.lastMessage
            val existing = case.state
            if (last != null && last.id != existing.observedMessageId) {
                // Example: a case resolved through sequence 10 becomes NEW on an incoming message
                // with sequence 12; an own message, or one with sequence 10 or lower, leaves it
                // RESOLVED but is still recorded as observed.
                val reopen = existing.status == SupportCaseStatus.RESOLVED && !last.mine && last.sequence > existing.closedThroughSequence
                write(case.key, existing.copy(
                    status = if (reopen) SupportCaseStatus.NEW else existing.status,
                    observedMessageId = last.id,
                    revision = existing.revision + 1
                ))
            }
        }
    }

    /**
     * The status filter is exact and a blank query matches all. Otherwise the query matches a
     * title or account handle as a case-insensitive substring. Results are ordered newest
     * updatedAt first, then by handle, then by conversation id.
     */
    fun cases(account: SupportAccount? = null, query: String = "", status: SupportCaseStatus? = null): List<SupportCase> =
        snapshots.flatMap { (profile, snapshot) ->
            val owner = snapshot.session?.user ?: return@flatMap emptyList()
            if (account != null && profile != account) return@flatMap emptyList()
            snapshot.conversations.filter { it.kind != "self" && !it.archived }.map { conversation ->
                val key = SupportCaseKey(profile, owner.id, conversation.id)
                // This runs before filtering, so states of cases that are filtered out are still
                // loaded.
                val state = states.getOrPut(key) { store.load(key) }
                SupportCase(key, conversation, state)
            }
        }.filter { case ->
            (status == null || case.state.status == status) &&
                (query.isBlank() || case.conversation.title.contains(query, true) || case.key.account.handle.contains(query, true))
        }.sortedWith(compareByDescending<SupportCase> { it.conversation.updatedAt }.thenBy { it.key.account.handle }.thenBy { it.key.conversationId })

    /**
     * Approvals are ordered by approval creation time, falling back to the conversation's
     * updatedAt when there is none.
     */
    fun approvals(): List<SupportCase> =
        cases(status = SupportCaseStatus.OWNER).sortedBy { it.state.approval?.createdAt ?: it.conversation.updatedAt }

    fun lastIncoming(key: SupportCaseKey): PalMessage? {
        val case = cases().firstOrNull { it.key == key } ?: return null
        // Full history is used only when this conversation is the snapshot's active one; otherwise
        // only lastMessage is checked.
        val loadedHistory = snapshots[key.account]?.takeIf { it.activeConversation?.id == key.conversationId }?.messages ?: emptyList()
        return (loadedHistory + listOfNotNull(case.conversation.lastMessage))
            .filter { !it.mine && it.conversationId == key.conversationId }
            .maxByOrNull { it.sequence }
    }

    fun requestApproval(key: SupportCaseKey, reason: String, proposal: String, expectedContext: String? = null) {
        val case = cases().firstOrNull { it.key == key } ?: error("Обращение больше недоступно")
        // Lets the caller confirm that the conversation has not changed since the proposal was
        // drafted.
        require(expectedContext == null || supportApprovalContext(case.conversation) == expectedContext) { "Переписка изменилась во время подготовки решения" }
        val incoming = lastIncoming(key) ?: error("В этом диалоге ещё нет входящего сообщения")
        // Lengths are measured after trimming.
        require(reason.trim().length in 1..300 && proposal.trim().length in 1..600) { "Укажите причину и конкретное действие" }
        val id = UUID.randomUUID().toString()
        val context = supportApprovalContext(case.conversation)
        val approval = SupportApproval(
            id = id,
            messageId = incoming.id,
            quote = incoming.text.take(240).ifBlank { "Входящее сообщение с вложением" },
            reason = reason.trim(),
            proposal = proposal.trim(),
            contextHash = context,
            createdAt = Instant.now().toString()
        )
        // Replaces any earlier approval request on this case.
        write(key, case.state.copy(status = SupportCaseStatus.OWNER, approval = approval, revision = case.state.revision + 1))
    }

    fun approvalIsCurrent(item: SupportCase): Boolean {
        if (item.state.status != SupportCaseStatus.OWNER) return false
        val approval = item.state.approval ?: return false
        // Any change to the conversation that alters supportApprovalContext makes a pending
        // approval stale.
        return approval.decision == SupportDecision.PENDING && approval.contextHash == supportApprovalContext(item.conversation)
    }

    fun decideApproval(key: SupportCaseKey, requestId: String, decision: SupportDecision) {
        require(decision != SupportDecision.PENDING)
        val case = cases().firstOrNull { it.key == key } ?: error("Обращение больше недоступно")
        val approval = case.state.approval ?: error("Сначала укажите действие для согласования")
        // The request id guards against deciding an approval that has since been replaced.
        require(approval.id == requestId && approvalIsCurrent(case)) { "Переписка или предложение изменились. Проверьте их заново." }
        val updated = approval.copy(decision = decision, decidedAt = Instant.now().toString())
        // Either decision returns the case to ACTIVE and keeps the decided record.
        write(key, case.state.copy(status = SupportCaseStatus.ACTIVE, approval = updated, revision = case.state.revision + 1))
    }

    fun select(key: SupportCaseKey): SupportCase {
        val existing = cases().firstOrNull { it.key == key } ?: error("Обращение больше недоступно")
        // Only a currently listed case can be selected.
        selected = key
        return existing
    }

    /**
     * Unlike the case operations, this does not require the case to be listed.
     */
    fun state(key: SupportCaseKey): SupportCaseState = states.getOrPut(key) { store.load(key) }

    fun updateCase(key: SupportCaseKey, status: SupportCaseStatus, note: String, manual: Boolean = true) {
        val case = cases().firstOrNull { it.key == key } ?: error("Обращение больше недоступно")
        val existing = case.state
        // The value never decreases: with 5 stored and a last sequence of 9 it becomes 9, and with
        // no last message it stays 5. Other statuses keep it.
        val closedThrough = if (status == SupportCaseStatus.RESOLVED) maxOf(existing.closedThroughSequence, case.conversation.lastMessage?.sequence ?: 0L) else existing.closedThroughSequence
        write(key, existing.copy(status = status, note = note, closedThroughSequence = closedThrough, manual = manual, revision = existing.revision + 1))
    }

    private fun write(key: SupportCaseKey, state: SupportCaseState) {
        // The state is saved first, so if save throws, the cache keeps the previous state.
        store.save(key, state)
        states[key] = state
    }

}
