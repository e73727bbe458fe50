/*
 * Fetches one page of voters for a poll option, using the message's conversation and message ids,
 * the account token and an offset.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalPollVotersPage
import drabenor.windows.model.PalSession

internal class PollVotersTask(
    private val message: PalMessage,
    private val optionId: String,
    private val offset: Int,
) {
    suspend operator fun invoke(
        account: PalSession,
        currentApi: DrabeNorApiClient,
        unused: () -> Boolean,
    ): PalPollVotersPage {
        // Nothing is caught here, so any exception from pollVoters reaches the caller.
        return currentApi.pollVoters(
            account.token,
            message.conversationId,
            message.id,
            optionId,
            offset,
        )
    }
}
