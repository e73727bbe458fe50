/*
 * Declares DesktopCallManager as an AutoCloseable type whose body declares no fields or methods.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomAudioFrame
import drabenor.windows.live.PalNativeRoomParticipant
import drabenor.windows.live.PalNativeRoomState
import drabenor.windows.live.PalNativeRoomVideoFrame

/**
 * Implementing AutoCloseable lets a caller scope an instance with Kotlin's use, which calls close
 * when the block exits, even when it throws.
 */
class DesktopCallManager : AutoCloseable {






















}
