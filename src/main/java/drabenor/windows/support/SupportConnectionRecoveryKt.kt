/*
 * Picks a Russian connection label for an optional snapshot, checking initialization first, then
 * session presence, then live connectivity.
 */
@file:JvmName("SupportConnectionRecoveryKt")

package drabenor.windows.support

import drabenor.windows.state.DesktopSnapshot

internal fun supportConnectionText(state: DesktopSnapshot?): String = when {
    state == null || state.initializing -> "Подключение…"
    state.session == null && state.hasStoredSession -> "Восстанавливаем вход…"
    state.session == null -> "Не выполнен вход"
    state.liveConnected -> "Онлайн"
    else -> "Нет связи"
}
