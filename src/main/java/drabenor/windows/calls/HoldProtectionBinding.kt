package drabenor.windows.calls

/**
 * Suspends until transferRuntime returns the hold string for binding.
 */
private suspend fun DesktopCallManager.holdProtectionBinding(
    binding: DrabeNorCallProtectionBinding
): String = transferRuntime.holdFor(binding)
