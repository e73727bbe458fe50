/*
 * Maps a call-setup error to one of five failure reasons, each with a stable code and a
 * user-facing label. from walks the cause chain and returns the first entry it recognizes. TLS
 * handshake and peer-verification errors both map to one reason, and API errors map by status 401,
 * 403, 426 or 428. Any other error gives null.
 */
package drabenor.windows.calls

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import drabenor.windows.data.DrabeNorApiException

enum class DesktopCallAdmissionFailure(val code: String, val label: String) {
    SESSION_EXPIRED("CALL_SESSION_EXPIRED", "Защита недоступна: войдите в ПалКонт снова"),
    DENIED("CALL_ADMISSION_DENIED", "Сервер не разрешил защиту этого звонка"),
    UPDATE_REQUIRED("CALL_UPDATE_REQUIRED", "Для звонков установите поддерживаемую версию ПалКонт для Windows"),
    REQUIRED("CALL_ADMISSION_REQUIRED", "Не удалось подтвердить подлинность ПалКонт"),
    UNTRUSTED_TRANSPORT("CALL_TRANSPORT_UNTRUSTED", "Не удалось проверить защищённое соединение");

    companion object {
        fun from(error: Throwable): DesktopCallAdmissionFailure? =
            generateSequence(error) { it.cause }
                .take(8)
                .firstNotNullOfOrNull { candidate ->
                    when {
                        candidate is SSLHandshakeException ||
                            candidate is SSLPeerUnverifiedException -> UNTRUSTED_TRANSPORT
                        candidate is DrabeNorApiException -> when (candidate.statusCode) {
                            401 -> SESSION_EXPIRED
                            403 -> DENIED
                            426 -> UPDATE_REQUIRED
                            428 -> REQUIRED
                            else -> null
                        }
                        else -> null
                    }
                }
    }
}
