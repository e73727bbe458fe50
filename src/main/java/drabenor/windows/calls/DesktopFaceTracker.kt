/*
 * Runs a native face-landmark detector over video frames and turns each frame's faces into poses.
 * Construction copies the bundled model bytes into native memory, checks their digest and creates
 * the native landmarker. detect converts the frame into a native image, runs video detection with
 * a strictly increasing timestamp, then walks the native result arrays by pointer offset to read
 * landmarks and blendshape scores per face. Each face's poses pass through one shared smoother
 * before being returned, and reset clears that smoother. close releases the landmarker and then
 * the model memory; detect after close fails with an error.
 */
package drabenor.windows.calls

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import drabenor.windows.model.PalFacePose
import drabenor.windows.model.PalFacePoseSmoother
import drabenor.windows.model.palFacePose

internal class DesktopFaceTracker : AutoCloseable {
    private val api = DesktopFaceNative.api
    private val model = DesktopFaceNative.resource(
        "video-effects/face_landmarker.task",
        8 * 1024 * 1024,
    )
    /**
     * The native options point at this buffer, so it stays allocated until close, or until
     * construction fails.
     */
    private val memory = Memory(model.size.toLong())
    private var handle: Pointer?
    private var time = -1L
    private val smoother = PalFacePoseSmoother()

    init {
        memory.write(0, model, 0, model.size)
        // Only the bundled model with this digest is accepted.
        check(
            DesktopFaceNative.sha(model) ==
                "64184e229b263107bc2b804c6625db1341ff2bb731874b0bcc2fe6544e0bc9ff",
        )
        val options = DesktopFaceNative.Options()
        options.base.buffer = memory
        options.base.length = model.size
        options.write()
        val out = PointerByReference()
        try {
            DesktopFaceNative.checked { api.MpFaceLandmarkerCreate(options, out, it) }
            // A successful native call that still yields a null pointer throws here and is handled
            // by the catch below.
            handle = checkNotNull(out.value)
        } catch (error: Throwable) {
            memory.close()
            throw error
        }
    }

    fun detect(pixels: IntArray, width: Int, height: Int, timestampMs: Long): List<PalFacePose> {
        // The product is taken as Long so that a huge width times height cannot wrap around and
        // pass the size check; for example, 3 by 2 needs at least 6 pixels.
        require(width > 0 && height > 0 && width.toLong() * height <= pixels.size)
        // Packed ARGB pixels become RGBA bytes.
        val bytes = ByteArray(width * height * 4)
        // Example: 0x80FF0000 becomes bytes FF, 00, 00, 80, so alpha moves from the top byte to
        // the last position.
        for (index in 0 until width * height) {
            val pixel = pixels[index]
            bytes[index * 4] = (pixel ushr 16).toByte()
            bytes[index * 4 + 1] = (pixel ushr 8).toByte()
            bytes[index * 4 + 2] = pixel.toByte()
            bytes[index * 4 + 3] = (pixel ushr 24).toByte()
        }
        val image = PointerByReference()
        val result = DesktopFaceNative.Result()
        DesktopFaceNative.checked { api.MpImageCreateFromUint8Data(2, width, height, bytes, bytes.size, image, it) }
        try {
            // Video timestamps must strictly increase.
            time = maxOf(time + 1, timestampMs)
            DesktopFaceNative.checked {
                api.MpFaceLandmarkerDetectForVideo(handle ?: error("Required value was null."), image.value, null, time, result, it)
            }
            result.read()
            // Counts are bounded before any pointer arithmetic so that a bad result cannot drive
            // reads far past the native arrays.
            check(result.count in 0..4 && result.categoriesCount in 0..4)
            // Struct sizes serve as strides for indexing the native arrays through share offsets.
            val listStep = DesktopFaceNative.ListC().size()
            val landmarkStep = DesktopFaceNative.Landmark().size()
            val categoryStep = DesktopFaceNative.Category().size()
            // Faces for which palFacePose yields null are dropped from the list.
            val poses = (0 until result.count).mapNotNull { index ->
                val listPointer = result.landmarks!!
                val points = DesktopFaceNative.ListC(listPointer.share(index * listStep.toLong()))
                points.read()
                check(points.count in 0..1000)
                val blendshapes = linkedMapOf<String, Float>()
                // A face with no category list keeps an empty map, so its smile and blink scores
                // become 0.
                if (index < result.categoriesCount) {
                    val categoryLists = result.categories!!
                    val categories = DesktopFaceNative.ListC(
                        categoryLists.share(index * listStep.toLong()),
                    )
                    categories.read()
                    check(categories.count in 0..100)
                    repeat(categories.count) { categoryIndex ->
                        val categoryPointer = categories.data!!
                        val category = DesktopFaceNative.Category(
                            categoryPointer.share(categoryIndex * categoryStep.toLong()),
                        )
                        category.read()
                        // Categories with a null name are skipped one by one; if a name repeats,
                        // the later score wins.
                        blendshapes[category.name?.getString(0L, "UTF-8") ?: return@repeat] =
                            category.score
                    }
                }
                val landmarks = (0 until points.count).map { pointIndex ->
                    val pointer = points.data!!
                    val point = DesktopFaceNative.Landmark(
                        pointer.share(pointIndex * landmarkStep.toLong()),
                    )
                    point.read()
                    point.x to point.y
                }
                // A missing side counts as 0: a left smile of 0.6 with no right smile gives 0.3.
                palFacePose(
                    landmarks,
                    width,
                    height,
                    ((blendshapes["mouthSmileLeft"] ?: 0F) + (blendshapes["mouthSmileRight"] ?: 0F)) / 2F,
                    ((blendshapes["eyeBlinkLeft"] ?: 0F) + (blendshapes["eyeBlinkRight"] ?: 0F)) / 2F,
                )
            }
            return smoother.update(poses)
        } finally {
            // Runs on success and on any failed check, so the native result and image are always
            // released once detection was attempted.
            api.MpFaceLandmarkerCloseResult(result)
            api.MpImageFree(image.value)
        }
    }

    fun reset() = smoother.reset()

    override fun close() {
        val current = handle ?: return
        // Clearing the handle first makes a second close return early, and the finally frees
        // memory even if the native close throws.
        handle = null
        try {
            DesktopFaceNative.checked { api.MpFaceLandmarkerClose(current, it) }
        } finally {
            memory.close()
        }
    }
}
