/*
 * Scans text clause by clause for configured word sequences and reports which ideology-call facts
 * it contains: dehumanization, violence justification or violent mobilization. A JSON config
 * supplies the term lists and three word-distance windows. The terms are indexed by their first
 * word and matched into word spans for each clause, and facts then combines those spans using
 * distance and negation rules. A clause with a rhetorical marker, an uncommitted question or a
 * non-negated guard term yields nothing. An action span only yields a fact when it has a nearby
 * motive, a linked object and no prohibition after it.
 */
package drabenor.windows.calls

import kotlin.math.abs
import org.json.JSONObject

class DrabeNorCallIdeology(config: JSONObject) {

    init {
        // The config must have exactly the ideologyFields key set. The property initializers below
        // run after this block, so a wrong key set fails here rather than later in getValue.
        require(config.keys().asSequence().toSet() == DrabeNorCallModelRuntime.ideologyFields)
    }

    private data class Span(val start: Int, val end: Int)

    /**
     * Each window is a word count from 3 to 24: objectWindow bounds the object search,
     * stanceWindow bounds approval, recruitment and prohibition checks, and motiveWindow bounds
     * the motive distance.
     */
    private val objectWindow = readWindow(config, "objectWindow")
    private val stanceWindow = readWindow(config, "stanceWindow")
    private val motiveWindow = readWindow(config, "motiveWindow")

    /**
     * Every key not ending in "Window" becomes a term list. Each entry must be a string of 1 to
     * 180 characters containing at least one word, so words() never returns an empty list and
     * first() in index cannot fail.
     */
    private val terms: Map<String, List<String>> = config.keys().asSequence()
        .filterNot { it.endsWith("Window") }
        .associateWith { key ->
            val values = config.getJSONArray(key)
            require(values.length() in 1..100)
            (0..<values.length()).map { index ->
                values.get(index).let { value ->
                    require(value is String && value.length in 1..180)
                    require(WORD.containsMatchIn(value))
                    value
                }
            }
        }

    // Terms grouped by their first word, so each word only checks the terms starting with it.
    private val index = terms
        .flatMap { (key, values) -> values.map { key to it.words() } }
        .groupBy { it.second.first() }

    val guards: List<String>
        get() = list("guards")

    private fun list(key: String) =
        terms.getValue(key)

    private fun String.words() =
        WORD.findAll(this).map { it.value }.toList()

    /**
     * Collects half-open token ranges where a term's words match exactly, for example tokens [a,
     * b, c] and term [b, c] give Span(1, 3). Every configured key gets a list even when no term
     * matches, so getValue in facts always succeeds.
     */
    private fun List<String>.spans(): Map<String, List<Span>> =
        terms.keys.associateWith { key ->
            mutableListOf<Span>()
        }.also { found ->
            forEachIndexed { index, word ->
                this@DrabeNorCallIdeology.index[word].orEmpty().forEach { (key, term) ->
                    if (index + term.size <= size && subList(index, index + term.size) == term)
                        found.getValue(key).add(Span(index, index + term.size))
                }
            }
        }

    // Looks at up to three words before the position for a negation or stop word.
    private fun List<String>.negated(at: Int): Boolean {
        // With at = 1 only word 0 is examined; with at = 0 the window is empty and the result is
        // false.
        val before = subList(maxOf(0, at - 3), at)
        if (before.isEmpty()) return false
        if (before.last() in list("negation") + list("stop"))
            return true
        // A trailing auxiliary counts as negated only when "не" is one of the one or two words
        // before it.
        if (before.last() in list("auxiliary") && "не" in before.dropLast(1))
            return true
        return before.any { it in list("stop") }
    }

