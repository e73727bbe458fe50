/*
 * Turns a failure into a Russian user-facing message by scanning the throwable and its causes. It
 * returns null for API errors and for failures it does not recognise.
 */
package drabenor.windows.data

import java.io.EOFException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

internal fun networkFailureMessage(error: Throwable): String? {
    // take(8) limits the walk to the error plus seven causes, even if a cause chain loops back on
    // itself.
    val chain = generateSequence(error) { it.cause }.take(8).toList()
    // Branches are checked in order. An API exception anywhere in the chain wins over a timeout,
    // and a timeout wins over an SSL error.
    return when {
        chain.any { it is DrabeNorApiException } -> null
        chain.any { it is SocketTimeoutException } ->
            "Сервер отвечает слишком долго. Попробуйте ещё раз."
        chain.any { it is SSLException } ->
            "Не удалось установить защищённое соединение. Попробуйте ещё раз."
        chain.any {
            it is EOFException ||
                it is SocketException ||
                it is UnknownHostException ||
                it is ProtocolException ||
                (it.message ?: "").contains("unexpected end of stream", ignoreCase = true)
        } -> "Соединение с ПалКонт прервалось. Попробуйте ещё раз."
        else -> null
    }
}
