/*
 * Holds one support approval and round-trips it through org.json, with toJson and fromJson sharing
 * the same keys and storing decision by enum name.
 */
package drabenor.windows.support

import org.json.JSONObject

/**
 * New records start PENDING with an empty decidedAt.
 */
data class SupportApproval(val id: String, val messageId: String, val quote: String, val reason: String, val proposal: String, val contextHash: String, val createdAt: String, val decision: SupportDecision = SupportDecision.PENDING, val decidedAt: String = "") {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("messageId", messageId).put("quote", quote).put("reason", reason).put("proposal", proposal).put("contextHash", contextHash).put("createdAt", createdAt).put("decision", decision.name).put("decidedAt", decidedAt)
    /**
     * Only decidedAt may be missing, and it is then read as empty; any other absent key or an
     * unknown decision name throws.
     */
    companion object { fun fromJson(value: JSONObject) = SupportApproval(value.getString("id"), value.getString("messageId"), value.getString("quote"), value.getString("reason"), value.getString("proposal"), value.getString("contextHash"), value.getString("createdAt"), SupportDecision.valueOf(value.getString("decision")), value.optString("decidedAt")) }
}
