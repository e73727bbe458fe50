/*
 * Keeps the desktop client's appearance in a user-root Preferences node and applies it to the
 * running UI. The stored values are the header preset, colours, font, send animation, formatting
 * palettes and the names of custom images copied into a per-user appearance folder. load rebuilds
 * a DesktopAppearancePreferences from those keys and falls back to defaults when a value is
 * missing, malformed or points to a vanished file. save and saveDraft write keys, flush, reload,
 * then push the result into the shared PalColors fields and every displayable window. Imports are
 * first copied under random names and only become active through saveDraft, which then deletes
 * files the old settings referenced.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.prefs.Preferences

import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JComponent

internal object DesktopAppearanceSettings {
    /**
     * Every key written here starts with "appearance.", which is what lets reset remove them all
     * by prefix.
     */
    private val preferences = Preferences.userRoot().node("ru/drabenor/windows")
    /**
     * Uses LOCALAPPDATA when it is set and non-blank, otherwise user.home plus AppData/Local, and
     * then appends DrabeNor/appearance. Every custom file must sit directly in this folder.
     */
    private val assetRoot: File = (System.getenv("LOCALAPPDATA")
        ?.takeIf(String::isNotBlank)
        ?.let(::File)
        ?: File(System.getProperty("user.home"), "AppData/Local"))
        .resolve("DrabeNor/appearance")
    /**
     * Filled lazily by currentSendAnimation and overwritten by applyColors, so it follows each
     * save and reset.
     */
    private var cachedSendAnimation: PalSendAnimationSelection? = null
    /**
     * The header and page caches each hold one decoded image with a key built from absolute path,
     * modification time and length. Setting a key to null forces the next read to decode again.
     */
    private var cachedHeaderKey: String? = null
    private var cachedHeader: BufferedImage? = null
    private var cachedPageKey: String? = null
    private var cachedPage: BufferedImage? = null

    val currentSendAnimation: PalSendAnimationSelection
        get() = cachedSendAnimation ?: readSendAnimation().also { cachedSendAnimation = it }

    /**
     * Resolution order: a built-in id from palSendAnimations, then a stored custom file name that
     * passes isCustomSendAnimationName, sits directly in assetRoot and exists. Anything else falls
     * back to the no-argument selection.
     */
    private fun readSendAnimation(): PalSendAnimationSelection {
        val stored = preferences.get("appearance.send.animation", "dove")
        if (palSendAnimations.any { it.id == stored }) {
            return PalSendAnimationSelection(stored)
        }
        if (isCustomSendAnimationName(stored)) {
            safeAppearanceFile(assetRoot.resolve(stored))
                ?.takeIf(File::isFile)
                ?.let { return PalSendAnimationSelection("custom", it) }
        }
        return PalSendAnimationSelection()
    }

    /**
     * The results of inspectSendGif and decodeSendGif are discarded, so only an exception from
     * them stops the copy. The returned file is not referenced yet: the caller must pass it
     * through saveDraft or remove it with discardPreparedImage.
     */
    fun prepareSendAnimation(source: File): Result<File> = runCatching {
        require(source.isFile) { "Файл не найден" }
        val bytes = source.inputStream().use { input ->
            readSendAnimationBytes(input)
        }
        inspectSendGif(bytes)
        decodeSendGif(bytes, 41)
        Files.createDirectories(assetRoot.toPath())
        val destination = requireNotNull(
            safeAppearanceFile(assetRoot.resolve("send-${UUID.randomUUID()}.gif"))
        )
        // A failed write deletes the partial file before rethrowing, so no half-written GIF stays
        // in the folder.
        try {
            destination.writeBytes(bytes)
        } catch (error: Exception) {
            destination.delete()
            throw error
        }
        destination
    }

    fun load(): DesktopAppearancePreferences {
        // An unknown or missing stored value maps to SKY rather than failing.
        val requestedHeader = DesktopHeaderPreset.entries.firstOrNull {
            it.storageValue == preferences.get("appearance.header.preset", DesktopHeaderPreset.SKY.storageValue)
        } ?: DesktopHeaderPreset.SKY
        // A blank name gives null, and so does a name that resolves outside the folder or to a
        // missing file. The file is therefore always canonical and existing when non-null.
        val customHeader = preferences.get("appearance.header.file", "")
            .takeIf(String::isNotBlank)
            ?.let { safeAppearanceFile(assetRoot.resolve(it)) }
            ?.takeIf(File::isFile)
        // Only the preset is corrected. customHeader stays set even when another preset is chosen,
        // so a stored image survives switching presets.
        val header = when {
            requestedHeader == DesktopHeaderPreset.CUSTOM && customHeader == null -> DesktopHeaderPreset.SKY
            else -> requestedHeader
        }
        val interfaceFont = DesktopInterfaceFont.entries.firstOrNull {
            it.value == preferences.get("appearance.font", "classic")
        } ?: DesktopInterfaceFont.CLASSIC
        val pageBackground = preferences.get("appearance.page.file", "")
            .takeIf(String::isNotBlank)
            ?.let { safeAppearanceFile(assetRoot.resolve(it)) }
            ?.takeIf(File::isFile)

        // Malformed colour strings fall back to fixed colours. sendAnimation is read fresh from
        // preferences here instead of from the cache.
        return DesktopAppearancePreferences(
            headerPreset = header,
            customHeader = customHeader,
            appBackground = parseColor(
                preferences.get("appearance.background", DEFAULT_BACKGROUND)
            ) ?: Color(0xF2F5F9),
            interfaceText = parseColor(
                preferences.get("appearance.text", DEFAULT_TEXT)
            ) ?: Color(0x173C78),
            interfaceFont = interfaceFont,
            customPageBackground = pageBackground,
            sendAnimation = readSendAnimation(),
            topButtonColor = parseColor(
                preferences.get("appearance.buttons.top", DEFAULT_TEXT)
            ) ?: Color(0x173C78),
            bottomButtonColor = parseColor(
                preferences.get("appearance.buttons.bottom", DEFAULT_TEXT)
            ) ?: Color(0x173C78),
            textColors = formattingColors(FormattingPalette.TEXT),
            highlightColors = formattingColors(FormattingPalette.HIGHLIGHT),
        )
    }

    /**
     * Only updates the shared colours, font and button colours. Open windows are not refreshed,
     * unlike save.
     */
    fun applyStoredPalette() {
        applyColors(load())
    }

    /**
     * Each defaulted parameter calls load() separately. File keys and the animation key are not
     * touched here; saveDraft writes those before calling save.
     */
    fun save(
        headerPreset: DesktopHeaderPreset,
        appBackground: Color,
        interfaceText: Color,
        interfaceFont: DesktopInterfaceFont = load().interfaceFont,
        topButtonColor: Color = load().topButtonColor,
        bottomButtonColor: Color = load().bottomButtonColor,
    ): DesktopAppearancePreferences {
        val loaded = load()
        val safeHeader = if (headerPreset == DesktopHeaderPreset.CUSTOM && loaded.customHeader == null) {
            DesktopHeaderPreset.SKY
        } else {
            headerPreset
        }

        preferences.put("appearance.header.preset", safeHeader.storageValue)
        preferences.put("appearance.background", colorHex(appBackground))
        preferences.put("appearance.text", colorHex(interfaceText))
        preferences.put("appearance.font", interfaceFont.value)
        preferences.put("appearance.buttons.top", colorHex(topButtonColor))
        preferences.put("appearance.buttons.bottom", colorHex(bottomButtonColor))
        // flush pushes the values to the backing store; a BackingStoreException from it propagates
        // to the caller.
        preferences.flush()

        // Reloading rather than echoing the arguments returns what was actually persisted,
        // including the SKY fallback.
        return load().also { applyToOpenWindows(it) }
    }

    fun installCustomHeader(source: File): Result<DesktopAppearancePreferences> =
        installImage(source, header = true)

    fun installPageBackground(source: File): Result<DesktopAppearancePreferences> =
        installImage(source, header = false)

    /**
     * Checks run cheapest first: existence, size from 1 byte up to 20 MiB, extension, then a full
     * decode through readAppearanceImage.
     */
    fun prepareImage(source: File, header: Boolean): Result<File> = runCatching {
        require(source.isFile) { "Файл не найден" }
        require(source.length() in 1..MAX_HEADER_BYTES) {
            "Изображение должно быть не больше 20 МБ"
        }

        // The extension is lowercased so "PHOTO.JPG" passes, and the lowercased form is also used
        // in the destination name.
        val extension = source.extension.lowercase()
        require(extension in HEADER_EXTENSIONS) {
            "Выберите JPG, PNG, WebP, GIF или BMP"
        }
        require(readAppearanceImage(source) != null) {
            "Файл не является изображением или слишком велик"
        }

        Files.createDirectories(assetRoot.toPath())
        // Takes the first 12 SHA-256 bytes as 24 hex digits, giving a name like header-<24
        // hex>-<uuid>.png. The UUID means importing the same image twice still yields two distinct
        // files.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(source.readBytes())
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val prefix = if (header) "header" else "page"
        val destination = safeAppearanceFile(
            assetRoot.resolve("$prefix-$fingerprint-${UUID.randomUUID()}.$extension")
        ) ?: error("Недопустимый путь изображения")
        Files.copy(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
        destination
    }

    /**
     * Prepares the copy, then saves a draft that points at it. If saving throws, the copy is
     * discarded; discardPreparedImage keeps it if it somehow became current.
     */
    private fun installImage(
        source: File,
        header: Boolean,
    ): Result<DesktopAppearancePreferences> = runCatching {
        val destination = prepareImage(source, header).getOrThrow()
        try {
            val draft = if (header) {
                load().copy(
                    headerPreset = DesktopHeaderPreset.CUSTOM,
                    customHeader = destination,
                )
            } else {
                load().copy(customPageBackground = destination)
            }
            saveDraft(draft)
        } catch (error: Throwable) {
            discardPreparedImage(destination)
            throw error
        }
    }

    /**
     * Refuses to delete any file that the stored settings still reference, and only deletes direct
     * children of assetRoot. Deletion errors are swallowed.
     */
    fun discardPreparedImage(file: File) {
        val current = load()
        if (
            file == current.customHeader ||
            file == current.customPageBackground ||
            file == current.sendAnimation.customFile
        ) {
            return
        }
        safeAppearanceFile(file)?.let { runCatching { Files.deleteIfExists(it.toPath()) } }
    }

    /**
     * Order matters: the old files are captured first, every new value is validated before any
     * preference is written, then the keys are written and save flushes and applies them. Old
     * files are deleted last. Example: the header changes from A to B and the page stays P, so
     * oldFiles is [A, P]. After save, A is deleted, while P is kept because discardPreparedImage
     * sees it is still current.
     */
    fun saveDraft(value: DesktopAppearancePreferences): DesktopAppearancePreferences {
        val oldFiles = load().let {
            listOfNotNull(
                it.customHeader,
                it.customPageBackground,
                it.sendAnimation.customFile,
            )
        }
        val newFiles = listOfNotNull(
            value.customHeader,
            value.customPageBackground,
            value.sendAnimation.customFile,
        )
        newFiles.forEach { file ->
            require(safeAppearanceFile(file) != null && file.isFile) {
                "Выбранное изображение недоступно"
            }
        }
        // Custom animations are stored by file name and built-in ones by id, matching what
        // readSendAnimation looks up.
        val animationId = value.sendAnimation.id
        val animationFile = value.sendAnimation.customFile
        val animationKey = if (animationId == "custom") {
            requireNotNull(animationFile) {
                "Анимация недоступна"
            }
            require(isCustomSendAnimationName(animationFile.name)) {
                "Недопустимый файл анимации"
            }
            animationFile.name
        } else {
            require(palSendAnimations.any { it.id == animationId }) {
                "Неизвестная анимация"
            }
            animationId
        }
        preferences.put("appearance.send.animation", animationKey)

        // A null file removes its key, which makes load report no custom image.
        value.customHeader
            ?.let { preferences.put("appearance.header.file", it.name) }
            ?: preferences.remove("appearance.header.file")
        value.customPageBackground
            ?.let { preferences.put("appearance.page.file", it.name) }
            ?: preferences.remove("appearance.page.file")
        // Clearing the keys makes the next paint decode again even if the new file has the same
        // path, time and size as the cached one.
        cachedHeaderKey = null
        cachedPageKey = null

        val saved = save(
            headerPreset = value.headerPreset,
            appBackground = value.appBackground,
            interfaceText = value.interfaceText,
            interfaceFont = value.interfaceFont,
            topButtonColor = value.topButtonColor,
            bottomButtonColor = value.bottomButtonColor,
        )
        // Runs after save, so the new references are already persisted when the old files are
        // checked and removed.
        oldFiles.forEach(::discardPreparedImage)
        return saved
    }

    /**
     * The old file is captured before its key is removed, because load filters out names without a
     * stored key. Windows are only repainted; colours are not reapplied.
     */
    fun clearCustomHeader(): DesktopAppearancePreferences {
        val previous = load().customHeader
        preferences.remove("appearance.header.file")
        if (load().headerPreset == DesktopHeaderPreset.CUSTOM) {
            preferences.put("appearance.header.preset", DesktopHeaderPreset.SKY.storageValue)
        }
        preferences.flush()
        previous?.let { runCatching { Files.deleteIfExists(it.toPath()) } }
        // Only the key is cleared. headerImage decodes again on the next call because the key no
        // longer matches.
        cachedHeaderKey = null
        return load().also { repaintOpenWindows() }
    }

    fun clearPageBackground(): DesktopAppearancePreferences {
        val previous = load().customPageBackground
        preferences.remove("appearance.page.file")
        preferences.flush()
        previous?.let { runCatching { Files.deleteIfExists(it.toPath()) } }
        cachedPage = null
        cachedPageKey = null
        repaintOpenWindows()
        return load()
    }

    /**
     * Calls load() on every invocation, so a cleared or replaced background is seen at once. A
     * null decode is cached with its key and is not retried until the file's time or size changes.
     */
    fun pageBackgroundImage(): BufferedImage? {
        val file = load().customPageBackground ?: return null
        val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
        if (key != cachedPageKey) {
            cachedPage = readAppearanceImage(file)
            cachedPageKey = key
        }
        return cachedPage
    }

    fun formattingColors(palette: FormattingPalette): List<String> {
        // A blank stored value splits into a single empty entry; normalizeFormattingPalette
        // receives the raw pieces.
        val stored = preferences.get("appearance.palette.${palette.key}", "")
            .split(',')
        return normalizeFormattingPalette(stored, palette)
    }

    fun addFormattingColor(
        palette: FormattingPalette,
        value: String,
    ): Boolean {
        // Returns false for an unparseable colour, a full list of 12, a duplicate or a built-in
        // colour. Otherwise the colour is appended at the end and flushed.
        val color = normalizedAppearanceColor(value) ?: return false
        val colors = formattingColors(palette)
        if (colors.size >= 12 || color in colors || color in palette.builtIn) return false
        preferences.put(
            "appearance.palette.${palette.key}",
            (colors + color).joinToString(","),
        )
        preferences.flush()
        return true
    }

    fun deleteFormattingColor(
        palette: FormattingPalette,
        value: String,
    ) {
        // An unparseable value gives a null target that matches nothing, but the normalised list
        // is still written back.
        val target = normalizedAppearanceColor(value)
        val remaining = formattingColors(palette).filterNot { it == target }
        preferences.put("appearance.palette.${palette.key}", remaining.joinToString(","))
        preferences.flush()
    }

    fun reset(): DesktopAppearancePreferences {
        // The settings are loaded before the keys are removed, because afterwards the custom file
        // names would no longer be known.
        val loaded = load()
        preferences.keys()
            .filter { it.startsWith("appearance.") }
            .forEach(preferences::remove)
        preferences.flush()
        // Only files that resolve directly inside assetRoot are deleted, and individual deletion
        // errors are ignored.
        listOfNotNull(
            loaded.customHeader,
            loaded.customPageBackground,
            loaded.sendAnimation.customFile,
        ).mapNotNull(::safeAppearanceFile)
            .forEach { runCatching { Files.deleteIfExists(it.toPath()) } }
        cachedHeaderKey = null
        cachedPageKey = null
        return load().also { applyToOpenWindows(it) }
    }

    /**
     * getOrPut does not remember a null value, so a missing or undecodable texture is looked up
     * again on each paint.
     */
    private val premiumTextures = mutableMapOf<DesktopHeaderPreset, BufferedImage?>()

    /**
     * Checks in order: NONE paints nothing. A premium preset with a loadable texture draws the
     * texture plus a white veil. CUSTOM with a decodable image draws it scaled to cover, plus a
     * white overlay. Everything else gets a gradient, so a premium preset whose texture fails
     * still shows its gradient.
     */
    fun paintHeader(
        graphics: Graphics2D,
        width: Int,
        height: Int,
        value: DesktopAppearancePreferences = load(),
    ) {
        if (value.headerPreset == DesktopHeaderPreset.NONE) return

        if (value.headerPreset in premiumHeaderPresets) {
            val texture = premiumTextures.getOrPut(value.headerPreset) {
                runCatching {
                    javaClass.getResourceAsStream(
                        "/appearance/premium_${value.headerPreset.storageValue}.webp"
                    )?.use(ImageIO::read)
                }.getOrNull()
            }
            if (texture != null) {
                paintAppearanceImage(graphics, texture, width, height)
                // The alpha of the white veil over the premium texture differs per preset; other
                // premium presets use 0.30.
                val veil = when (value.headerPreset) {
                    DesktopHeaderPreset.GOLD -> 0.34f
                    DesktopHeaderPreset.DIAMOND -> 0.24f
                    DesktopHeaderPreset.SILVER -> 0.25f
                    DesktopHeaderPreset.PLATINUM -> 0.27f
                    else -> 0.30f
                }
                graphics.color = Color(1f, 1f, 1f, veil)
                graphics.fillRect(0, 0, width, height)
                return
            }
        }

        val custom = if (value.headerPreset == DesktopHeaderPreset.CUSTOM) {
            value.customHeader?.let(::headerImage)
        } else {
            null
        }
        if (custom != null) {
            // Cover scaling: the larger ratio fills both sides and the overflow is centred and
            // cropped. Example: an 800x120 header with a 1600x400 image gives scale max(0.5, 0.3)
            // = 0.5, a draw size of 800x200 and a y offset of -40, so 40 px are cut from top and
            // bottom.
            val scale = maxOf(
                width.toDouble() / custom.width,
                height.toDouble() / custom.height,
            )
            val drawWidth = (custom.width * scale).toInt().coerceAtLeast(1)
            val drawHeight = (custom.height * scale).toInt().coerceAtLeast(1)
            graphics.drawImage(
                custom,
                (width - drawWidth) / 2,
                (height - drawHeight) / 2,
                drawWidth,
                drawHeight,
                null,
            )
            graphics.color = Color(255, 255, 255, 125)
            graphics.fillRect(0, 0, width, height)
            return
        }

        // NONE and CUSTOM have no gradient, so a CUSTOM header whose image cannot be read is left
        // unpainted.
        val colors = headerColors(value.headerPreset) ?: return
        // Horizontal gradient with stops at left, middle and right. coerceAtLeast(1) keeps the end
        // point distinct from the start point, which LinearGradientPaint requires.
        graphics.paint = LinearGradientPaint(
            0f,
            0f,
            width.coerceAtLeast(1).toFloat(),
            0f,
            floatArrayOf(0f, 0.5f, 1f),
            colors,
        )
        graphics.fillRect(0, 0, width, height)
    }

    fun currentPalette(): DesktopPaletteSnapshot = DesktopPaletteSnapshot(
        background = PalColors.BACKGROUND,
        surface = PalColors.SURFACE,
        chatBackground = PalColors.CHAT_BACKGROUND,
        ink = PalColors.INK,
        muted = PalColors.MUTED,
        deepBlue = PalColors.DEEP_BLUE,
    )

    private fun applyToOpenWindows(value: DesktopAppearancePreferences) {
        // The snapshot is taken before applyColors, so replacePalette can still recognise
        // components that carry the previous colours.
        val oldPalette = currentPalette()
        applyColors(value)
        Window.getWindows()
            .filter(Window::isDisplayable)
            .forEach { window ->
                refreshAppearanceUi(window)
                replacePalette(window, oldPalette, currentPalette())
                DesktopInterfaceFonts.refresh(window)
                window.invalidate()
                window.validate()
                window.repaint()
            }
    }

    private fun applyColors(value: DesktopAppearancePreferences) {
        // SURFACE, CHAT_BACKGROUND and MUTED are derived with blend. Example: the default
        // background (242,245,249) at an 82% share with white gives a red channel of 242*0.82 +
        // 255*0.18 = 244.34, truncated to 244.
        cachedSendAnimation = value.sendAnimation
        DesktopInterfaceFonts.select(value.interfaceFont)
        topButtonColor = value.topButtonColor
        bottomButtonColor = value.bottomButtonColor
        PalColors.BACKGROUND = value.appBackground
        PalColors.SURFACE = blend(value.appBackground, Color.WHITE, 0.82f)
        PalColors.CHAT_BACKGROUND = blend(value.appBackground, Color(0xDCEBFA), 0.58f)
        PalColors.INK = value.interfaceText
        PalColors.DEEP_BLUE = value.interfaceText
        PalColors.MUTED = blend(value.interfaceText, value.appBackground, 0.62f)
    }

    private fun replacePalette(
        component: Component,
        old: DesktopPaletteSnapshot,
        next: DesktopPaletteSnapshot,
    ) {
        // A component marked with this client property keeps its colours. Because of the early
        // return, its whole subtree is skipped too.
        val fixedColors = (component as? JComponent)
            ?.getClientProperty("drabenor.appearance.fixedColors") == true
        if (fixedColors) return
        // Only exact matches with an old palette colour are swapped; custom colours pass through
        // unchanged. When two old entries are equal, such as INK and DEEP_BLUE, the first branch
        // decides.
        component.background = when (component.background) {
            old.background -> next.background
            old.surface -> next.surface
            old.chatBackground -> next.chatBackground
            else -> component.background
        }
        component.foreground = when (component.foreground) {
            old.ink -> next.ink
            old.muted -> next.muted
            old.deepBlue -> next.deepBlue
            else -> component.foreground
        }
        if (component is AbstractButton) {
            refreshAppearanceButton(component)
        }
        if (component is Container) {
            component.components.forEach { child -> replacePalette(child, old, next) }
        }
    }

    private fun repaintOpenWindows() {
        Window.getWindows()
            .filter(Window::isDisplayable)
            .forEach(Window::repaint)
    }

    private fun headerImage(file: File): BufferedImage? {
        // Same single-entry caching as pageBackgroundImage, with an added existence check before
        // the key is built.
        if (!file.isFile) return null
        val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
        if (key != cachedHeaderKey) {
            cachedHeader = readAppearanceImage(file)
            cachedHeaderKey = key
        }
        return cachedHeader
    }

    // Accepts only files that sit directly inside the appearance folder.
    private fun safeAppearanceFile(candidate: File): File? = runCatching {
        // Canonical paths resolve ".." and links, so a name such as "../x.png" is rejected, and
        // the parent check also rejects files in subfolders. Any I/O error during canonicalisation
        // yields null.
        val root = assetRoot.canonicalFile
        val resolved = candidate.canonicalFile
        resolved.takeIf {
            it.toPath().startsWith(root.toPath()) && it.parentFile == root
        }
    }.getOrNull()

    /**
     * Each array holds the left, middle and right colours of the gradient that paintHeader uses.
     */
    private fun headerColors(preset: DesktopHeaderPreset): Array<Color>? = when (preset) {
        DesktopHeaderPreset.GOLD -> arrayOf(
            Color(0xB58C3E),
            Color(0xE0C889),
            Color(0xC09A50),
        )
        DesktopHeaderPreset.DIAMOND -> arrayOf(
            Color(0xBCD3DF),
            Color(0xE5EEF2),
            Color(0xC7DBE5),
        )
        DesktopHeaderPreset.SILVER -> arrayOf(
            Color(0xA1A9B2),
            Color(0xD8DCE0),
            Color(0xB2B9C0),
        )
        DesktopHeaderPreset.PLATINUM -> arrayOf(
            Color(0xA0A6AC),
            Color(0xD9DDE0),
            Color(0xB0B6BB),
        )
        DesktopHeaderPreset.SKY -> arrayOf(
            Color(0xD9EEFF),
            Color(0xF7FBFF),
            Color(0xE8F4FF),
        )
        DesktopHeaderPreset.MINT -> arrayOf(
            Color(0xDDF8EA),
            Color(0xF8FFFB),
            Color(0xE7F8EF),
        )
        DesktopHeaderPreset.LILAC -> arrayOf(
            Color(0xEAE1FF),
            Color(0xFCFAFF),
            Color(0xF0E9FF),
        )
        DesktopHeaderPreset.SUNSET -> arrayOf(
            Color(0xFFE0D5),
            Color(0xFFF7EF),
            Color(0xFFE7C8),
        )
        DesktopHeaderPreset.EMERALD -> arrayOf(
            Color(0x347667),
            Color(0x78AA9E),
            Color(0x428174),
        )
        DesktopHeaderPreset.SAPPHIRE -> arrayOf(
            Color(0x3D5F8E),
            Color(0x7896BA),
            Color(0x4A6B98),
        )
        DesktopHeaderPreset.RUBY -> arrayOf(
            Color(0x884B60),
            Color(0xC18497),
            Color(0x98586E),
        )
        DesktopHeaderPreset.AMETHYST -> arrayOf(
            Color(0x705781),
            Color(0xA892B4),
            Color(0x7E658D),
        )
        DesktopHeaderPreset.NONE, DesktopHeaderPreset.CUSTOM -> null
    }

    /**
     * Trims and uppercases first, so " #1a2b3c " parses while "#abc" and "1A2B3C" give null. The
     * result is always opaque.
     */
    private fun parseColor(value: String): Color? = runCatching {
        val normalized = value.trim().uppercase()
        require(normalized.matches(Regex("^#[0-9A-F]{6}$")))
        Color(normalized.substring(1).toInt(16))
    }.getOrNull()

    /**
     * Alpha is dropped and the hex digits are uppercase, so the output always parses back through
     * parseColor.
     */
    private fun colorHex(value: Color): String =
        "#%02X%02X%02X".format(value.red, value.green, value.blue)

    /**
     * The share is clamped to 0..1. For example, a 0.62 share keeps 62% of the foreground and
     * takes 38% from the background.
     */
    private fun blend(foreground: Color, background: Color, foregroundShare: Float): Color {
        val share = foregroundShare.coerceIn(0f, 1f)
        return Color(
            blendChannel(share, foreground.red, background.red),
            blendChannel(share, foreground.green, background.green),
            blendChannel(share, foreground.blue, background.blue),
        )
    }

    /**
     * Truncates toward zero; the clamp only matters when a channel could fall outside 0..255.
     */
    private fun blendChannel(share: Float, front: Int, back: Int): Int =
        (front * share + back * (1f - share))
            .toInt()
            .coerceIn(0, 255)

    private const val PREFERENCES_NODE = "ru/drabenor/windows"
    private const val DEFAULT_BACKGROUND = "#F2F5F9"
    private const val DEFAULT_TEXT = "#173C78"
    /**
     * 20 MiB, which is 20,971,520 bytes; prepareImage uses it as the inclusive upper size limit.
     */
    private const val MAX_HEADER_BYTES = 20L * 1024L * 1024L
    private val HEADER_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
    /**
     * Readable everywhere but written only by applyColors, so it changes on every load applied
     * through save, reset or applyStoredPalette.
     */
    var topButtonColor = Color(0x173C78)
        private set
    var bottomButtonColor = Color(0x173C78)
        private set
}
