/*
 * Builds a right-aligned row showing an item's rank and received trends, and shows that row in a
 * popup when asked. It also provides a helper that turns a nullable JSONArray into a list of its
 * object entries.
 */
package drabenor.windows.swing

import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import org.json.JSONArray
import org.json.JSONObject

/** Rank and received-trends statistics row for a content item. */
internal fun paidTrendStatistics(item: JSONObject): JPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
    isOpaque = false
    name = "trendStatistics"
    // optInt gives 0 for a missing rank, and any value of 0 or less is shown as "—".
    val rank = item.optInt("rank").takeIf { it > 0 }?.toString() ?: "—"
    // optLong defaults to 0, so the score always shows a number.
    val score = item.optLong("score").toString()
    toolTipText = "Место в рейтинге: $rank. Получено трендов: $score"
    accessibleContext.accessibleName = toolTipText
    add(JLabel(PaidTrendRankIcon()).apply { toolTipText = "Место в рейтинге" })
    add(rawLabel(rank, 13))
    add(rawLabel("/", 13, PalColors.MUTED))
    add(JLabel(trendsIcon(24)).apply { toolTipText = "Полученные тренды" })
    add(rawLabel(score, 13))
}

internal fun showPaidTrendStatistics(anchor: JComponent, item: JSONObject) {
    // The popup opens at the anchor's left edge, just below its bottom.
    JPopupMenu().apply { add(paidTrendStatistics(item)) }.show(anchor, 0, anchor.height)
}

/**
 * A null array gives an empty list, and entries that are not objects are dropped, because
 * optJSONObject returns null for them.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else List(length()) { optJSONObject(it) }.filterNotNull()
