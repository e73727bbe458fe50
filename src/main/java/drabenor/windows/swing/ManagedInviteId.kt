/*
 * Exposes a link's id as a function value visible only in this file.
 */
package drabenor.windows.swing

import drabenor.windows.model.PalManagedInviteLink

private val managedInviteId: (PalManagedInviteLink) -> String = PalManagedInviteLink::id
