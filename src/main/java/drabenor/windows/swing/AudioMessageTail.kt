/*
 * Lists three tail variants for an audio message: none, incoming and outgoing.
 */
package drabenor.windows.swing

enum class AudioMessageTail {
    NONE,
    INCOMING,
    OUTGOING
}
