/*
 * Builds the shared Swing widgets, icons and value formats that the desktop windows are assembled
 * from. The label, text area and button factories each create a fresh component and style it;
 * translatable text goes into a localized subclass, while the raw variants call markRawText on a
 * plain component instead. Logos are read from classpath resources, scaled down in halving steps
 * to 1x, 2x and 3x variants, and cached per requested size behind a lock. The other helpers format
 * clock times, counts and prices for the Russian locale, parse hex colors, spread a
 * click-to-select listener over a component tree and shrink overlay fonts until the text fits.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.font.FontRenderContext
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.text.JTextComponent
import org.json.JSONObject
import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.applyDesktopTextFont
import drabenor.windows.localization.markRawText

/**
 * Every text factory below takes its font from here, so a size and weight change in
 * DesktopInterfaceFonts reaches all of them.
 */
internal fun palFont(size: Int, bold: Boolean = false): Font =
    DesktopInterfaceFonts.font(size = size.toFloat(), bold = bold)

internal fun label(
    text: String,
    size: Int = 14,
    color: Color = PalColors.INK,
    bold: Boolean = false,
): JLabel = LocalizedLabel(text).apply {
    foreground = color
    font = palFont(size, bold)
    alignmentX = Component.LEFT_ALIGNMENT
    // Runs after font is set, so it is the last step to adjust the label's font for the text the
    // label ended up holding.
    applyDesktopTextFont(this, this.text)
}

internal fun rawLabel(
    text: String,
    size: Int = 14,
    color: Color = PalColors.INK,
    bold: Boolean = false,
): JLabel = InkSafeLabel(text).apply {
    // Marks the text as raw first, so the label is not treated as translatable, and no desktop
    // text font adjustment is applied afterwards.
    markRawText()
    foreground = color
    font = palFont(size, bold)
    alignmentX = Component.LEFT_ALIGNMENT
}

internal fun boundLabel(
    size: Int = 14,
    color: Color = PalColors.INK,
    bold: Boolean = false,
    render: () -> String,
): JLabel = object : InkSafeLabel(), DesktopLocalizableText {
    // Re-runs render each time the translation is refreshed, so the label shows text computed for
    // the current language instead of a fixed string.
    override fun refreshTranslation() {
        text = render()
        applyDesktopTextFont(this, text)
    }
}.apply {
    foreground = color
    font = palFont(size, bold)
    alignmentX = Component.LEFT_ALIGNMENT
    // One call at creation fills in the first text; until then the label would be empty.
    refreshTranslation()
}

internal fun decoratedTitle(
    text: String,
    size: Int = 14,
    color: Color = PalColors.INK,
    bold: Boolean = true,
): JPanel {
    val panel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
    }
    // The crown emoji is drawn as an icon instead of as text.
    panel.add(label(text.replace("\uD83D\uDC51", "").trimEnd(), size, color, bold))
    if (text.contains("\uD83D\uDC51")) {
        // Makes the crown about 18% larger than the text size, with 15 as the floor: size 14 gives
        // 16, while size 12 gives 14 and is raised to 15.
        panel.add(JLabel(VipCrownIcon((size * 1.18).toInt().coerceAtLeast(15))).apply {
            toolTipText = "МиниЯ"
        })
    }
    // Pins the height to the preferred height and leaves the width open, so a BoxLayout parent can
    // widen the row but not stretch it vertically.
    panel.maximumSize = Dimension(Int.MAX_VALUE, panel.preferredSize.height)
    return panel
}

internal fun wrapText(
    text: String,
    size: Int = 14,
    color: Color = PalColors.MUTED,
    rows: Int = 2,
): JTextArea = LocalizedTextArea(text, rows).apply {
    foreground = color
    font = palFont(size)
    lineWrap = true
    wrapStyleWord = true
    // Read-only yet focusable, with a text cursor and a selection color, so the user can select
    // and copy the wrapped text.
    isEditable = false
    isFocusable = true
    // Transparent, with no border, so the area blends into whatever panel it sits on and looks
    // like a multi-line label.
    isOpaque = false
    border = null
    cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
    selectionColor = Color(0xBF, 0xD8, 0xFA)
    selectedTextColor = PalColors.INK
    alignmentX = Component.LEFT_ALIGNMENT
    applyDesktopTextFont(this, this.text)
}

