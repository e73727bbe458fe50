/*
 * Builds the trend-support callbacks on top of a caller-supplied coroutine scope, account reader,
 * JSON request function and message sink. Submission and score refresh both capture the account
 * when they are called and check it again inside the launched coroutine, so a reply reaches done
 * only for the same account. Pending taps live in a per-user preferences node, separate from the
 * network calls.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalTrendActions
import drabenor.windows.model.PalTrendReply
import drabenor.windows.model.PalTrendScore
import drabenor.windows.model.PalTrendTarget

fun createPaidTrendActions(
    scope: CoroutineScope,
    account: () -> String,
    request: suspend (String, JSONObject) -> JSONObject,
    notice: (String) -> Unit,
): PalTrendActions {
    // This preferences node holds pending entries keyed by the caller's key, so they outlive this
    // function and the process.
    val pending = Preferences.userRoot().node(
        "ru/drabenor/windows/pending-trend-taps",
    )
    // Each entry supplies one behaviour of PalTrendActions; showMessage passes notice through
    // unchanged.
    return PalTrendActions(
        accountSignature = account,
        readPending = { pending.get(it, null) },
        writePending = { key, value ->
            if (value == null) pending.remove(key) else pending.put(key, value)
            pending.flush()
        },
        submitTrend = { target, quantity, key, done ->
            val owner = account()
            scope.launch {
                try {
                    // The account changed after the tap: report an empty reply instead of sending.
                    if (account() != owner) {
                        done(PalTrendReply())
                        return@launch
                    }
                    val result = request(
                        "/support",
                        JSONObject()
                            .put("targetKind", target.kind)
                            .put("targetId", target.id)
                            .put("quantity", quantity)
                            .put("idempotencyKey", key),
                    )
                    done(PalTrendReply(score = result.getLong("score")))
                } catch (failure: Exception) {
                    // Only a 409 API error carrying exactly this message is final; any other
                    // failure, including a 409 with different text, gets the generic retry message
                    // with definitive false.
                    val definitive = failure is DrabeNorApiException &&
                        failure.statusCode == 409 &&
                        failure.message == "Недостаточно трендов"
                    done(
                        PalTrendReply(
                            error = if (definitive) failure.message
                            else "Не удалось получить ответ. Нажмите «В тренд» ещё раз.",
                            definitive = definitive,
                        ),
                    )
                    // Catching Exception also catches coroutine cancellation, so done still
                    // receives a reply and the exception is then rethrown to keep the coroutine
                    // cancelled.
                    if (failure is CancellationException) throw failure
                }
            }
        },
        refreshScores = { targets, done ->
            val owner = account()
            scope.launch {
                try {
                    if (account() != owner) {
                        // A null result covers both an account change and any failure below.
                        done(null)
                        return@launch
                    }
                    val body = JSONObject()
                    val array = JSONArray()
                    targets.forEach { target ->
                        array.put(
                            JSONObject()
                                .put("targetKind", target.kind)
                                .put("targetId", target.id),
                        )
                    }
                    val response = request("/scores", body.put("targets", array))
                    val items = response.getJSONArray("items")
                    done(
                        buildMap {
                            // Rows go into the map keyed by target, so a target listed twice keeps
                            // its last row. A row missing score or available gets 0 or false from
                            // optLong and optBoolean.
                            repeat(items.length()) { index ->
                                val row = items.getJSONObject(index)
                                put(
                                    PalTrendTarget(
                                        row.getString("targetKind"),
                                        row.getString("targetId"),
                                    ),
                                    PalTrendScore(
                                        row.optLong("score"),
                                        row.optBoolean("available"),
                                    ),
                                )
                            }
                        },
                    )
                } catch (failure: Exception) {
                    done(null)
                    if (failure is CancellationException) throw failure
                }
            }
        },
        startAnimation = { action ->
            scope.launch {
                // The action runs 120 ms after the call, and never if the scope is cancelled
                // first.
                delay(120)
                action()
            }
        },
        showMessage = notice,
    )
}
