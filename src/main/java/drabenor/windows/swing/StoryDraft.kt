package drabenor.windows.swing

import java.io.File
import java.util.UUID

import org.json.JSONArray

/**
 * Each new draft gets a fresh uploadId; copy() keeps it and shares textOverlays.
 */
private data class StoryDraft(
    val file: File,
    var caption: String = "",
    val uploadId: String = "windows-story-${UUID.randomUUID()}",
    var textOverlays: JSONArray = JSONArray(),
)
