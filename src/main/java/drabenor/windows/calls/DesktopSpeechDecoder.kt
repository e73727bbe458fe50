package drabenor.windows.calls

/**
 * Streaming speech recognizer: feed samples, then read final, partial or closing text.
 */
internal interface DesktopSpeechDecoder : AutoCloseable {
    fun accept(samples: ShortArray): Boolean

    fun result(): String

    fun partial(): String

    fun finish(): String
}
