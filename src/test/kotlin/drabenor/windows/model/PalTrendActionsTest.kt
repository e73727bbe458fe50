/*
 * Drives PalTrendActions through fake callbacks. Pending sends go into a map that outlives each
 * instance, so building a new one acts as a restart. Every submit is recorded with its quantity
 * and key, and each test sets the reply that submitTrend hands back. The cases cover a lost reply
 * retried after a restart, settled and definitive replies, a non-definitive error, and switching
 * account signatures.
 */
package drabenor.windows.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class PalTrendActionsTest {
    private val target = PalTrendTarget("message", "m1")
    /**
     * A var so a test can switch the account under an existing instance.
     */
    private var account = "token-a"
    /**
     * Shared by every instance built by actions(), which is what lets a second instance find the
     * first one's pending send.
     */
    private val stored = mutableMapOf<String, String>()
    /**
     * Each submit recorded as its quantity paired with its key.
     */
    private val sent = mutableListOf<Pair<Int, String>>()
    private val shown = mutableListOf<String>()
    private var reply: PalTrendReply? = null

    /** submitTrend answers with [reply]; null stands for a reply that never comes back. */
    private fun actions(): PalTrendActions = PalTrendActions(
        accountSignature = { account },
        readPending = { stored[it] },
        writePending = { key, value -> if (value == null) stored -= key else stored[key] = value },
        submitTrend = { _, quantity, key, done ->
            sent += quantity to key
            reply?.let(done)
        },
        refreshScores = { _, done -> done(null) },
        startAnimation = { it() },
        showMessage = { shown += it },
    )

    @Test
    fun `a lost reply is retried with the same key and quantity, even after a restart`() {
        // reply is still null, so this send of 5 gets no answer and stays pending.
        actions().send(target, 5)
        reply = PalTrendReply(score = 17)
        val restarted = actions()
        assertEquals(5, restarted.pendingQuantity(target)?.toInt())
        // The restarted instance resends the pending 5 with the first key, not the requested 1.
        // This time a reply comes, so pending clears.
        restarted.send(target, 1)
        assertEquals(listOf(5, 5), sent.map { it.first })
        assertEquals(sent[0].second, sent[1].second)
        assertNull(restarted.pendingQuantity(target))
    }

    @Test
    fun `a settled reply clears pending, a score bumps the ranking and runs onDone`() {
        val trends = actions()
        var done = 0
        reply = PalTrendReply(score = 12)
        // Score 12 settles the send: value shows 12, rankingRevision goes from 0 to 1, and onDone
        // runs once.
        trends.send(target, 3) { done++ }
        assertEquals(12L, trends.value(target)?.score)
        assertEquals(1L, trends.rankingRevision)
        assertEquals(1, done)
        assertFalse(trends.busy(target))
        // A definitive error clears pending and shows the message, but leaves rankingRevision at 1
        // and does not run onDone.
        reply = PalTrendReply(error = "Недостаточно трендов", definitive = true)
        trends.send(target, 3) { done++ }
        assertNull(trends.pendingQuantity(target))
        assertEquals(listOf("Недостаточно трендов"), shown)
        assertEquals(1L, trends.rankingRevision)
        assertEquals(1, done)
    }

    @Test
    fun `a reply that is not definitive keeps pending and shows the message`() {
        val trends = actions()
        // Without definitive the error keeps 4 pending for a retry, records the message as the
        // target's error, and busy is false again.
        reply = PalTrendReply(error = "Не удалось получить ответ")
        trends.send(target, 4)
        assertEquals(4, trends.pendingQuantity(target)?.toInt())
        assertEquals("Не удалось получить ответ", trends.error(target))
        assertEquals(listOf("Не удалось получить ответ"), shown)
        assertFalse(trends.busy(target))
    }

    @Test
    fun `another account signature resets state and ignores the old account's replies`() {
        var late: ((PalTrendReply) -> Unit)? = null
        // submitTrend stores the callback without answering, so the reply can be delivered later,
        // after the account has changed.
        val trends = PalTrendActions(
            accountSignature = { account },
            readPending = { stored[it] },
            writePending = { key, value -> if (value == null) stored -= key else stored[key] = value },
            submitTrend = { _, _, _, done -> late = done },
            refreshScores = { targets, done -> done(targets.associateWith { PalTrendScore(9) }) },
            startAnimation = { it() },
            showMessage = { shown += it },
        )
        trends.watch(target)
        assertEquals(9L, trends.value(target)?.score)
        trends.send(target, 2)
        // Under token-b nothing of token-a shows: no value, not busy, no pending.
        account = "token-b"
        assertNull(trends.value(target))
        assertFalse(trends.busy(target))
        assertNull(trends.pendingQuantity(target))
        // The late reply to token-a's send is ignored, so no score 50 appears.
        late!!(PalTrendReply(score = 50))
        assertNull(trends.value(target))
        account = "token-a"
        // Switching back to token-a brings its pending 2 back, so pending is kept per account
        // signature.
        assertEquals(2, trends.pendingQuantity(target)?.toInt())
    }
}
