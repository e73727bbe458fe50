/*
 * Builds the picker body: an add button with a status hint above a scrolling three-column grid of
 * animation buttons. The grid lists every built-in animation, plus the current selection when its
 * id is "custom". addButton and status are public so the caller can disable the button and show
 * progress or errors. Clicks only forward to onAdd or onSelect.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.event.HierarchyEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants

class SendAnimationPickerPanel(
  selected: PalSendAnimationSelection,
  onAdd: () -> Unit,
  onSelect: (PalSendAnimationSelection) -> Unit,
) : JPanel(BorderLayout(0, 12)) {
  val status = label(
    "GIF · до 5 МБ · до 10 секунд",
    12,
    Color(0x52677D),
  )
  val addButton = JButton("+  Добавить своё").apply {
    name = "sendAnimation.add"
    font = palFont(15)
    foreground = Color(0x1376D5)
    isContentAreaFilled = false
    isBorderPainted = false
    horizontalAlignment = SwingConstants.LEFT
    addActionListener { onAdd() }
  }

  init {
    name = "sendAnimation.picker"
    background = Color.WHITE
    putClientProperty("drabenor.appearance.fixedColors", true)
    border = BorderFactory.createEmptyBorder(12, 20, 16, 20)
    add(
      JPanel(BorderLayout()).apply {
        background = Color.WHITE
        add(addButton, BorderLayout.NORTH)
        add(status, BorderLayout.SOUTH)
      },
      BorderLayout.NORTH,
    )

    // Zero rows with three columns adds rows as needed. For example, seven choices give three
    // rows, the last holding one button.
    val grid = JPanel(GridLayout(0, 3, 10, 12)).apply {
      background = Color.WHITE
      // The custom entry is appended after the built-ins, and there is at most one of them.
      val choices = palSendAnimations.map { PalSendAnimationSelection(it.id) } +
        listOfNotNull(selected.takeIf { it.id == "custom" })
      choices.forEach { option ->
        val animation = PalSendDoveIcon(41, option)
        val button = JButton("<html><center>${option.title}</center></html>", animation).apply {
          name = "sendAnimation.${option.id}"
          font = palFont(13)
          foreground = Color(0x14243B)
          horizontalTextPosition = SwingConstants.CENTER
          verticalTextPosition = SwingConstants.BOTTOM
          iconTextGap = 9
          isContentAreaFilled = false
          preferredSize = Dimension(140, 114)
          // The selected choice gets a 1px blue line border. The others get an empty 1px border,
          // so every button keeps the same size.
          border = if (selected == option)
            BorderFactory.createLineBorder(Color(0x1376D5), 1)
          else BorderFactory.createEmptyBorder(1, 1, 1, 1)
          accessibleContext.accessibleName = option.title
          addActionListener { onSelect(option) }
          // Animate only while the button is actually on screen.
          addHierarchyListener { event ->
            if ((event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L) {
              if (isShowing) animation.play(this) else animation.stop()
            }
          }
        }
        add(button)
      }
    }
    add(
      JScrollPane(
        JPanel(BorderLayout()).apply { background = Color.WHITE; add(grid, BorderLayout.NORTH) },
      ).apply {
        border = BorderFactory.createEmptyBorder()
        background = Color.WHITE
        viewport.background = Color.WHITE
        verticalScrollBar.unitIncrement = 24
        // With horizontal scrolling off, the grid width follows the viewport and only vertical
        // scrolling is possible.
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
      },
      BorderLayout.CENTER,
    )
  }
}
