/*
 * Builds a dialog of actions for one imported phone contact. It lets the user write to or view a
 * matched user, copy or share an invitation, open or add a per-service profile link, and edit the
 * contact. showContactServices stacks rows made by contactServiceActionRow, which wraps
 * contactActionRow for keyboard and focus handling. Every action is gated by a local safe() check
 * that combines an open flag with a captured session, and a controller listener disposes the
 * dialog whenever that check fails. Closing the window clears the flag, cancels the share
 * coroutine scope and closes the listener subscription.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CancellationException

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.uiText
import drabenor.windows.model.contactProfileServices
import drabenor.windows.model.parseContactProfile
import drabenor.windows.model.PalContactMatch
import drabenor.windows.model.PalUser
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.data.ExternalMessageStep
import drabenor.windows.data.WindowsMessageShare
import drabenor.windows.data.WindowsShareEvent
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

fun contactActionRow(action: () -> Unit): ConversationButton {
    // lateinit lets the click lambda read the row's own isEnabled, because the lambda is created
    // before the instance exists.
    lateinit var row: ConversationButton
    row = ConversationButton {
        if (row.isEnabled) action()
    }.apply {
        isFocusable = true
        // The keyboard bindings repeat the enabled check, so ENTER or SPACE on a disabled row does
        // nothing, the same as a click.
        bind(this, "ENTER") { if (isEnabled) action() }
        bind(this, "SPACE") { if (isEnabled) action() }
        addFocusListener(object : FocusAdapter() {
            // selectedConversation follows keyboard focus: it is set when focus is gained and
            // cleared when focus is lost.
            override fun focusGained(event: FocusEvent) { selectedConversation = true }
            override fun focusLost(event: FocusEvent) { selectedConversation = false }
        })
    }
    return row
}

fun showContactServices(
    parent: Component,
    controller: DesktopController,
    contact: WindowsImportedContact,
    match: PalContactMatch?,
    matchAvailable: Boolean,
    onWrite: (PalUser) -> Unit,
    onEdit: (String?) -> Unit
) {
    // Shows nothing when there is no session or the capture yields null; the captured account is
    // later matched against controller.session to detect a session switch.
    val account = DesktopSessionFence.capture(controller.session ?: return) ?: return
    val dialog = secondaryDialog(parent, "Контакт", 620, 600, resizable = true)
    var active = true
    // SupervisorJob keeps one failed share launch from cancelling the scope for later shares, and
    // Dispatchers.Main resumes coroutine bodies where the Swing status label and button are
    // updated.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val status = uiBodyText("", 13, PalColors.MUTED)
    // True while the dialog is open and the captured session is still the current one.
    fun safe() = active && account.matches(controller.session)
    // Each row is followed by an 8 px gap, and safe() is checked at click time, so a row built
    // earlier stops working after a session switch.
    fun action(title: String, subtitle: String, glyph: Glyph, enabled: Boolean = true, icon: Icon = LineIcon(glyph, PalColors.BLUE, 25), run: () -> Unit) {
        dialog.body.add(contactServiceActionRow(title, subtitle, icon, enabled) { if (safe()) run() })
        dialog.body.add(vGap(8))
    }

    dialog.body.add(ContentBodyText(contact.name, 23, PalColors.INK))
    if (contact.phones.isNotEmpty()) {
        dialog.body.add(vGap(5))
        dialog.body.add(ContentBodyText(contact.phones.joinToString(" · "), 14, PalColors.MUTED))
    }
    dialog.body.add(vGap(16))

    // Without a usable match there is a single invitation row, shown disabled when matchAvailable
    // is false.
    if (match != null && matchAvailable) {
        action("ПалКонт", "Написать · @${match.user.handle}", Glyph.PAL_MESSAGE) {
            // The dialog is disposed before onWrite runs, so the caller proceeds with this dialog
            // already gone.
            dialog.dispose(); onWrite(match.user)
        }
        action("Профиль ПалКонт", "Открыть профиль и вернуться к контакту", Glyph.PERSON) {
            showUserProfileDialog(dialog.dialog, controller, match.user)
        }
    } else {
        action(
            "ПалКонт",
            if (matchAvailable) "Скопировать приглашение" else "Проверка профиля пока недоступна",
            Glyph.PAL_MESSAGE,
            enabled = matchAvailable
        ) {
            copyText(drabeNorInvitationText(controller.session?.user?.displayName.orEmpty()))
            status.text = "Приглашение скопировано. Вставьте его в нужный чат."
        }
    }

    // A link counts only if it parses to the same service as its key; a link stored under "VK"
    // that parses as another service is treated as absent, and the row offers to add one.
    contactProfileServices.forEach { service ->
        val profile = parseContactProfile(contact.profileLinks[service])?.takeIf { it.service == service }
        action(
            if (service == "VK") "ВК" else service,
            if (profile == null) "Добавить ссылку на профиль" else "Открыть сохранённый профиль",
            Glyph.EXTERNAL,
            icon = ResourceImageIcon(
                if (service == "VK") "brand_vk.png" else "brand_max.png",
                30
            )
        ) {
            if (profile == null) {
                dialog.dispose(); onEdit(service)
            } else {
                openRichTextLink(controller, profile.url)
            }
        }
    }

    val share = outlinedButton("Пригласить через другое приложение") { }.apply { alignmentX = Component.LEFT_ALIGNMENT }
    share.addActionListener {
        // Disabling the button before launching blocks a second share while one is still pending.
        if (!safe() || !share.isEnabled) return@addActionListener
        share.isEnabled = false
        status.text = "Выберите приложение и получателя в окне Windows."
        val invitation = drabeNorInvitationText(controller.session?.user?.displayName.orEmpty())
        scope.launch {
            try {
                val result = WindowsMessageShare().open(
                    dialog.dialog,
                    ExternalMessageStep(invitation, "", emptyList(), "")
                ) { }
                // The share result can arrive after the dialog closed or the session changed, so
                // the status is written only when safe() still holds.
                if (safe()) status.text = when (result) {
                    WindowsShareEvent.COMPLETED -> "Приложение приняло приглашение."
                    WindowsShareEvent.CANCELLED -> "Отправка отменена."
                    WindowsShareEvent.FAILED -> "Не удалось открыть отправку. Можно скопировать приглашение."
                    else -> "Проверьте отправку в выбранном приложении."
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that scope.cancel() on close ends the coroutine
                // instead of showing the failure text.
                throw exception
            } catch (_: Exception) {
                if (safe()) status.text = "Не удалось открыть отправку. Можно скопировать приглашение."
            } finally {
                // The button is re-enabled in every outcome, but only while the dialog is still
                // valid.
                if (safe()) share.isEnabled = true
            }
        }
    }
    dialog.body.add(share)
    dialog.body.add(vGap(8))
    dialog.body.add(status)
    dialog.body.add(vGap(10))

    dialog.body.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 38)
        add(outlinedButton("Изменить контакт") {
            if (safe()) { dialog.dispose(); onEdit(null) }
        })
        add(outlinedButton("Назад") { dialog.dispose() })
    })
    dialog.body.add(Box.createVerticalGlue())
    // On each controller notification the session is rechecked, and the dialog closes itself once
    // the captured account no longer matches.
    val subscription = controller.addListener { if (!safe()) dialog.dispose() }
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            // active is cleared first, so any callback still pending sees safe() as false.
            active = false
            scope.cancel()
            subscription.close()
        }
    })
    dialog.open()
}

/**
 * Builds one bordered, focusable action row with an icon on the left and a title over a subtitle;
 * the height and accessible name are recomputed on every translation refresh.
 */
