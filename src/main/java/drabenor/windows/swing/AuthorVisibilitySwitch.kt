/*
 * Declares a module-internal subclass of PalSwitch that adds no behaviour.
 */
package drabenor.windows.swing

internal class AuthorVisibilitySwitch : PalSwitch()