internal fun rawWrapText(
    text: String,
    size: Int = 14,
    color: Color = PalColors.MUTED,
    rows: Int = 2,
): JTextArea = object : JTextArea(text, rows, 1) {
    // Without this check, caret or selection updates in an unfocused area could scroll the
    // enclosing viewport to it.
    override fun scrollRectToVisible(rect: Rectangle) {
        // Only scroll the enclosing viewport while this area has focus.
        if (isFocusOwner) super.scrollRectToVisible(rect)
    }
}.apply {
    markRawText()
    foreground = color
    font = palFont(size)
    lineWrap = true
    wrapStyleWord = true
    isEditable = false
    isFocusable = true
    isOpaque = false
    border = null
    cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
    selectionColor = Color(0xBF, 0xD8, 0xFA)
    selectedTextColor = PalColors.INK
    alignmentX = Component.LEFT_ALIGNMENT
}

/**
 * The other axis is 1 px, so the gap adds space along one direction only.
 */
internal fun vGap(height: Int): Component = Box.createRigidArea(Dimension(1, height))

internal fun hGap(width: Int): Component = Box.createRigidArea(Dimension(width, 1))

/**
 * This shorthand always treats the text as translatable UI text; call the four-argument form with
 * textIsUi = false for user-supplied text.
 */
internal fun flatButton(text: String = "", icon: Icon? = null, onClick: () -> Unit): JButton =
    flatButton(text = text, icon = icon, textIsUi = true, onClick = onClick)

internal fun flatButton(
    text: String,
    icon: Icon?,
    textIsUi: Boolean,
    onClick: () -> Unit,
): JButton {
    // Localized buttons take part in translation refreshes; raw buttons are plain JButtons marked
    // as raw, so their text stays as given.
    return (if (textIsUi) LocalizedButton(text, icon) else JButton(text, icon).apply { markRawText() }).apply {
        font = palFont(14, true)
        foreground = PalColors.INK
        // No fill, border or focus ring is painted, so only the icon and text are visible.
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        horizontalAlignment = SwingConstants.LEFT
        addActionListener { onClick() }
        applyDesktopTextFont(this, this.text)
    }
}

internal fun primaryButton(text: String, onClick: () -> Unit): JButton {
    return LocalizedButton(text).apply {
        font = palFont(14, true)
        foreground = Color.WHITE
        background = PalColors.BLUE
        isFocusPainted = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // This style string takes effect only under the FlatLaf look and feel; it rounds the
        // corners and removes the border and focus rings.
        putClientProperty("FlatLaf.style", "arc: 16; borderWidth: 0; focusWidth: 0; innerFocusWidth: 0")
        addActionListener { onClick() }
        applyDesktopTextFont(this, this.text)
    }
}

internal fun profileActionButton(
    title: String,
    glyph: Glyph,
    enabled: Boolean = true,
    run: () -> Unit,
): JButton {
    // The icon is tinted when it is created, so a disabled button gets the muted color up front to
    // match its grayed text.
    val foreground = if (enabled) PalColors.INK else PalColors.MUTED
    return flatButton(
        text = title,
        icon = LineIcon(glyph, foreground, 25),
        onClick = run,
    ).apply {
        font = palFont(14)
        horizontalAlignment = SwingConstants.CENTER
        horizontalTextPosition = SwingConstants.CENTER
        // Places the text centered under the icon, with the 8 px iconTextGap between them, for a
        // tile-shaped button.
        verticalTextPosition = SwingConstants.BOTTOM
        iconTextGap = 8
        margin = Insets(6, 0, 6, 0)
        isEnabled = enabled
        // Unlike other flat buttons, these keep a visible focus ring so keyboard users can tell
        // which tile is selected.
        isFocusPainted = true
        toolTipText = title
    }
}

