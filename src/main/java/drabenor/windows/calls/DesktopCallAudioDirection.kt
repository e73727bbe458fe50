package drabenor.windows.calls

/** Direction of call audio, with the value used for it in the API. */
enum class DesktopCallAudioDirection(val apiValue: String) {
    /**
     * apiValue is what the API receives, so renaming an entry does not change it.
     */
    LOCAL("outgoing"),
    REMOTE("incoming"),
}
