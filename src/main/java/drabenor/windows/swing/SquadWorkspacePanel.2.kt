package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Image
import java.math.BigDecimal
import java.math.RoundingMode

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants

import org.json.JSONObject

import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * Converts thousandths to text, truncating toward zero at three decimals with a comma separator,
 * e.g. 2500 gives "2,5" and 10000 gives "10". A divisor below 1 is treated as 1.
 */
fun squadPoints(milli: Long, divisor: Int = 1): String {
    // toPlainString keeps whole numbers out of exponent form after stripTrailingZeros.
    val value = BigDecimal.valueOf(milli)
        .divide(BigDecimal.valueOf(1000L * divisor.coerceAtLeast(1)), 3, RoundingMode.DOWN)
        .stripTrailingZeros()
        .toPlainString()
        .replace('.', ',')
    return value
}

fun squadPolicyText(policy: String): String = if (policy == "portable") {
    "При выходе участник забирает равную долю рейтинга и может передать её другому скваду."
} else {
    "При выходе участника рейтинг остаётся скваду. Доли остальных пересчитываются поровну."
}

private fun squadIcon(art: String, size: Int): Icon =
    ImageIcon(SquadArtwork.image(art).getScaledInstance(size, size, Image.SCALE_SMOOTH))

fun squadReactionButton(
    controller: DesktopController,
    material: JSONObject,
    overVideo: Boolean = false,
): JButton {
    // Works on a copy, so replacing it after a save never touches the caller's material.
    var current = JSONObject(material.toString())
    // The session is captured once. Every reply is then checked against it so a stale session
    // cannot change the button.
    val fence = controller.session?.let { DesktopSessionFence.capture(it) }
    val button = if (overVideo) PalsPulseButton() else JButton()
    button.name = "squad-reaction-${material.optString("id")}"
    button.isOpaque = !overVideo
    button.background = Color.WHITE
    button.border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
    button.font = palFont(11)
    button.horizontalTextPosition = if (overVideo) SwingConstants.CENTER else SwingConstants.LEFT
    if (overVideo) {
        button.verticalTextPosition = SwingConstants.BOTTOM
        button.foreground = Color.WHITE
        button.preferredSize = Dimension(62, 65)
        button.maximumSize = button.preferredSize
    }
    button.toolTipText = "Реакции сквада"
    button.accessibleContext.accessibleName = "Реакции сквада"

    fun refresh() {
        // Half points times 500 gives thousandths, e.g. 3 half points show as "1,5".
        button.text = squadPoints(current.optLong("scoreHalfPoints") * 500L)
        val reaction = PalSquadReactions.find(current.optString("myReaction"))
        button.icon = squadIcon(reaction?.art ?: "reaction-14", if (overVideo) 42 else 30)
        // A material with no status counts as published.
        button.isEnabled = current.optString("status", "published") == "published"
    }
    refresh()

    button.addActionListener {
        val popup = JPopupMenu().apply {
            background = Color.WHITE
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        }
        val warning = label("", 12, PalColors.DANGER)
        var busy = false
        fun choose(reaction: String?) {
            // Ignores clicks while a request is pending or once the session has changed.
            if (busy || fence == null || !fence.matches(controller.session)) return
            busy = true
            button.isEnabled = false
            val path = "/api/v1/blog-materials/${material.optString("id")}/reaction"
            controller.arkObject(
                path,
                "PUT",
                JSONObject().put("reaction", reaction ?: JSONObject.NULL),
            ) { result, error ->
                if (!fence.matches(controller.session)) return@arkObject
                busy = false
                button.isEnabled = true
                if (result == null) warning.text = error ?: "Не удалось сохранить реакцию"
                else {
                    current = result
                    refresh()
                    popup.isVisible = false
                    (button as? PalsPulseButton)?.animatePress()
                }
            }
        }

        popup.add(JPanel(BorderLayout(0, 8)).apply {
            background = Color.WHITE
            add(JPanel(GridLayout(0, 3, 6, 6)).apply {
                background = Color.WHITE
                PalSquadReactions.all.forEach { definition ->
                    add(JButton(definition.title + " " + definition.pointsLabel, squadIcon(definition.art, 42)).apply {
                        font = palFont(11)
                        preferredSize = Dimension(112, 76)
                        // The highlight reflects the reaction at the moment the popup opens. The
                        // popup is rebuilt on every click.
                        background = if (current.optString("myReaction") == definition.key) {
                            PalColors.SURFACE_BLUE
                        } else Color.WHITE
                        verticalTextPosition = SwingConstants.BOTTOM
                        horizontalTextPosition = SwingConstants.CENTER
                        addActionListener { choose(definition.key) }
                    })
                }
            }, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                background = Color.WHITE
                add(warning, BorderLayout.CENTER)
                add(outlinedButton("Убрать реакцию") { choose(null) }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        })
        // Opens above the button, with its right edge aligned to the button's right edge.
        popup.show(button, button.width - popup.preferredSize.width, -popup.preferredSize.height)
    }
    return button
}
