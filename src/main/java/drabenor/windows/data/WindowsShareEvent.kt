package drabenor.windows.data

/**
 * Each value matches one lowercase helper line parsed by windowsShareEvent.
 */
internal enum class WindowsShareEvent { OPENED, CHOSEN, COMPLETED, CANCELLED, EXPIRED, FAILED }
