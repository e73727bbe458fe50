/*
 * Carries a failed API call's HTTP status, optional error code and retry delay.
 */
package drabenor.windows.data

class DrabeNorApiException(
    message: String,
    val statusCode: Int,
    val errorCode: String? = null,
    val retryAfterSeconds: Int? = null,
) : IllegalStateException(message)
