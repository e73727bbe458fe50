/*
 * Fetches a trend's cover bytes with the session token and decodes them on the IO dispatcher;
 * ImageIO yields null when no registered reader recognises the format.
 */
package drabenor.windows.state

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalTrend

internal suspend fun trendCover(
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    item: PalTrend,
): BufferedImage? {
    val bytes = currentApi.trendCover(signedIn.token, item)
    return withContext(Dispatchers.IO) { ImageIO.read(ByteArrayInputStream(bytes)) }
}
