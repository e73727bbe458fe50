package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

private var activePalCityWorkspace: PalCityEditorialWorkspace? = null

fun showPalCityEditorialWorkspace(parent: Component, controller: DesktopController) {
    // Only one workspace exists at a time. A window that is still displayable is raised instead of
    // being opened again.
    activePalCityWorkspace?.takeIf { it.isDisplayable }?.let {
        it.bringToFront()
        return
    }
    // The close callback clears the reference, so the next call builds a fresh workspace.
    activePalCityWorkspace = PalCityEditorialWorkspace(parent, controller) { activePalCityWorkspace = null }.also { it.open() }
}

internal fun editorialCenteredCard(title: String, description: String): JPanel =
    JPanel(GridBagLikeLayout()).apply {
        background = PalColors.BACKGROUND
        add(JPanel().apply {
            background = PalColors.SURFACE
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createCompoundBorder(
                lineBorder(PalColors.LINE, 24),
                BorderFactory.createEmptyBorder(38, 44, 38, 44)
            )
            preferredSize = Dimension(470, 260)
            add(JLabel(loadFullBrandLogo(190) as Icon).apply { alignmentX = JComponent.CENTER_ALIGNMENT })
            add(vGap(24)); add(label(title, 22, PalColors.DEEP_BLUE, bold = true).apply { alignmentX = JComponent.CENTER_ALIGNMENT })
            add(vGap(8)); add(label(description, 12, PalColors.MUTED).apply { alignmentX = JComponent.CENTER_ALIGNMENT })
        })
    }

internal fun metricCard(title: String, value: Int, accent: Color): JPanel =
    JPanel().apply {
        background = PalColors.SURFACE
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 18), BorderFactory.createEmptyBorder(15, 17, 15, 17))
        add(label(title, 11, PalColors.MUTED, bold = true)); add(vGap(8)); add(label(formatCount(value), 24, accent, bold = true))
    }

internal fun editorialSection(title: String, subtitle: String = ""): JPanel =
    JPanel().apply {
        background = PalColors.SURFACE
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 20), BorderFactory.createEmptyBorder(17, 18, 18, 18))
        maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
        add(label(title, 16, PalColors.DEEP_BLUE, bold = true))
        if (subtitle.isNotBlank()) { add(vGap(4)); add(label(subtitle, 11, PalColors.MUTED)) }
        add(vGap(13))
    }

internal fun editorialCard(title: String, subtitle: String, meta: String, actions: List<Pair<String, () -> Unit>> = emptyList(), accent: Color = PalColors.BLUE): JPanel =
    JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, accent), BorderFactory.createEmptyBorder(10, 12, 10, 4))
        // The height cap stops the vertical BoxLayout of a section from stretching cards to fill
        // spare space.
        maximumSize = Dimension(Int.MAX_VALUE, 104)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // A blank title still gets a visible placeholder.
            add(label(title.ifBlank { "Без названия" }, 13, PalColors.INK, bold = true))
            // The card is capped at 104 px high, so the subtitle is flattened to one line and cut
            // to 280 characters.
            if (subtitle.isNotBlank()) { add(vGap(4)); add(label(subtitle.replace('\n', ' ').take(280), 11, PalColors.MUTED)) }
            if (meta.isNotBlank()) { add(vGap(4)); add(label(meta, 10, accent, bold = true)) }
        }, BorderLayout.CENTER)
        if (actions.isNotEmpty()) {
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
                isOpaque = false
                actions.forEach { (label, action) -> add(outlinedButton(label, action)) }
            }, BorderLayout.EAST)
        }
    }

internal fun editorialStatusLine(text: String, color: Color): JPanel =
    JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        add(JLabel(LineIcon(Glyph.CHECK_CIRCLE, color, 18) as Icon))
        add(hGap(8))
        add(label(text, 12, color, bold = true))
    }

internal fun emptyInline(text: String): JPanel =
    JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 2, 12, 2)
        add(JLabel(LineIcon(Glyph.INBOX, PalColors.MUTED, 20) as Icon)); add(hGap(9)); add(label(text, 11, PalColors.MUTED))
    }

