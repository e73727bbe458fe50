/*
 * Lists the three outcomes a support decision can have.
 */
package drabenor.windows.support

enum class SupportDecision { PENDING, APPROVED, REJECTED }
