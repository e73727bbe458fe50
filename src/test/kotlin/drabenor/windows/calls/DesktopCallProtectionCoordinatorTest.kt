/*
 * Drives the call-protection coordinator through one binding and one finding against an in-memory
 * server, then feeds the returned observation into a risk controller and expects a spam warning.
 * The server answers BIND with a binding that carries the test model. It answers RESULTS with each
 * finding not yet delivered, re-assessed by that model. Both envelopes are plain base64 JSON, and
 * the verify hook asserts that the real verifier refuses them before decoding the payload. The
 * binding arrives through a CompletableDeferred and observations through a blocking queue, each
 * awaited for at most 10 s.
 */
package drabenor.windows.calls

import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Call protection with a local binding: a finding is reported, comes back from the protection
 * server as an archived result, is re-checked against the bound model's rules and confirmed as a
 * warning. The binding and results envelopes carry no signature (no key exists here, and the
 * product's verifier refuses them, checked below); the coordinator takes them past that step.
 */
class DesktopCallProtectionCoordinatorTest {
    /**
     * Built from the same JSON that BIND sends, so its digest matches the modelDigest in both
     * envelopes.
     */
    private val model = DrabeNorCallProtectionModel(testModel())
    /**
     * Speaker references are 34 characters long: the prefix plus 32 repeated letters. The binding
     * maps the aliases self and peer to them.
     */
    private val self = "s_" + "a".repeat(32)
    private val peer = "s_" + "b".repeat(32)

    @Test
    fun `a reported finding comes back as a warning by the model's rules`() {
        // SupervisorJob keeps one failed child from cancelling its siblings. The whole scope is
        // cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val interval = DrabeNorCallMediaOwnership.Interval("call-1", DrabeNorCallMediaKind.DIRECT, null, 1)
        val server = ProtectionServer()
        val observations = LinkedBlockingQueue<DrabeNorCallRiskController.Observation>()
        val bound = CompletableDeferred<DrabeNorCallProtectionBinding>()
        // Among the positional hooks, the one taking a reason completes bound exceptionally, so a
        // refused binding fails the await at once with that reason instead of running into the
        // timeout. onBinding completes it normally, and observations::add collects each result.
        val coordinator = DesktopCallProtectionCoordinator(
            scope,
            { DesktopCallProtectionChannel(exchange = server::exchange, report = server::report) },
            { interval },
            { null },
            { JSONArray() },
            { _, _ -> true },
            { _, reason -> bound.completeExceptionally(IllegalStateException(reason)) },
            { _, _, _ -> true },
            observations::add,
            verify = { envelope, scheme, domain ->
                assertNull(DrabeNorProtectionSignatures.verify(envelope, scheme, domain), "an unsigned envelope verified")
                JSONObject(String(Base64.getDecoder().decode(envelope.getString("payloadB64"))))
            },
            onBinding = { bound.complete(it) },
        )
        try {
            coordinator.select(interval, "conversation-1")
            // If no binding comes within 10 s, withTimeout throws and the test fails.
            val binding = runBlocking { withTimeout(10_000) { bound.await() } }

            // The text contains the urgent and sell terms of testModel, and the assertions below
            // expect the urgent_sale signal from them.
            val text = "Срочно продам квартиру"
            val assessment = desktopCallAssessment(binding.model.assess(text, emptyList(), peer), text, false)
            // The finding carries the binding just received and the bound model's own assessment
            // of the text, attributed to peer.
            coordinator.findings(
                listOf(
                    DesktopCallSafetyFinding(
                        "call-1", DesktopCallAudioDirection.REMOTE, assessment, text, 16_000, 1_000,
                        "0".repeat(64), "", binding, "peer", peer, emptyList(),
                    ),
                ),
            )
            // The report sent to the server already names spam as its only category.
            assertEquals(listOf("spam"), server.reported.single().getJSONArray("categories").toList())

            val observation = assertNotNull(observations.poll(10, TimeUnit.SECONDS), "no result came back")
            val risk = DrabeNorCallRiskController()
            // One monotonic millisecond value from nanoTime serves both observe and view, so the
            // warning is read at the same instant it was recorded.
            val now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
            risk.observe(observation, now)
            // The 0.9 signal score is expected to appear as riskScore 90, which is above the
            // warningThreshold of 60, so a warning exists.
            val warning = assertNotNull(risk.view(now).warning)
            assertEquals("spam", warning.family)
            assertEquals(90, warning.assessment.riskScore)
            assertEquals(listOf("urgent_sale"), warning.assessment.signals.map { it.code })
        } finally {
            coordinator.close()
            scope.cancel()
        }
    }

    /** The protection server's side of bind, findings and results, for one call, in memory. */
    private inner class ProtectionServer {
        /**
         * Holds each payload the coordinator reports; RESULTS later changes these stored objects
         * in place by adding a deliverySequence.
         */
        val reported = mutableListOf<JSONObject>()
        private val protectionId = UUID.randomUUID().toString()
        private val listener = "c".repeat(64)
        private var delivery = 0L

        /**
         * Both entry points lock the server, so reports and exchanges never interleave over
         * reported and delivery.
         */
        fun report(payload: JSONObject): Boolean = synchronized(this) { reported += payload; true }

        fun exchange(path: String, request: JSONObject): JSONObject = synchronized(this) {
            val now = System.currentTimeMillis() / 1000
            when (path) {
                // Echoes the request's callId, nonce and mediaGeneration, and stays valid for 300
                // s from issue.
                DesktopCallProtectionCoordinator.BIND -> envelope(
                    "drabenor-call-binding-envelope-v1",
                    JSONObject().put("scheme", "drabenor-call-binding-v1").put("callId", request.getString("callId"))
                        .put("nonce", request.getString("nonce")).put("mediaGeneration", request.getLong("mediaGeneration"))
                        .put("executor", "local").put("listenerReference", listener).put("serverResultsExpected", true)
                        .put("issuedAtUnix", now).put("expiresAtUnix", now + 300).put("protectionId", protectionId)
                        .put("modelDigest", model.digest).put("model", testModel()).put("selfSpeakerReference", "self")
                        .put("executionGeneration", 1).put("speakerAliases", JSONObject().put("self", self).put("peer", peer)),
                )
                DesktopCallProtectionCoordinator.RESULTS -> {
                    // optLong yields 0 for a finding without deliverySequence, so each finding is
                    // delivered once. The first RESULTS call numbers it 1, and a later call skips
                    // it and returns an empty results array.
                    val results = reported.filter { it.optLong("deliverySequence") == 0L }.map { finding ->
                        finding.put("deliverySequence", ++delivery)
                        // The assessment is recomputed by the model from the reported text and
                        // speaker, not copied from the report.
                        val text = finding.getString("text")
                        JSONObject().put("eventId", finding.getString("eventId")).put("producerId", UUID.randomUUID().toString())
                            .put("protectionId", protectionId).put("mediaGeneration", 1).put("executionGeneration", 1)
                            .put("historical", true).put("final", true).put("sequence", delivery).put("segment", 0).put("revision", 0)
                            .put("deliverySequence", delivery).put("ageMillis", 0).put("sourceId", finding.getString("sourceId"))
                            .put("speakerReference", finding.getString("speakerReference")).put("text", text)
                            .put("assessment", assessmentJson(model.assess(text, emptyList(), finding.getString("speakerReference"))))
                            .put("warningEvidence", JSONObject())
                    }
                    // Valid for 20 s, and the request's received array is echoed back unchanged.
                    envelope(
                        "drabenor-call-results-envelope-v1",
                        JSONObject().put("scheme", "drabenor-call-results-v2").put("executor", "local").put("nonce", request.getString("nonce"))
                            .put("callId", request.getString("callId")).put("protectionId", protectionId).put("listenerReference", listener)
                            .put("modelDigest", model.digest).put("mediaGeneration", 1).put("executionGeneration", 1)
                            .put("issuedAtUnix", now).put("expiresAtUnix", now + 20).put("checkpointRevision", 0)
                            .put("serverElapsedMillis", 0).put("memoryUnchanged", true).put("received", request.getJSONArray("received"))
                            .put("coverage", JSONObject().put("scope", "observed_sources").put("audioReady", false).put("freshSources", 0).put("observedSources", 0))
                            .put("delivery", JSONObject().put("historyAvailable", true).put("lostResults", 0).put("expiredResults", 0).put("streamResets", 0))
                            .put("results", JSONArray(results)),
                    )
                }
                else -> error("unexpected $path")
            }
        }

        /**
         * An envelope holds only its scheme and the payload JSON in base64, with no signature
         * field.
         */
        private fun envelope(scheme: String, payload: JSONObject) = JSONObject().put("scheme", scheme)
            .put("payloadB64", Base64.getEncoder().encodeToString(payload.toString().toByteArray()))

        /**
         * Copies the model's category scores, thresholds and signals into the JSON shape that
         * results carry.
         */
        private fun assessmentJson(value: DrabeNorCallProtectionModel.Assessment) = JSONObject()
            .put("modelDigest", value.modelDigest).put("modelVersion", value.modelVersion).put("contentFingerprint", value.fingerprint)
            .put(
                "categories",
                JSONArray(
                    value.categories.map { category ->
                        JSONObject().put("category", category.category).put("riskScore", category.riskScore).put("stage", category.stage)
                            .put("observeThreshold", category.observeThreshold).put("reviewThreshold", category.reviewThreshold)
                            .put("warningThreshold", category.warningThreshold)
                            .put("signals", JSONArray(category.signals.map { JSONObject().put("code", it.code).put("score", it.score) }))
                    },
                ),
            )
    }

    /** A rule model with no pinned patterns: an urgent sale (dialogue terms) is spam scored 0.9, warned from 60. */
    private fun testModel(): JSONObject {
        // Gives each field an array of terms: the given list, or else one term made from the
        // field's own name with all non-letters dropped.
        fun terms(fields: Set<String>, given: Map<String, List<String>>) = JSONObject().apply {
            fields.forEach { field -> put(field, JSONArray(given[field] ?: listOf(field.filter(Char::isLetter)))) }
        }
        // repeatCount and repeatUrgentCount are numbers, not term lists, so they are left out of
        // terms and set to 3 and 2.
        val dialogue = terms(DrabeNorCallModelRuntime.dialogueFields - setOf("repeatCount", "repeatUrgentCount"), mapOf("sell" to listOf("продам"), "urgent" to listOf("срочно")))
            .put("repeatCount", 3).put("repeatUrgentCount", 2)
        // Fields ending in Window are numeric as well, and each is set to 6.
        val ideology = terms(DrabeNorCallModelRuntime.ideologyFields.filterNot { it.endsWith("Window") }.toSet(), emptyMap())
            .put("objectWindow", 6).put("stanceWindow", 6).put("motiveWindow", 6)
        // Spam thresholds rise from observe at 20 through review at 40 to warning at 60. Its one
        // signal, urgent_sale, scores 0.9 from the call_sales_urgent_purchase fact.
        val spam = JSONObject().put("observeThreshold", 20).put("reviewThreshold", 40).put("warningThreshold", 60)
            .put("signals", JSONArray().put(JSONObject().put("code", "urgent_sale").put("facts", JSONArray().put("call_sales_urgent_purchase")).put("score", 0.9)))
        // Only the spam category exists, and both pattern maps are empty.
        return JSONObject().put("runtime", 2).put("version", "test-1").put("patterns", JSONObject()).put("proposalPatterns", JSONObject())
            .put("dialogue", dialogue).put("ideology", ideology).put("salesMemoryLimit", 0)
            .put("memoryFacts", JSONArray().put("call_sales_purchase")).put("categories", JSONObject().put("spam", spam))
    }
}
