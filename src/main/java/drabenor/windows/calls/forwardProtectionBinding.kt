package drabenor.windows.calls

internal fun forwardProtectionBinding(
    manager: DesktopCallManager,
    interval: DrabeNorCallMediaOwnership.Interval,
) {
            // Delegates entirely to the manager; nothing is scheduled in this function.
            manager.scheduleProtectionBinding(interval)
        }
