/*
 * Lists three steps with no attached behaviour: PUSH, SMS and WAITING.
 */
package drabenor.windows.model

enum class MobileIdStep { PUSH, SMS, WAITING }
