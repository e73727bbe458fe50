package drabenor.windows.calls

internal suspend fun closePeerResources(manager: DesktopCallManager) {
            // Suspends until the manager has released the peer resources.
            manager.releasePeerResources()
        }
