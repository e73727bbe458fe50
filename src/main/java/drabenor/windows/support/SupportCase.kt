/*
 * Bundles one conversation with its case key and tracked case state.
 */
package drabenor.windows.support

import drabenor.windows.model.PalConversation

data class SupportCase(
    val key: SupportCaseKey,
    val conversation: PalConversation,
    val state: SupportCaseState,
)
