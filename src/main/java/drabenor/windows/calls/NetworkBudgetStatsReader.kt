package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Ждёт статистику, переданную через answer. */
internal class NetworkBudgetStatsReader(
    private val answer: CompletableDeferred<List<DrabeNorCallAudioNetworkBudget.Stat>>,
) : suspend (CoroutineScope) -> List<DrabeNorCallAudioNetworkBudget.Stat> {
    /**
     * The scope is unused; this suspends until answer completes and rethrows if it completed
     * exceptionally.
     */
    override suspend operator fun invoke(scope: CoroutineScope): List<DrabeNorCallAudioNetworkBudget.Stat> =
        answer.await()
}
