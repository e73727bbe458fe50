package drabenor.windows.swing

import com.sun.jna.Structure

/** Native GDI size structure. */
@Structure.FieldOrder("cx", "cy") internal open class NativeSize : Structure {
    /** Width in pixels. */
    @JvmField var cx: Int = 0
    /** Height in pixels. */
    @JvmField var cy: Int = 0

    /** Creates an empty writable size. */
    constructor()
    /** Creates a size with the given dimensions. */
    constructor(width: Int, height: Int) { cx = width; cy = height }

    /** Size passed by value to native calls. */
    class ByValue(width: Int, height: Int) : NativeSize(width, height), Structure.ByValue
}