internal fun outlinedButton(text: String, onClick: () -> Unit): JButton =
    outlinedButton(text = text, textIsUi = true, onClick = onClick)

internal fun outlinedButton(
    text: String,
    textIsUi: Boolean,
    onClick: () -> Unit,
): JButton {
    return (if (textIsUi) LocalizedButton(text) else JButton(text).apply { markRawText() }).apply {
        font = palFont(13, true)
        foreground = PalColors.BLUE
        isContentAreaFilled = false
        isOpaque = false
        isFocusPainted = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        putClientProperty(
            "FlatLaf.style",
            "arc: 14; borderWidth: 1; focusWidth: 0; innerFocusWidth: 0; borderColor: #DCE6F5",
        )
        addActionListener { onClick() }
        applyDesktopTextFont(this, this.text)
    }
}

internal fun lineBorder(color: Color = PalColors.LINE, arc: Int = 18, thickness: Int = 1): Border =
    RoundedLineBorder(color, arc, thickness)

internal fun installMessageSelectionHandler(
    root: Component,
    selectionActive: () -> Boolean = { true },
    onToggle: () -> Unit,
) {
    // Starts the recursive walk at root with isRoot = true, so the root gets the listener even
    // when it already has mouse listeners.
    installSelectionListener(
        listener = object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) {
                // Only the first press of a left click counts, so a double click toggles once and
                // not twice.
                val singleLeft =
                    SwingUtilities.isLeftMouseButton(event) && event.clickCount == 1
                if (
                    singleLeft &&
                    (selectionActive() || event.isControlDown) &&
                    !event.isPopupTrigger
                ) onToggle()
            }
        },
        root = root,
        isRoot = true,
    )
}

internal fun scrollPane(component: Component): JScrollPane =
    NestedScrollPane(component).apply {
        // Drops the border and makes the viewport transparent, so the scrolled content shows the
        // background of the panel behind it.
        border = null
        viewport.isOpaque = false
        isOpaque = false
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        // Each wheel notch or arrow step moves 18 px instead of the 1 px unit Swing usually uses.
        verticalScrollBar.unitIncrement = 18
    }

