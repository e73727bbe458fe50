/*
 * Turns a JSON trends page into a PalTrendsPage and rejects the whole page when any field breaks
 * its limits. Each item is checked field by field, and its source URLs must pass
 * isPublicTrendSource. The checked trends are then filtered by active and deduplicated by id. A
 * failed require throws IllegalArgumentException, and a missing or mistyped key throws from
 * org.json, so callers get either a fully checked page or an exception.
 */
package drabenor.windows.model

import java.net.URI
import java.util.Locale

import org.json.JSONObject

// Accepts only plain https URLs on public, named hosts (no credentials, custom ports, IP literals or reserved suffixes).
internal fun isPublicTrendSource(value: String): Boolean = try {
    val uri = URI(value)
    // A null host, such as for a URL without an authority, is rejected. The trailing dot is
    // trimmed so that a host like "x.local." still hits the suffix check.
    val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return false
    uri.scheme == "https" &&
        uri.rawUserInfo == null &&
        uri.port in listOf(-1, 443) &&
        host.contains('.') &&
        host.any { it.isLetter() } &&
        ':' !in host &&
        listOf(".local", ".localhost", ".internal", ".test", ".invalid").none(host::endsWith)
} catch (_: Throwable) {
    false
}

internal fun parseTrendsPage(json: JSONObject): PalTrendsPage {
    val items = json.getJSONArray("items")
    require(items.length() <= 50)
    val trends = (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        val sources = item.getJSONArray("sources")
        require(sources.length() in 1..12)
        val countriesJson = item.getJSONArray("countries")
        val id = item.getString("id")
        require(id.matches(Regex("[a-z0-9][a-z0-9-]{0,79}")))
        val title = item.getString("title")
        require(title.isNotBlank() && title.length <= 120)
        val body = item.getString("body")
        require(body.length <= 20_000)
        val coverVersion = item.optString("coverVersion")
        require(coverVersion.isEmpty() || coverVersion.matches(Regex("[a-f0-9]{64}")))
        PalTrend(
            id,
            title,
            item.getString("summary"),
            body,
            item.getString("category"),
            (0 until countriesJson.length()).map(countriesJson::getString),
            item.getString("publishedAt"),
            item.getString("expiresAt"),
            (0 until sources.length()).map { sourceIndex ->
                val source = sources.getJSONObject(sourceIndex)
                val url = source.getString("url")
                require(isPublicTrendSource(url))
                PalTrendSource(source.getString("title"), url)
            },
            coverVersion,
        )
    }.filter(PalTrend::active).distinctBy(PalTrend::id)
    val revision = json.getString("revision")
    require(revision.matches(Regex("[a-f0-9]{64}")))
    return PalTrendsPage(
        trends,
        revision,
        json.optBoolean("hasMore"),
        json.getInt("nextOffset").coerceAtLeast(0),
    )
}
