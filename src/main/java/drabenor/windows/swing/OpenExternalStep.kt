/*
 * Offers one prepared external message through the Windows share flow and reports the outcome in
 * the panel status. An interim CHOSEN event is posted to the Swing thread and shown only while the
 * same run is still working on the same queue. Each status or flag write first checks that the
 * panel is open and the generation matches, so a cancelled or superseded run leaves the UI alone.
 */
package drabenor.windows.swing

import java.awt.Window
import java.util.concurrent.CancellationException
import javax.swing.SwingUtilities
import drabenor.windows.data.ExternalMessageStep
import drabenor.windows.data.PreparedExternalMessages
import drabenor.windows.data.WindowsShareEvent

internal suspend fun openExternalStep(
    queue: PreparedExternalMessages,
    step: ExternalMessageStep,
    panel: MessageSharePanel,
    window: Window,
    generation: Long
) {
    try {
        queue.offered(step)
        val event = panel.windowsShare(window, step) { windowsEvent ->
            SwingUtilities.invokeLater {
                if (
                    !panel.closed &&
                    generation == panel.externalGeneration &&
                    panel.externalWorking &&
                    panel.externalQueue === queue &&
                    windowsEvent == WindowsShareEvent.CHOSEN
                ) {
                    panel.status.text = "${step.progress}. Завершите отправку в выбранном приложении."
                }
            }
        }
        // The queue identity check also keeps a replaced queue from overwriting the status.
        if (panel.closed || generation != panel.externalGeneration || panel.externalQueue !== queue) return
        panel.status.text = "${step.progress}. " + when (event) {
            WindowsShareEvent.COMPLETED -> "Приложение подтвердило приём."
            WindowsShareEvent.CANCELLED -> "Отправка отменена. Можно открыть снова."
            WindowsShareEvent.FAILED -> "Не удалось открыть отправку через Windows. Повторите попытку."
            else -> "Проверьте отправку в выбранном приложении. Можно открыть снова."
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a
        // failure.
        throw error
    } catch (error: Exception) {
        if (!panel.closed && generation == panel.externalGeneration) {
            panel.status.text = "Не удалось открыть отправку через Windows. Повторите попытку."
        }
    } finally {
        if (!panel.closed && generation == panel.externalGeneration) {
            panel.externalWorking = false
            panel.updateControls()
        }
    }
}
