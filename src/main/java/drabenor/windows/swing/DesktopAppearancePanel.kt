/*
 * Builds colour-swatch buttons and menus for message formatting, and a scrollable appearance
 * editor that works on a draft copy of DesktopAppearanceSettings. Every control only replaces the
 * draft until save(); save runs the optional store save first and then persists the draft through
 * saveDraft. Chosen images are prepared on a SwingWorker, and imported animation files come from a
 * picker. The files they produce are tracked and deleted on discard unless the work is cancelled.
 * A revision counter, bumped by discardDraft, lets late worker, picker and store callbacks detect
 * that they are stale. close and setPageActive(false) both discard the draft.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.MenuSelectionManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.io.File
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JSeparator
import javax.swing.SwingWorker
import javax.swing.filechooser.FileNameExtensionFilter
import drabenor.windows.state.DesktopController

/**
 * Paints a rounded swatch from the hex string. If the button has text, it picks black or white by
 * luminance: #FFFF00 gives 255*.2126+255*.7152 ≈ 237 > 148, so the text is black, while #0000FF
 * gives ≈ 18, so it is white.
 */
fun formattingColorButton(hex: String): JButton = object : JButton() {
    override fun paintComponent(graphics: Graphics) {
        // Works on a copy of the Graphics so the colour and font changes do not leak into other
        // painting; the copy is disposed in finally.
        val g = graphics.create() as Graphics2D
        try {
            configureQuality(g)
            g.color = Color.decode(hex)
            g.fillRoundRect(1, 1, width - 2, height - 2, 8, 8)
            g.color = if (hasFocus()) PalColors.BLUE else PalColors.LINE
            g.drawRoundRect(1, 1, width - 3, height - 3, 8, 8)
            if (text.isNotEmpty()) {
                val color = Color.decode(hex)
                val luminance = color.red * .2126 + color.green * .7152 + color.blue * .0722
                g.color = if (luminance > 148) Color.BLACK else Color.WHITE
                g.font = palFont(15)
                val textWidth = g.fontMetrics.stringWidth(text)
                // The baseline at (height + ascent − descent) / 2 centres the glyphs vertically
                // rather than their top edge.
                g.drawString(text, (width - textWidth) / 2, (height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
            }
        } finally {
            g.dispose()
        }
    }
}.apply {
    putClientProperty("drabenor.appearance.fixedColors", true)
    preferredSize = Dimension(30, 28)
    background = Color.decode(hex)
    isOpaque = true
    border = BorderFactory.createLineBorder(PalColors.LINE)
    toolTipText = hex
    accessibleContext.accessibleName = hex
}

/**
 * Lays out the palette's built-in colours followed by the user's saved colours in a six-column
 * grid. A custom colour comes from a chooser seeded with the first built-in colour, and "Убрать
 * цвет" passes null to apply.
 */
fun formattingColorMenu(
    owner: Component,
    palette: FormattingPalette,
    apply: (String?) -> Unit,
): JMenu {
    val menu = JMenu(if (palette == FormattingPalette.TEXT) "Цвет текста" else "Цвет под выделением")
    menu.font = palFont(12)
    val colors = palette.builtIn + DesktopAppearanceSettings.formattingColors(palette)
    val grid = JPanel(GridLayout(0, 6, 5, 5)).apply { border = BorderFactory.createEmptyBorder(7, 7, 7, 7) }
    colors.forEach { hex ->
        grid.add(
            formattingColorButton(hex).apply {
                addActionListener {
                    // A plain JButton inside a JMenu does not dismiss the popup on its own, so the
                    // menu path is cleared before the colour is applied.
                    MenuSelectionManager.defaultManager().clearSelectedPath()
                    apply(hex)
                }
            },
        )
    }
    menu.add(grid)
    menu.add(JMenuItem("Другой цвет…").apply {
        addActionListener {
            val selected = JColorChooser.showDialog(owner, palette.title, Color.decode(palette.builtIn.first()))
            if (selected != null) apply(appearanceColorHex(selected))
        }
    })
    menu.add(JMenuItem("Убрать цвет").apply { addActionListener { apply(null) } })
    return menu
}

internal class DesktopAppearancePanel(
    private val owner: Component,
    onGallery: () -> Unit,
    onStore: (() -> Unit)? = null,
    controller: DesktopController? = null,
) : ScrollableColumn(), AutoCloseable {
    var onDone: () -> Unit = {}

    /**
     * Working copy of the settings; nothing reaches disk until saveComplete succeeds.
     */
    private var draft = DesktopAppearanceSettings.load()
    /**
     * Files created during this editing session that are not yet saved; discardPrepared deletes
     * them through discardPreparedImage. preparedNames keeps each file's original name for the
     * card captions.
     */
    private val prepared = linkedSetOf<File>()
    private val preparedNames = linkedMapOf<File, String>()
    // Bumped on every discard so that late async results can tell they are stale.
    private var revision = 0L
    /**
     * Once set, every later async result is discarded instead of applied.
     */
    private var closed = false
    private var active = false
    /**
     * Together with saving, this blocks new image picks, saves and resets while background work is
     * in flight.
     */
    private var installingImage = false
    private var saving = false
    private val status = label(" ", 12, PalColors.MUTED)
    private val standard = HeaderPresetStrip(standardHeaderPresets, ::selectPreset)
    private val premium = HeaderPresetStrip(premiumHeaderPresets, ::selectPreset)
    /**
     * Decoded previews of the draft's custom images, re-read by reload whenever the draft changes
     * as a whole.
     */
    private var headerBitmap = draft.customHeader?.let(::readAppearanceImage)
    private var pageBitmap = draft.customPageBackground?.let(::readAppearanceImage)
    private val headerCard = AppearanceAssetCard(
        title = "Своё изображение",
        description = "Только для фона шапки",
        preview = appearancePicture { headerBitmap },
        onChoose = { chooseImage(true) },
        onActivate = { selectPreset(DesktopHeaderPreset.CUSTOM) },
    )
    private val pageCard = AppearanceAssetCard(
        title = "Подложка открытых страниц",
        description = "Диалоги, чаты, каналы, публикации блогов и материалы. Стартовые страницы не меняются.",
        preview = object : JComponent() {
            override fun paintComponent(graphics: Graphics) {
                PalPageBackground.paint(
                    graphics = graphics,
                    width = width,
                    height = height,
                    fallback = draft.appBackground,
                    personalImage = pageBitmap,
                )
            }
        },
        onChoose = { chooseImage(false) },
    )
    /**
     * Each spectrum writes its colour straight into the draft. The app background also repaints
     * pageCard because that preview falls back to draft.appBackground.
     */
    private val appColor = AppearanceColorSpectrum("Цвет заднего фона приложения", draft.appBackground) {
        draft = draft.copy(appBackground = it)
        pageCard.repaint()
    }
    private val textColor = AppearanceColorSpectrum("Цвет шрифта интерфейса", draft.interfaceText) {
        draft = draft.copy(interfaceText = it)
    }
    private val topColor = AppearanceColorSpectrum("Цвет кнопок верхнего блока", draft.topButtonColor) {
        draft = draft.copy(topButtonColor = it)
    }
    private val bottomColor = AppearanceColorSpectrum("Цвет кнопок нижнего блока", draft.bottomButtonColor) {
        draft = draft.copy(bottomButtonColor = it)
    }
    private val animationButton = JButton().apply {
        name = "appearance.sendAnimation"
        preferredSize = Dimension(49, 49)
        isContentAreaFilled = false
        isBorderPainted = false
        toolTipText = "Выбрать анимацию отправки"
        accessibleContext.accessibleName = toolTipText
        addActionListener { chooseSendAnimation() }
    }
    private val animationRow = JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        add(label("Анимация отправки", 15), BorderLayout.CENTER)
        add(animationButton, BorderLayout.EAST)
        maximumSize = Dimension(Int.MAX_VALUE, 55)
    }
    private val fontChoice = AppearanceFontPicker { draft = draft.copy(interfaceFont = it) }
    private val palettes = FormattingPalette.entries.map { FormattingPalettePanel(it) }
    /**
     * The store panel exists only for a session whose account tier is "business"; otherwise store
     * is null and the onStore row may be used instead.
     */
    private val store = (controller?.takeIf { it.session?.user?.accountTier == "business" })
        ?.let { AppearanceStorePanel(owner, it) }
    private val assets = controller?.let { AppearanceAccountAssets(owner, it) }
    private val apply = primaryButton("Сохранить") { save() }.apply { name = "appearance.apply" }
    /**
     * Cancel throws the draft and its prepared files away before handing control back through
     * onDone.
     */
    private val cancel = outlinedButton("Отмена") {
        discardDraft()
        onDone()
    }.apply { name = "appearance.cancel" }

    init {
        name = "appearance.settings"
        isOpaque = true
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(18, 20, 20, 20)
        heading("Оформление и темы", 21)
        section(
            "Интерфейс приложения",
            "Шапка, фон страниц, текст и независимые цвета блоков кнопок.",
        )

        heading("Шапка приложения", 15)
        hint("Выберите готовое оформление или своё изображение. Логотип и подписи ПалКонт останутся поверх него.")
        add(standard)
        add(vGap(8))
        heading("Цветовые схемы Premium", 15, Color(0x8B6508))
        hint("Восемь дополнительных вариантов оформления для Premium и Business.")
        add(premium)
        add(vGap(10))
        add(headerCard)
        hint("ПалКонт сам подгонит изображение под размеры элементов.")

        heading("Основные цвета", 15)
        add(pageCard)
        add(vGap(13))
        listOf<JPanel>(appColor, textColor, animationRow, fontChoice, topColor, bottomColor).forEach {
            add(it)
            add(vGap(13))
        }
        appColor.name = "appearance.background"
        textColor.name = "appearance.text"
        topColor.name = "appearance.top"
        bottomColor.name = "appearance.bottom"
        // The store panel takes precedence; the onStore action row appears only when there is no
        // store panel and a callback was given.
        store?.let {
            divider()
            add(it)
        } ?: onStore?.let {
            divider()
            add(actionRow("Оформление магазина", Glyph.STORE, action = it))
        }
        divider()
        section(
            "Палитра форматирования сообщений",
            "Дополнительные цвета появятся в редакторе и будут применяться только к выделенному тексту.",
        )
        palettes.forEach {
            add(it)
            add(vGap(16))
        }
        // With a controller, the account assets panel replaces the static brand-background card,
        // its hint and the emoji gallery row.
        assets?.let(::add) ?: run {
            add(AppearanceAssetCard(
                "Фирменная подложка сообщений",
                "Одна личная карточка бренда, магазина или автора · JPG, PNG или GIF",
                appearancePicture { null },
                onGallery,
            ))
            hint("Одна фирменная подложка до 20 МБ. Новая картинка заменяет текущую; уже отправленные сообщения сохраняют прежнее оформление.")
            add(actionRow("Мои эмодзи Premium", Glyph.SMILE, action = onGallery))
        }

        add(vGap(18))
        add(status)
        add(vGap(8))
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            add(cancel)
            add(apply)
            maximumSize = Dimension(Int.MAX_VALUE, 45)
        })
        add(vGap(10))
        add(flatButton("Вернуть стандартное оформление") {
            // Reset is ignored during image preparation or saving. Otherwise it drops prepared
            // files and loads default preferences into the draft only, so disk changes only on
            // save.
            if (installingImage || saving) return@flatButton
            discardPrepared()
            draft = DesktopAppearancePreferences()
            reload()
            status.text = "Нажмите «Сохранить», чтобы применить стандартное оформление"
        }.apply { name = "appearance.reset" })
        // Runs last so every widget built above shows the loaded draft.
        reload()
    }

    private fun heading(text: String, size: Int, color: Color = PalColors.INK) {
        add(vGap(10))
        add(label(text, size, color, true))
        add(vGap(8))
    }
    private fun hint(text: String) {
        add(appearanceHint(text))
        add(vGap(8))
    }
    private fun section(title: String, description: String) {
        heading(title, 17)
        hint(description)
    }
    private fun divider() {
        add(vGap(14))
        add(JSeparator().apply { maximumSize = Dimension(Int.MAX_VALUE, 1) })
        add(vGap(8))
    }

    private fun selectPreset(preset: DesktopHeaderPreset) {
        // The custom preset cannot be chosen until a custom header image exists.
        if (preset == DesktopHeaderPreset.CUSTOM && draft.customHeader == null) return
        draft = draft.copy(headerPreset = preset)
        updateImages()
    }

    /**
     * Syncs both preset strips and both image cards with the draft. A clear action is offered only
     * when an image is set, and clearing a custom header while CUSTOM is selected falls back to
     * the SKY preset.
     */
    private fun updateImages() {
        standard.select(draft.headerPreset)
        premium.select(draft.headerPreset)
        val header = draft.customHeader
        headerCard.render(
            header?.let { preparedNames[it] ?: "Сохранённая подложка" },
            draft.headerPreset == DesktopHeaderPreset.CUSTOM,
            onClear = header?.let {
                {
                    draft = draft.copy(
                        headerPreset = if (draft.headerPreset == DesktopHeaderPreset.CUSTOM) {
                            DesktopHeaderPreset.SKY
                        } else draft.headerPreset,
                        customHeader = null,
                    )
                    headerBitmap = null
                    updateImages()
                }
            },
        )
        val page = draft.customPageBackground
        pageCard.render(
            page?.let { preparedNames[it] ?: "Сохранённая подложка" } ?: "Фирменная подложка ПалКонт",
            draft.customPageBackground != null,
            onClear = page?.let {
                {
                    draft = draft.copy(customPageBackground = null)
                    pageBitmap = null
                    updateImages()
                }
            },
        )
    }

    /**
     * Pushes the whole draft into the widgets and re-reads both bitmaps, so it must follow any
     * wholesale replacement of draft.
     */
    private fun reload() {
        appColor.setColor(draft.appBackground)
        textColor.setColor(draft.interfaceText)
        topColor.setColor(draft.topButtonColor)
        bottomColor.setColor(draft.bottomButtonColor)
        fontChoice.select(draft.interfaceFont)
        animationButton.icon = PalSendDoveIcon(41, draft.sendAnimation)
        headerBitmap = draft.customHeader?.let(::readAppearanceImage)
        pageBitmap = draft.customPageBackground?.let(::readAppearanceImage)
        updateImages()
        palettes.forEach(FormattingPalettePanel::reload)
    }

    /**
     * If the panel is closed or saving, an imported animation file is deleted at once; otherwise
     * it joins prepared so a later discard can remove it.
     */
    internal fun selectSendAnimation(value: PalSendAnimationSelection, imported: File? = null) {
        if (closed || saving) {
            imported?.let(DesktopAppearanceSettings::discardPreparedImage)
            return
        }
        imported?.let(prepared::add)
        draft = draft.copy(sendAnimation = value)
        animationButton.icon = PalSendDoveIcon(41, value)
    }

    /**
     * Captures the current revision so that the picker's validity check and its result callback
     * reject anything arriving after a discard or close; a rejected imported file is deleted.
     */
    private fun chooseSendAnimation() {
        if (closed || installingImage || saving) return
        val generation = revision
        showSendAnimationPicker(
            this,
            draft.sendAnimation,
            { !closed && generation == revision },
            { value, imported ->
                if (!closed && generation == revision) selectSendAnimation(value, imported)
                else imported?.let(DesktopAppearanceSettings::discardPreparedImage)
            },
        )
    }

    /**
     * Returns without changes when the file dialog is cancelled.
     */
    private fun chooseImage(header: Boolean) {
        if (installingImage || saving || closed) return
        val chooser = JFileChooser().apply {
            dialogTitle = if (header) "Изображение шапки" else "Подложка открытых страниц"
            fileFilter = FileNameExtensionFilter("Изображения", "jpg", "jpeg", "png", "webp", "gif", "bmp")
        }
        if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return
        installImage(chooser.selectedFile, header)
    }

    /**
     * Prepares the image off the event thread while apply is disabled. done() runs on the event
     * thread, and runCatching folds both a worker exception and a failed Result into one failure.
     */
    internal fun installImage(file: File, header: Boolean) {
        if (installingImage || saving || closed) return
        val generation = revision
        installingImage = true
        apply.isEnabled = false
        status.text = "Подготавливаю изображение…"
        object : SwingWorker<Result<File>, Void?>() {
            override fun doInBackground(): Result<File> =
                DesktopAppearanceSettings.prepareImage(file, header)
            override fun done() {
                val result = runCatching { get().getOrThrow() }
                // A stale result leaves the flags untouched because discardDraft already reset
                // them; only a successfully prepared file needs deleting.
                if (closed || generation != revision) {
                    result.getOrNull()?.let(DesktopAppearanceSettings::discardPreparedImage)
                    return
                }
                installingImage = false
                apply.isEnabled = true
                result.onSuccess {
                    prepared.add(it)
                    preparedNames[it] = file.name
                    // A new header image also switches the preset to CUSTOM; a page image only
                    // sets the background.
                    draft = if (header) {
                        draft.copy(headerPreset = DesktopHeaderPreset.CUSTOM, customHeader = it)
                    } else {
                        draft.copy(customPageBackground = it)
                    }
                    reload()
                    status.foreground = PalColors.MUTED
                    status.text = "Изображение выбрано. Нажмите «Сохранить»"
                }
                result.exceptionOrNull()?.let {
                    status.foreground = PalColors.DANGER
                    status.text = it.message ?: "Не удалось открыть изображение"
                }
            }
        }.execute()
    }

    /**
     * Snapshots the draft and revision before the possibly asynchronous store save, so later edits
     * do not change what is persisted.
     */
    internal fun save() {
        if (installingImage || saving || closed) return
        saving = true
        apply.isEnabled = false
        cancel.isEnabled = false
        val generation = revision
        val selected = draft
        if (store != null) {
            store.save { error -> saveComplete(generation, selected, error) }
        } else {
            saveComplete(generation, selected, null)
        }
    }

    private fun discardPrepared() {
        prepared.forEach(DesktopAppearanceSettings::discardPreparedImage)
        prepared.clear()
        preparedNames.clear()
    }

    /**
     * Incrementing revision orphans every pending worker, picker and save callback, and the flags
     * are reset here because those callbacks will now return early.
     */
    internal fun discardDraft() {
        revision += 1
        installingImage = false
        saving = false
        apply.isEnabled = true
        cancel.isEnabled = true
        discardPrepared()
        draft = DesktopAppearanceSettings.load()
        reload()
        store?.discard()
        status.text = " "
    }

    /**
     * Repeated calls with the same value do nothing. Deactivating discards unsaved work, and
     * activating reloads the stored settings in case they changed elsewhere.
     */
    fun setPageActive(active: Boolean) {
        if (closed || this.active == active) return
        this.active = active
        if (!active) discardDraft() else {
            draft = DesktopAppearanceSettings.load()
            reload()
        }
        assets?.setPageActive(active)
        store?.setPageActive(active)
    }

    /**
     * discardDraft runs before closed is set, so prepared files are cleaned up and any callback
     * still pending later sees closed and deletes its own file.
     */
    override fun close() {
        if (closed) return
        discardDraft()
        closed = true
        assets?.close()
        store?.close()
    }

    private fun saveComplete(
        generation: Long,
        selected: DesktopAppearancePreferences,
        error: String?,
    ) {
        // A save that finishes after a discard or close is ignored, because its generation no
        // longer matches.
        if (closed || revision != generation) return
        saving = false
        apply.isEnabled = true
        cancel.isEnabled = true
        // A store error stops the save before anything is written locally, and the draft stays
        // editable.
        if (error != null) {
            status.text = error
            status.foreground = PalColors.DANGER
            return
        }
        // The value returned by saveDraft becomes the new draft. Prepared files are then dropped
        // from tracking through discardPrepared, and onDone runs only on success.
        runCatching { DesktopAppearanceSettings.saveDraft(selected) }
            .onSuccess {
                draft = it
                discardPrepared()
                reload()
                status.text = "Оформление сохранено"
                status.foreground = PalColors.GREEN
                onDone()
            }
            .onFailure {
                status.text = it.message ?: "Не удалось сохранить оформление"
                status.foreground = PalColors.DANGER
            }
    }
}
