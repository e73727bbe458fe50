/*
 * Translates interface strings into the language saved in user preferences and applies those
 * translations to live Swing component trees. select saves the tag, resets the default locales and
 * empties the result cache, and localizeAllWindows then walks every displayable window again.
 * Lookups pass through three maps: merged JSON dictionaries per tag, a catalog per tag, and
 * results per tag and source. Components keep their untranslated text in client properties, one
 * per slot, so repeated passes translate from the source and not from an earlier translation.
 */
package drabenor.windows.localization

import java.awt.Component
import java.awt.ComponentOrientation
import java.awt.Container
import java.awt.Window
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.TitledBorder
import org.json.JSONObject

object DesktopI18n {
    private const val LANGUAGE_KEY = "interface_language"

    const val SOURCE_TEXT_PROPERTY = "drabenor.i18n.source"

    const val RAW_TEXT_PROPERTY = "drabenor.i18n.raw"

    private val preferences = Preferences.userRoot().node("ru/drabenor/windows")

    /**
     * Loaded once per tag and never evicted, and select does not clear this map.
     */
    private val dictionaries = ConcurrentHashMap<String, Map<String, String>>()

    private val catalogs = ConcurrentHashMap<String, DrabeNorTranslationCatalog>()

    /**
     * Keys join the tag and the source with a NUL character, and the map is emptied on every
     * select.
     */
    private val translatedCache = ConcurrentHashMap<String, String>()

    val language: DesktopLanguage
        get() = DesktopLanguages.find(preferences.get(LANGUAGE_KEY, "ru"))

    val locale: Locale
        get() = Locale.forLanguageTag(language.tag)

    val hasSelection: Boolean
        get() = DesktopLanguages.supported.any { it.tag == preferences.get(LANGUAGE_KEY, null) }

    fun select(tag: String) {
        val selected = DesktopLanguages.find(tag)
        preferences.put(LANGUAGE_KEY, selected.tag)
        // A failed flush is ignored, and the value stays in the in-memory preference node.
        runCatching { preferences.flush() }
        Locale.setDefault(Locale.forLanguageTag(selected.tag))
        // The locale getter reads preferences again, so it already returns the tag just written.
        JComponent.setDefaultLocale(locale)
        translatedCache.clear()
    }

    fun text(source: String): String =
        textFor(language.tag, source)

    internal fun textFor(tag: String, source: String): String {
        // For "ru", strings are returned unchanged and no dictionary is loaded, and blank strings
        // are never cached.
        if (tag == "ru" || source.isBlank()) return source
        return translatedCache.getOrPut("$tag\u0000$source") {
            catalogs.getOrPut(tag) { DrabeNorTranslationCatalog(dictionary(tag)) }.text(source)
        }
    }

    fun localize(component: Component) {
        component.applyComponentOrientation(
            if (language.rtl) ComponentOrientation.RIGHT_TO_LEFT else ComponentOrientation.LEFT_TO_RIGHT,
        )
        localizeNode(component)
        (component as? JComponent)?.let {
            it.revalidate()
            it.repaint()
        }
    }

    fun localizeAllWindows() {
        Window.getWindows()
            .filter { it.isDisplayable }
            .forEach(::localize)
    }

