package drabenor.windows.swing

import java.awt.Component
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

private fun JSONArray?.importObjects(): List<JSONObject> =
  this?.let { array ->
    (0 until array.length()).mapNotNull(array::optJSONObject)
  }.orEmpty()

/**
 * Without a session token no dialog opens. A later token change closes it.
 */
internal fun showTelegramImportDialog(parent: Component, controller: DesktopController) {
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
  val subscription = controller.addListener { state ->
    if (state.session?.token != token) shell.dispose()
  }
  shell.dialog.addWindowListener(
    object : WindowAdapter() {
      // Closing by any route releases the panel and the state listener.
      override fun windowClosed(event: WindowEvent?) {
        panel.close()
        subscription.close()
      }
    },
  )
  shell.dialog.rootPane.bind("ESCAPE") { shell.dispose() }
  // The panel starts only once the dialog is on screen.
  shell.openAfterShown { panel.start() }
}
