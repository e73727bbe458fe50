/*
 * Contract for components whose displayed media can be reloaded on request.
 */
package drabenor.windows.swing

interface MediaRefreshable {
    fun refreshMedia()
}
