package drabenor.windows.calls

/** Opens the desktop speech model on each invocation. */
internal object DesktopCallSafetyModelFactory : () -> DesktopSpeechModel {
    /**
     * Nothing is cached here; each invoke calls openDesktopSpeechModel again.
     */
    override fun invoke(): DesktopSpeechModel = openDesktopSpeechModel()
}
