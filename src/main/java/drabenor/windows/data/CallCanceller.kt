package drabenor.windows.data

import okhttp3.Call

private class CallCanceller(
    private val call: Call,
) : Function1<Throwable?, Unit> {
    /**
     * Cancels the call for any cause, including a null one.
     */
    override operator fun invoke(p1: Throwable?) {
        call.cancel()
    }
}
