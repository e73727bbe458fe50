/*
 * Predicate that is true only when its argument is a DrabeNorFrame; null gives false.
 */
package drabenor.windows.swing

/** Отбирает окна [DrabeNorFrame]. */
private object DrabeNorFrameFilter : (Any?) -> Boolean {
    override fun invoke(owner: Any?): Boolean = owner is DrabeNorFrame
}
