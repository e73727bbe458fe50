package drabenor.windows.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class JsonCallback(
    private val continuation: CancellableContinuation<Any?>,
    private val client: DrabeNorApiClient,
    private val parse: (String) -> Any?,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Resumes only while active, because resuming a cancelled continuation again would throw.
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val outcome = runCatching {
            response.use {
                // When the caller is already cancelled, the body is not read, and use still closes
                // the response.
                if (!continuation.isActive) throw CancellationException()
                val text = it.body?.string().orEmpty()
                client.ensureSuccess(it, text)
                parse(text)
            }
        }
        // Failures from ensureSuccess or parse reach the caller as exceptions.
        if (continuation.isActive) continuation.resumeWith(outcome)
    }
}
