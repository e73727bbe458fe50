/*
 * One page of items with its paging numbers and a total count.
 */
package drabenor.windows.model

data class DesktopContactPage<T>(
    val items: List<T>,
    val page: Int,
    val pageCount: Int,
    val total: Int,
)
