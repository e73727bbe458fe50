/*
 * Ends a conference as a suspend function value and returns either success or the caught exception
 * instead of throwing.
 */
package drabenor.windows.calls

import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/** Завершает подготовленную конференцию; ошибка возвращается в Result. */
internal class EndPreparedConferenceAction(
    private val manager: DesktopCallManager,
    private val connection: DesktopCallConferenceConnection,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching {
            // Each invocation sends the session id and revision with a new random key prefixed by
            // call-end:.
            manager.endConference(
                connection.session.id,
                connection.session.revision,
                "call-end:" + UUID.randomUUID(),
            )
        }
    }
}