internal val Glyph.resourceName: String
    get() = when (this) {
        Glyph.CHAT -> "chat"
        Glyph.CHANNEL -> "campaign"
        Glyph.STORE -> "storefront"
        Glyph.BLOG -> "menu_book"
        Glyph.MEDIA -> "photo_library"
        Glyph.SETTINGS -> "settings"
        Glyph.LOCK -> "lock"
        Glyph.SEARCH -> "search"
        Glyph.REFRESH -> "refresh"
        Glyph.PLUS -> "add"
        Glyph.PHONE -> "call"
        Glyph.VIDEO -> "videocam"
        Glyph.MORE -> "more_vert"
        Glyph.ATTACH -> "attach_file"
        Glyph.SEND -> "send"
        Glyph.FILE -> "description"
        Glyph.MUSIC -> "music_note"
        Glyph.SPEAKER -> "speaker"
        Glyph.MOVIE -> "movie"
        Glyph.PLAY -> "play_arrow"
        Glyph.PAUSE -> "pause"
        Glyph.STOP -> "stop"
        Glyph.PERSON -> "person"
        Glyph.EXTERNAL -> "open_in_new"
        Glyph.CHECK -> "done"
        Glyph.CHECK_ALL -> "done_all"
        Glyph.INBOX -> "inbox"
        Glyph.CHEVRON_DOWN -> "expand_more"
        Glyph.SMILE -> "sentiment_satisfied_alt"
        Glyph.CLOSE -> "close"
        Glyph.BOOKMARK -> "bookmark"
        Glyph.TAG -> "tag"
        Glyph.GROUP -> "group"
        Glyph.STAR -> "star"
        Glyph.PIN -> "push_pin"
        Glyph.CHECK_CIRCLE -> "check_circle"
        Glyph.NOTIFICATIONS -> "notifications"
        Glyph.NOTIFICATIONS_OFF -> "notifications_off"
        Glyph.EDIT -> "edit"
        Glyph.BLOCK -> "block"
        Glyph.DELETE -> "delete"
        Glyph.DELETE_SWEEP -> "delete_sweep"
        Glyph.LOGOUT -> "logout"
        Glyph.COPY -> "content_copy"
        Glyph.REPLY -> "reply"
        Glyph.FORWARD -> "forward"
        Glyph.VISIBILITY -> "visibility"
        Glyph.VISIBILITY_OFF -> "visibility_off"
        Glyph.GAVEL -> "gavel"
        Glyph.SAVE -> "save_alt"
        Glyph.INFO -> "info"
        Glyph.PEOPLE -> "people"
        Glyph.ARCHIVE -> "archive"
        Glyph.UNARCHIVE -> "unarchive"
        Glyph.DOWNLOAD -> "download"
        Glyph.FOLDER_OPEN -> "folder_open"
        Glyph.PERSON_ADD -> "person_add"
        Glyph.MANAGE_ACCOUNTS -> "manage_accounts"
        Glyph.SHARE -> "share"
        Glyph.LINK -> "link"
        Glyph.PALS_SHARE -> "pals_share"
        Glyph.MIC -> "mic"
        Glyph.MIC_OFF -> "mic_off"
        Glyph.VOLUME -> "volume_up"
        Glyph.VOLUME_OFF -> "volume_off"
        Glyph.VIDEO_OFF -> "videocam_off"
        Glyph.CALL_END -> "call_end"
        Glyph.SQUAD -> "pal_squad"
        Glyph.PAL_MESSAGE -> "pal_message"
        Glyph.STORE_OUTLINED -> "storefront_outlined"
        Glyph.SMART_DISPLAY -> "smart_display"
        Glyph.PODCASTS -> "podcasts"
        Glyph.RECORD_VOICE -> "record_voice_over"
    }

internal fun loadImage(resourceName: String, width: Int, height: Int = width): ImageIcon {
    val stream = Thread.currentThread().contextClassLoader.getResourceAsStream(resourceName)
        ?: error("Ресурс логотипа ПалКонт не найден")
    val image = stream.use { ImageIO.read(it) }
    // Scales in a single pass to exactly width by height, so the aspect ratio is kept only when
    // the caller passes a matching height.
    val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    scaled.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        drawImage(image, 0, 0, width, height, null)
        dispose()
    }
    return ImageIcon(scaled)
}

/**
 * Each cache is keyed by pixel size and has no limit; every new size requested stays in memory.
 */
private val launcherLogoCache = LinkedHashMap<Int, ImageIcon>()
private val fullBrandLogoCache = LinkedHashMap<Int, ImageIcon>()

internal fun loadLogo(size: Int): ImageIcon = synchronized(launcherLogoCache) {
    // getOrPut runs inside the lock, so two threads asking for the same size build the logo only
    // once, and other callers wait while it is created.
    launcherLogoCache.getOrPut(size) { createLauncherLogo(size) }
}

private fun createLauncherLogo(size: Int): ImageIcon {
    val stream = Thread.currentThread().contextClassLoader
        .getResourceAsStream("drabenor_header_mark_compact.png")
        ?: error("Ресурс иконки ПалКонт не найден")
    val source = stream.use { ImageIO.read(it) }
    // 1x, 2x and 3x variants for high-DPI displays.
    val variants = arrayOf(
        progressiveScale(source, size, size),
        progressiveScale(source, size * 2, size * 2),
        progressiveScale(source, size * 3, size * 3),
    )
    // BaseMultiResolutionImage lets Swing pick the variant that matches the display scale, so the
    // icon stays sharp at 200% and 300%.
    return ImageIcon(BaseMultiResolutionImage(*variants))
}