internal fun formField(title: String, component: Component): JPanel =
    JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(title, 11, PalColors.MUTED, bold = true))
        add(vGap(5))
        // Let the field stretch horizontally but keep a sensible minimum height
        (component as? JComponent)?.maximumSize = Dimension(Int.MAX_VALUE, component.preferredSize.height.coerceAtLeast(40))
        add(component)
    }

internal fun formPanel(vararg fields: Pair<String, Component>): JPanel =
    JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        fields.forEachIndexed { index, (title, component) ->
            add(formField(title, component))
            // Gaps go only between fields, never after the last one. With no fields the panel is
            // empty.
            if (index < fields.lastIndex) add(vGap(10))
        }
    }

/**
 * Entries that are not objects are skipped, so the list can be shorter than length().
 */
internal fun JSONArray.objects(): List<JSONObject> =
    buildList { for (index in 0 until length()) optJSONObject(index)?.let { add(it) } }

/**
 * Unknown codes are shown unchanged and a null or blank code becomes "—". Some codes share a
 * label, such as "candidate" and "proposed".
 */
internal fun editorialLabel(value: String?): String = when (value.orEmpty()) {
    "draft" -> "Черновик"; "approved" -> "Утверждён"; "rejected" -> "Отклонён"; "scheduled" -> "Запланирован"; "published" -> "Опубликован"; "withdrawn" -> "Снят"; "cancelled" -> "Отменено"
    "candidate" -> "Ожидает проверки"; "proposed" -> "Ожидает проверки"; "verified" -> "Проверен"; "quarantined" -> "Карантин"
    "review" -> "На проверке"; "in_progress" -> "В работе"; "returned" -> "На доработке"; "done" -> "Выполнено"
    "low" -> "Низкий"; "normal" -> "Обычный"; "high" -> "Высокий"; "urgent" -> "Срочный"
    "news" -> "Новость"; "official" -> "Официальный ресурс"; "chat_message" -> "Сообщение чата"; "channel_post" -> "Публикация"; "publication" -> "Публикация"; "link_only" -> "Только ссылка"
    "announcement" -> "Объявление"; "emergency" -> "Экстренное сообщение"; "comment" -> "Комментарий"; "organization" -> "Организация"; "other" -> "Другое"; "original" -> "Авторский материал"; "local_media" -> "Местное СМИ"
    "2_weeks" -> "За две недели"; "day" -> "За сутки"; "month" -> "За месяц"; "all" -> "За всё время"
    "todo" -> "К работе"; "admin" -> "Администратор"; "editor" -> "Редактор"
    "primary" -> "Первоисточник"; "report" -> "Репортаж"; "manual" -> "ручной"; "automatic" -> "автоматический"; else -> value.orEmpty().ifBlank { "—" }
}

/**
 * Any status not listed falls back to the default blue accent.
 */
internal fun editorialStatusColor(value: String): Color = when (value) {
    "published", "done", "verified", "active" -> PalColors.GREEN
    "rejected", "failed", "withdrawn" -> PalColors.DANGER
    "review", "in_progress", "scheduled" -> Color(0x6B46D8)
    "quarantined", "urgent", "returned" -> Color(0xD17A00)
    else -> PalColors.BLUE
}

internal fun editorialDate(value: String?): String {
    // A missing deadline is shown as text, never as an empty cell.
    if (value.isNullOrBlank()) return "без срока"
    // A value that Instant.parse rejects, such as a date-time with no offset, falls back to its
    // first 16 characters (date, hour and minute), with 'T' shown as a space.
    return try { DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value)) }
    catch (_: Throwable) { value.take(16).replace('T', ' ') }
}

/**
 * Form encoding is valid in a query string, so a space stays '+'.
 */
internal fun encodeQuery(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
/**
 * URLEncoder does form encoding and turns spaces into '+', which a path segment would read as a
 * literal plus. A real '+' has already become %2B, so only spaces are rewritten here: "a b+c"
 * becomes "a%20b%2Bc".
 */
internal fun encodePath(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

// Depth-first walk over every nested component of the container
private fun descendants(root: Container): Sequence<Component> = sequence {
    for (child in root.components) { yield(child); if (child is Container) yieldAll(descendants(child)) }
}
/**
 * Returns the first match in depth-first order, or null when no label has that name.
 */
internal fun findByName(root: Container, name: String): JLabel? = descendants(root).filterIsInstance<JLabel>().firstOrNull { it.name == name }
