/*
 * Scores message text for moderation risk and manages a signed, replaceable policy that tunes that
 * scoring. assess lowercases up to 32,000 characters and collapses their whitespace, matches fixed
 * phrase patterns and the active policy's custom phrases, combines the resulting signals per
 * category and makes the highest-risk category the headline. updatePolicy accepts an envelope only
 * after an ECDSA signature check against the configured keys, time limits and a sequence check
 * against persisted state, then swaps in new category settings, the call-protection model and the
 * version fields. Assessments become JSON events, and clientState reports engine, policy and
 * call-diagnostic status.
 */
package drabenor.windows.data

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.calls.DrabeNorCallProtectionModel
import drabenor.windows.calls.DrabeNorProtectionSignatures

/**
 * Both constructor values have defaults: the keys come from the bundled build properties and the
 * accepted sequence and digest from the shared preferences object, so the policy state persists
 * between instances.
 */
class DesktopAntiSpam(
    private val policyPublicKeysB64: String = bundledModerationPolicyPublicKeys(),
    private val policyState: DesktopModerationPolicyState = DesktopModerationPolicyPreferences,
) {
    companion object {
        const val ENGINE_VERSION = "drabenor-client-rules-1"
        const val RULES_VERSION = "ru-safety-2026-07-23"
        const val REVIEW_THRESHOLD = 45
        const val EVENT_SCHEMA = "drabenor-client-moderation-event-v1"
        const val MAX_ANALYZED_CHARS = 32_000

        const val POLICY_ENVELOPE_SCHEME = "drabenor_moderation_policy_envelope_v1"
        const val POLICY_PAYLOAD_SCHEME = "drabenor_moderation_policy_v1"
        /**
         * Thirty days in seconds (2,592,000); a policy whose expiry is further than this from its
         * issue time is rejected.
         */
        const val MAX_POLICY_LIFETIME_SECONDS = 30L * 86_400L
        /**
         * The verifier is fed this prefix, including its trailing NUL byte, before the payload, so
         * a signature only verifies if it was made over this prefix followed by the payload bytes.
         */
        val POLICY_SIGNATURE_DOMAIN = "drabenor-moderation-policy-v1\u0000".toByteArray(Charsets.UTF_8)

        val WHITESPACE = Regex("\\s+")
        val URL = Regex("https?://|www\\.", RegexOption.IGNORE_CASE)
        val SPAM_PHRASES = Regex("(заработок без вложений|массовая рассылка|пиши в личку|быстрый доход|гарантированный доход)", RegexOption.IGNORE_CASE)
        val FRAUD_PHRASES = Regex("(код из смс|сообщите код|безопасн(ый|ого) сч[её]т|переведите деньги|служба безопасности банка|верн[её]м деньги)", RegexOption.IGNORE_CASE)
        val THREAT_PHRASES = Regex("(я тебя убью|мы тебя убь[её]м|я тебя взорву|устрою расправу|найду и убью)", RegexOption.IGNORE_CASE)
        val TERRORISM_PHRASES = Regex("(совершить теракт|устроить теракт|заложить взрывное устройство|вербовка в террорист)", RegexOption.IGNORE_CASE)
        val EXTREMISM_PHRASES = Regex("(призываю уничтож(ать|ить).{0,40}(нацию|народ|верующ|этническ)|насилие против.{0,40}(нации|народа|верующ))", RegexOption.IGNORE_CASE)
        val ILLEGAL_GOODS_PHRASES = Regex("(продам наркотик|купить наркотик|закладки с наркотик|продам оружие без документ)", RegexOption.IGNORE_CASE)
        val MINOR_SEXUAL_PHRASES = Regex("(несовершеннолетн.{0,30}(интим|секс|обнаж)|детск.{0,20}порн)", RegexOption.IGNORE_CASE)
        val PERSONAL_DATA = Regex("(снилс\\s*\\d{3}[- ]?\\d{3}[- ]?\\d{3}\\s?\\d{2}|паспорт\\s*\\d{4}\\s*\\d{6})", RegexOption.IGNORE_CASE)

        /**
         * Returns the comma-separated key list from the bundled properties, or an empty string
         * when the resource or property is missing or reading it throws.
         */
        fun bundledModerationPolicyPublicKeys(): String = runCatching {
            DesktopAntiSpam::class.java.getResourceAsStream("/drabenor-build.properties")?.use { stream ->
                Properties().apply { load(stream) }.getProperty("moderationPolicyPublicKeysB64", "").trim()
            }.orEmpty()
        }.getOrDefault("")

        fun sha256Hex(value: String): String = sha256Hex(value.toByteArray(Charsets.UTF_8))
        /**
         * Lowercase hex, two characters per byte, so the result is always 64 characters long;
         * selfTest and the policy digest check rely on that length.
         */
        fun sha256Hex(value: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(value).joinToString(separator = "") { "%02x".format(it) }
    }

    data class Signal(val category: String, val code: String, val score: Double, val explanation: String) {
        /**
         * The score is clamped to 0..1 only in the JSON; the stored value is left as it is.
         */
        fun json(): JSONObject = JSONObject()
            .put("category", category)
            .put("code", code)
            .put("score", score.coerceIn(0.0, 1.0))
            .put("explanation", explanation)
    }

    data class Assessment(
        val category: String,
        val riskScore: Int,
        val severity: String,
        val contentFingerprint: String,
        val signals: List<Signal>,
        val text: String,
        val reviewThreshold: Int = REVIEW_THRESHOLD,
        val rulesVersion: String = RULES_VERSION,
        val rulesDigest: String = "",
        val categoryAssessments: List<CategoryAssessment> = emptyList(),
        val observeThreshold: Int = reviewThreshold,
        val warningThreshold: Int = 85,
        val hasCallMemory: Boolean = false,
    ) {
        val suspicious: Boolean get() = riskScore >= reviewThreshold
        /**
         * Produces one Assessment per suspicious category in the allowed set, each a copy of this
         * one with the headline fields swapped for that category's, while text, fingerprint and
         * rules fields are shared.
         */
        fun actionableAssessments(allowedCategories: Set<String>): List<Assessment> =
            categoryAssessments.filter { it.category in allowedCategories && it.suspicious }.map { entry ->
                copy(
                    category = entry.category,
                    riskScore = entry.riskScore,
                    severity = entry.severity,
                    signals = entry.signals,
                    reviewThreshold = entry.reviewThreshold,
                    observeThreshold = entry.observeThreshold,
                    warningThreshold = entry.warningThreshold,
                )
            }

        fun eventJson(targetId: String, conversationId: String): JSONObject =
            eventJson(direction = "outgoing", contentType = "message", targetId = targetId, conversationId = conversationId)

        /**
         * eventId hashes direction, target, category, fingerprint and rules version but not
         * conversationId or time, so repeating the same inputs yields the same id. The snapshot
         * keeps at most 4,000 characters, while contentLength and urlCount are computed from the
         * full original text.
         */
        fun eventJson(direction: String, contentType: String, targetId: String, conversationId: String): JSONObject {
            val eventId = sha256Hex("$EVENT_SCHEMA|$direction|$targetId|$category|$contentFingerprint|$rulesVersion")
            val snapshot = JSONObject()
                .put("text", text.take(4_000))
                .put("contentLength", text.length)
                .put("urlCount", DesktopAntiSpam.URL.findAll(text).count())
                .put("evidenceScope", "flagged_content")
            val ruleCodes = JSONArray()
            signals.forEach { signal -> ruleCodes.put(signal.code) }
            return JSONObject()
                .put("eventId", eventId)
                .put("direction", direction)
                .put("contentType", contentType)
                .put("targetId", targetId)
                .put("conversationId", conversationId)
                .put("category", category)
                .put("riskScore", riskScore)
                .put("severity", severity)
                .put("contentFingerprint", contentFingerprint)
                .put(
                    "signals",
                JSONArray().apply { signals.forEach { put(it.json()) } },
                )
                .put("snapshot", snapshot.put("ruleCodes", ruleCodes))
                .put("observedAt", Instant.now().toString())
        }
    }

    data class CategoryAssessment(
        val category: String,
        val riskScore: Int,
        val severity: String,
        val reviewThreshold: Int,
        val signals: List<Signal>,
        val observeThreshold: Int = reviewThreshold,
        val warningThreshold: Int = 85,
    ) {
        /**
         * With the defaults from assess, fraud alone scores 82 against a review threshold of 45,
         * so it counts as suspicious.
         */
        val suspicious: Boolean get() = riskScore >= reviewThreshold
    }

    /**
     * These defaults apply to every category until a signed policy is accepted, and afterwards to
     * any category that policy leaves out.
     */
    private data class CategoryPolicy(
        val enabled: Boolean = true,
        val weight: Double = 1.0,
        val observeThreshold: Int = REVIEW_THRESHOLD,
        val reviewThreshold: Int = REVIEW_THRESHOLD,
        val urgentThreshold: Int = 85,
        val customPhrases: List<String> = emptyList(),
        val exceptionPhrases: List<String> = emptyList(),
        val customPhraseScore: Double = 0.68,
    )

    @Volatile private var policyVersion: String = RULES_VERSION
    /**
     * Digest and sequence start from persisted state so that replay checks work before any update
     * in this instance; version and category settings start at built-in defaults.
     */
    @Volatile private var policyDigest: String = policyState.acceptedDigest()
    @Volatile private var policySequence: Long = policyState.acceptedSequence()
    @Volatile private var categoryPolicies: Map<String, CategoryPolicy> = emptyMap()
    @Volatile private var verifiedCallModel: DrabeNorCallProtectionModel? = null
    @Volatile private var callModelExpiresAt: Long = 0L
    @Volatile private var callSafetyDiagnostics: CallSafetyDiagnostics = CallSafetyDiagnostics()

    val hasConfiguredPolicyKeys: Boolean get() =
        policyPublicKeysB64.split(',').any(String::isNotBlank)

    /**
     * callModelExpiresAt stays 0 until a policy is accepted, so this returns null before then and
     * again once the policy's expiresAtUnix has passed.
     */
    fun callProtectionModel(): DrabeNorCallProtectionModel? =
        verifiedCallModel?.takeIf { System.currentTimeMillis() / 1_000 < callModelExpiresAt }

    fun assess(text: String): Assessment {
        // Only the bounded copy is analysed; the Assessment still carries the full original text.
        val bounded = text.take(MAX_ANALYZED_CHARS)
        val normalized = WHITESPACE.replace(bounded.lowercase(), " ").trim()
        val signals = mutableListOf<Signal>()
        if (URL.findAll(normalized).count() >= 3) {
            signals += Signal("spam", "many_urls", 0.52, "В одном материале обнаружено много ссылок")
        }
        if (SPAM_PHRASES.containsMatchIn(normalized)) {
            signals += Signal("spam", "bulk_offer", 0.58, "Материал похож на массовое нежелательное предложение")
        }
        if (FRAUD_PHRASES.containsMatchIn(normalized)) {
            signals += Signal("fraud", "credential_or_money_request", 0.82, "Обнаружен характерный сценарий выманивания денег или кода")
        }
        if (THREAT_PHRASES.containsMatchIn(normalized)) {
            signals += Signal("threats", "credible_threat", 0.90, "Обнаружена формулировка прямой угрозы")
        }
        if (TERRORISM_PHRASES.containsMatchIn(normalized)) {
            signals += Signal("terrorism", "terrorism_risk_language", 0.92, "Обнаружена формулировка террористического риска")
        }
        if (EXTREMISM_PHRASES.containsMatchIn(normalized)) {
            signals += Signal("extremism", "violent_extremism_risk", 0.86, "Обнаружен возможный призыв к насилию по групповому признаку")
        }
        if (ILLEGAL_GOODS_PHRASES.containsMatchIn(normalized)) {
            signals += Signal("illegal_goods", "illegal_goods_offer", 0.84, "Обнаружен возможный оборот запрещённых товаров")
        }
        if (MINOR_SEXUAL_PHRASES.containsMatchIn(normalized)) {
            signals += Signal("sexual_abuse", "minor_sexual_exploitation", 0.98, "Обнаружен критический риск эксплуатации несовершеннолетних")
        }
        if (PERSONAL_DATA.containsMatchIn(normalized)) {
            signals += Signal("personal_data", "sensitive_identifier", 0.66, "Материал может содержать чувствительный идентификатор")
        }

        // Read once so the whole assessment uses one policy map even if updatePolicy swaps it in
        // the meantime.
        val policies = categoryPolicies
        val effectiveSignals = signals.toMutableList()
        policies.forEach { (category, policy) ->
            if (!policy.enabled || policy.customPhrases.isEmpty()) return@forEach
            // An exception phrase suppresses only this category's custom-phrase signal; built-in
            // signals for the same category still count.
            if (policy.exceptionPhrases.any { normalized.contains(it.lowercase()) }) return@forEach
            // Phrases are lowercased here and had their whitespace collapsed in stringList,
            // matching the normalized text; only the first matching phrase adds a signal.
            val matched = policy.customPhrases.firstOrNull { normalized.contains(it.lowercase()) }
            if (matched != null) effectiveSignals += Signal(
                category,
                "signed_policy_phrase",
                policy.customPhraseScore,
                "Совпадение с подписанным проверяемым критерием: ${matched.take(80)}",
            )
        }

        val categoryAssessments = effectiveSignals.groupBy(Signal::category).mapNotNull { (category, entries) ->
            val policy = policies[category] ?: CategoryPolicy()
            // A disabled category is dropped from the per-category results, though its signals
            // still appear in the Assessment's signal list.
            if (!policy.enabled) return@mapNotNull null
            // Combines signals as independent probabilities: spam signals of 0.52 and 0.58 give 1
            // − 0.48 × 0.42 = 0.7984.
            val combined = 1.0 - entries.fold(1.0) { product, signal -> product * (1.0 - signal.score) }
            // Truncates after weighting: 0.7984 at weight 1.0 becomes 79, which is "high" under
            // the defaults (review 45, urgent 85). Weights reach 3.0, so 0.82 × 3 × 100 = 246 is
            // clamped to 100.
            val risk = (combined * policy.weight * 100).toInt().coerceIn(0, 100)
            CategoryAssessment(
                category = category,
                riskScore = risk,
                severity = when {
                    risk >= policy.urgentThreshold -> "critical"
                    risk >= policy.reviewThreshold -> "high"
                    risk >= policy.observeThreshold -> "medium"
                    else -> "low"
                },
                reviewThreshold = policy.reviewThreshold,
                signals = entries.sortedByDescending(Signal::score),
            )
        }.sortedByDescending(CategoryAssessment::riskScore)
        // sortedByDescending is stable, so on equal risk the category whose signal came first
        // wins; with no signals the headline becomes "none" with risk 0.
        val leading = categoryAssessments.firstOrNull()

        return Assessment(
            category = leading?.category ?: "none",
            riskScore = leading?.riskScore ?: 0,
            severity = leading?.severity ?: "low",
            contentFingerprint = sha256Hex(normalized),
            signals = effectiveSignals.sortedByDescending(Signal::score),
            text = text,
            reviewThreshold = leading?.reviewThreshold ?: REVIEW_THRESHOLD,
            rulesVersion = policyVersion,
            rulesDigest = policyDigest,
            categoryAssessments = categoryAssessments,
        )
    }

    internal fun verifyCallEnvelope(envelope: JSONObject, scheme: String, domain: ByteArray): JSONObject? =
        DrabeNorProtectionSignatures.verify(envelope, scheme, domain, policyPublicKeysB64)

    @Synchronized
    fun updatePolicy(envelope: JSONObject): Boolean {
        val payload = verifyPolicyEnvelope(envelope) ?: return false
        val sequence = payload.optLong("sequence")
        val policy = payload.optJSONObject("policy") ?: return false
        val version = policy.optString("version").trim()
        val digest = policy.optString("digest").trim()
        val categories = policy.optJSONObject("categories") ?: return false
        // The call model is built before any field changes, so a failure here leaves the current
        // policy fully in place.
        val model = try {
            DrabeNorCallProtectionModel.policyModel(policy)
        } catch (e: Exception) {
            return false
        }
        val next = mutableMapOf<String, CategoryPolicy>()
        categories.keys().forEach { category ->
            val source = categories.optJSONObject(category) ?: return@forEach
            val thresholds = source.optJSONObject("thresholds") ?: JSONObject()
            // Thresholds are kept strictly increasing: observe 95 forces review to 96 and urgent
            // to at least 97. A review value missing here defaults to 60, not the built-in 45.
            val observe = thresholds.optInt("observe", REVIEW_THRESHOLD).coerceIn(0, 95)
            val review = thresholds.optInt("review", 60).coerceIn(observe + 1, 96)
            val urgent = thresholds.optInt("urgent", 85).coerceIn(review + 1, 100)
            next[category] = CategoryPolicy(
                enabled = source.optBoolean("enabled", true),
                weight = source.optDouble("weight", 1.0).coerceIn(0.1, 3.0),
                observeThreshold = observe, reviewThreshold = review, urgentThreshold = urgent,
                customPhrases = source.stringList("customPhrases", limit = 50),
                exceptionPhrases = source.stringList("exceptionPhrases", limit = 100),
                customPhraseScore = source.optDouble("customPhraseScore", 0.68).coerceIn(0.35, 0.95),
            )
        }
        // A policy with no usable category objects is refused and leaves the current state
        // unchanged.
        if (next.isEmpty()) return false
        categoryPolicies = next
        // A blank version keeps the previous one, whereas the digest (already checked to be 64 hex
        // characters) always replaces the previous one.
        if (version.isNotBlank()) policyVersion = version
        policyDigest = digest
        policySequence = sequence
        callModelExpiresAt = payload.optLong("expiresAtUnix")
        verifiedCallModel = model
        // Persisting sequence and digest makes later envelopes with a lower sequence, or the same
        // sequence and a different digest, fail in verifyPolicyEnvelope.
        policyState.save(sequence, digest)
        return true
    }

    private fun verifyPolicyEnvelope(envelope: JSONObject): JSONObject? {
        if (envelope.optString("scheme") != POLICY_ENVELOPE_SCHEME) return null
        val payloadBytes = runCatching { Base64.getDecoder().decode(envelope.getString("payloadB64")) }.getOrNull() ?: return null
        val signature = runCatching { Base64.getDecoder().decode(envelope.getString("signatureB64")) }.getOrNull() ?: return null
        val expectedKeyId = envelope.optString("keyId").trim()
        if (payloadBytes.isEmpty() || signature.isEmpty() || expectedKeyId.isEmpty()) return null
        val verified = policyPublicKeysB64.split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
            .any { encoded ->
                runCatching {
                    val der = Base64.getDecoder().decode(encoded)
                    // keyId is the first 24 hex characters of the SHA-256 of the DER key, so only
                    // the matching configured key is tried; any decode or verify exception counts
                    // as no match.
                    if (sha256Hex(der).take(24) != expectedKeyId) return@runCatching false
                    val publicKey = KeyFactory.getInstance("EC")
                        .generatePublic(X509EncodedKeySpec(der))
                    Signature.getInstance("SHA256withECDSA").apply {
                        initVerify(publicKey)
                        update(POLICY_SIGNATURE_DOMAIN)
                        update(payloadBytes)
                    }.verify(signature)
                }.getOrDefault(false)
            }
        if (!verified) return null
        val payload = runCatching { JSONObject(String(payloadBytes, Charsets.UTF_8)) }.getOrNull() ?: return null
        if (payload.optString("scheme") != POLICY_PAYLOAD_SCHEME) return null
        val now = System.currentTimeMillis() / 1_000
        val issuedAt = payload.optLong("issuedAtUnix")
        val expiresAt = payload.optLong("expiresAtUnix")
        val sequence = payload.optLong("sequence")
        // The issue time may be at most 300 seconds in the future, the policy must not have
        // expired, and its lifetime must be positive and no longer than thirty days.
        if (sequence <= 0L || issuedAt <= 0L || issuedAt > now + 300 ||
            expiresAt <= now || expiresAt <= issuedAt ||
            expiresAt - issuedAt > MAX_POLICY_LIFETIME_SECONDS
        ) return null
        val policy = payload.optJSONObject("policy") ?: return null
        val digest = policy.optString("digest").trim()
        if (!digest.matches(Regex("^[0-9a-f]{64}$"))) return null
        val acceptedSequence = policyState.acceptedSequence()
        val acceptedDigest = policyState.acceptedDigest()
        if (sequence < acceptedSequence) return null
        // The same sequence may only carry the already accepted digest.
        if (sequence == acceptedSequence && acceptedDigest.isNotBlank() && digest != acceptedDigest) return null
        return payload
    }

    /**
     * The limit caps how many array entries are read, before filtering, not how many are kept.
     * Entries have their whitespace collapsed, and those shorter than 3 or longer than 240
     * characters or repeating an earlier one regardless of case are skipped.
     */
    private fun JSONObject.stringList(name: String, limit: Int): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        val values = mutableListOf<String>()
        for (index in 0 until minOf(array.length(), limit)) {
            val value = array.optString(index).replace(WHITESPACE, " ").trim()
            if (value.length !in 3..240 || values.any { it.equals(value, ignoreCase = true) }) continue
            values += value
        }
        return values
    }

    /**
     * integrityStatus depends on selfTest, which runs on every call; the call-safety fields come
     * from the last snapshot passed to updateCallSafetyStatus.
     */
    fun clientState(events: List<JSONObject> = emptyList()): JSONObject = JSONObject()
        .put("engineVersion", ENGINE_VERSION)
        .put("rulesVersion", policyVersion)
        .put("appVersionCode", 133)
        .put("integrityStatus", if (selfTest()) "trusted" else "modified")
        .put("networkRoute", "RU")
        .put("queuedEvents", 0)
        .put(
            "details",
            JSONObject()
                .put("worker", "embedded-mandatory")
                .put("rulesSignature", policyDigest)
                .put("policySequence", policySequence)
                .put("buildType", "desktop")
                .put("health", "online")
                .put("platform", "windows")
                .put("callSafetyState", callSafetyDiagnostics.state)
                .put("callSafetyFailureCode", callSafetyDiagnostics.failureCode ?: JSONObject.NULL)
                .put("callSafetyLocalChunks", callSafetyDiagnostics.localAudioChunks)
                .put("callSafetyRemoteChunks", callSafetyDiagnostics.remoteAudioChunks)
                .put("callSafetyDroppedChunks", callSafetyDiagnostics.droppedAudioChunks)
                .put("callSafetyLastAudioAt", callSafetyDiagnostics.lastAudioAtMillis),
        )
        .put("events", JSONArray().apply { events.forEach { put(it) } })

    /**
     * Replaces the whole snapshot in one volatile write, so clientState never sees a mix of two
     * snapshots.
     */
    fun updateCallSafetyStatus(value: CallSafetyDiagnostics) {
        callSafetyDiagnostics = value
    }

    /**
     * Checks the fixed patterns against known samples and the hash length; any exception makes the
     * result false.
     */
    private fun selfTest(): Boolean = runCatching {
        !FRAUD_PHRASES.containsMatchIn("обычное сообщение") &&
            FRAUD_PHRASES.containsMatchIn("сообщите код из смс") &&
            THREAT_PHRASES.containsMatchIn("я тебя убью") &&
            sha256Hex("self-test").length == 64
    }.getOrDefault(false)

    /**
     * Status and audio-chunk counters reported under details in clientState; the defaults describe
     * the state before any status update.
     */
    data class CallSafetyDiagnostics(
        val state: String = "preparing",
        val failureCode: String? = null,
        val localAudioChunks: Long = 0L,
        val remoteAudioChunks: Long = 0L,
        val droppedAudioChunks: Long = 0L,
        val lastAudioAtMillis: Long = 0L,
    )
}
