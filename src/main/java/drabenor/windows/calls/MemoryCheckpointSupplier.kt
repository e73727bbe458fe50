package drabenor.windows.calls

import org.json.JSONArray

/**
 * Calls memoryCheckpoint on every invoke; no array is cached here.
 */
private class MemoryCheckpointSupplier(
    private val receiver: DesktopCallSafety
    ) : () -> JSONArray {
    override fun invoke(): JSONArray = receiver.memoryCheckpoint()
}
