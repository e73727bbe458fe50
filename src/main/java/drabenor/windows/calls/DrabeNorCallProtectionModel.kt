/*
 * Parses and validates the rule model in init, then evaluates transcripts against it. facts builds
 * one set of fact names from a normalised transcript, and assess, warningEvidence and memoryKeys
 * all go through it. category turns the rules whose facts are all present into a risk and a stage.
 * verifiedAssessment runs the other way, checking a received assessment against the same
 * thresholds and scores without recomputing facts. Nothing is changed after init.
 */
package drabenor.windows.calls

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * The call protection rule model. It reaches the client only inside a signed envelope (a call
 * binding or the moderation policy); its digest is the value those envelopes sign, and each of
 * its regex patterns must be one this runtime was built for (DrabeNorCallModelRuntime pins their
 * SHA-256), so a model that fails any check throws and is never used.
 *
 * A transcript is turned into facts (names of matching patterns, dialogue and ideology facts,
 * repeated sales by the same speaker); each category's signals fire when all their facts are
 * present, and the category risk combines the signal scores as 1 − ∏(1 − score).
 *
 * Model JSON: runtime (1|2), version, patterns {name: regex} and proposalPatterns {name: regex}
 * under pinned names only, dialogue {dialogueFields}, ideology {ideologyFields},
 * salesMemoryLimit, memoryFacts [fact], categories {category: {observeThreshold,
 * reviewThreshold, warningThreshold, signals [{code, facts [fact], score, directThreat}]}}.
 */
class DrabeNorCallProtectionModel(json: JSONObject) {
    data class Signal(val code: String, val score: Double, val directThreat: Boolean)

    /**
     * One category's result: riskScore 0 to 100, stage normal, caution or danger, the thresholds
     * it was judged by, and the fired signals ordered by CodeThenSignalComparator.
     */
    data class Category(
        val category: String,
        val riskScore: Int,
        val stage: String,
        val reviewThreshold: Int,
        val observeThreshold: Int,
        val warningThreshold: Int,
        val signals: List<Signal>,
    )

    /**
     * fingerprint is the SHA-256 of the normalised transcript; modelVersion and modelDigest name
     * the model that produced it.
     */
    data class Assessment(
        val categories: List<Category>,
        val fingerprint: String,
        val modelVersion: String,
        val modelDigest: String,
    )

    /**
     * Fires when every name in facts is among the transcript's facts.
     */
    private class Rule(val signal: Signal, val facts: Set<String>)

    private class CategoryRules(
        val observeThreshold: Int,
        val reviewThreshold: Int,
        val warningThreshold: Int,
        val rules: List<Rule>,
    )

    /** SHA-256 of the canonical model JSON; signed envelopes carry it as modelDigest. */
    val digest: String = sha256(canonical(json).toByteArray(Charsets.UTF_8))
    /**
     * Trimmed, 1 to 80 characters.
     */
    val version: String
    /**
     * 0 to 16, and 0 when the key is absent.
     */
    val salesMemoryLimit: Int
    private val patterns: Map<String, Regex>
    /**
     * The (explosive, target) pair, null when the model gives no proposal patterns.
     */
    private val proposal: Pair<Regex, Regex>?
    private val dialogue: DrabeNorCallDialogue
    private val ideology: DrabeNorCallIdeology
    /**
     * Keyed by category name in sorted order.
     */
    private val categories: Map<String, CategoryRules>
    private val memoryFacts: Set<String>

