/*
 * Ranks call warnings by category tier (0–300) plus risk clamped to 0–100.
 */
package drabenor.windows.calls

fun drabeNorCallWarningPriority(category: String, riskScore: Int): Int = when (category) {
    "terrorism", "threats", "extremism" -> 300
    "fraud" -> 200
    "spam" -> 100
    else -> 0
} + riskScore.coerceIn(0, 100)
