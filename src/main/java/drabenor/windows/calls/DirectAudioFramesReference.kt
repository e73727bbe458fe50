package drabenor.windows.calls

/** Ссылка на DrabeNorCallDirectAudio.offer для передачи аудиокадров. */
internal class DirectAudioFramesReference(
    private val receiver: DrabeNorCallDirectAudio,
) : (
    DrabeNorCallDirectAudio.Target,
    DrabeNorCallMediaOwnership.Interval,
    ShortArray,
    Int,
    Long,
    DrabeNorCallAudioOrigin.Range,
) -> Unit {
    override fun invoke(
        target: DrabeNorCallDirectAudio.Target,
        interval: DrabeNorCallMediaOwnership.Interval,
        samples: ShortArray,
        sampleCount: Int,
        timestampUs: Long,
        ordering: DrabeNorCallAudioOrigin.Range,
    ) {
        // Arguments go through in declaration order; the six-parameter function type fixes that
        // order for every caller of this reference.
        receiver.offer(
            target,
            interval,
            samples,
            sampleCount,
            timestampUs,
            ordering,
        )
    }
}
