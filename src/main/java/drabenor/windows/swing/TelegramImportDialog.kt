/*
 * Shows the server-described Telegram import screen in a secondary dialog bound to the current
 * session token. showTelegramImportDialog builds the dialog and starts the panel's first load
 * after it is shown. It also disposes the dialog when the token changes, and on close marks the
 * panel closed and drops the state listener. The panel requests the screen JSON, rebuilds its
 * column from title, description, numbered steps, source cards, link buttons and notice, and
 * reports failures in its status line.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.JPanel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

/**
 * A null array gives an empty list, and elements that are not JSON objects are skipped.
 */
private fun JSONArray?.importObjects(): List<JSONObject> =
  this?.let { array ->
    (0 until array.length()).mapNotNull(array::optJSONObject)
  }.orEmpty()

internal fun showTelegramImportDialog(parent: Component, controller: DesktopController) {
  // Without a signed-in session no dialog opens.
  val token = controller.session?.token ?: return
  val shell = secondaryDialog(
    parent = parent,
    title = "Перенос из Telegram",
    width = 720,
    height = 760,
    resizable = false,
  )
  val panel = TelegramImportPanel(controller, token)
  shell.content.add(panel)
  // Signing out or switching account disposes the dialog, which then runs the close handler below.
  val subscription = controller.addListener { state ->
    if (state.session?.token != token) shell.dispose()
  }
  shell.dialog.addWindowListener(
    object : WindowAdapter() {
      override fun windowClosed(event: WindowEvent?) {
        // Marks the panel closed so answers still in flight are ignored, and stops listening to
        // state.
        panel.close()
        subscription.close()
      }
    },
  )
  shell.dialog.rootPane.bind("ESCAPE") { shell.dispose() }
  // The first request is made only once the dialog is shown.
  shell.openAfterShown { panel.start() }
}

/**
 * The Telegram import screen as the server describes it at /api/v1/telegram-import/screen:
 * a title and description, the steps to follow, the Telegram sources (channels, groups, saved
 * publications) with their import state, and links the user may open.
 *
 * Answers that arrive after [close], or for another signed-in account, are dropped.
 */
internal class TelegramImportPanel(
  private val controller: DesktopController,
  private val token: String,
) : JPanel(BorderLayout()) {
  private val content = column()
  private val status = label(" ", 12, PalColors.MUTED)
  private val reload = outlinedButton("Обновить") { load() }
  /**
   * Set by close and never reset; once true, load does nothing.
   */
  private var closed = false

  init {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(16, 22, 16, 22)
    add(scroll(content), BorderLayout.CENTER)
    add(JPanel(BorderLayout(0, 8)).apply {
      isOpaque = false
      add(status, BorderLayout.NORTH)
      add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
        isOpaque = false
        add(reload)
      }, BorderLayout.CENTER)
    }, BorderLayout.SOUTH)
  }

  fun start() = load()

  fun close() {
    closed = true
  }

  private fun load() {
    if (closed) return
    // Reload stays disabled until an answer arrives.
    reload.isEnabled = false
    status.foreground = PalColors.MUTED
    status.text = "Загружаю перенос из Telegram…"
    controller.arkObject("/api/v1/telegram-import/screen") { screen, error ->
      if (closed || controller.session?.token != token) return@arkObject
      reload.isEnabled = true
      if (screen == null) {
        status.foreground = PalColors.DANGER
        // The server's error text is shown when present, else a generic message; earlier content
        // stays.
        status.text = error ?: "Не удалось загрузить перенос из Telegram"
        return@arkObject
      }
      status.text = " "
      render(screen)
    }
  }

  private fun render(screen: JSONObject) {
    // Each successful load rebuilds the column, so nothing from an earlier screen remains.
    content.removeAll()
    content.add(label(screen.optString("title", "Перенос из Telegram"), 20, PalColors.INK, true))
    screen.optString("description").takeIf(String::isNotBlank)?.let {
      content.add(vGap(8))
      content.add(tariffText(it, 4))
    }
    val steps = screen.optJSONArray("steps").importObjects()
    if (steps.isNotEmpty()) {
      content.add(vGap(14))
      steps.forEachIndexed { index, step ->
        content.add(label("${index + 1}. ${step.optString("title")}", 14, PalColors.DEEP_BLUE, true))
        step.optString("description").takeIf(String::isNotBlank)?.let { content.add(tariffText(it, 3)) }
        content.add(vGap(8))
      }
    }
    val sources = screen.optJSONArray("sources").importObjects()
    content.add(vGap(10))
    content.add(label("Источники", 16, PalColors.INK, true))
    content.add(vGap(6))
    // With no sources, emptyText or its default stands in for the cards.
    if (sources.isEmpty()) {
      content.add(tariffText(screen.optString("emptyText", "Источников для переноса пока нет."), 2))
    }
    // Blanks are dropped when joining: kind channel with handle news gives "channel · @news", and
    // status done with itemCount 12 gives "done · 12 шт."; a missing itemCount is left out.
    sources.forEach { source ->
      content.add(editorialCard(
        source.optString("title"),
        listOf(source.optString("kind"), source.optString("handle").takeIf(String::isNotBlank)?.let { "@$it" })
          .filterNot { it.isNullOrBlank() }.joinToString(" · "),
        listOf(
          source.optString("status"),
          if (source.has("itemCount")) "${source.optInt("itemCount")} шт." else "",
        ).filter(String::isNotBlank).joinToString(" · "),
      ))
      content.add(vGap(6))
    }
    val links = screen.optJSONArray("links").importObjects()
    if (links.isNotEmpty()) {
      content.add(vGap(8))
      content.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        // Each button is titled by title or Открыть and opens url in the system browser.
        links.forEach { link ->
          add(outlinedButton(link.optString("title", "Открыть")) { openLink(link.optString("url")) })
          add(hGap(8))
        }
      })
    }
    screen.optString("notice").takeIf(String::isNotBlank)?.let {
      content.add(vGap(12))
      content.add(tariffText(it, 3, PalColors.DEEP_BLUE))
    }
    // The column is already showing, so it must be laid out and redrawn for the new children to
    // appear.
    content.revalidate()
    content.repaint()
  }

  /**
   * Any failure, from a malformed URL to a desktop without browse support, goes to the status line
   * instead of being thrown.
   */
  private fun openLink(value: String) {
    runCatching { Desktop.getDesktop().browse(URI(value)) }.onFailure {
      status.foreground = PalColors.DANGER
      status.text = "Не удалось открыть ссылку"
    }
  }
}
