/*
 * Fetches the Windows shell thumbnail for a file and copies it into an ARGB BufferedImage,
 * returning null whenever any step fails. loadWindowsShellThumbnail enters COM, creates a shell
 * item for the path and calls its GetImage method through a raw vtable slot found by comFunction.
 * It then passes the returned bitmap handle to hBitmapToImage, which reads the pixels out with
 * GetDIBits. Each native resource (item reference, bitmap, screen DC, COM apartment) is released
 * in a finally block, in reverse order of acquisition.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

fun loadWindowsShellThumbnail(file: File, width: Int, height: Int): BufferedImage? {
    if (!file.isFile || !System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return null
    // S_OK and S_FALSE are both non-negative and each must be balanced by CoUninitialize; a
    // negative result means this call did not initialize COM, so the final block leaves it alone.
    val coInitialized = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED).toInt() >= 0
    val itemRef = PointerByReference()
    try {
        val created = ShellThumbnailApi.INSTANCE.SHCreateItemFromParsingName(
            WString(file.absolutePath),
            null,
            SHELL_ITEM_IMAGE_FACTORY_IID,
            itemRef
        ).toInt()
        if (created < 0) {
            thumbnailDebug("SHCreateItemFromParsingName: 0x${created.toUInt().toString(16)}")
            return null
        }
        val item = itemRef.value ?: return null
        try {
            // Slot 3 is the first method after the three IUnknown slots, GetImage; the item
            // pointer is passed explicitly as the first argument.
            val getImage = comFunction(item, 3)
            val bitmapRef = PointerByReference()
            val size = NativeSize.ByValue(width, height)
            val result = getImage.invokeInt(arrayOf<Any?>(
                item,
                size,
                SIIGBF_BIGGERSIZEOK or SIIGBF_THUMBNAILONLY,
                bitmapRef
            ))
            // HRESULT failures are negative as signed ints; toUInt prints them as unsigned hex,
            // for example 0x80004005.
            if (result < 0) {
                thumbnailDebug("IShellItemImageFactory.GetImage: 0x${result.toUInt().toString(16)}")
                return null
            }
            val bitmapPointer = bitmapRef.value ?: return null
            val bitmap = WinDef.HBITMAP(bitmapPointer)
            return try {
                hBitmapToImage(bitmap)
            } finally {
                // The caller owns the returned HBITMAP; its pixels are already copied, so deleting
                // it cannot affect the returned image.
                GDI32.INSTANCE.DeleteObject(bitmap)
            }
        } finally {
            // Slot 2 is IUnknown Release, which drops the reference handed out by
            // SHCreateItemFromParsingName, whether or not GetImage succeeded.
            comFunction(item, 2).invokeInt(arrayOf(item))
        }
    } catch (error: Throwable) {
        if (System.getenv("DRABENOR_THUMBNAIL_DEBUG") == "1") error.printStackTrace()
        return null
    } finally {
        if (coInitialized) Ole32.INSTANCE.CoUninitialize()
    }
}

private fun hBitmapToImage(bitmapHandle: WinDef.HBITMAP): BufferedImage? {
    val info = WinGDI.BITMAP()
    if (GDI32.INSTANCE.GetObject(bitmapHandle, info.size(), info.pointer) == 0) return null
    info.read()
    // A zero or negative dimension is raised to 1 so the buffer and image sizes below stay
    // positive.
    val width = info.bmWidth.toInt().coerceAtLeast(1)
    val height = info.bmHeight.toInt().coerceAtLeast(1)
    val bitmapInfo = WinGDI.BITMAPINFO().apply {
        bmiHeader.biSize = bmiHeader.size()
        bmiHeader.biWidth = width
        // A negative height asks GetDIBits for a top-down layout, so buffer row 0 is image row 0
        // and the copy loop needs no flipping.
        bmiHeader.biHeight = -height
        bmiHeader.biPlanes = 1
        bmiHeader.biBitCount = 32
        bmiHeader.biCompression = WinGDI.BI_RGB
        bmiHeader.biSizeImage = width * height * 4
        write()
    }
    val screenDc = User32.INSTANCE.GetDC(null)
    try {
        Memory((width * height * 4).toLong()).use { buffer ->
            val rows = GDI32.INSTANCE.GetDIBits(
                screenDc,
                bitmapHandle,
                0,
                height,
                buffer,
                bitmapInfo,
                WinGDI.DIB_RGB_COLORS
            )
            // GetDIBits returns the number of scan lines copied; zero means nothing usable was
            // written.
            if (rows == 0) return null
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            var offset = 0L
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Each 32-bit pixel is stored as blue, green, red, alpha bytes, four bytes per
                    // pixel with no row padding.
                    val blue = buffer.getByte(offset).toInt() and 0xff
                    val green = buffer.getByte(offset + 1).toInt() and 0xff
                    val red = buffer.getByte(offset + 2).toInt() and 0xff
                    var alpha = buffer.getByte(offset + 3).toInt() and 0xff
                    // A bitmap without real alpha reports 0 for every pixel; a coloured pixel with
                    // alpha 0 is made opaque, so bytes 10,20,30,0 become 0xFF1E140A, while pure
                    // black with alpha 0 stays transparent.
                    if (alpha == 0 && (red != 0 || green != 0 || blue != 0)) alpha = 255
                    image.setRGB(
                        x,
                        y,
                        (alpha shl 24) or (red shl 16) or (green shl 8) or blue
                    )
                    offset += 4
                }
            }
            return image
        }
    } finally {
        User32.INSTANCE.ReleaseDC(null, screenDc)
    }
}

private fun comFunction(instance: Pointer, index: Int): Function {
    // The first pointer-sized word of a COM object points to its vtable; entry index sits at index
    // times the pointer size, for example offset 24 for slot 3 on 64-bit.
    val vtable = instance.getPointer(0L)
    val address = vtable.getPointer(index.toLong() * Native.POINTER_SIZE)
    // ALT_CONVENTION selects stdcall, which COM methods use on 32-bit Windows.
    return Function.getFunction(address, Function.ALT_CONVENTION)
}

private val SHELL_ITEM_IMAGE_FACTORY_IID = Guid.GUID("{BCC18B79-BA16-442F-80C4-8A59C30C463B}")
private const val SIIGBF_BIGGERSIZEOK = 0x00000001
private const val SIIGBF_THUMBNAILONLY = 0x00000008

private fun thumbnailDebug(message: String) {
    if (System.getenv("DRABENOR_THUMBNAIL_DEBUG") == "1") {
        System.err.println("DrabeNor thumbnail: $message")
    }
}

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

interface ShellThumbnailApi : StdCallLibrary {
  fun SHCreateItemFromParsingName(
    path: WString,
    bindContext: Pointer?,
    interfaceId: Guid.GUID,
    result: PointerByReference
  ): WinNT.HRESULT

  companion object {
    /**
     * Unicode options bind the wide-character entry points, matching the WString path argument.
     */
    val INSTANCE: ShellThumbnailApi = Native.load(
      "shell32",
      ShellThumbnailApi::class.java,
      W32APIOptions.UNICODE_OPTIONS
    )
  }
}
