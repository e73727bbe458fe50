package drabenor.windows.state

import org.json.JSONObject

internal class PaidTrendsPostLambda(
    private val controller: DesktopController,
) : suspend (
    path: String,
    body: JSONObject,
) -> JSONObject {
    override suspend operator fun invoke(
        path: String,
        body: JSONObject,
    ): JSONObject {
        // Throws IllegalArgumentException when no session or API client exists, before any request
        // is sent.
        val active = requireNotNull(controller.session)
        val client = requireNotNull(controller.api)
        return client.arkObject(
            active.token,
            "/api/v1/trend-credits$path",
            "POST",
            body,
        )
    }
}