fun contactServiceActionRow(
    title: String,
    subtitle: String,
    icon: Icon,
    enabled: Boolean = true,
    run: () -> Unit
) = contactActionRow(run).apply {
    isEnabled = enabled
    layout = BorderLayout(12, 0)
    alignmentX = Component.LEFT_ALIGNMENT
    border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 15),
        BorderFactory.createEmptyBorder(10, 12, 10, 12)
    )
    add(JLabel(icon), BorderLayout.WEST)
    val titleLabel = label(title, 16, PalColors.INK, true)
    val subtitleLabel = label(subtitle, 13, PalColors.MUTED)
    val captions = object : JPanel(), DesktopLocalizableText {
        override fun refreshTranslation() {
            (titleLabel as DesktopLocalizableText).refreshTranslation()
            (subtitleLabel as DesktopLocalizableText).refreshTranslation()
            invalidate()
            // The row grows with the translated captions but never below 66 px.
            val rowHeight = maxOf(66, preferredSize.height + this@apply.insets.top + this@apply.insets.bottom)
            // The preferred width is only nominal, and the maximum width of Int.MAX_VALUE lets the
            // row stretch horizontally while its height stays fixed.
            this@apply.preferredSize = Dimension(1, rowHeight)
            this@apply.maximumSize = Dimension(Int.MAX_VALUE, rowHeight)
            this@apply.accessibleContext.accessibleName = "${uiText(title)}. ${uiText(subtitle)}"
        }
    }.apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(titleLabel)
        add(vGap(4))
        add(subtitleLabel)
    }
    add(captions)
    // Called once right away, so the row gets its height and accessible name before it is first
    // shown.
    captions.refreshTranslation()
}
