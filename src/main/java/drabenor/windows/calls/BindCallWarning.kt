package drabenor.windows.calls

private suspend fun DesktopCallManager.bindCallWarning(
    interval: DrabeNorCallMediaOwnership.Interval,
    binding: DrabeNorCallProtectionBinding,
    delivery: DesktopCallWarningDelivery
): Boolean {
    return callWarnings.bind(binding, delivery) {
        // Identity check: a replaced interval fails even if equal to this one.
        callSafety.interval() === interval
    }
}
