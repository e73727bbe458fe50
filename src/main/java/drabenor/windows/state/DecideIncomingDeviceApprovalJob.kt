/*
 * Sends the user's approve or deny choice for an incoming device sign-in and updates the shared
 * DesktopController with the result. run makes the API call and applies the result only while this
 * prompt is still current. Failures go to handleError. cleanup runs on every exit path and
 * releases the controller's decision slot only if this job still owns it.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.model.PalIncomingDeviceApproval
import drabenor.windows.model.PalSession

internal class DecideIncomingDeviceApprovalJob(
    private val prompt: DesktopDeviceApprovalPrompt,
    private val signedIn: PalSession,
    private val approval: PalIncomingDeviceApproval,
    private val approve: Boolean,
    private val controller: DesktopController,
) {
    suspend fun run() {
        try {
            try {
                // beforeRequest lets the request go ahead only while three things hold: this
                // prompt is still the current one, it is still the controller's active decision,
                // and the approval has time left.
                val status = prompt.api.decideDeviceApproval(
                    token = signedIn.token,
                    approval = approval,
                    approve = approve,
                    beforeRequest = { controller.isIncomingDeviceApprovalCurrent(prompt) && controller.deviceApprovalDecision === prompt && controller.incomingDeviceApprovalHasTime(approval) },
                )
                // This is checked again after the suspending call because the prompt may have been
                // replaced in the meantime; a stale result leaves the controller untouched.
                if (controller.isIncomingDeviceApprovalCurrent(prompt)) {
                    controller.incomingDeviceApproval = null
                    // Any status other than "denied" is reported as a confirmed sign-in.
                    controller.noticeMessage =
                        if (status == "denied") { "Вход на устройстве «${approval.requestingDeviceName}» отклонён" } else { "Вход на устройстве «${approval.requestingDeviceName}» подтверждён" }
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation propagates instead of being
                // shown as an error.
                throw cancellation
            } catch (t: Throwable) {
                handleError(t)
            }
        } finally {
            // Runs after success, failure and cancellation alike.
            cleanup()
        }
    }

    private fun handleError(error: Throwable) {
        if (controller.isIncomingDeviceApprovalCurrent(prompt)) {
            // A 404 or 410 means the request is gone, so the pending approval is dropped; 410 gets
            // the expiry message and 404 the unavailable message.
            if (error is DrabeNorApiException && (error.statusCode == 404 || error.statusCode == 410)) {
                controller.incomingDeviceApproval = null
                controller.errorMessage = if (error.statusCode == 410) { "Срок подтверждения входа истёк. Создайте новый запрос на подключаемом устройстве." } else { "Запрос входа больше недоступен. Создайте новый запрос на подключаемом устройстве." }
            } else {
                // Any other error leaves incomingDeviceApproval set.
                controller.errorMessage = controller.friendlyMessage(error)
            }
        }
    }

    private fun cleanup() {
        // The identity check keeps a newer decision's slot and job from being cleared by this
        // older job.
        if (controller.deviceApprovalDecision === prompt) {
            controller.deviceApprovalDecision = null
            controller.deviceApprovalDecisionJob = null
        }
        // publish runs only when expireIncomingDeviceApproval returns false for a still-current
        // account.
        if (controller.isDeviceApprovalAccountCurrent(prompt) && !controller.expireIncomingDeviceApproval()) {
            controller.publish()
        }
    }
}
