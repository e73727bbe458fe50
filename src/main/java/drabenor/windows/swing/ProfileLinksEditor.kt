/*
 * A Swing panel edits four optional profile links (website, store, email, blog) and returns them
 * as a PalProfileLinks. A helper builds each labelled row paired with its text field; the rows go
 * into a grid, and value() reads the text fields back. On every edit, a field's normalizer runs
 * only so that any exception message can be shown beneath that field. A resize listener switches
 * the grid between one and two columns.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.GridLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JTextField

import drabenor.windows.model.PalProfileLinks
import drabenor.windows.model.normalizeProfileBlog
import drabenor.windows.model.normalizeProfileEmail
import drabenor.windows.model.normalizeProfileStore
import drabenor.windows.model.normalizeProfileWebsite

internal class ProfileLinksEditor(initial: PalProfileLinks) : JPanel() {
    private val website = field("Сайт", "example.ru", initial.websiteUrl, ::normalizeProfileWebsite)
    private val store = field("Магазин в ПалКонт", "shop.example/store/…", initial.storeUrl, ::normalizeProfileStore)
    private val email = field("Электронная почта", "name@example.ru", initial.email, ::normalizeProfileEmail)
    private val blog = field("Блог в ПалКонт", "@имя_блога", initial.blogHandle, ::normalizeProfileBlog)

    /**
     * Zero rows lets GridLayout add rows as needed, so the four rows fill two columns in the order
     * website, store, email, blog.
     */
    private val fields = JPanel(GridLayout(0, 2, 16, 10)).apply {
        isOpaque = false
        alignmentX = 0f
        listOf(website, store, email, blog).forEach { add(it.first) }
    }

    init {
        isOpaque = false
        alignmentX = 0f
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Ссылки и почта · необязательно, видны в профиле", 14, PalColors.MUTED))
        add(vGap(10))
        add(fields)
        addComponentListener(object : ComponentAdapter() {
            // Two columns when wide enough, otherwise one.
            override fun componentResized(e: ComponentEvent) {
                // For example, a width of 600 gives two columns and a width of 500 gives one.
                val want = if (width >= 580) 2 else 1
                val lay = fields.layout as GridLayout
                // The layout is replaced only when the column count changes, so ordinary resizes
                // do not trigger a revalidate.
                if (lay.columns != want) {
                    fields.layout = GridLayout(0, want, 16, 10)
                    revalidate()
                }
            }
        })
    }

    /**
     * Returns the raw text of each field, not the normalized result, so text that fails validation
     * is still returned.
     */
    fun value() = PalProfileLinks(website.second.text, store.second.text, email.second.text, blog.second.text)

    /**
     * The width is unbounded but the height stays at the preferred height, so a BoxLayout parent
     * stretches the panel only horizontally.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    private fun field(
        title: String,
        hint: String,
        initial: String,
        normalize: (String) -> String,
    ): Pair<JPanel, JTextField> {
        val input = JTextField(initial).apply {
            font = palFont(15)
            maximumSize = Dimension(Int.MAX_VALUE, 42)
            alignmentX = 0f
            accessibleContext.accessibleName = title
            putClientProperty("JTextField.placeholderText", hint)
            putClientProperty("FlatLaf.style", "arc: 19; margin: 6,11,6,11")
        }
        val error = label("", 13, PalColors.DANGER)
        val row = JPanel().apply {
            isOpaque = false
            alignmentX = 0f
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label(title, 14, PalColors.MUTED))
            add(vGap(5))
            add(input)
            add(error)
        }

        // Shows the normalizer's error message under the field and outlines it.
        fun validate() {
            // The normalized result is discarded; an exception with a null message yields an empty
            // string and shows no error.
            val err = runCatching { normalize(input.text) }.exceptionOrNull()?.message.orEmpty()
            error.text = err
            error.isVisible = error.text.isNotEmpty()
            input.putClientProperty("JComponent.outline", if (error.isVisible) "error" else null)
            revalidate()
        }
        input.document.addDocumentListener(simpleDocumentListener(::validate))
        // Running once at construction flags an invalid initial value before any edit.
        validate()
        return row to input
    }
}
