/*
 * Keeps per-speaker evidence fragments for the memory keys the model finds in call text, storing
 * only the first fragment for each (speaker, key) pair and at most 256 entries. remember cuts the
 * model's witness text into overlapping windows and stores each key only when both the window and
 * the whole text contain it. It also records sales events, limited per speaker by the model's
 * sales limit. fragments and merge export and replay entries through remember, so restored data is
 * filtered again, and remapSpeaker renames a speaker in place.
 */
package drabenor.windows.calls

import org.json.JSONObject

class DrabeNorCallConversationMemory(private val model: DrabeNorCallProtectionModel) {
    data class Evidence(
        val speaker: String,
        val source: String,
        val segment: Long,
        val text: String,
        val generation: Long,
    ) {
        fun json() = JSONObject()
            .put("speaker", speaker)
            .put("source", source)
            .put("segment", segment)
            .put("text", text)
            .put("generation", generation)

        companion object {
            // getString and getLong throw if a field is missing or has the wrong type. require
            // then rejects empty or overlong strings, a negative segment or a generation below 1.
            fun parse(value: JSONObject): Evidence {
                val speaker = value.getString("speaker")
                val source = value.getString("source")
                val segment = value.getLong("segment")
                val text = value.getString("text")
                val result = Evidence(speaker, source, segment, text, value.getLong("generation"))
                require(
                    result.speaker.length in 1..80 &&
                        result.source.length in 1..240 &&
                        result.text.length in 1..512
                )
                require(result.segment >= 0 && result.generation >= 1)
                return result
            }
        }
    }

    // Одно подтверждение на каждую пару (говорящий, ключ).
    private val features = LinkedHashMap<Pair<String, String>, Evidence>()

    fun remember(speaker: String, source: String, segment: Long, text: String, generation: Long) {
        // Only the last 4000 characters are examined, and the keys found there form the allowed
        // set that every window is checked against.
        val original = text.takeLast(4_000)
        val allowed = model.memoryKeys(original)
        if (allowed.isEmpty()) return
        val bounded = model.memoryWitnessText(original)
        // Windows are up to 512 characters long and start every 384, so neighbours overlap by 128;
        // e.g. a 1000-character text gives windows 0–512, 384–896 and 768–1000.
        for (offset in bounded.indices step 384) {
            val part = bounded.substring(offset, minOf(offset + 512, bounded.length))
            val evidence = Evidence(speaker, source, segment, part, generation)
            // Keys are stored in sorted order, and the first evidence for a pair wins; once 256
            // entries exist, nothing new is added.
            model.memoryKeys(part).intersect(allowed).sorted().forEach { key ->
                val identity = speaker to key
                if (!features.containsKey(identity) && features.size < 256) features[identity] = evidence
            }
            // Отдельное событие продажи на каждый фрагмент; число событий говорящего
            // с теми же целями и той же срочностью ограничено лимитом модели.
            if (model.salesMemoryLimit > 0 && "feature:call_sales_purchase" in allowed && model.salesWitness(part)) {
                // The identity has no window offset, so within one call only the first qualifying
                // window of a segment becomes a sales event.
                val identity = speaker to "event:sales:$generation:$segment:$source"
                val targets = model.salesTargets(part)
                val urgent = model.salesUrgentWitness(part)
                // Counts this speaker's stored sales events that share at least one target and
                // have the same urgency; with a limit of 2, a third such event is skipped.
                val targetCount = features.count { (key, item) ->
                    key.first == speaker && key.second.startsWith("event:sales:") &&
                        targets.intersect(model.salesTargets(item.text)).isNotEmpty() &&
                        model.salesUrgentWitness(item.text) == urgent
                }
                if (!features.containsKey(identity) && targetCount < model.salesMemoryLimit &&
                    features.size < 256
                ) features[identity] = evidence
            }
        }
    }

    /**
     * distinct is needed because one Evidence object can back several keys from the same window.
     */
    fun fragments(): List<Evidence> = features.values.distinct()

    fun merge(fragments: List<Evidence>) {
        require(fragments.size <= 256)
        // Because this goes through remember, key filtering, first-wins and the 256 cap apply
        // again, and the text is passed to memoryWitnessText once more.
        fragments.forEach { remember(it.speaker, it.source, it.segment, it.text, it.generation) }
    }

    /**
     * Rebuilds the map in its original order, renaming old in both keys and evidence; if new
     * already holds a key, putIfAbsent keeps whichever entry comes first.
     */
    fun remapSpeaker(old: String, new: String) {
        val remapped = LinkedHashMap<Pair<String, String>, Evidence>()
        features.forEach { (key, value) ->
            val actualSpeaker = if (key.first == old) new else key.first
            val evidence = if (value.speaker == old) {
                value.copy(speaker = new)
            } else {
                value
            }
            remapped.putIfAbsent(actualSpeaker to key.second, evidence)
        }
        features.clear()
        features.putAll(remapped)
    }

    fun clear() = features.clear()
}
