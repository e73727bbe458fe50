/*
 * Declares an outgoing packet sink with a suspending send and a plain close.
 */
package drabenor.windows.calls

internal interface DrabeNorCallAudioSocket {
    suspend fun send(packet: ByteArray)

    fun close()
}
