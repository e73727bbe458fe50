package drabenor.windows.swing

import drabenor.windows.model.PalUser

/** Перезагружает панель участников. */
private class ReloadCommunityPanel(private val members: CommunityPagedPanel<PalUser>) : () -> Unit {
    /**
     * As a no-argument function, this fits anywhere a plain callback is expected.
     */
    override fun invoke() = members.reload()
}
