/*
 * Provides the option lists, input normalizers and dialog launcher for a Swing editor of blog
 * (squad) profile settings. The phone, website and external-link normalizers share one convention:
 * blank input yields an empty string, an accepted value yields its normalized form, and a rejected
 * value yields null. The external-link check builds on the website normalizer, so both apply the
 * same scheme and host rules. The dialog launcher places an editor panel inside a secondary dialog
 * and calls the panel's close when the window closes.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import org.json.JSONObject
import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController

val blogKinds =
    listOf(
        BlogProfileChoice("personal", "Личный блог"),
        BlogProfileChoice("business", "Бизнес-блог"),
    )

val blogPresentations =
    listOf(
        BlogProfileChoice("showcase", "Визуальная витрина"),
        BlogProfileChoice("feed", "Карточная лента"),
        BlogProfileChoice("adaptive", "Адаптивный режим"),
        BlogProfileChoice("editorial", "Редакционный журнал"),
        BlogProfileChoice("catalog", "Каталог"),
    )

val blogCompositions =
    listOf(
        BlogProfileChoice("immersive", "Иммерсивная обложка"),
        BlogProfileChoice("editorial", "Редакционный профиль"),
        BlogProfileChoice("minimal", "Чистый минимализм"),
        BlogProfileChoice("business", "Бизнес-витрина"),
    )

/**
 * A linked map keeps insertion order, and its keys are the kinds that normalizeBlogExternalLink
 * accepts.
 */
val blogExternalLinks =
    linkedMapOf(
        "vk" to "VK",
        "max" to "MAX",
        "dzen" to "Дзен",
        "rutube" to "RUTUBE",
        "ok" to "Одноклассники",
    )

// Normalizes to "+7XXXXXXXXXX"; blank input gives "", anything else unrecognized gives null.
fun normalizeBlogPhone(value: String): String? {
    if (value.isBlank()) return ""
    var digits = value.filter(Char::isDigit)
    // For example, "(912) 345-67-89" has ten digits and becomes "79123456789"; "8 912 345 67 89"
    // has its leading 8 swapped for 7. Both return "+79123456789".
    if (digits.length == 10) digits = "7$digits"
    if (digits.length == 11 && digits.startsWith('8')) digits = "7${digits.drop(1)}"
    return if (digits.length == 11 && digits.startsWith('7')) "+$digits" else null
}

fun normalizeBlogWebsite(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return ""
    // A bare "example.org" gets the https prefix before parsing. The 500-character limit applies
    // to this prefixed string.
    val candidate = if (trimmed.contains("://")) trimmed else "https://$trimmed"
    val url =
        runCatching { URI(candidate) }.getOrNull()?.takeIf {
            candidate.length <= 500 &&
                it.scheme?.lowercase() in setOf("http", "https") &&
                !it.host.isNullOrBlank()
        }
    return url?.toString()
}

fun normalizeBlogExternalLink(kind: String, value: String): String? {
    if (value.isBlank()) return ""
    val candidate = normalizeBlogWebsite(value) ?: return null
    val url = runCatching { URI(candidate) }.getOrNull() ?: return null
    // Only a plain https URL with a host and a path is allowed. Because a path containing '%' is
    // rejected, the segment check below sees literal characters.
    if (url.scheme != "https" || url.userInfo != null || url.port != -1 || url.query != null || url.fragment != null || url.rawPath?.contains('%') == true) {
        return null
    }
    // Stripping the trailing dot lets "vk.com." match the host sets below.
    val host = url.host.lowercase().trimEnd('.')
    val parts = url.path.trim('/').split('/').filter(String::isNotBlank)
    // An empty path fails, as does any segment outside the character class or longer than 160
    // characters.
    if (parts.isEmpty() || parts.any { Regex("[A-Za-z0-9_.-]{1,160}").matches(it).not() }) return null
    val valid =
        when (kind) {
            "vk" -> host in setOf("vk.com", "www.vk.com", "m.vk.com") && parts.size == 1
            "max" -> host in setOf("max.ru", "www.max.ru") && (parts.size == 1 || parts.size == 2 && parts.first() == "u")
            "dzen" -> host in setOf("dzen.ru", "www.dzen.ru") && (parts.size == 1 || parts.size == 2 && parts.first() == "id")
            "rutube" -> host in setOf("rutube.ru", "www.rutube.ru") && parts.size == 2 && parts.first() in setOf("channel", "u")
            "ok" -> host in setOf("ok.ru", "www.ok.ru", "m.ok.ru") && (parts.size == 1 || parts.size == 2 && parts.first() in setOf("profile", "group"))
            else -> false
        }
    // The website-normalized string is returned as-is, not rebuilt from the parsed host.
    return candidate.takeIf { valid }
}

fun blogManagedConversations(values: List<PalConversation>): List<PalConversation> =
    values.filter {
        // Results are sorted by kind, then by title without regard to case.
        it.kind in setOf("group", "channel") && it.accessMode == "public" && !it.publicHandle.isNullOrBlank() && it.role in setOf("owner", "admin")
    }.sortedWith(compareBy({ it.kind }, { it.title.lowercase() }))

fun openBlogProfileEditor(parent: Component, controller: DesktopController, current: JSONObject?, onDone: () -> Unit) {
    val shell =
        secondaryDialog(parent, if (current == null) "Создать сквад" else "Настройки сквада", 760, 790, false)
    // The first callback disposes the shell and then calls onDone; the second callback only
    // disposes it.
    val editor =
        BlogProfileEditorPanel(controller, current, {
            shell.dispose()
            onDone()
        }, shell::dispose)
    shell.content.add(editor)
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    // Both the closing event and the closed event call editor.close, so close runs whichever way
    // the window ends.
    shell.dialog.addWindowListener(
        object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent) = editor.close()

            override fun windowClosed(event: WindowEvent) = editor.close()
        },
    )
    shell.open()
}
