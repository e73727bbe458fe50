package drabenor.windows.calls

/**
 * Forwards each risk observation to observe, one call per observation.
 */
private class WarningObserver(
    private val receiver: DesktopCallWarnings
    ) : (DrabeNorCallRiskController.Observation) -> Unit {
    override fun invoke(observation: DrabeNorCallRiskController.Observation) {
        receiver.observe(observation)
    }
}
