/*
 * Exception holding a failure code, which is also its message.
 */
package drabenor.windows.support

class SupportAssistantFailure(val code: String) : IllegalStateException(code)