internal fun loadFullBrandLogo(width: Int): ImageIcon = synchronized(fullBrandLogoCache) {
    fullBrandLogoCache.getOrPut(width) { createFullBrandLogo(width) }
}

private fun createFullBrandLogo(width: Int): ImageIcon {
    val stream = Thread.currentThread().contextClassLoader
        .getResourceAsStream("drabenor_logo_desktop.png")
        ?: error("Ресурс логотипа ПалКонт не найден")
    val source = stream.use { ImageIO.read(it) }
    // Derives the height from the source aspect ratio: width 200 with a 1200×300 source gives 50;
    // the floor of 1 keeps a very wide source from producing a zero-height image.
    val height = (width.toDouble() * source.height / source.width).toInt().coerceAtLeast(1)
    val variants = arrayOf(
        progressiveScale(source, width, height),
        progressiveScale(source, width * 2, height * 2),
        progressiveScale(source, width * 3, height * 3),
    )
    return ImageIcon(BaseMultiResolutionImage(*variants))
}

private fun progressiveScale(source: BufferedImage, width: Int, height: Int): BufferedImage {
    var current = source
    // Halve the image step by step until it fits the target size.
    while (current.width > width || current.height > height) {
        // Each axis is halved separately and never goes below its target. For example, 1024×1024
        // scaled to 48 steps through 512, 256, 128 and 64, then stops at 48 because half of 64 is
        // 32 and the floor is 48.
        val nextWidth = maxOf(width, current.width / 2)
        val nextHeight = maxOf(height, current.height / 2)
        val next = BufferedImage(nextWidth, nextHeight, BufferedImage.TYPE_INT_ARGB)
        next.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY)
            setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY)
            drawImage(current, 0, 0, nextWidth, nextHeight, null)
            dispose()
        }
        current = next
    }
    // When the halving ends exactly on the target, that image is returned as is. A source smaller
    // than the target skips the loop and is enlarged in one final draw.
    if (current.width == width && current.height == height) return current
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { target ->
        target.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY)
            setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY)
            drawImage(current, 0, 0, width, height, null)
            dispose()
        }
    }
}

internal fun formatClock(value: String): String = runCatching {
    // Parses value as an ISO-8601 instant and shows its hour and minute in the system time zone.
    DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrElse { value.substringAfter('T').take(5).takeIf { it.length == 5 }.orEmpty() }

internal fun formatCount(value: Int): String = when {
    // Uses one decimal and the Russian decimal comma: 1500 gives "1,5 тыс." and 2_300_000 gives
    // "2,3 млн". Values below 1000, including negative ones, are shown as plain integers.
    value >= 1_000_000 -> String.format(Locale.forLanguageTag("ru"), "%.1f млн", value / 1_000_000.0)
    value >= 1_000 -> String.format(Locale.forLanguageTag("ru"), "%.1f тыс.", value / 1_000.0)
    else -> value.toString()
}

internal fun formatPrice(value: Double, currency: String): String {
    val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply {
        // Whole amounts get no fraction digits and others get up to two, so 1500.0 gives "1 500 ₽"
        // with the locale's group separator, and 12.5 gives "12,5 ₽".
        maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
        roundingMode = RoundingMode.HALF_UP
    }
    // Matching ignores case, so "usd" maps to "$"; an unknown code is printed exactly as it was
    // passed.
    val symbol = when (currency.uppercase(Locale.ROOT)) {
        "RUB", "RUR" -> "₽"
        "USD" -> "$"
        "EUR" -> "€"
        else -> currency
    }
    return "${formatter.format(value)} $symbol"
}

internal fun parseHex(value: String, fallback: Color = PalColors.BLUE): Color =
    runCatching { Color.decode(if (value.startsWith("#")) value else "#$value") }
        .getOrDefault(fallback)

internal fun emptyPanel(title: String, description: String): JPanel =
    JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        // The glue above and below centers the icon, title and description vertically in the
        // available height.
        add(Box.createVerticalGlue())
        add(JLabel(LineIcon(Glyph.INBOX, PalColors.BLUE, 38)).apply { alignmentX = Component.CENTER_ALIGNMENT })
        add(vGap(16))
        add(label(title, 17, PalColors.INK, true).apply { alignmentX = Component.CENTER_ALIGNMENT })
        add(vGap(7))
        add(label(description, 13, PalColors.MUTED).apply { alignmentX = Component.CENTER_ALIGNMENT })
        add(Box.createVerticalGlue())
    }

