package drabenor.windows.calls

import drabenor.windows.data.DesktopAntiSpam

/**
 * A call safety finding: the assessment for one call direction together with
 * its transcript, audio evidence and conversation memory.
 */
data class DesktopCallSafetyFinding(
    val callId: String,
    val direction: DesktopCallAudioDirection,
    val assessment: DesktopAntiSpam.Assessment,
    val transcript: String,
    val evidenceSampleRate: Int,
    val evidenceDurationMillis: Int,
    val evidenceSha256: String,
    val evidenceBase64: String,
    val binding: DrabeNorCallProtectionBinding,
    val sourceId: String,
    val speakerReference: String,
    val conversationMemory: List<DrabeNorCallConversationMemory.Evidence>,
)
