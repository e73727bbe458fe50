package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Insets
import java.net.URI
import java.net.URLEncoder
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JOptionPane
import drabenor.windows.localization.UiDialogs

private fun showPalParaTermsDialog(parent: Component) {
    val dialog = secondaryDialog(parent, "Условия размещения анкеты", 610, 650)
    val body = dialog.body
    body.add(JLabel(ResourceImageIcon("palpara_status.png", 48)).apply { alignmentX = Component.LEFT_ALIGNMENT })
    body.add(vGap(8))
    body.add(label("ПалПара · отдельное согласие 18+", 19, PalColors.INK, true))
    body.add(label("Редакция 1.0 от 7 августа 2026 года", 11, PalColors.MUTED))
    body.add(vGap(18))

    val sections = listOf(
        "Как предоставляется согласие" to "ПалПара выключена по умолчанию. Совершеннолетний пользователь сам заполняет анкету, отмечает согласие и публикует её. Сервер фиксирует версию и время подтверждения.",
        "1. Что будет видно" to "Другим пользователям могут показываться имя, аватар, пол, возраст, город, описание, интересы, цели, кого Вы ищете, возрастной диапазон и предпочтения. Полная дата рождения, контакты, пароль, PIN и коды подтверждения скрыты.",
        "2. Цель размещения" to "Анкета используется только для добровольного поиска знакомств и общения внутри ПалКонт с учётом настроек доступа и ограничений.",
        "3. Подтверждение возраста" to "Пользователь подтверждает, что ему исполнилось 18 лет и дата рождения достоверна. Сервер заново рассчитывает возраст и не включает анкету несовершеннолетнего пользователя.",
        "4. Срок и отзыв" to "Согласие действует, пока анкета включена. Отключение прекращает дальнейший показ и считается отзывом согласия. При следующем включении условия подтверждаются снова.",
        "5. Безопасность" to "Не публикуйте адрес проживания, документы, банковские сведения, пароли или коды. На подозрительную анкету или сообщение можно пожаловаться."
    )
    for ((heading, text) in sections) {
        body.add(label(heading, 13, PalColors.INK, true).apply { alignmentX = Component.LEFT_ALIGNMENT })
        body.add(vGap(4))
        body.add(wrapText(text, 11, PalColors.MUTED, 5).apply { alignmentX = Component.LEFT_ALIGNMENT })
        body.add(vGap(14))
    }
    dialog.open()
}

private fun settingsNavigationButton(destination: SettingsDestination): JButton {
    val button = JButton(
        "<html><b>${escapeHtml(destination.title)}</b><br><span style='font-size:9px'>${escapeHtml(destination.subtitle)}</span></html>",
        LineIcon(destination.glyph, PalColors.MUTED, 19),
    ).apply {
        font = palFont(13)
        foreground = PalColors.INK
        background = PalColors.BACKGROUND
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        horizontalAlignment = JButton.LEFT
        iconTextGap = 11
        alignmentX = Component.LEFT_ALIGNMENT
        preferredSize = Dimension(238, 52)
        // Width is unbounded but height stays at 52, so a layout that honours maximum size
        // stretches the button across only.
        maximumSize = Dimension(Int.MAX_VALUE, 52)
        margin = Insets(6, 11, 6, 8)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        putClientProperty("FlatLaf.style", "arc: 16; borderWidth: 0")
        // Screen readers get a plain-text name instead of the HTML label markup.
        accessibleContext.accessibleName = "${destination.title}. ${destination.subtitle}"
    }
    return button
}
fun colorPreviewButton(title: String, value: Color): JButton = JButton().apply {
    putClientProperty("drabenor.appearance.fixedColors", true)
    alignmentX = Component.LEFT_ALIGNMENT
    maximumSize = Dimension(Int.MAX_VALUE, 42)
    preferredSize = Dimension(420, 42)
    font = palFont(13, true)
    isFocusPainted = false
    putClientProperty("FlatLaf.style", "arc: 18")
    updateColorPreview(this, title, value)
}
fun updateColorPreview(button: JButton, title: String, value: Color) {
    // Alpha is dropped. Color(255,128,0) gives "#FF8000".
    button.text = "$title · #%02X%02X%02X".format(value.red, value.green, value.blue)
    button.background = value
    // Dark text on light colours, white text on dark ones.
    val luminance = (0.2126 * value.red + 0.7152 * value.green + 0.0722 * value.blue) / 255.0
    button.foreground = if (luminance > 0.58) Color(0x172033) else Color.WHITE
}
private fun openExternalPage(parent: Component, value: String) {
    // A false require throws inside runCatching, so a missing desktop, a malformed URI and a
    // browse failure all end in the same error dialog.
    runCatching { require(Desktop.isDesktopSupported()); Desktop.getDesktop().browse(URI(value)) }
        .onFailure { UiDialogs.showMessageDialog(parent, "Windows не открыл ссылку", "Не удалось открыть страницу", JOptionPane.ERROR_MESSAGE) }
}
private fun openMailClient(parent: Component, address: String, subject: String) {
    // URLEncoder form-encodes spaces as "+", which mailto would show literally, so they become
    // %20. A literal "+" is already encoded as %2B and is not touched, e.g. "a b+c" becomes
    // "a%20b%2Bc".
    val encodedSubject = URLEncoder.encode(subject, Charsets.UTF_8).replace("+", "%20")
    runCatching {
        require(Desktop.isDesktopSupported())
        Desktop.getDesktop().mail(URI("mailto:$address?subject=$encodedSubject"))
    }.onFailure {
        // Copying the address still leaves the user a way to reach support when no mail handler
        // opens.
        copyText(address)
        UiDialogs.showMessageDialog(parent, "Почтовое приложение не найдено. Адрес поддержки скопирован.", "Адрес скопирован", JOptionPane.INFORMATION_MESSAGE)
    }
}
