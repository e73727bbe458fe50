package drabenor.windows.calls

/** Function reference to DesktopCallManager.selectDirectAudio. */
class SelectDirectAudioReference(private val receiver: DesktopCallManager) :
    (DrabeNorCallDirectAudio.Target) -> Unit {

    /**
     * Forwards every target to the manager given at construction.
     */
    override fun invoke(target: DrabeNorCallDirectAudio.Target) {
        receiver.selectDirectAudio(target)
    }

}