    private fun localizeNode(component: Component) {
        component.locale = locale
        when (component) {
            is JDialog -> if (component.rootPane.getClientProperty("drabenor.i18n.source.window") != null) {
                component.title = translatedSource(component.rootPane, component.title, ".window")
            }
            is JFrame -> if (component.rootPane.getClientProperty("drabenor.i18n.source.window") != null) {
                component.title = translatedSource(component.rootPane, component.title, ".window")
            }
        }
        val swingComponent = component as? JComponent
        // A raw-marked component keeps its text, tooltip and border, but it still gets the locale
        // and its children are still visited.
        val raw = swingComponent?.getClientProperty(RAW_TEXT_PROPERTY) == true
        if (!raw) {
            if (component is JComboBox<*> && component.getClientProperty("drabenor.i18n.choices") == true) {
                refreshLocalizedChoiceFont(component)
            }
            when (component) {
                is DesktopLocalizableText -> component.refreshTranslation()
                is JLabel -> {
                    component.text = translatedSource(component, component.text)
                    applyDesktopTextFont(component, component.text)
                }
                is AbstractButton -> {
                    component.text = translatedSource(component, component.text)
                    applyDesktopTextFont(component, component.text)
                }
                is JTabbedPane -> repeat(component.tabCount) { index ->
                    component.setTitleAt(
                        index,
                        translatedSource(component, component.getTitleAt(index), ".tab.$index"),
                    )
                }
                else -> Unit
            }
            if (component is JTextField) {
                val placeholder = component.getClientProperty("JTextField.placeholderText") as? String
                if (placeholder != null) {
                    val translated = translatedSource(component, placeholder, ".placeholder")
                    component.putClientProperty("JTextField.placeholderText", translated)
                    // The font is chosen for the field text plus the placeholder, so both can be
                    // drawn with it.
                    applyDesktopTextFont(component, component.text.orEmpty() + translated.orEmpty())
                }
            }
            // Blank or null tooltips are skipped, so no empty source slot is recorded.
            if (swingComponent != null && !swingComponent.toolTipText.isNullOrBlank()) {
                swingComponent.toolTipText = translatedSource(swingComponent, swingComponent.toolTipText, ".tooltip")
            }
            swingComponent?.let { localizeBorder(it, it.border, ".border") }
        }
        (component as? Container)?.components?.forEach(::localizeNode)
    }

    // Remembers the original text per slot, so a text that still shows the last translation
    // is translated again from its source rather than from the translated text.
    private fun translatedSource(component: JComponent, current: String?, slot: String = ""): String? {
        val sourceKey = SOURCE_TEXT_PROPERTY + slot
        if (current == null) {
            // A null text clears both properties, so a later text starts without a stale source.
            component.putClientProperty(sourceKey, null)
            component.putClientProperty("$sourceKey.rendered", null)
            return null
        }
        // The stored source is reused only while the current text still equals the last rendered
        // result. For example, with source "Open" rendered as "Öffnen", a current "Öffnen" is
        // translated from "Open", but if the app has since set "Save", then "Save" becomes the new
        // source.
        val base = (component.getClientProperty(sourceKey) as? String)
            ?.takeIf { stored ->
                val rendered = component.getClientProperty("$sourceKey.rendered") as? String
                rendered == null || current == rendered
            }
            ?: current
        val translated = text(base)
        component.putClientProperty(sourceKey, base)
        component.putClientProperty("$sourceKey.rendered", translated)
        return translated
    }

    /**
     * Compound borders recurse with longer slots, such as ".border.outer.inner", and other border
     * types are ignored.
     */
    private fun localizeBorder(component: JComponent, border: Border?, slot: String) {
        when (border) {
            is TitledBorder -> {
                border.title = translatedSource(component, border.title, slot)
                border.titleFont?.let { border.titleFont = desktopFontForText(it, border.title.orEmpty()) }
            }
            is CompoundBorder -> {
                localizeBorder(component, border.outsideBorder, "$slot.outer")
                localizeBorder(component, border.insideBorder, "$slot.inner")
            }
        }
    }

    private fun dictionary(tag: String): Map<String, String> =
        dictionaries.getOrPut(tag) {
            // All three loads share one runCatching, so a bad file leaves the whole language as an
            // empty map, which is cached for the process. On duplicate keys the later file wins.
            runCatching {
                loadDictionary("i18n/$tag.json") +
                    loadDictionary("i18n/release_0_3_144/$tag.json") +
                    loadDictionary("i18n/windows/$tag.json")
            }.getOrDefault(emptyMap())
        }

    private fun loadDictionary(path: String): Map<String, String> {
        // A missing resource adds nothing instead of failing.
        val resource = javaClass.classLoader.getResourceAsStream(path) ?: return emptyMap()
        val json = JSONObject(resource.bufferedReader(Charsets.UTF_8).use { it.readText() })
        return buildMap {
            // getString throws if a value is not a string, which sends the whole dictionary to the
            // empty fallback.
            json.keys().forEach { key -> put(key, json.getString(key)) }
        }
    }
}
