/*
 * Opens a local file as HEVC video through JavaCV's FFmpegFrameGrabber and returns its frames as
 * upright BufferedImages. The constructor checks codec, frame size, duration and rotation before
 * it keeps the grabber, and closes everything if a check fails. After that, seek moves the read
 * position, and each call to next returns the following frame with its end time, or null at the
 * end.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter

internal class HevcVideoFrames(file: File) : AutoCloseable {
    private val grabber: FFmpegFrameGrabber
    private val converter = Java2DFrameConverter()
    val durationMillis: Double
    private val rotation: Int
    private val frameMillis: Double
    init{require(file.isFile)
        FFmpegFrameGrabber.tryLoad()
        avutil.av_log_set_level(
            avutil.AV_LOG_QUIET
        )
        val opened=FFmpegFrameGrabber(file)
        opened.format="mov"
        opened.videoCodecName="hevc"
        opened.audioStream=Int.MAX_VALUE
        opened.setOption("protocol_whitelist","file")
        opened.setVideoOption("threads","2")
        opened.setVideoOption("max_pixels",(4_096 * 2_048).toString())
        try {
            opened.start()
            require(opened.videoCodecName == "hevc") { "Unsupported video codec" }
            // Requires each side to be 1 to 4096 and the area at most 4096 × 2048, so 4096×2048
            // passes and 4096×4096 is rejected.
            require(opened.imageWidth in 1..4_096 && opened.imageHeight in 1..4_096 &&
                opened.imageWidth.toLong() * opened.imageHeight <= 4_096L * 2_048L) {
                "Video frame exceeds playback budget"
            }
            // FFmpeg times are in microseconds, so the result is in milliseconds. The check below
            // rejects NaN, infinite and non-positive lengths.
            durationMillis=opened.lengthInTime/1_000.0
            require (abs(durationMillis)<=Double.MAX_VALUE && durationMillis > 0.0)
            // Negates the rotation and folds it into 0..359, so a display rotation of 90 gives
            // −90, then (−90 + 360) % 360 = 270.
            rotation=((-opened.displayRotation).roundToInt() % 360 + 360) % 360
            require(rotation in setOf(0, 90, 180, 270)) { "Unsupported video orientation" }
            val declared=1_000.0/opened.videoFrameRate
            // 25 fps gives 40 ms. A zero or unknown rate, which yields infinity or NaN, also falls
            // back to 40 ms.
            frameMillis=if (abs(declared)<=Double.MAX_VALUE && declared > 0.0) declared
                else 40.0
            grabber=opened
        }catch (error:Throwable){
            runCatching{opened.close()}
            converter.close()
            throw error
        }
    }
    fun seek(positionMillis: Double) {
        grabber.setVideoTimestamp((positionMillis * 1_000L).toLong())
    }
    fun next(): SoftwareVideoFrame? {
        val frame = grabber.grabImage() ?: return null
        val image = requireNotNull(converter.convert(frame))
        val rotated = rotateSoftwareVideoImage(image, rotation)
        return SoftwareVideoFrame(
            rotated,
            (frame.timestamp/1_000.0+frameMillis).coerceAtMost(durationMillis)
        )
    }
    override fun close(){try{grabber.close()}
        finally{converter.close()}
    }
}
internal fun rotateSoftwareVideoImage(source: BufferedImage, degrees: Int): BufferedImage {
    // Quarter turns swap the sides, so a 1920×1080 source becomes 1080×1920. Any other angle
    // copies the image unrotated, and TYPE_INT_RGB drops alpha.
    val swap=degrees==90 || degrees==270
    val rotated = BufferedImage(
        if (swap) source.height else source.width,
        if (swap) source.width else source.height,
        BufferedImage.TYPE_INT_RGB
    )
    val g=rotated.createGraphics()
    try {
        when (degrees) {
        90 -> {
            // Maps source point (x, y) to (height − y, x), which turns the picture clockwise
            // inside the new canvas.
            g.translate(source.height, 0)
            g.rotate(Math.PI/2)
        }
        180 -> {
            g.translate(source.width, source.height)
            g.rotate(Math.PI)
        }
        270 -> {
            g.translate(0, source.width)
            g.rotate(-Math.PI/2)
        }
        else -> {}
    }
    g.drawImage(source, 0, 0, null)
    }finally{g.dispose()}
    return rotated
}