    /**
     * A failed require throws IllegalArgumentException and a missing or mistyped key throws
     * JSONException, so a bad model never yields an instance.
     */
    init {
        require(json.getInt("runtime") in DrabeNorCallModelRuntime.supportedRuntimes)
        version = json.getString("version").trim()
        require(version.length in 1..80)
        patterns = pinnedPatterns(json.getJSONObject("patterns"), DrabeNorCallModelRuntime.patternHashes)
        val proposals = pinnedPatterns(
            json.getJSONObject("proposalPatterns"),
            DrabeNorCallModelRuntime.proposalPatternHashes,
        )
        // A proposal needs both of its patterns, or neither is given.
        require(proposals.isEmpty() || proposals.size == 2)
        // getValue throws if the second pattern is not named targetPattern.
        proposal = proposals["explosivePattern"]?.let { explosive -> explosive to proposals.getValue("targetPattern") }
        dialogue = DrabeNorCallDialogue(json.getJSONObject("dialogue"))
        ideology = DrabeNorCallIdeology(json.getJSONObject("ideology"))
        salesMemoryLimit = json.optInt("salesMemoryLimit", 0).also { require(it in 0..16) }
        memoryFacts = strings(json.getJSONArray("memoryFacts"), 64)
        val source = json.getJSONObject("categories")
        // Between one and five categories, each name taken from CATEGORIES.
        require(source.length() in 1..CATEGORIES.size)
        // Sorted names give a fixed order; because sortedByDescending is stable, assess lists
        // equal-risk categories alphabetically.
        categories = source.keys().asSequence().sorted().associateWith { name ->
            require(name in CATEGORIES)
            val value = source.getJSONObject(name)
            val observe = value.getInt("observeThreshold")
            val review = value.getInt("reviewThreshold")
            val warning = value.getInt("warningThreshold")
            // Thresholds must rise: 1 ≤ observe ≤ review ≤ warning ≤ 100, for example 20, 40, 60.
            require(observe in 1..100 && review in observe..100 && warning in review..100)
            val rules = value.getJSONArray("signals")
            require(rules.length() in 1..100)
            val parsed = (0 until rules.length()).map { index ->
                val rule = rules.getJSONObject(index)
                val code = rule.getString("code")
                require(code.length in 1..80)
                val score = rule.getDouble("score")
                // Scores lie strictly between 0 and 1, so every fired signal adds some risk.
                require(score > 0.0 && score < 1.0)
                val directThreat = rule.optBoolean("directThreat", false)
                Rule(Signal(code, score, directThreat), strings(rule.getJSONArray("facts"), 8))
            }
            // Codes are unique within a category; verifiedAssessment looks signals up by code with
            // singleOrNull.
            require(parsed.map { it.signal.code }.toSet().size == parsed.size)
            CategoryRules(observe, review, warning, parsed)
        }
    }

    /**
     * Every category is reported; one with no fired rules gets risk 0 and stage normal.
     */
    fun assess(
        transcript: String,
        recent: List<DrabeNorCallConversationMemory.Evidence>,
        speaker: String,
    ): Assessment {
        // The fingerprint is taken over this normalised text, so changes of spacing or case give
        // the same fingerprint.
        val text = normalize(transcript)
        val present = facts(text, recent, speaker)
        return Assessment(
            categories.map { (name, rules) -> category(name, rules, rules.rules.filter { present.containsAll(it.facts) }) }
                .sortedByDescending(Category::riskScore),
            sha256(text.toByteArray(Charsets.UTF_8)),
            version,
            digest,
        )
    }

    /**
     * For each family whose category reached its warning threshold: hashes of the facts that
     * raised it, so two results about the same turn name the same evidence.
     */
    fun warningEvidence(
        transcript: String,
        recent: List<DrabeNorCallConversationMemory.Evidence>,
        speaker: String,
    ): Map<String, Set<String>> {
        // The same fact set assess builds for the same inputs.
        val present = facts(normalize(transcript), recent, speaker)
        val evidence = linkedMapOf<String, MutableSet<String>>()
        categories.forEach { (name, rules) ->
            val fired = rules.rules.filter { present.containsAll(it.facts) }
            // Leaves only this lambda; a category below its warning threshold contributes nothing.
            if (category(name, rules, fired).riskScore < rules.warningThreshold) return@forEach
            // Categories of one family share one map entry, so their facts merge into one set.
            val family = family(name)
            // Each hash binds family, speaker and fact, so the same fact from another speaker
            // gives a different entry; a fact shared by two fired rules appears once.
            fired.flatMap { it.facts }.forEach { fact ->
                evidence.getOrPut(family) { linkedSetOf() } +=
                    sha256("$family|$speaker|$fact".toByteArray(Charsets.UTF_8))
            }
        }
        return evidence
    }

