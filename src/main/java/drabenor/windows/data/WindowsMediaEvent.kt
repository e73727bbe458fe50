package drabenor.windows.data

import org.json.JSONObject

/** Событие медиакомпонента: `kind` — его имя, `data` — исходный JSON. */
data class WindowsMediaEvent(
    val kind: String,
    val data: JSONObject,
)
