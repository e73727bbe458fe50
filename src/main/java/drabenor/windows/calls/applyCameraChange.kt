/*
 * Turns the local camera on or off in an active conference: it prepares capture when enabling,
 * toggles the local video track, then reactivates conference media with the current microphone
 * setting. On failure, while the same call and room are still active, the camera flag and track go
 * back to `previous`.
 */
package drabenor.windows.calls

import drabenor.windows.live.PalNativeRoomHandle

internal suspend fun applyCameraChange(
    enabled: Boolean,
    manager: DesktopCallManager,
    current: DesktopCallUiState,
    room: PalNativeRoomHandle,
    previous: Boolean,
) {
            val prepared = if (enabled) {
                // A capture preparation that throws counts as failed, so enabling never goes ahead
                // without capture; disabling needs no preparation.
                runCatching {
                    manager.ensureConferenceVideoCapture(current.callId)
                }.getOrDefault(false)
            } else {
                true
            }
            // Stop if the call or the conference room changed meanwhile
            if (
                manager.callState?.callId != current.callId ||
                manager.conferenceRoomHandle !== room
            ) {
                return
            }
            runCatching {
                manager.localVideoTrack?.setEnabled(enabled && prepared)
            }
            val changed = if (prepared) {
                // With no conference session id the function returns before activation and before
                // the rollback below, so the track keeps the state just set.
                val sessionId = current.conferenceSessionId ?: return
                manager.activateConferenceMedia(
                    sessionId,
                    manager.microphoneEnabled,
                    enabled && prepared,
                    room,
                )
            } else {
                false
            }
            // Roll back to the previous camera state on failure
            if (
                manager.callState?.callId == current.callId &&
                manager.conferenceRoomHandle === room &&
                !changed
            ) {
                manager.cameraEnabled = previous
                runCatching { manager.localVideoTrack?.setEnabled(previous) }
                manager.setError(
                    "Не удалось изменить состояние камеры",
                )
            }
        }
