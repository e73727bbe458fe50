package drabenor.windows.data

/** How a download answer relates to the partial file already on disk. */
enum class WindowsUpdateResponseMode {
    /** The partial already holds the whole installer; nothing is read. */
    AlreadyComplete,
    /** The body continues the partial from its current length. */
    Append,
    /** The body is the whole installer; the partial is dropped. */
    Restart,
}
