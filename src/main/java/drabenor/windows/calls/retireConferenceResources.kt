/*
 * Detaches a retiring publisher sink from a retiring video track and closes retiring conference
 * audio, all while holding the manager's resource mutex.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import kotlinx.coroutines.sync.withLock

internal suspend fun retireConferenceResources(
    manager: DesktopCallManager,
    retiringVideo: VideoTrack?,
    retiringPublisher: VideoTrackSink?,
    retiringAudio: DesktopConferenceAudio?,
) {
            manager.resourceMutex.withLock {
                // The sink is removed only while the retiring track is still the manager's current
                // local video track.
                if (manager.localVideoTrack === retiringVideo &&
                    retiringPublisher != null
                ) {
                    runCatching { retiringVideo?.removeSink(retiringPublisher) }
                }
                runCatching { retiringAudio?.close() }
            }
        }