    /**
     * Re-checks a server assessment against these rules: same model, known categories with the
     * same thresholds, known signals with the same scores, and the risk and stage they give.
     */
    fun verifiedAssessment(json: JSONObject): Assessment {
        // A missing scheme counts as the accepted one; only a different explicit scheme fails.
        require(json.optString("scheme", ASSESSMENT_SCHEME) == ASSESSMENT_SCHEME)
        require(json.getString("modelDigest") == digest && json.getString("modelVersion") == version)
        val fingerprint = json.getString("contentFingerprint")
        // Only the shape is checked: 64 lowercase hex digits.
        require(HASH.matches(fingerprint))
        val items = json.getJSONArray("categories")
        // At most as many entries as the model has categories; duplicates are rejected after
        // parsing.
        require(items.length() in 1..categories.size)
        val parsed = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val name = item.getString("category")
            val rules = categories[name] ?: throw IllegalArgumentException("Unknown category $name")
            require(
                item.getInt("observeThreshold") == rules.observeThreshold &&
                    item.getInt("reviewThreshold") == rules.reviewThreshold &&
                    item.getInt("warningThreshold") == rules.warningThreshold,
            )
            val signals = item.getJSONArray("signals")
            val fired = (0 until signals.length()).map { position ->
                val signal = signals.getJSONObject(position)
                val rule = rules.rules.singleOrNull { it.signal.code == signal.getString("code") }
                    ?: throw IllegalArgumentException("Unknown signal")
                // Exact double comparison: the sent score must parse to the model's value.
                require(signal.getDouble("score") == rule.signal.score)
                require(signal.optBoolean("directThreat", false) == rule.signal.directThreat)
                rule
            }
            // Rule uses identity equality, so this rejects the same signal listed twice.
            require(fired.toSet().size == fired.size)
            // warningFamily may be absent; when present it must equal the family this category
            // maps to.
            require(item.optString("warningFamily", family(name)) == family(name))
            // Saved and server assessments carry the score the rules gave, which may include
            // conversation memory; it must agree with the stage for these thresholds.
            val risk = item.getInt("riskScore")
            // Example with thresholds 20, 40, 60: riskScore 45 is accepted only with stage
            // caution.
            require(risk in 0..100 && item.getString("stage") == stage(risk, rules))
            Category(
                name, risk, stage(risk, rules), rules.reviewThreshold, rules.observeThreshold,
                rules.warningThreshold,
                fired.map { it.signal }.sortedWith(CodeThenSignalComparator(ScoreDescendingSignalComparator())),
            )
        }
        // Each category may appear only once.
        require(parsed.map(Category::category).toSet().size == parsed.size)
        // Ordered by risk as assess orders, ties keeping the received order.
        return Assessment(parsed.sortedByDescending(Category::riskScore), fingerprint, version, digest)
    }

    /** Memory keys of the facts this model keeps across turns, e.g. "feature:call_sales_purchase". */
    fun memoryKeys(text: String): Set<String> {
        val normalized = normalize(text)
        // With no recent evidence and an empty speaker the repeated-sales fact never appears; only
        // facts listed in memoryFacts are kept.
        return facts(normalized, emptyList(), "").filter { it in memoryFacts }.mapTo(linkedSetOf()) { "feature:$it" }
    }

    /** The text with guarded clauses blanked, so remembered fragments hold no guarded speech. */
    fun memoryWitnessText(text: String): String = dialogue.witnessText(normalize(text), ideology.guards)

    /**
     * These three read only dialogue facts, without patterns, proposal or ideology.
     */
    fun salesWitness(text: String): Boolean =
        "call_sales_purchase" in dialogue.facts(normalize(text)).features

    fun salesTargets(text: String): Set<String> = dialogue.facts(normalize(text)).targets

    fun salesUrgentWitness(text: String): Boolean =
        "call_sales_urgent_purchase" in dialogue.facts(normalize(text)).features

    private fun facts(
        text: String,
        recent: List<DrabeNorCallConversationMemory.Evidence>,
        speaker: String,
    ): Set<String> {
        val result = linkedSetOf<String>()
        // A matching pattern adds its own name as a fact.
        patterns.forEach { (name, regex) -> if (regex.containsMatchIn(text)) result += name }
        // Each pattern must match somewhere in the text, not necessarily at the same place.
        if (proposal != null && proposal.first.containsMatchIn(text) && proposal.second.containsMatchIn(text)) {
            result += "call_explosive_proposal"
        }
        result += dialogue.facts(text).features
        result += ideology.facts(text)
        // Needs a speaker and some history; whether this turn already holds sales pressure is
        // passed to dialogue.repeated with the history.
        if (speaker.isNotEmpty() && recent.isNotEmpty() &&
            speaker in dialogue.repeated(recent, "call_sales_pressure" in result)
        ) {
            result += "call_sales_repeated"
        }
        return result
    }

    private fun category(name: String, rules: CategoryRules, fired: List<Rule>): Category {
        // Example: fired scores 0.5 and 0.25 give the product 0.5 × 0.75 = 0.375, combined 0.625
        // and risk 62 after truncation; no fired rules give the product 1 and risk 0.
        val combined = 1.0 - fired.fold(1.0) { product, rule -> product * (1.0 - rule.signal.score) }
        val risk = (combined * 100).toInt().coerceIn(0, 100)
        return Category(
            name,
            risk,
            stage(risk, rules),
            rules.reviewThreshold,
            rules.observeThreshold,
            rules.warningThreshold,
            fired.map { it.signal }.sortedWith(CodeThenSignalComparator(ScoreDescendingSignalComparator())),
        )
    }

    /**
     * reviewThreshold plays no part in the stage. Example with 20, 40, 60: risk 62 is danger, 30
     * caution, 10 normal.
     */
    private fun stage(risk: Int, rules: CategoryRules): String = when {
        risk >= rules.warningThreshold -> "danger"
        risk > 0 && risk >= rules.observeThreshold -> "caution"
        else -> "normal"
    }

    // Terrorism, threats and extremism warn as one "danger" family.
    private fun family(category: String): String =
        if (category in setOf("terrorism", "extremism", "threats")) "danger" else category

    companion object {
        private const val ASSESSMENT_SCHEME = "drabenor-call-assessment-v1"
        /**
         * The only category names a model may use.
         */
        val CATEGORIES: Set<String> = setOf("spam", "fraud", "terrorism", "threats", "extremism")
        private val HASH = Regex("[0-9a-f]{64}")
        /**
         * Runs of whitespace that normalize collapses to one space.
         */
        private val WHITESPACE = Regex("\\s+")

        /** The model carried by a signed moderation policy. */
        fun policyModel(policy: JSONObject): DrabeNorCallProtectionModel =
            DrabeNorCallProtectionModel(policy.getJSONObject("callProtectionModel"))

        /**
         * Lowercase hex, two digits per byte, 64 characters: the form HASH checks.
         */
        fun sha256(value: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

        /** Compatibility form, lower case, single spaces: the form every rule reads. */
        fun normalize(value: String): String =
            WHITESPACE.replace(Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT), " ").trim()

        /** Case-insensitive in every script, with \w and \b that know letters beyond ASCII. */
        fun unicodeRegex(pattern: String): Regex = Pattern.compile(
            pattern,
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE or Pattern.UNICODE_CHARACTER_CLASS,
        ).toRegex()

        // Only patterns this runtime knows run, and each must be the exact text it was built for.
        private fun pinnedPatterns(source: JSONObject, pinned: Map<String, String>): Map<String, Regex> {
            // Unknown names fail; pinned names the model leaves out are allowed, and their
            // patterns never run.
            require(pinned.keys.containsAll(source.keySet()))
            return source.keySet().sorted().associateWith { name ->
                val pattern = source.getString(name)
                require(pattern.length in 1..8_000)
                // Changing one character of a pattern changes its hash, and the whole model is
                // rejected.
                require(sha256(pattern.toByteArray(Charsets.UTF_8)) == pinned.getValue(name))
                unicodeRegex(pattern)
            }
        }

        /**
         * Between 1 and limit entries, each 1 to 80 characters; duplicates collapse in the set
         * after the count check.
         */
        private fun strings(array: JSONArray, limit: Int): Set<String> {
            require(array.length() in 1..limit)
            return (0 until array.length()).mapTo(linkedSetOf()) { index ->
                array.getString(index).also { require(it.length in 1..80) }
            }
        }

        // Sorted keys, no spaces: the same model always gives the same digest.
        private fun canonical(value: Any?): String = when (value) {
            is JSONObject -> value.keySet().sorted().joinToString(",", "{", "}") { key ->
                JSONObject.quote(key) + ":" + canonical(value.get(key))
            }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
            is String -> JSONObject.quote(value)
            // Kotlin null and the JSON null marker both encode as null.
            null, JSONObject.NULL -> "null"
            is Number -> JSONObject.numberToString(value)
            else -> value.toString()
        }
    }
}
