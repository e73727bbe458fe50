/*
 * Stores each support case's state as one JSON string in java.util.prefs Preferences, under the
 * key's storageKey(). load returns a default state when nothing is stored, fills absent optional
 * fields with defaults, and turns any parse failure into an IllegalStateException without writing
 * anything. save checks the note length and the serialized size before it writes and flushes.
 */
package drabenor.windows.support

import java.util.prefs.Preferences

import org.json.JSONObject

class SupportCaseStore(private val preferences: Preferences) {
    fun load(key: SupportCaseKey): SupportCaseState {
        // A missing entry is not an error; it yields a fresh default SupportCaseState.
        val raw = preferences.get(key.storageKey(), null) ?: return SupportCaseState()
        return try {
            val value = JSONObject(raw)
            SupportCaseState(
                status = SupportCaseStatus.valueOf(value.getString("status")),
                note = value.optString("note"),
                observedMessageId = value.optString("message"),
                closedThroughSequence = value.optLong("closedThrough"),
                manual = value.optBoolean("manual", true),
                revision = value.optLong("revision"),
                approval = value.optJSONObject("approval")?.let(SupportApproval::fromJson),
            )
        } catch (e: Exception) {
            // Any failure lands here, including an unknown status name, because valueOf throws.
            throw IllegalStateException("Не удалось прочитать карточку обращения. Сохранённые данные не изменены.")
        }
    }

    fun save(key: SupportCaseKey, value: SupportCaseState) {
        require(value.note.length <= 3_000) { "В заметке должно быть не более 3000 символов" }
        // A null approval leaves no "approval" key, since JSONObject.put with null removes the
        // key; load then reads it back as null through optJSONObject.
        val raw = JSONObject()
            .put("status", value.status.name)
            .put("note", value.note)
            .put("message", value.observedMessageId)
            .put("closedThrough", value.closedThroughSequence)
            .put("manual", value.manual)
            .put("revision", value.revision)
            .put("approval", value.approval?.toJson())
            .toString()
        // The limit applies to the whole escaped JSON string and matches
        // Preferences.MAX_VALUE_LENGTH of 8192.
        require(raw.length <= 8_192) { "Слишком большой объём заметки и решения" }
        preferences.put(key.storageKey(), raw)
        // Flushing pushes the value to the backing store before save returns.
        preferences.flush()
    }
}
