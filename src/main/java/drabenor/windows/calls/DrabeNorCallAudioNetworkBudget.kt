/*
 * Keeps the previous sample time and byte total between calls, so the outbound rate comes from
 * successive calls. The first call has no rate and returns false. So does any call after a gap
 * outside 500..30,000 or after a drop in the byte total.
 */
package drabenor.windows.calls

/**
 * Decides from WebRTC stats whether the selected candidate pair has enough
 * outgoing headroom: low round-trip time, little remote loss and spare
 * available bitrate over the measured outbound rate.
 */
internal class DrabeNorCallAudioNetworkBudget {
    internal data class Stat(
        val type: String,
        val values: Map<String, Any?>,
    )

    private var previousAt = -1L
    private var previousBytes = 0.0

    fun permits(
        stats: List<Stat>,
        now: Long,
    ): Boolean {
        // Without a succeeded pair that is nominated or selected, the answer is false and the
        // saved baseline is left unchanged.
        val pair =
            stats.firstOrNull {
                it.type == "candidate-pair" &&
                    it.values["state"] == "succeeded" &&
                    (it.values["nominated"] == true || it.values["selected"] == true)
            } ?: return false
        val bytes = stats.filter { it.type == "outbound-rtp" }.sumOf { number(it.values, "bytesSent") ?: 0.0 }
        val elapsed = now - previousAt
        val outboundBps =
            if (previousAt < 0 || elapsed !in 500L..30_000L || bytes < previousBytes) {
                null
            } else {
                (bytes - previousBytes) * 8_000.0 / elapsed
            }
        // The baseline moves forward before the checks below, so a refused call still becomes the
        // next reference.
        previousAt = now
        previousBytes = bytes
        val roundTrip = number(pair.values, "currentRoundTripTime") ?: return false
        val remoteLoss =
            stats.any {
                it.type == "remote-inbound-rtp" && (number(it.values, "fractionLost") ?: 0.0) > 0.05
            }
        if (roundTrip > 0.4 || remoteLoss) return false
        if (outboundBps == null) return false
        val availableOutgoing = number(pair.values, "availableOutgoingBitrate")
        return if (availableOutgoing == null) {
            // With no bitrate estimate, only a round trip of 0.15 or less passes.
            roundTrip <= 0.15
        } else {
            // For example, at 200,000 bps outbound, at least 634,000 bps must be available.
            availableOutgoing >= outboundBps * 1.25 + 384_000.0
        }
    }

    private fun number(
        values: Map<String, Any?>,
        key: String,
    ): Double? =
        (values[key] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }
}
