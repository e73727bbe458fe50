/*
 * Paints mask artwork over each face in a frame image, in place. For each face it moves the origin
 * to the face's normalized position, rotates by the pose angle in degrees and scales uniformly by
 * face width. It then draws the texture as two horizontal strips through drawMaskPart and restores
 * the transform.
 */
package drabenor.windows.calls

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import drabenor.windows.model.PalFacePose
import drabenor.windows.model.PalMaskArtwork
import drabenor.windows.model.PalVideoMask
import drabenor.windows.model.palMaskArtwork

internal fun drawDesktopFaceMasks(image: BufferedImage, mask: PalVideoMask, faces: List<PalFacePose>) {
    val g = image.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        for (face in faces) {
            val transform = g.transform
            // Positions are fractions of the image, so x 0.5 on a 640-wide image puts the origin
            // at 320.
            g.translate(face.x.toDouble() * image.width, face.y.toDouble() * image.height)
            g.rotate(Math.toRadians(face.rotation.toDouble()))
            // Both axes scale by width to keep the artwork's aspect ratio, so one unit equals the
            // face width in pixels.
            g.scale(face.width.toDouble() * image.width, face.width.toDouble() * image.width)
            val art = palMaskArtwork(mask)
            val texture = art?.let { DesktopMaskArtwork.image(it.file) }
            // A face is skipped, with its transform restored, when the mask has no artwork or the
            // texture is unavailable.
            if (art == null || texture == null) {
                g.transform = transform
                continue
            }
            // The anchor is a fraction of the artwork size, so anchorX 0.5 with width 1.2 gives x
            // -0.6, which centers the art on the origin.
            val x = -art.anchorX * art.width
            val y = -art.anchorY * art.height
            // A jawSplit of zero or less becomes 1, so the whole texture forms the upper strip and
            // the empty jaw strip is skipped.
            val split = art.jawSplit.takeIf { it > 0f } ?: 1f
            // For example, a texture height of 400 with split 0.6 puts the boundary at row 240.
            val middle = (texture.height * split).toInt()
            // Upper part stays fixed; the jaw part below is stretched by the mouth opening.
            drawMaskPart(g, x, y, art, texture, 0, middle, 0f)
            drawMaskPart(g, x, y, art, texture, middle, texture.height, face.mouth * art.jawTravel)
            g.transform = transform
        }
    } finally {
        g.dispose()
    }
}

private fun drawMaskPart(
    g: Graphics2D,
    x: Float,
    y: Float,
    art: PalMaskArtwork,
    texture: BufferedImage,
    top: Int,
    bottom: Int,
    offset: Float
) {
    // An empty strip draws nothing.
    if (bottom <= top) return
    val transform = g.transform
    // The strip starts at its proportional height within the artwork.
    g.translate(x.toDouble(), (y + art.height * top / texture.height).toDouble())
    // Spreading offset over the strip's rows makes the drawn height grow by exactly offset:
    // (art.height/texture.height + offset/rows) times rows.
    g.scale(art.width.toDouble() / texture.width, art.height.toDouble() / texture.height + (offset / (bottom - top)).toDouble())
    // Source rows top to bottom map onto 0 to bottom-top under the scaled transform.
    g.drawImage(texture, 0, 0, texture.width, bottom - top, 0, top, texture.width, bottom, null)
    g.transform = transform
}
