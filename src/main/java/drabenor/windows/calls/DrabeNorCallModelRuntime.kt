/*
 * Holds fixed constants for the call protection model: accepted runtime numbers, expected hash
 * strings keyed by pattern name, and the field names of two feature sets. It has no behaviour, and
 * each value is a read-only map or set built once, on first access to the object.
 */
package drabenor.windows.calls

internal object DrabeNorCallModelRuntime {
    /**
     * Only runtime numbers 1 and 2 are listed; the set carries nothing beyond membership.
     */
    val supportedRuntimes: Set<Int> = setOf(1, 2)

    /**
     * Each of the nine pattern names maps to a fixed 64-character hexadecimal string, and a name
     * missing from the map gives null from get.
     */
    val patternHashes = mapOf(
        "call_spam_solicitation" to "cb2ca76f81281fbd94e9fd04142d41032d0325bbe84cc5b6eb1cd8967640268d",
        "call_authority_impersonation" to "6de908b5012c39a76da353a2fbf7c7e7200c1e38c9d5078a206540ac4f66fd18",
        "call_secret_request" to "3b118a8719ad91a7a200ec7bde9451088a0ee9b2ed07ccf9ebf2089fcd17f939",
        "call_money_transfer" to "e5056e7ad34b0d149cfff6d750e6d142e0617018561a5ab524de46033a890d1d",
        "call_remote_access" to "d46155a4f9e09a72269afadfa31b76e9397b694136da85ba2822579926fab092",
        "call_pressure_or_secrecy" to "ff49b6877e4f108720bc70b285ac794c56b82afd366f9c28f89392cfaff58bbb",
        "call_financial_authority_claim" to "8874dfe9426796e286ce914395225aba33c63462587c2aef1e2e28bbe5d9f015",
        "call_government_authority_claim" to "6bc91dd178d0d9478d539042507325800f790864f2dd4d16517c0a55d3d6736a",
        "call_government_handoff" to "1b9180ca4767ce4131d2f014c5230622a34f77eb09e95e8292fd5ba375a721af"
    )

    /**
     * Same shape as patternHashes, but for a separate pair of proposal patterns.
     */
    val proposalPatternHashes = mapOf(
        "explosivePattern" to "f6d71d24e70e1ef966bc997c37546a4a59e7899ddfe6f9a44b9168192e321400",
        "targetPattern" to "63cc7b1518db0714650ee87eede6bd0b768e09c6b0669fc4d023554ded498323"
    )

    /**
     * Twenty dialogue field names; link, negation, auxiliary, guards and question also appear in
     * ideologyFields, so a name alone does not show which set it came from.
     */
    val dialogueFields = setOf(
        "purchase", "purchaseCommand", "subscribe", "subscribeCommand", "subscription",
        "offer", "sell", "objectReference", "objectBarrier", "question", "salesCue",
        "pressure", "urgent", "link", "targetStop", "guards", "negation", "auxiliary",
        "repeatCount", "repeatUrgentCount"
    )

    /**
     * The larger set, with thirty-six field names.
     */
    val ideologyFields = setOf(
        "human", "beliefTarget", "reference", "identity", "belief", "ideal", "reason",
        "difference", "dehumanize", "violence", "command", "ownAction", "firstPerson",
        "expel", "force", "deprive", "rights", "violenceNoun", "cue", "approve",
        "recruit", "recruitPurpose", "commitment", "secondPerson", "rhetorical",
        "discussion", "link", "nonHuman", "negation", "stop", "auxiliary", "guards",
        "question", "objectWindow", "stanceWindow", "motiveWindow"
    )
}
