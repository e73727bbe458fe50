/*
 * Loads the native media library lazily on first use of api, so extraction and loading happen at
 * most once; it is bound by absolute path with UTF-8 strings and restricted DLL search flags.
 */
package drabenor.windows.data

import com.sun.jna.Library
import com.sun.jna.Native

internal object WindowsMediaRuntime {
    val api: WindowsMediaApi by lazy {
        val library = extractWindowsMediaLibrary()
        Native.load(
            library.absolutePath,
            WindowsMediaApi::class.java,
            mapOf(
                Library.OPTION_STRING_ENCODING to "UTF-8",
                // LOAD_LIBRARY_SEARCH_DEFAULT_DIRS | LOAD_LIBRARY_SEARCH_DLL_LOAD_DIR
                Library.OPTION_OPEN_FLAGS to 4352,
            ),
        )
    }
}