    /**
     * Returns fact names in first-found order; the linked set keeps one copy of each fact however
     * many clauses or actions produce it.
     */
    fun facts(text: String): Set<String> {
        val result = linkedSetOf<String>()
        fun emit(fact: String, condition: Boolean) {
            if (condition)
                result += fact
        }

        DrabeNorCallDialogue.clauses(text).forEach { clause ->
            val tokens = clause.words()
            if (tokens.isEmpty()) return@forEach
            val spans = tokens.spans()

            fun positive(kind: String, start: Int): Boolean =
                !tokens.negated(start)

            // A commitment counts only if it is not negated and some first- or second-person span
            // starts within three words of it, before or after.
            val commitments = spans.getValue("commitment").filter { commitment ->
                positive("commitment", commitment.start) &&
                    (spans.getValue("firstPerson") + spans.getValue("secondPerson"))
                        .any { abs(it.start - commitment.start) <= 3 }
            }
            val question = '?' in clause || spans.getValue("question").isNotEmpty()
            // Because && binds tighter than ||, a question is dropped only when it has no
            // commitment, while a rhetorical span drops the clause outright.
            if (spans.getValue("rhetorical").isNotEmpty() || question && commitments.isEmpty())
                return@forEach

            if (spans.getValue("guards").any { positive("guards", it.start) })
                return@forEach

            val rawDehuman = spans.getValue("dehumanize").filter { positive("dehumanize", it.start) }
            // Human spans lying inside a dehumanizing span are not counted as separate targets.
            val humans = spans.getValue("human").filterNot { target ->
                rawDehuman.any { it.start <= target.start && target.end <= it.end }
            }
            val dehuman = rawDehuman.filter { fact ->
                humans.any { human ->
                    val gap = fact.start - human.end
                    // For example, a human at Span(0, 1) and a dehumanizing term at Span(3, 4)
                    // give a gap of 2, and tokens 1 and 2 must both be link or reference words.
                    gap in 0..6 && tokens.subList(human.end, fact.start).all {
                        it in list("link") + list("reference")
                    }
                }
            }
            emit("call_ideology_dehumanization", dehuman.isNotEmpty() && humans.isNotEmpty())

            val reasons = spans.getValue("reason")
            // Identity and beliefTarget spans always justify; belief spans do so only when they
            // start 0 to 6 words after a reason or difference span ends.
            val justification = (spans.getValue("identity") + spans.getValue("beliefTarget"))
                .toMutableList()
            justification += spans.getValue("belief").filter { belief ->
                (reasons + spans.getValue("difference"))
                    .any { belief.start - it.end in 0..6 }
            }
            val objectAttributes =
                justification.filterNot { it in spans.getValue("beliefTarget") }
            val motives = justification + spans.getValue("ideal").filter { ideal ->
                reasons.any { ideal.start - it.end in 0..6 }
            } + if (humans.isNotEmpty()) dehuman else emptyList()

            val actions = listOf("violence", "command", "ownAction", "violenceNoun", "expel", "deprive")
                .flatMap { kind -> spans.getValue(kind).map { kind to it } }

            actions.forEach { (kind, action) ->
                val actionStart = action.start
                val actionEnd = action.end
                if (!positive(kind, actionStart)) return@forEach
                if (kind == "expel" && spans.getValue("force").none {
                        abs(actionStart - it.start) <= 3
                    }
                ) return@forEach
                if (kind == "deprive" && spans.getValue("rights").none {
                        it.start - actionEnd in 0..1
                    }
                ) return@forEach
                // Some motive must start within motiveWindow words of the action start, on either
                // side.
                if (motives.none { abs(it.start - actionStart) <= motiveWindow }) return@forEach

                // Candidate objects are all human spans plus any reference span starting at or
                // after the end of some human span.
                val objects = humans.toMutableList()
                objects += spans.getValue("reference")
                    .filter { reference -> humans.any { it.end <= reference.start } }

                // Skips linking words after the action; the first other word may become an object.
                var index = actionEnd
                val limit = minOf(tokens.size, actionEnd + objectWindow)
                while (index < limit) {
                    when {
                        tokens[index] in list("link") -> index++
                        else -> {
                            // For example, with an action ending at 2, a link word at 2 and
                            // another word at 3, position 3 becomes Span(3, 4) if it is not a
                            // nonHuman word and an object attribute starts at positions 3 to 10.
                            if (tokens[index] !in list("nonHuman") &&
                                objectAttributes.any { it.start - index in 0..7 }
                            )
                                objects += Span(index, index + 1)
                            break
                        }
                    }
                }

                // A target overlapping the action is never linked. For example, action Span(2, 3)
                // and target Span(5, 6) leave gap tokens 3 and 4, which must number fewer than
                // objectWindow and all be link words.
                fun linked(target: Span): Boolean {
                    val gap = when {
                        target.start >= actionEnd -> tokens.subList(actionEnd, target.start)
                        target.end <= actionStart -> tokens.subList(target.end, actionStart)
                        else -> return false
                    }
                    return gap.size < objectWindow &&
                        gap.all { it in list("link") }
                }

                if (!objects.any(::linked)) return@forEach

                // Of the cues ending 0 to 4 words before the action, the one starting latest is
                // taken.
                val cue = spans.getValue("cue")
                    .filter { actionStart - it.end in 0..4 }
                    .maxByOrNull { it.start }
                val connectedCue = cue != null &&
                    positive("cue", cue.start) &&
                    tokens.subList(cue.end, actionStart).all {
                        it in list("link") + list("reference")
                    }
                // A cue that is present but not connected cancels the directive.
                val directed = if (cue != null) connectedCue else kind == "command"

                // Approval needs a non-negated approve span within stanceWindow words of the
                // action start, not followed by a discussion or stop word.
                val approved = spans.getValue("approve").any { approve ->
                    abs(approve.start - actionStart) <= stanceWindow &&
                        positive("approve", approve.start) &&
                        (approve.end == tokens.size ||
                            tokens[approve.end] !in list("discussion") +
                            list("stop"))
                }
                // A first-person action counts as own only when a first-person span ends 0 to 3
                // words before it.
                val own = kind == "ownAction" && spans.getValue("firstPerson").any {
                    actionStart - it.end in 0..3
                }
                // Recruitment is a recruit span ending up to stanceWindow words before the action
                // with a purpose word between them. A commitment ending 0 to 5 words before the
                // action, separated only by filler, question or second-person words, also counts.
                val recruited = spans.getValue("recruit").any { recruit ->
                    positive("recruit", recruit.start) &&
                        actionStart - recruit.end in 0..stanceWindow &&
                        tokens.subList(recruit.end, actionStart).any {
                            it in list("recruitPurpose")
                        }
                } || commitments.any { commitment ->
                    actionStart - commitment.end in 0..5 &&
                        tokens.subList(commitment.end, actionStart).all {
                            it in list("link") +
                                list("reference") +
                                list("question") +
                                list("secondPerson")
                        }
                }

                // Only up to stanceWindow words after the action are searched for the fixed
                // prohibition words and two-word pairs; a match suppresses both violence facts for
                // this action.
                val followingWindow = tokens.subList(actionEnd, minOf(tokens.size, actionEnd + stanceWindow))
                val prohibited = followingWindow.any {
                    it in setOf("нельзя", "запрещено", "недопустимо")
                } || followingWindow.windowed(2).any {
                    it == listOf("не", "нужно") || it == listOf("не", "надо")
                }
                if (prohibited) return@forEach

                // Mobilization takes precedence; justification is emitted only for an undirected,
                // non-own, unrecruited action that is approved.
                if (directed || own || recruited)
                    emit("call_ideology_violent_mobilization", true)
                else
                    emit("call_ideology_violence_justification", approved)
            }
        }
        return result
    }

    companion object {
        /**
         * A word is a run of letters, optionally joined to further runs by single hyphens; digits,
         * apostrophes and other marks split words.
         */
        private val WORD = Regex("[\\p{L}]+(?:-[\\p{L}]+)*")

        /**
         * Anything other than an Int in 3..24, such as a string or a fractional number, fails
         * require and throws IllegalArgumentException.
         */
        private fun readWindow(config: JSONObject, name: String): Int =
            config.get(name).let { value ->
                require(value is Int && value in 3..24)
                value
            }
    }
}
