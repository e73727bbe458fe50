/*
 * Tracks which call, and which media mode of that call, currently owns media, and hands out
 * Interval tokens. Each new interval and each stop increments generation, so tokens from different
 * periods differ even for the same call and room.
 */
package drabenor.windows.calls

internal class DrabeNorCallMediaOwnership {
    data class Interval(
        val callId: String,
        val kind: DrabeNorCallMediaKind,
        val roomId: String?,
        val generation: Long
    )

    @Volatile var active: Interval? = null
        private set
    private var generation = 0L

    @Synchronized fun start(callId: String): Interval {
        require(callId.isNotBlank())
        val interval = Interval(callId, DrabeNorCallMediaKind.DIRECT, null, ++generation)
        active = interval
        return interval
    }

    @Synchronized fun activateGroup(callId: String, roomId: String): Interval? {
        // Mode switches for any call other than the active one are refused with null.
        if (active?.callId != callId) return null
        require(roomId.isNotBlank())
        // Switching to the group and room already active returns the existing token and keeps its
        // generation.
        active?.takeIf { it.kind == DrabeNorCallMediaKind.GROUP && it.roomId == roomId }?.let { return it }
        val interval = Interval(callId, DrabeNorCallMediaKind.GROUP, roomId, ++generation)
        active = interval
        return interval
    }

    @Synchronized fun activateDirect(callId: String): Interval? {
        if (active?.callId != callId) return null
        // Already direct: the current token is returned unchanged.
        active?.takeIf { it.kind == DrabeNorCallMediaKind.DIRECT }?.let { return it }
        val interval = Interval(callId, DrabeNorCallMediaKind.DIRECT, null, ++generation)
        active = interval
        return interval
    }

    /**
     * Compares by identity, so only the exact token stored last is accepted, and any token fails
     * after stop.
     */
    fun accepts(interval: Interval): Boolean = active === interval

    /**
     * Reads the volatile field without locking. For GROUP a null roomId matches any room, and
     * DIRECT ignores roomId.
     */
    fun capture(
        kind: DrabeNorCallMediaKind,
        roomId: String? = null
    ): Interval? = active?.takeIf { current ->
        current.kind == kind &&
            (kind == DrabeNorCallMediaKind.DIRECT || roomId == null || current.roomId == roomId)
    }

    @Synchronized fun stop() {
        active = null
        // Bumping generation here means a later start never reuses a generation number from before
        // the stop.
        generation++
    }
}
