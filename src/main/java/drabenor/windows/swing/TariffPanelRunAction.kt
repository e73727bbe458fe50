package drabenor.windows.swing

import java.util.concurrent.CancellationException

/** Возвращает тарифную форму в согласованное состояние после любого действия. */
internal suspend fun TariffPanel.runAction(
    action: suspend () -> Unit,
    message: String,
) {
    try {
        action()
        // The status is cleared only if nothing replaced the progress message during the action.
        if (status.text == message) setStatus("")
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops without showing a failure message.
        throw error
    } catch (_: Exception) {
        setStatus(
            if (checkout.mustRefreshPayment) {
                "Ответ не получен. Нажмите «Обновить», чтобы проверить этот же заказ."
            } else {
                "Не удалось выполнить действие. Проверьте подключение и повторите."
            },
            true,
        )
        renderOrder()
    } finally {
        // A closed form is left untouched.
        if (!closed) {
            busy = false
            updateActions()
        }
    }
}
