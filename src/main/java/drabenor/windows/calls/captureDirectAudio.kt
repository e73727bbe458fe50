package drabenor.windows.calls

internal fun captureDirectAudio(
    audio: DrabeNorCallDirectAudio,
    interval: DrabeNorCallMediaOwnership.Interval,
): DrabeNorCallDirectAudio.Target? {
            // Returns whatever capture returns, including null when there is no target.
            return audio.capture(interval)
        }
