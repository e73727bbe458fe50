/*
 * Returns whatever the supplied reader produces, with no checks or changes.
 */
package drabenor.windows.state

internal fun readDeviceLinkCode(readCode: () -> String): String {
    return readCode()
}
