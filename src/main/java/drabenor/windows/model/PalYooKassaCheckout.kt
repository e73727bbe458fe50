/*
 * Bundles a store order with its YooKassa confirmation URL and the test and repeat flags.
 */
package drabenor.windows.model

data class PalYooKassaCheckout(
    val order: PalStoreOrder,
    val confirmationUrl: String,
    val testMode: Boolean,
    val repeated: Boolean
)
