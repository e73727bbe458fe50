package drabenor.windows.calls

/**
 * Source of speech decoders, closable to release what it holds.
 */
internal interface DesktopSpeechModel : AutoCloseable {
    fun recognizer(): DesktopSpeechDecoder
}
