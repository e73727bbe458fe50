package drabenor.windows.calls

/** Добавляет вторичный ключ сортировки по отображаемому имени к внешнему критерию. */
internal class DisplayNameThenComparator(
    private val previous: Comparator<DesktopConferenceParticipant>,
    private val nameComparator: Comparator<in String>,
) : Comparator<DesktopConferenceParticipant> {
    /**
     * Names decide only ties of the previous comparator; its nonzero result wins.
     */
    override fun compare(
        a: DesktopConferenceParticipant,
        b: DesktopConferenceParticipant,
    ): Int = previous.compare(a, b).takeIf { it != 0 }
        ?: nameComparator.compare(a.displayName, b.displayName)
}
