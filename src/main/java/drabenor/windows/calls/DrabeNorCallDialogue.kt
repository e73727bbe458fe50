package drabenor.windows.calls

import org.json.JSONObject

internal class DrabeNorCallDialogue(config: JSONObject) {
    private val terms: Map<String, List<String>>
    val repeatCount: Int
    private val repeatUrgentCount: Int

    init {
        require(config.keys().asSequence().toSet() == DrabeNorCallModelRuntime.dialogueFields)
        repeatCount = config.get("repeatCount").let {
            require(it is Int && it in 3..5)
            it
        }
        repeatUrgentCount = config.get("repeatUrgentCount").let {
            // The urgent threshold can never exceed repeatCount.
            require(it is Int && it in 2..repeatCount)
            it
        }
        terms = config.keys().asSequence().filterNot {
            it == "repeatCount" || it == "repeatUrgentCount"
        }.associateWith { key ->
            val array = config.getJSONArray(key)
            require(array.length() in 1..100)
            (0 until array.length()).map { index ->
                val term = array.get(index)
                // A term with no letters would split into no words, and has() would then match
                // every clause.
                require(term is String && term.length in 1..180 && WORD.containsMatchIn(term))
                term
            }
        }
    }

    private fun list(name: String) = terms.getValue(name)

    // A word counts as negated after a negation, or after "не" followed by an auxiliary.
    private fun negated(words: List<String>, index: Int) =
        words.getOrNull(index - 1) in list("negation") ||
            (index >= 2 && words.getOrNull(index - 1) in list("auxiliary") && words[index - 2] == "не")

    private fun has(words: List<String>, term: String): Boolean {
        val parts = WORD.findAll(term).map { it.value }.toList()
        return (0..(words.size - parts.size)).any { start ->
            words.subList(start, start + parts.size) == parts && !negated(words, start)
        }
    }

    private fun objectAt(words: List<String>, action: Int): Pair<Int, String>? {
        for (index in action + 1 until minOf(words.size, action + 5)) {
            val word = words[index]
            // Another action word or a barrier ends the search with no object.
            if (word in list("purchase") + list("subscribe") + list("sell") + list("objectBarrier")) return null
            if (word in list("objectReference")) return index to word
            // The object is the first word within four after the action that is not a stop or link
            // word.
            if (word !in list("targetStop") + list("link")) return index to word
        }
        return null
    }

    /**
     * A reference word is resolved to the object of the nearest unnegated purchase or subscribe
     * within ten words before. The reference's index is kept.
     */
    private fun saleTarget(words: List<String>, action: Int): Pair<Int, String>? {
        val target = objectAt(words, action) ?: return null
        if (target.second !in list("objectReference")) return target
        for (index in action - 1 downTo maxOf(0, action - 10)) {
            val word = words[index]
            if (word in list("purchase") + list("subscribe") && !negated(words, index)) {
                val previous = objectAt(words, index)
                // If that earlier object lies at or past the sale word, or is itself a reference,
                // the sale has no target.
                return if (previous == null || previous.first >= action ||
                    previous.second in list("objectReference")
                ) {
                    null
                } else {
                    target.first to previous.second
                }
            }
        }
        return null
    }

    data class Facts(val features: Set<String>, val targets: Set<String>)

    fun witnessText(text: String, extraGuards: List<String> = emptyList()) =
        clauses(text).joinToString(".") { clause ->
            val words = WORD.findAll(clause).map { it.value }.toList()
            /**
             * Guarded clauses are blanked with spaces of equal length rather than dropped.
             */
            if ((list("guards") + extraGuards).any { has(words, it) }) " ".repeat(clause.length)
            else clause
        }

