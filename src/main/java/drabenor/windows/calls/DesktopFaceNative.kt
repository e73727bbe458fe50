/*
 * Loads a bundled native face-landmark library through JNA and declares the C structures and
 * functions it exchanges. The api property reads the DLL from the classpath and checks its
 * SHA-256. It copies the DLL into a digest-named directory beside clipboardDraftCacheRoot() unless
 * a matching copy is already there, then loads that copy. Structures mirror native layouts in the
 * order FieldOrder gives, so reordering fields changes memory layout. checked wraps native calls
 * that return a status and fill an error pointer, and it frees that error afterwards.
 */
package drabenor.windows.calls

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import drabenor.windows.data.clipboardDraftCacheRoot

internal object DesktopFaceNative {
    @Structure.FieldOrder("buffer", "length", "path", "delegate")
    class Base : Structure() {
        @JvmField var buffer: Pointer? = null
        @JvmField var length = 0
        @JvmField var path: Pointer? = null
        @JvmField var delegate = 0
    }

    @Structure.FieldOrder("base", "mode", "faces", "detection", "presence", "tracking", "expressions", "matrix", "callback")
    class Options : Structure() {
        /**
         * A Structure field is embedded by value, so Base takes up the leading bytes of Options.
         */
        @JvmField var base = Base()
        @JvmField var mode = 2
        @JvmField var faces = 4
        @JvmField var detection = 0.6f
        @JvmField var presence = 0.6f
        @JvmField var tracking = 0.6f
        @JvmField var expressions = 1.toByte()
        @JvmField var matrix = 0.toByte()
        @JvmField var callback: Pointer? = null
    }

    @Structure.FieldOrder("landmarks", "count", "categories", "categoriesCount", "matrices", "matricesCount")
    class Result : Structure() {
        @JvmField var landmarks: Pointer? = null
        @JvmField var count = 0
        @JvmField var categories: Pointer? = null
        @JvmField var categoriesCount = 0
        @JvmField var matrices: Pointer? = null
        @JvmField var matricesCount = 0
    }

    @Structure.FieldOrder("data", "count")
    class ListC(p: Pointer? = null) : Structure(p) {
        @JvmField var data: Pointer? = null
        @JvmField var count = 0
    }

    @Structure.FieldOrder("x", "y", "z", "hasVisibility", "visibility", "hasPresence", "presence", "name")
    class Landmark(p: Pointer? = null) : Structure(p) {
        @JvmField var x = 0f
        @JvmField var y = 0f
        @JvmField var z = 0f
        @JvmField var hasVisibility = 0.toByte()
        @JvmField var visibility = 0f
        @JvmField var hasPresence = 0.toByte()
        @JvmField var presence = 0f
        @JvmField var name: Pointer? = null
    }

    @Structure.FieldOrder("index", "score", "name", "display")
    class Category(p: Pointer? = null) : Structure(p) {
        @JvmField var index = 0
        @JvmField var score = 0f
        @JvmField var name: Pointer? = null
        @JvmField var display: Pointer? = null
    }

    interface Api : Library {
        fun MpFaceLandmarkerCreate(options: Options, handle: PointerByReference, error: PointerByReference): Int
        /**
         * JNA passes Result by reference, so the native call fills it in place.
         */
        fun MpFaceLandmarkerDetectForVideo(handle: Pointer, image: Pointer, options: Pointer?, time: Long, result: Result, error: PointerByReference): Int
        fun MpFaceLandmarkerCloseResult(result: Result)
        fun MpFaceLandmarkerClose(handle: Pointer, error: PointerByReference): Int
        fun MpImageCreateFromUint8Data(format: Int, width: Int, height: Int, bytes: ByteArray, size: Int, image: PointerByReference, error: PointerByReference): Int
        fun MpImageFree(image: Pointer)
        fun MpErrorFree(error: Pointer)
    }

    val api: Api by lazy {
        // The bundled library may be at most 32 MiB.
        val bytes = resource("windows-x64/libmediapipe.dll", 33_554_432)
        val hash = sha(bytes)
        // Only the bundled runtime with the expected digest is ever loaded.
        check(hash == "6dbb21a391cf79bead3d82efb00d02b3638435340c950545042b83194a5b87e7")
        // The copy lives in a directory named after the digest, beside the clipboard draft cache
        // root.
        val directory = clipboardDraftCacheRoot().toPath().parent.resolve("runtime/face/$hash")
        Files.createDirectories(directory)
        val target = directory.resolve("libmediapipe.dll")
        // An existing file is reused only when both its size and its digest match the bundled
        // bytes, and otherwise it is rewritten.
        if (Files.isRegularFile(target) && Files.size(target) == bytes.size.toLong() && sha(Files.readAllBytes(target)) == hash) {
            Native.load(target.toString(), Api::class.java, mapOf(Library.OPTION_OPEN_FLAGS to 0x1100))
        } else {
            // The bytes go to a temp file in the same directory and are then moved atomically, so
            // the target appears only when complete, and finally deletes the temp file if the move
            // fails.
            val temporary = Files.createTempFile(directory, "face-", ".tmp")
            try {
                Files.write(temporary, bytes)
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                Files.deleteIfExists(temporary)
            }
            Native.load(target.toString(), Api::class.java, mapOf(Library.OPTION_OPEN_FLAGS to 0x1100))
        }
    }

    fun resource(path: String, maximum: Int) = DesktopFaceNative::class.java.classLoader.getResourceAsStream(path)?.use { input ->
        val bytes = input.readNBytes(maximum + 1)
        require(bytes.size in 1..maximum) { "Failed requirement." }
        bytes
    } ?: error("Компонент масок недоступен")

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * A nonzero status throws IllegalStateException, the finally frees any error the native side
     * set even when the check throws, and the first call here also triggers loading api.
     */
    inline fun checked(action: (PointerByReference) -> Int) {
        val error = PointerByReference()
        try {
            check(action(error) == 0) { "Не удалось применить маску" }
        } finally {
            error.value?.let(api::MpErrorFree)
        }
    }
}
