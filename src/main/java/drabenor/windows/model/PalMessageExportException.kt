/*
 * An export failure that callers catching IllegalArgumentException also catch.
 */
package drabenor.windows.model

class PalMessageExportException(message: String) : IllegalArgumentException(message)
