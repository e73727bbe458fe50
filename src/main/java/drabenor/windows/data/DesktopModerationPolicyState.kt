package drabenor.windows.data

/** Stores the sequence and digest of the last accepted moderation policy. */
interface DesktopModerationPolicyState {
    fun acceptedSequence(): Long
    fun acceptedDigest(): String
    /**
     * Sequence and digest describe one acceptance and are saved together.
     */
    fun save(sequence: Long, digest: String)
}