internal fun initials(name: String): String =
    name.trim().split(Regex("\\s+"))
        .filter(String::isNotBlank)
        .take(2)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("")
        .ifBlank { "П" }

internal fun applyQuality(graphics: Graphics2D) {
    // Turns on antialiasing for shapes and text and pure stroke control, for custom painting code
    // to call before drawing.
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
}

private fun installSelectionListener(
    listener: MouseAdapter,
    root: Component,
    isRoot: Boolean,
) {
    // Buttons keep their own activation semantics.
    if (root is AbstractButton) return
    // Nested components with their own mouse listeners keep their primary click.
    val hasPrimaryAction = !isRoot &&
        root !is JTextComponent &&
        root.mouseListeners.isNotEmpty()
    // A nested component that already handles mouse clicks keeps its own behavior and is not
    // descended into. Text components are the exception, because their built-in caret listeners do
    // not count as a click action.
    if (hasPrimaryAction) return
    // The same listener instance is shared by every component in the tree; children added after
    // this call are not covered.
    root.addMouseListener(listener)
    if (root is Container) {
        root.components.forEach {
            installSelectionListener(listener, it, isRoot = false)
        }
    }
}

/**
 * Binds a key stroke such as "ESCAPE" or "control ENTER" on this component; see [bind].
 */
internal fun JComponent.bind(key: String, action: () -> Unit) = bind(this, key, action)

/**
 * Runs the block on the Swing thread: at once when already there, otherwise posted to it.
 */
internal fun Component.runUi(block: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
}

internal fun errorAlert(parent: Component, message: String) {
    UiDialogs.showMessageDialog(parent, message, "Ошибка", JOptionPane.ERROR_MESSAGE)
}

/**
 * A missing key reads as false; "true" given as text counts as true.
 */
internal fun booleanFrom(json: JSONObject, key: String): Boolean = json.optBoolean(key, false)

/**
 * Maps the overlay font keys to installed families, the same way rich text maps "font_family".
 */
internal fun arkOverlayFont(family: String): String = when (family) {
    "mono" -> Font.MONOSPACED
    "serif" -> Font.SERIF
    "cursive" -> "Segoe Print"
    else -> Font.SANS_SERIF
}

/**
 * Shrinks the bold overlay font size in half-point steps until the text, with the 16 px backing
 * pill, fits maxWidth; it never goes below 8 pt.
 */
internal fun arkFitOverlayFontSize(size: Float, text: String, maxWidth: Int): Float {
    // An identity transform with antialiasing and fractional metrics, so the measurement does not
    // depend on any screen or Graphics.
    val context = FontRenderContext(null, true, true)
    // Reserves 16 px for the backing pill; the floor of 1 keeps a very small maxWidth from giving
    // zero or a negative width.
    val available = (maxWidth - 16).coerceAtLeast(1)
    var current = size
    while (current > 8f &&
        Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(current).getStringBounds(text, context).width > available
    ) {
        current -= 0.5f
    }
    // The loop can go one step past 8, and this clamps it back: starting at 8.3 the loop stops at
    // 7.8, and the result is raised to 8. A size that starts below 8, such as 6, is returned
    // unchanged.
    return current.coerceAtLeast(minOf(size, 8f))
}
