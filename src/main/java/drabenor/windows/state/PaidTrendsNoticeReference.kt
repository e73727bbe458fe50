package drabenor.windows.state

/**
 * Function object that passes each notice string unchanged to the controller.
 */
internal class PaidTrendsNoticeReference(
    private val controller: DesktopController,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        controller.showNotice(p1)
    }
}
