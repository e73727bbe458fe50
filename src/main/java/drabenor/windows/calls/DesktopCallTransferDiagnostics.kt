/*
 * Holds one immutable snapshot of a desktop call transfer: its safety state, audio chunk counts,
 * generation counters, load conditions and source coverage.
 */
package drabenor.windows.calls

/**
 * Every field after lastAudioAtMillis has a default, so callers may omit them; the two age fields
 * default to -1 rather than 0.
 */
data class DesktopCallTransferDiagnostics(
    val state: DesktopCallSafetyState,
    val failureCode: String?,
    val localAudioChunks: Long,
    val remoteAudioChunks: Long,
    val droppedAudioChunks: Long,
    val lastAudioAtMillis: Long,
    val mediaGeneration: Long = 0L,
    val executionGeneration: Long = 0L,
    val thermalStatus: Int = 0,
    val powerSaveMode: Boolean = false,
    val loadMode: String = "normal",
    val analysisLagMillis: Long = 0L,
    val coverageReason: String? = null,
    val coverage: String = "preparing",
    val expectedSources: Int = 0,
    val freshSources: Int = 0,
    val inputAgeMillis: Long = -1L,
    val progressAgeMillis: Long = -1L,
    val observedAtElapsedMillis: Long = 0L
)
