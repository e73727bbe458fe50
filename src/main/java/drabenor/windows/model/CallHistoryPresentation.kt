package drabenor.windows.model

/**
 * Times are text, not timestamps; only duration may be null.
 */
internal data class CallHistoryPresentation(
    val title: String,
    val duration: String?,
    val detail: String,
    val startedAt: String,
    val video: Boolean,
    val missedIncoming: Boolean,
    val preview: String
)
