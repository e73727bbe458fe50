/*
 * Decides which pal stories are active, counts the user's active VIP stories, orders stories owner
 * by owner, checks VIP video length and computes how full each progress segment is.
 */
package drabenor.windows.model

import java.time.Instant

const val PAL_VIP_STORY_LIMIT = 10
const val PAL_STORY_VIDEO_LIMIT_MS = 30_000L
const val PAL_STORY_PHOTO_DURATION_MS = 5_000L

/**
 * An expiresAt that fails to parse counts as active, not expired.
 */
fun PalStory.isActiveStory(now: Instant = Instant.now()): Boolean =
    runCatching { Instant.parse(expiresAt).isAfter(now) }.getOrDefault(true)

fun activeVipStoryCount(stories: List<PalStory>, now: Instant = Instant.now()): Int =
    stories.count { it.mine && it.vip && it.isActiveStory(now) }

fun orderedStorySequence(stories: List<PalStory>, vip: Boolean, now: Instant = Instant.now()): List<PalStory> {
    // Each key sorts false before true: groups holding the user's own stories come first, then
    // groups with unviewed stories, then the newest createdAt, with owner id breaking ties.
    val groups = stories
        .filter { it.vip == vip && it.isActiveStory(now) }.distinctBy { it.id }
        .groupBy { it.owner.id }.values
        .sortedWith(
            compareBy<List<PalStory>> { group -> group.none { it.mine } }
                .thenBy { group -> group.all { it.viewed || it.mine } }
                .thenByDescending { group -> group.maxOf { it.createdAt } }
                .thenBy { group -> group.first().owner.id },
        )
    // Within a group, stories play oldest first, with id breaking ties.
    return groups.flatMap { group -> group.sortedWith(compareBy<PalStory>({ it.createdAt }, { it.id })) }
}

fun vipStoryVideoError(durationMs: Long?): String? = when {
    durationMs == null || durationMs <= 0L -> "Не удалось определить длительность видео"
    durationMs > PAL_STORY_VIDEO_LIMIT_MS -> "Видео для ВИП-истории должно быть не длиннее 30 секунд"
    else -> null
}

/**
 * Non-finite progress, such as NaN, leaves the current segment empty.
 */
fun storySegmentProgress(segment: Int, current: Int, progress: Float): Float = when {
    segment < current -> 1f
    segment > current -> 0f
    progress.isFinite() -> progress.coerceIn(0f, 1f)
    else -> 0f
}
