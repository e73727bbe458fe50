package drabenor.windows.swing

import java.awt.Component
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.swing.JOptionPane
import kotlin.jvm.internal.Ref
import drabenor.windows.localization.UiDialogs
import drabenor.windows.state.DesktopController
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not objects, or whose key is missing or blank, are skipped.
 */
private fun jsonObjectTitles(values: JSONArray, key: String): List<String> = buildList {
    for (index in 0 until values.length()) {
        values.optJSONObject(index)?.optString(key)?.takeIf(String::isNotBlank)?.let { add(it) }
    }
}

/**
 * Text that is not an ISO instant is returned unchanged rather than failing.
 */
fun formatServerTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrElse { value }

internal fun formatMoney(value: Double, currency: String): String {
    val russian = Locale.forLanguageTag("ru")
    val symbol = when (currency.uppercase(Locale.ROOT)) {
        "EUR" -> "\u20ac"
        "RUB" -> "\u20bd"
        "USD" -> "$"
        else -> currency
    }
    return String.format(russian, "%.2f %s", value, symbol)
}



/**
 * Minor units are divided by 100, so formatMinor(12345, "RUB") gives "123,45 ₽" with the Russian
 * decimal comma.
 */
private fun formatMinor(value: Long, currency: String): String = formatMoney(value / 100.0, currency)

private fun openArkLiveLinkResult(
    parent: java.awt.Component,
    controller: DesktopController,
    response: JSONObject?,
    error: String?,
    ) {
    if (response == null) {
        UiDialogs.showMessageDialog(parent, error ?: "Эфир недоступен", "ПалЭфир", JOptionPane.ERROR_MESSAGE)
        return
    }
    val session = response.optJSONObject("session") ?: response
    // The session dialog opens only after the live config loads. On failure, only an error is
    // shown.
    controller.arkObject("/api/v1/live/config") { capabilities, capabilitiesError ->
        if (capabilities == null) {
            UiDialogs.showMessageDialog(
                parent,
                capabilitiesError ?: "ПалЭфир недоступен",
                "ПалЭфир",
                JOptionPane.ERROR_MESSAGE,
            )
        } else {
            showArkLiveSessionDialog(parent, controller, session, capabilities)
        }
    }
}

private fun showArkLiveSessionCommand(
    busy: Ref.BooleanRef,
    errorMessage: Ref.ObjectRef<String?>,
    render: Ref.ObjectRef<(() -> Unit)?>,
    controller: DesktopController,
    sessionId: String,
    current: Ref.ObjectRef<JSONObject>,
    closed: Ref.BooleanRef,
    realtimeMessage: Ref.ObjectRef<String?>,
    onCatalogChanged: () -> Unit,
    action: String,
) {
    // A second click while a request is pending is ignored rather than queued.
    if (busy.element) return
    busy.element = true
    errorMessage.element = null
    (render.element ?: throw UninitializedPropertyAccessException("lateinit property render has not been initialized")).invoke()
    controller.arkObject(
        "/api/v1/live-sessions/${encode(sessionId)}/$action",
        "POST",
        JSONObject()
            .put("commandId", "windows-live:$action:${UUID.randomUUID()}")
            .put("revision", current.element.optLong("revision", 1L)),
    ) { updated, error ->
        busy.element = false
        // `busy` is cleared before this check so the flag never stays set, but a closed dialog
        // must not be re-rendered.
        if (closed.element) return@arkObject
        if (updated == null) {
            errorMessage.element = error ?: "Не удалось изменить эфир"
        } else {
            // The server may wrap the session under "session" or return it bare. Both shapes are
            // accepted here.
            val session = updated.optJSONObject("session") ?: updated
            // Reparsing the text gives `current` its own JSONObject instead of sharing the
            // response's object.
            current.element = JSONObject(session.toString())
            realtimeMessage.element = "Состояние подтверждено сервером"
            onCatalogChanged()
        }
        (render.element ?: throw UninitializedPropertyAccessException("lateinit property render has not been initialized")).invoke()
    }
}

private fun showArkLiveSessionJoin(
    busy: Ref.BooleanRef,
    current: Ref.ObjectRef<JSONObject>,
    capabilities: JSONObject,
    clientMediaReady: Boolean,
    errorMessage: Ref.ObjectRef<String?>,
    realtimeMessage: Ref.ObjectRef<String?>,
    render: Ref.ObjectRef<(() -> Unit)?>,
    controller: DesktopController,
    sessionId: String,
    closed: Ref.BooleanRef,
    watch: Ref.ObjectRef<AutoCloseable?>,
    shell: SecondaryDialog,
    parent: Component,
    onCatalogChanged: () -> Unit,
) {
    // Joining is refused without feedback while busy or when canJoinArkLive rejects the session.
    if (busy.element || !canJoinArkLive(current.element, capabilities, clientMediaReady)) return
    busy.element = true
    errorMessage.element = null
    realtimeMessage.element = "Получаем защищённый медиадоступ…"
    (render.element ?: throw UninitializedPropertyAccessException("lateinit property render has not been initialized")).invoke()
    controller.arkObject(
        "/api/v1/live-sessions/${encode(sessionId)}/join",
        "POST",
        JSONObject().put("requestId", "windows-live:join:${UUID.randomUUID()}"),
    ) { grant, error ->
        busy.element = false
        if (closed.element) return@arkObject
        if (grant == null) {
            errorMessage.element = error ?: "Не удалось войти в эфир"
            (render.element ?: throw UninitializedPropertyAccessException("lateinit property render has not been initialized")).invoke()
            return@arkObject
        }
        // A successful grant hands the session over to the audio room. The dialog's watch is
        // closed and `closed` is set first, so late reload or command responses for the disposed
        // dialog are dropped.
        watch.element?.close()
        closed.element = true
        shell.dispose()
        // roomWatch is declared before assignment because the room's close callback below must
        // close it, and that callback is created only after the watch exists.
        lateinit var roomWatch: AutoCloseable
        roomWatch = controller.watchArkLiveSession(sessionId, current.element.optLong("revision", 1L)) { event ->
            val type = event.optString("type")
            // This is null for events without a session snapshot, so only an explicit non-"live"
            // status closes the room.
            val snapshotStatus = event.optJSONObject("session")?.optString("status")
            // Close the audio room once the session ends or leaves the live state.
            if (type in setOf(
                    "live.session.ending",
                    "live.session.ended",
                    "live.session.failed",
                    "live.session.cancelled",
                ) || snapshotStatus != null && snapshotStatus != "live"
            ) {
                closeNativeLiveAudioRoom()
            }
        }
        showNativeLiveAudioRoom(parent, grant, current.element.optString("title", "ПалЭфир")) {
            roomWatch.close()
            onCatalogChanged()
        }
    }
}

private fun showArkLiveSessionReload(
    closed: Ref.BooleanRef,
    generation: Long,
    reloadGeneration: Ref.LongRef,
    errorMessage: Ref.ObjectRef<String?>,
    current: Ref.ObjectRef<JSONObject>,
    render: Ref.ObjectRef<(() -> Unit)?>,
    response: JSONObject?,
    error: String?,
) {
    // Ignore responses for a closed dialog or a superseded reload.
    if (closed.element || generation != reloadGeneration.element) return
    if (response == null) {
        errorMessage.element = error ?: "Не удалось обновить эфир"
    } else {
        val session = response.optJSONObject("session") ?: response
        current.element = JSONObject(session.toString())
        errorMessage.element = null
    }
    (render.element ?: throw UninitializedPropertyAccessException("lateinit property render has not been initialized")).invoke()
}
