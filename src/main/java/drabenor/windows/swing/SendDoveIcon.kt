/*
 * Supplies send-animation artwork for a selection and pixel size, using three caches.
 * defaultSendArtwork loads the default selection once per size and blocks while doing so.
 * initialSendArtwork answers at once: the default artwork for "dove", the default with frames and
 * delays cleared for "custom", or, for any other id, artwork built by placeSendFrame from a
 * classpath PNG. sendArtworkAsync loads full artwork on a two-thread pool. It keeps the futures in
 * a least-recently-used map of at most 24 entries.
 */
package drabenor.windows.swing

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Daemon threads do not keep the JVM alive at exit, and the two threads cap how many loads run at
 * once.
 */
private val sendArtworkExecutor: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
    Thread(runnable, "drabenor-send-animation").apply {
        isDaemon = true
    }
}

private val defaultArtwork = mutableMapOf<Int, SendAnimationArtwork>()

/**
 * The lock is held through the load, so concurrent calls wait, and each size is loaded only once.
 */
private fun defaultSendArtwork(size: Int): SendAnimationArtwork = synchronized(defaultArtwork) {
    defaultArtwork.getOrPut(size) {
        loadSendAnimationArtwork(PalSendAnimationSelection(), size)
    }
}

private val sendIdleCache = mutableMapOf<Pair<String, Int>, SendAnimationArtwork>()

internal fun initialSendArtwork(selection: PalSendAnimationSelection, size: Int): SendAnimationArtwork =
    when (selection.id) {
        "dove" -> defaultSendArtwork(size)
        "custom" -> defaultSendArtwork(size).copy(frames = emptyList(), delays = emptyList())
        else -> synchronized(sendIdleCache) {
            // Failures are cached too, because getOrPut stores the fallback. A missing PNG is
            // therefore not retried for that id and size.
            sendIdleCache.getOrPut(selection.id to size) {
                runCatching {
                    // Ids not listed in palSendAnimations fall back before any resource lookup.
                    require(palSendAnimations.any { it.id == selection.id }) { "Failed requirement." }
                    val stream = requireNotNull(PalSendDoveIcon::class.java.classLoader.getResourceAsStream(
                        "send-animations/${selection.id}.png"
                    ))
                    // ImageIO.read returns null for an unreadable image, and the !! turns that
                    // into an exception that runCatching catches.
                    val source = stream.use { ImageIO.read(it) }!!
                    SendAnimationArtwork(
                        placeSendFrame(source, size, sendArtworkPlacement(source)),
                        emptyList(),
                        emptyList(),
                    ).also { source.flush() }
                }.getOrElse {
                    defaultSendArtwork(size).copy(frames = emptyList(), delays = emptyList())
                }
            }
        }
    }

private val sendArtworkCache = object :
    LinkedHashMap<Pair<PalSendAnimationSelection, Int>, CompletableFuture<SendAnimationArtwork>>(24, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<Pair<PalSendAnimationSelection, Int>, CompletableFuture<SendAnimationArtwork>>?,
    ): Boolean = size > 24
}

internal fun sendArtworkAsync(selection: PalSendAnimationSelection, size: Int): CompletableFuture<SendAnimationArtwork> =
    synchronized(sendArtworkCache) {
        // The future is cached before it completes, so concurrent requests for the same selection
        // and size share one load.
        sendArtworkCache.getOrPut(selection to size) {
            CompletableFuture.supplyAsync(
                {
                    runCatching { loadSendAnimationArtwork(selection, size) }
                        .getOrElse { defaultSendArtwork(size) }
                },
                sendArtworkExecutor,
            )
        }
    }