    fun facts(text: String, urgentOnly: Boolean = false): Facts {
        val features = linkedSetOf<String>()
        val targets = linkedSetOf<String>()
        for (clause in clauses(text)) {
            val words = WORD.findAll(clause).map { it.value }.toList()
            if ('?' in clause || words.any { it in list("question") }) continue
            if (list("guards").any { has(words, it) }) continue
            words.indices.forEach { action ->
                val word = words[action]
                if (negated(words, action)) return@forEach
                if (word !in list("sell") && word !in list("purchase") && word !in list("subscribe")) {
                    return@forEach
                }
                val target = if (word in list("sell")) saleTarget(words, action)
                else objectAt(words, action)
                if (target == null || target.second in list("objectReference")) return@forEach
                val offer = (maxOf(0, action - 4) until action).lastOrNull {
                    words[it] in list("offer") || words[it] in list("salesCue")
                } ?: if (word in list("sell")) null else {
                    (target.first + 1 until minOf(words.size, action + 8)).firstOrNull { index ->
                        words[index] in list("offer") &&
                            !negated(words, index) &&
                            (action + 1 until index).all {
                                it == target.first ||
                                    words[it] in list("link") ||
                                    words[it] in list("targetStop")
                            } &&
                            words.subList(index + 1, minOf(words.size, index + 5)).all {
                                it in list("link") || it in list("targetStop")
                            }
                    }
                }
                // Selling needs no cue; buying needs a command or an unnegated, adjacent cue.
                if (word in list("sell") || (
                        (offer != null || word in list("purchaseCommand") || word in list("subscribeCommand")) &&
                            (offer == null || !negated(words, offer)) &&
                            (
                                offer == null || offer >= action ||
                                    words.subList(offer + 1, action).all {
                                        it in list("link") || it in list("targetStop")
                                    }
                                )
                        )
                ) {
                    // Subscribing counts only when its target is a subscription term.
                    if (word !in list("subscribe") || target.second in list("subscription")) {
                        features += "call_sales_purchase"
                        val urgent = list("urgent").any { has(words, it) }
                        if (urgent) features += "call_sales_urgent_purchase"
                        // With urgentOnly, features are still collected, but targets come only
                        // from clauses with an urgent term.
                        if (!urgentOnly || urgent) targets += target.second
                        // A sales cue alone, without an offer word, does not mark a pitch.
                        if (word in list("sell") || (offer != null && words[offer] in list("offer"))) {
                            features += "call_sales_pitch"
                        }
                    }
                }
            }
            if (list("pressure").any { has(words, it) }) features += "call_sales_pressure"
        }
        return Facts(features, targets)
    }

    fun repeated(memory: List<DrabeNorCallConversationMemory.Evidence>, pressured: Boolean = false): Set<String> {
        val all = linkedMapOf<String, MutableMap<Triple<String, Long, Long>, MutableSet<String>>>()
        val urgent = linkedMapOf<String, MutableMap<Triple<String, Long, Long>, MutableSet<String>>>()
        // Items with an empty source, a negative segment or generation below 1 are ignored.
        memory.filter { it.source.isNotEmpty() && it.segment >= 0 && it.generation >= 1 }.forEach { item ->
            val detected = facts(DrabeNorCallProtectionModel.normalize(item.text))
            if ("call_sales_purchase" in detected.features) {
                // Turns are keyed by source, segment and generation, so repeats of one turn count
                // once and a target counts once per turn.
                all.getOrPut(item.speaker) { linkedMapOf() }
                    .getOrPut(Triple(item.source, item.segment, item.generation)) { linkedSetOf() }
                    .addAll(detected.targets)
                if (pressured) {
                    urgent.getOrPut(item.speaker) { linkedMapOf() }
                        .getOrPut(Triple(item.source, item.segment, item.generation)) { linkedSetOf() }
                        .addAll(facts(DrabeNorCallProtectionModel.normalize(item.text), true).targets)
                }
            }
        }
        // A speaker is reported when one target turns up in at least repeatCount distinct turns,
        // and, if pressured, in at least repeatUrgentCount turns with an urgent term. With counts
        // 3 and 2, a target named in turns A, B and C, urgent in A and C, qualifies.
        val counts = all.filter { (activeSpeaker, turns) ->
                turns.values.flatten().toSet().any { target ->
                    turns.values.count { target in it } >= repeatCount &&
                        (
                            !pressured ||
                                urgent.getValue(activeSpeaker).values.count { target in it } >=
                                repeatUrgentCount
                            )
                }
            }
        return counts.keys
    }

    companion object {
        /**
         * Words are letter runs joined by hyphens. Digits and apostrophes break words.
         */
        private val WORD = Regex("[\\p{L}]+(?:-[\\p{L}]+)*")

        // Replaces quoted passages, quotes included, with spaces.
        private fun unquoted(text: String): String {
            // A straight double quote closes itself. An unclosed opening quote blanks the rest of
            // the text.
            val close = mapOf('«' to '»', '“' to '”', '"' to '"')
            var expected: Char? = null
            return buildString {
                for (value in text) {
                    if (expected == null && value in close) {
                        expected = close.getValue(value)
                        append(' ')
                    } else if (expected == value) {
                        expected = null
                        append(' ')
                    } else {
                        append(if (expected == null) value else ' ')
                    }
                }
            }
        }

        fun clauses(text: String): List<String> {
            return KEEP.findAll(unquoted(text)).flatMap {
                it.value.split(MARKERS)
            }.toList()
        }

        /**
         * Each clause keeps its terminator, so the '?' check in facts() still sees questions.
         */
        private val KEEP = Regex("[^.!?;\\n]+(?:[.!?;\\n]|$)")
        private val MARKERS = DrabeNorCallProtectionModel.unicodeRegex(
            "(?<!\\w)(?:но|однако|а теперь|зато)(?!\\w)"
        )
    }
}
