package drabenor.windows.calls

import kotlin.comparisons.compareValues

/** Сначала говорящие участники. */
internal class ParticipantSpeakingComparator : Comparator<DesktopConferenceParticipant> {
    /**
     * Arguments are swapped so speaking (true) sorts before silent (false).
     */
    override fun compare(
        a: DesktopConferenceParticipant,
        b: DesktopConferenceParticipant,
    ): Int = compareValues(b.speaking, a.speaking)
}
