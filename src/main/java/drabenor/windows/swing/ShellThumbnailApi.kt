package drabenor.windows.swing

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface ShellThumbnailApi : StdCallLibrary {
  /**
   * The path is passed as UTF-16 and matched against shell32's wide-character export.
   */
  fun SHCreateItemFromParsingName(
    path: WString,
    bindContext: Pointer?,
    interfaceId: Guid.GUID,
    result: PointerByReference
  ): WinNT.HRESULT

  companion object {
    /**
     * Loaded on first use of the companion; fails there if shell32 cannot be loaded.
     */
    val INSTANCE: ShellThumbnailApi = Native.load(
      "shell32",
      ShellThumbnailApi::class.java,
      W32APIOptions.UNICODE_OPTIONS
    )
  }
}
