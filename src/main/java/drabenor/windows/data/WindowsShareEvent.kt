/*
 * Share states reported by the helper; open also yields EXPIRED on timeout and FAILED on an empty
 * reply.
 */
package drabenor.windows.data

enum class WindowsShareEvent { OPENED, CHOSEN, COMPLETED, CANCELLED, EXPIRED, FAILED }
