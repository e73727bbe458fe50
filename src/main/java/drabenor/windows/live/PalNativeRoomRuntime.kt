package drabenor.windows.live

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform

internal object PalNativeRoomRuntime {
    /**
     * Loaded once on first use; if loading or a check throws, the next access retries.
     */
    val api: PalNativeRoomApi by lazy {
        val library = PalNativeRoomLauncher.locateLibrary()
            ?: error("native room component missing")
        val api = Native.load(
            library.absolutePath,
            PalNativeRoomApi::class.java,
            mapOf(
                Library.OPTION_STRING_ENCODING to "UTF-8",
            ) + if (Platform.isWindows()) mapOf(
                // Search the library's own directory and the default directories for its dependencies
                // (LoadLibraryEx flags: dlopen elsewhere refuses them as an invalid mode)
                Library.OPTION_OPEN_FLAGS to 4352
            ) else emptyMap()
        )
        // A library with another ABI or SDK version fails here, before any bridge call.
        check(api.pal_live_bridge_abi_version() == 1)
        check(api.pal_live_bridge_sdk_version() == "1.8.0-release")
        api
    }
}
