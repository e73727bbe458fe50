/*
 * Cancels and awaits the external-share job, then resets the panel's working state and controls.
 */
package drabenor.windows.swing

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

private suspend fun cancelExternalJob(
    job: Job?,
    panel: MessageSharePanel,
    generation: Long
) {
    job?.cancelAndJoin()
    // A closed panel or a newer generation owns the state now, so nothing is touched.
    if (panel.closed || generation != panel.externalGeneration) return
    panel.externalWorking = false
    panel.status.text = "Проверьте отправку в выбранном приложении. Можно открыть сообщение снова."
    panel.updateControls()
}
