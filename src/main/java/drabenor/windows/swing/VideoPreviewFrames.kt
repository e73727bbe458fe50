/*
 * Decodes up to four preview images from a small H.264 MP4 file; any failed check, exception or
 * interrupt makes runCatching return an empty list.
 */
package drabenor.windows.swing

import kotlin.math.abs

internal fun readVideoPreviewFrames(file: java.io.File): List<java.awt.image.BufferedImage> = runCatching {
  // Only small H.264 MP4 files are decoded; anything else yields no frames.
  require(file.length() in 1..8 * 1024 * 1024)
  org.jcodec.common.io.NIOUtils.readableChannel(file).use { channel ->
    val demuxer = org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(channel)
    try {
      val track = requireNotNull(demuxer.videoTrack as? org.jcodec.common.SeekableDemuxerTrack)
      val meta = track.meta
      require(meta.codec == org.jcodec.common.Codec.H264)
      val size = requireNotNull(meta.videoCodecMeta).size
      require(size.width in 1..720 && size.height in 1..1280 && size.width.toLong() * size.height <= 921_600)
      // Rejects NaN, infinite, zero and negative durations.
      require(abs(meta.totalDuration) <= Double.MAX_VALUE && meta.totalDuration > 0)
      val adaptor = org.jcodec.api.specific.AVCMP4Adaptor(meta)
      val grab = org.jcodec.api.FrameGrab(track, adaptor)
      buildList {
        repeat(4) {
          if (Thread.currentThread().isInterrupted) throw InterruptedException()
          // Seek times are capped at four seconds; for a 10 s clip they are 0, 2.5, 4 and 4.
          grab.seekToSecondPrecise(minOf(meta.totalDuration * it / 4.0, 4.0))
          // A null frame or null conversion is skipped, so fewer than four images may be returned.
          grab.nativeFrameWithMetadata?.let(::softwareVideoImage)?.let(::add)
        }
      }
    } finally {
      demuxer.close()
    }
  }
}.getOrDefault(emptyList())
