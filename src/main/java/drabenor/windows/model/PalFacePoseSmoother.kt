/*
 * Eases face poses between successive update calls; reset forgets the stored frame, so the next
 * update returns faces unblended.
 */
package drabenor.windows.model

import kotlin.math.abs
import kotlin.math.hypot

// Short-horizon tracker: each face is matched to the nearest unmatched pose from the previous
// frame and blended toward it, which reduces one-frame jitter.
class PalFacePoseSmoother {
    private var previous: List<PalFacePose> = emptyList()

    fun reset() {
        previous = emptyList()
    }

    fun update(faces: List<PalFacePose>): List<PalFacePose> {
        val unmatchedPrevious = previous.toMutableList()
        val smoothed = faces.map { face ->
            val prior = unmatchedPrevious.minByOrNull { candidate ->
                hypot(candidate.x - face.x, candidate.y - face.y)
            }
            // Matching needs the centre within 45% of the new width and widths within 50%: at
            // width 100, under 45 units apart.
            val matches = prior != null &&
                hypot(prior.x - face.x, prior.y - face.y) < face.width * 0.45f &&
                abs(prior.width - face.width) < face.width * 0.50f
            if (!matches) return@map face
            unmatchedPrevious.remove(prior)
            // Wraps the turn into -180..180: prior 350, face 10 gives (200 % 360) - 180 = 20.
            val angleDelta = ((face.rotation - prior.rotation + 540f) % 360f) - 180f
            face.copy(
                x = prior.x.mix(face.x),
                y = prior.y.mix(face.y),
                width = prior.width.mix(face.width),
                rotation = prior.rotation + angleDelta * 0.72f
            )
        }
        previous = smoothed
        return smoothed
    }

    /**
     * Moves 72% toward the target: 10 blended with 20 gives 17.2.
     */
    private fun Float.mix(target: Float): Float = this + (target - this) * 0.72f
}
