/*
 * Keeps the account's trend scores, busy marks and errors in memory and drives taps and score
 * loads through injected callbacks. Every read and action first runs syncAccount, which resets the
 * maps and bumps generation when the account signature changes; each network callback captures
 * generation and does nothing once it moved. Views join the shared load with watch, hear changes
 * through listen and tap through send.
 */
package drabenor.windows.model

import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID
import org.json.JSONObject

/**
 * Paid trend taps and scores of the signed-in account.
 *
 * A tap is stored as pending (idempotency key and quantity) before it is sent and stays stored
 * until the server settles it, so a tap whose reply was lost is sent again with the same key and
 * counted once. All members and callbacks run on one thread (the Swing thread).
 */
class PalTrendActions(
    private val accountSignature: () -> String,
    private val readPending: (String) -> String?,
    private val writePending: (String, String?) -> Unit,
    private val submitTrend: (
        target: PalTrendTarget,
        quantity: Int,
        idempotencyKey: String,
        done: (PalTrendReply) -> Unit,
    ) -> Unit,
    private val refreshScores: (
        targets: Collection<PalTrendTarget>,
        done: (Map<PalTrendTarget, PalTrendScore>?) -> Unit,
    ) -> Unit,
    private val startAnimation: (() -> Unit) -> Unit,
    private val showMessage: (String) -> Unit,
) {
    /**
     * Signature the in-memory state belongs to; null until the first syncAccount, so the first
     * read always resets.
     */
    private var owner: String? = null
    private var generation = 0L
    private val scores = mutableMapOf<PalTrendTarget, PalTrendScore>()
    /**
     * Targets with a tap in flight or still animating; send ignores them and busy reports them.
     */
    private val sending = mutableSetOf<PalTrendTarget>()
    private val errors = mutableMapOf<PalTrendTarget, String>()
    /** Watched targets with the number of views watching each. */
    private val watched = linkedMapOf<PalTrendTarget, Int>()
    /**
     * refreshing marks an outstanding refreshScores call; refreshAgain records that refresh was
     * called while it ran.
     */
    private var refreshing = false
    private var refreshAgain = false
    private val listeners = linkedSetOf<() -> Unit>()

    /** Bumped when a send succeeds or refreshed scores differ from the known ones. */
    var rankingRevision = 0L
        private set

    fun listen(listener: () -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    // Iterates a copy so a listener may unsubscribe while being notified.
    private fun changed() = listeners.toList().forEach { it() }

    private fun syncAccount() {
        // Another account drops scores, busy marks and errors, and bumps generation so replies
        // meant for the old account are ignored. Pending taps stay stored under their account.
        val account = accountSignature()
        if (owner == account) return
        owner = account
        generation++
        scores.clear()
        sending.clear()
        errors.clear()
        refreshing = false
        refreshAgain = false
    }

    /**
     * Reading through syncAccount means a view asking right after an account switch gets null, not
     * the previous account's score.
     */
    fun value(target: PalTrendTarget): PalTrendScore? {
        syncAccount()
        return scores[target]
    }

    fun busy(target: PalTrendTarget): Boolean {
        syncAccount()
        return target in sending
    }

    fun error(target: PalTrendTarget): String? {
        syncAccount()
        return errors[target]
    }

    /** Quantity of the tap still waiting for a settled reply, or null when none is pending. */
    fun pendingQuantity(target: PalTrendTarget): Number? = pending(target)?.optInt("quantity")

    /** Keeps [target] in the batch that [refresh] loads until the returned handle is closed. */
    fun watch(target: PalTrendTarget): AutoCloseable {
        // Counting lets several views share a target; only the first watcher triggers a load.
        val count = watched[target] ?: 0
        watched[target] = count + 1
        // A newly watched target is loaded at once instead of at the next periodic refresh.
        if (count == 0) refresh()
        var open = true
        return AutoCloseable {
            if (open) {
                open = false
                // The open flag makes a second close do nothing; example: two watchers leave count
                // 2, closing one leaves 1, closing the other drops the target from later batches.
                val left = (watched[target] ?: 1) - 1
                if (left > 0) watched[target] = left else watched -= target
            }
        }
    }

    /** Loads the scores of all watched targets in one request. */
    fun refresh() {
        syncAccount()
        if (watched.isEmpty()) return
        // One request at a time; calls made meanwhile are folded into one more request after it.
        if (refreshing) {
            refreshAgain = true
            return
        }
        refreshing = true
        val expected = generation
        // A reply from before an account change is dropped without touching refreshing, which
        // syncAccount already reset for the new account.
        refreshScores(watched.keys.toList()) { values ->
            if (generation != expected) return@refreshScores
            refreshing = false
            // A failed batch (null) keeps the known scores.
            val fresh = values.orEmpty().filter { (target, score) -> scores[target] != score }
            if (fresh.isNotEmpty()) {
                scores.putAll(fresh)
                rankingRevision++
                changed()
            }
            if (refreshAgain) {
                refreshAgain = false
                // The follow-up request reads watched afresh, so targets watched during the first
                // one are included.
                refresh()
            }
        }
    }

    /**
     * Sends [quantity] trends to [target]. A tap still pending for the target is sent again with
     * its own key and quantity instead; [onDone] runs once the server has accepted it.
     */
    fun send(target: PalTrendTarget, quantity: Int = 1, onDone: (() -> Unit)? = null) {
        syncAccount()
        // A second tap while the target is sending or animating is dropped, not queued.
        if (target in sending) return
        val stored = pending(target)
        // A stored tap overrides the arguments: tapping with quantity 5 while a quantity-1 tap is
        // pending resends 1 under the old key.
        val key = stored?.optString("idempotencyKey") ?: UUID.randomUUID().toString()
        val amount = stored?.optInt("quantity") ?: quantity
        // Stored before sending, so a reply lost with the app closed is still retried with the
        // same key.
        if (stored == null) {
            // The storage key is the 64-character hex SHA-256 of account, kind and id, so its
            // length never depends on the ids.
            writePending(
                storageKey(target),
                JSONObject().put("idempotencyKey", key).put("quantity", amount).toString(),
            )
        }
        sending += target
        errors -= target
        changed()
        val expected = generation
        val account = owner
        submitTrend(target, amount, key) { reply ->
            if (generation != expected) return@submitTrend
            val score = reply.score
            // A reply with a score or marked definitive settles the tap; any other keeps it
            // pending for the next tap.
            if (score != null || reply.definitive) writePending(storageKey(target, account), null)
            reply.error?.let {
                errors[target] = it
                showMessage(it)
            }
            if (score != null) {
                scores[target] = PalTrendScore(score, scores[target]?.available ?: true)
                rankingRevision++
                changed()
                // The button stays disabled for the length of the tap animation.
                startAnimation {
                    // remove returns false when syncAccount already cleared the mark, so no extra
                    // notification is sent then.
                    if (generation == expected && sending.remove(target)) changed()
                }
                // onDone runs as soon as the score arrives, before the animation ends, and never
                // for a reply without a score.
                onDone?.invoke()
            } else {
                // Without a score the target is freed at once, so the next tap can resend a
                // pending entry that was not settled.
                sending -= target
                changed()
            }
        }
    }

    private fun pending(target: PalTrendTarget): JSONObject? {
        syncAccount()
        // Entries are read from storage on every call, so a tap stored in an earlier run is found;
        // the stored text must be JSON as send writes it, or the JSONObject constructor throws.
        return readPending(storageKey(target))?.let(::JSONObject)
    }

    /**
     * Account and target hashed to one key: preference keys are limited to 80 characters and the
     * signature must not be stored in clear.
     */
    private fun storageKey(target: PalTrendTarget, account: String? = owner): String =
        HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256")
                .digest("$account\n${target.kind}\n${target.id}".toByteArray(Charsets.UTF_8)),
        )
}
