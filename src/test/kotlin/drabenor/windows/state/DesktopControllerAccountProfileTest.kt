/*
 * Exercises DesktopController end to end: device sign-in by QR code, refusals, access recovery
 * through a backup e-mail, comments under group posts, contact cards, saving PalPara profiles and
 * a person's public pages. Accounts and controllers come from shared helpers, and most server
 * calls report through callbacks, so the tests block on awaitSnapshot until a callback result or a
 * snapshot shows what they expect. Swing components are built and clicked on the event dispatch
 * thread through onEdt. Temporary folders are deleted in finally blocks, and vaults and
 * controllers are closed with use.
 */
package drabenor.windows.state

import java.awt.Component
import java.awt.Container
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.json.JSONObject

import drabenor.windows.data.MessageDiscussion
import drabenor.windows.model.MessageViewersPage
import drabenor.windows.model.PalAccountRecoveryChallenge
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalCommonSpaces
import drabenor.windows.model.PALPARA_CONSENT_VERSION
import drabenor.windows.model.PalParaDraft
import drabenor.windows.model.PalParaValidation
import drabenor.windows.model.PalProfilePublicationsPage
import drabenor.windows.model.PalPublicProfile
import drabenor.windows.model.PalUser
import drabenor.windows.model.PalVerificationConfirmation
import drabenor.windows.model.ProfileContentTab
import drabenor.windows.model.palParaBirthDateInput
import drabenor.windows.model.validatePalParaDraft
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.swing.DeviceQrImportPanel
import drabenor.windows.swing.LoginPanel
import drabenor.windows.swing.deviceQrMatrix
import drabenor.windows.swing.parseVCardContacts
import drabenor.windows.swing.showContactAttachmentDialog

/** Account access, device linking, profiles and what people send each other, through their controllers against the stand-in. */
class DesktopControllerAccountProfileTest {
    /**
     * Every test first runs assumeStandIn.
     */
    @BeforeTest
    fun standIn() = assumeStandIn()

    /** Runs [request] with a callback and waits until it answers; returns the value (null answers fail with the error). */
    private fun <T> DesktopController.answer(what: String, request: ((T?, String?) -> Unit) -> Unit): T {
        // Stays null until the callback runs, and keeps the error beside the value so a null
        // answer can be reported with its reason.
        var result: Pair<T?, String?>? = null
        request { value, error -> result = value to error }
        // awaitSnapshot only supplies the wait here: the condition looks at result, not at the
        // snapshot.
        awaitSnapshot(what = what) { result != null }
        // assertNotNull fails with the label and the error text when the value is null, and
        // otherwise returns it as non-null.
        return assertNotNull(result!!.first, "$what: ${result!!.second}")
    }

    /**
     * Signs in rita and oleg together; the block gets each account followed by its controller.
     */
    private fun twoPeople(block: (TestAccount, DesktopController, TestAccount, DesktopController) -> Unit) = signedInTogether("rita", "oleg", block)

    /**
     * Depth-first: a child is checked, then its own subtree, before the next sibling. The first
     * component of the type that accept allows is returned, or null.
     */
    private fun <T : Component> Container.find(type: Class<T>, accept: (T) -> Boolean = { true }): T? {
        components.forEach { child ->
            if (type.isInstance(child) && accept(type.cast(child))) return type.cast(child)
            (child as? Container)?.find(type, accept)?.let { return it }
        }
        return null
    }

    /**
     * invokeAndWait runs the block on the event dispatch thread and returns only when it has
     * finished, so the following lines see its effects.
     */
    private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    /** A picture of [payload] as DeviceQrLoginDialog draws it. */
    private fun qrPicture(folder: File, payload: String): File {
        val matrix = deviceQrMatrix(payload)
        // Each module becomes a 6 by 6 pixel square, so a 25 by 25 matrix gives a 150 by 150
        // image.
        val image = BufferedImage(matrix.width * 6, matrix.height * 6, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) {
            // Set modules are drawn black (0) and the others white (0xFFFFFF).
            image.setRGB(x, y, if (matrix.get(x / 6, y / 6)) 0 else 0xFFFFFF)
        }
        // The file is named after the payload's hash code, so different payloads in one folder
        // normally get different files.
        return File(folder, "qr-${payload.hashCode()}.png").also { ImageIO.write(image, "png", it) }
    }

    @Test
    fun `this PC reads the QR code a new device shows and approves its sign-in there`() {
        val account = registerAccount("lina")
        val folder = createTempDirectory("device-qr").toFile()
        try {
            TestVault().use { pcStore ->
                TestVault().use { newStore ->
                    signedInController(pcStore, account).use { pc ->
                        startedController(newStore.vault()).use { newDevice ->
                            // The new device: the sign-in screen's "Войти по QR-коду", which shows the code.
                            onEdt {
                                // The panel is rendered from the new device's current snapshot, so
                                // the button's visibility matches the sign-in screen.
                                val login = LoginPanel(newDevice).apply { render(newDevice.snapshot) }
                                val qrButton = login.find(AbstractButton::class.java) { it.text == "Войти по QR-коду" }!!
                                assertTrue(qrButton.isVisible, "QR sign-in offered on the sign-in screen")
                                qrButton.doClick()
                            }
                            // The click starts an outgoing approval; the test waits until the
                            // snapshot carries its QR payload.
                            val payload = newDevice.awaitSnapshot(what = "QR shown") { it.outgoingDeviceApproval?.qrPayload != null }
                                .outgoingDeviceApproval!!.qrPayload!!
                            val picture = qrPicture(folder, payload)

                            // This PC: Settings ▸ devices, "Выбрать изображение QR-кода".
                            lateinit var panel: DeviceQrImportPanel
                            // selectImage returns the drawn picture instead of asking for a file.
                            onEdt { panel = DeviceQrImportPanel(pc, selectImage = { picture }) }
                            onEdt { panel.imageButton.doClick() }
                            // Reading the picture must make the PC's snapshot show an incoming
                            // approval request.
                            pc.awaitSnapshot(what = "approval request after the scan") { it.incomingDeviceApproval != null }
                            // captureIncomingDeviceApproval must return that request, which is
                            // then approved.
                            pc.decideIncomingDeviceApproval(assertNotNull(pc.captureIncomingDeviceApproval()), approve = true)
                            // The new device's controller, not the PC's, ends up with a session
                            // for the same account.
                            val signedIn = newDevice.awaitSnapshot(what = "new device signed in") { it.session != null }
                            assertEquals(account.userId, signedIn.session?.user?.id)
                            onEdt { panel.close() }
                        }
                    }
                }
            }
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `refusals - a picture that is no sign-in code, a recovery code for a contact that is not the account's, an under-age PalPara profile`() {
        val account = registerAccount("vlad")
        val folder = createTempDirectory("refusals").toFile()
        try {
            TestVault().use { store ->
                signedInController(store, account).use { pc ->
                    val picture = qrPicture(folder, "palcont://chat/${account.handle}")
                    lateinit var panel: DeviceQrImportPanel
                    onEdt { panel = DeviceQrImportPanel(pc, selectImage = { picture }); panel.imageButton.doClick() }
                    // Waits until the status is neither empty nor the in-progress text, so it
                    // holds the final verdict.
                    pc.awaitSnapshot(what = "refused QR") { panel.status.text.isNotBlank() && panel.status.text != "Проверяю QR-код…" }
                    assertEquals("Это не QR-код входа в ПалКонт. Откройте код в ПалКонт на новом устройстве.", panel.status.text)
                    onEdt { panel.close() }
                }
            }
            TestVault().use { store ->
                startedController(store.vault()).use { controller ->
                    // The answer does not tell whether the pair exists; no letter goes out, so no code confirms it.
                    val challenge = controller.answer<PalAccountRecoveryChallenge>("recovery started") {
                        controller.startAccountRecovery(account.handle, "email", "stranger@mail.example", it)
                    }
                    var refused: String? = null
                    // The callback stores the error text, or "confirmed" if a value came back; the
                    // code must be refused as wrong.
                    controller.confirmEmailVerification(challenge.id, "000000") { value, error -> refused = if (value == null) error else "confirmed" }
                    controller.awaitSnapshot(what = "code refused") { refused != null }
                    assertEquals("Неверный код", refused)
                }
            }
            // The birth date is exactly 17 years ago, in the dd.MM.yyyy form the draft takes.
            val young = PalParaDraft(
                enabled = true, gender = "female", birthDateInput = java.time.LocalDate.now().minusYears(17).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                city = "", about = "", interestsText = "", goals = setOf("communication"), lookingForGender = "any",
                lookingForMinAgeText = "", lookingForMaxAgeText = "", lookingForText = "", consentAccepted = true,
            )
            // validatePalParaDraft alone refuses it with the age message, without any controller
            // call.
            assertEquals(PalParaValidation.Invalid("ПалПара доступна только пользователям старше 18 лет"), validatePalParaDraft(young))
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `access is recovered through the backup e-mail and the new password signs in`() {
        val account = registerAccount("nika")
        val email = "${account.handle}@backup.example"
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                val setup = controller.answer<PalAccountSecurityChallenge>("setup code sent") { controller.startAccountSecuritySetup(email, account.password, it) }
                val confirmed = controller.answer<Boolean>("setup confirmed") { done ->
                    controller.confirmAccountSecuritySetup(setup.id, standInMailCode(email), "2580") { ok, error -> done(ok.takeIf { it }, error) }
                }
                assertTrue(confirmed)
            }
        }
        TestVault().use { store ->
            startedController(store.vault()).use { controller ->
                // showRecoveryDialog: "Электронная почта", "Получить подтверждение", then the code and "Подтвердить и войти".
                val challenge = controller.answer<PalAccountRecoveryChallenge>("recovery started") { controller.startAccountRecovery("@${account.handle}", "email", email, it) }
                // Confirming the mailed code yields a verification token, which is the proof the
                // password reset takes.
                val proof = controller.answer<PalVerificationConfirmation>("code confirmed") { controller.confirmEmailVerification(challenge.id, standInMailCode(email), it) }
                // Same takeIf pattern as the setup: a false reset fails with its error.
                val reset = controller.answer<Boolean>("password reset") { done ->
                    controller.resetAccountPassword(proof.verificationToken, "renewed-${account.password}") { ok, error -> done(ok.takeIf { it }, error) }
                }
                assertTrue(reset)
                // "Подтвердить и войти": the reset signs the person in with the new password.
                val signedIn = controller.awaitSnapshot(what = "sign-in with the new password") { it.session != null }
                assertEquals(account.userId, signedIn.session?.user?.id)
            }
        }
    }

    @Test
    fun `a member comments under a post, the author sees the comment, and the viewers list shows the member`() = twoPeople { _, author, member, reader ->
        val group = author.create("group", "Клуб", listOf(member.session.user))
        author.sendMessage("Новый выпуск вышел", targetConversation = group)
        // Messages with ids starting local: are skipped, so the post taken here has its
        // server-side id, which the later checks look up.
        val post = author.awaitSnapshot(what = "post delivered") { s -> s.messages.any { it.text == "Новый выпуск вышел" && !it.id.startsWith("local:") } }
            .messages.first { it.text == "Новый выпуск вышел" }

        // The reader waits until the group's last message is the post, then opens the
        // conversation.
        val seen = reader.awaitSnapshot(what = "post arrived") { s -> s.conversations.any { it.id == group.id && it.lastMessage?.id == post.id } }
        reader.openConversation(seen.conversations.first { it.id == group.id })
        reader.awaitSnapshot(what = "post shown") { s -> s.messages.any { it.id == post.id } }
        // MessageThreadPage: the discussion is opened, then a reply is sent into it.
        reader.answer<MessageDiscussion>("discussion opened") { reader.messageDiscussion(group.id, post.id, false, it) }
        // threadRootId makes the message a reply under the post, not a new message in the group.
        assertTrue(reader.sendMessage("Спасибо, читаю", threadRootId = post.id, targetConversation = group))

        // The author's copy of the post must reach commentCount 1 through updates, without
        // reopening the chat.
        author.awaitSnapshot(what = "comment counted live") { s -> s.messages.any { it.id == post.id && it.commentCount == 1 } }
        val discussion = author.answer<MessageDiscussion>("author's discussion") { author.messageDiscussion(group.id, post.id, true, it) }
        // The cast fails the test if a kind of discussion other than Thread comes back.
        assertEquals(1, (discussion as MessageDiscussion.Thread).payload.getJSONObject("thread").getInt("replyCount"))
        // arkObject fetches the thread's messages as raw JSON; limit=100 is far above the single
        // reply expected.
        val replies = author.answer<JSONObject>("replies") { author.arkObject("/api/v1/conversations/${group.id}/messages?threadPostId=${post.id}&limit=100", onResult = it) }
        assertEquals(listOf("Спасибо, читаю"), replies.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") } })

        val viewers = author.answer<MessageViewersPage>("viewers") { author.messageViewersPage(post, 0, it) }
        // Only the member viewed the post; the author is not listed.
        assertEquals(listOf(member.userId), viewers.users.map { it.id })
    }

    @Test
    fun `a contact card made in the attachment dialog arrives as a contact card`() {
        val folder = createTempDirectory("contact-card").toFile()
        try {
            twoPeople { _, sender, receiverAccount, receiver ->
                val friend = registerAccount("klim")
                // A vCard 3.0 file with CRLF line ends that holds the friend's name and phone.
                val card = File(folder, "друзья.vcf").apply {
                    writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Клим Соседов\r\nTEL;TYPE=CELL:${friend.phone}\r\nEND:VCARD\r\n")
                }
                // Importing the card puts the friend in the sender's contact book, which the
                // attachment dialog lists.
                sender.answer<DesktopContactBookResult>("contacts imported") { sender.importBookContacts(parseVCardContacts(listOf(card)), it) }
                var direct = false
                // The callback only sets a flag; the wait below also needs an active conversation.
                sender.startDirectConversation(receiverAccount.session.user) { direct = true }
                val chat = sender.awaitSnapshot(what = "direct chat") { direct && it.activeConversation != null }.activeConversation!!

                var created: File? = null
                lateinit var dialog: JDialog
                // The dialog reports the .vcf it writes through the first callback.
                onEdt { dialog = showContactAttachmentDialog(null, { created = it }, {}, sender) }
                val contacts = dialog.contentPane.let { it as Container }.find(JList::class.java)!!
                // The list fills after the dialog opens, so the test waits until it has at least
                // one entry.
                sender.awaitSnapshot(what = "book listed") { contacts.model.size > 0 }
                onEdt {
                    // Selecting the first entry and clicking Добавить makes the dialog hand over
                    // the file.
                    contacts.selectedIndex = 0
                    dialog.contentPane.let { it as Container }.find(AbstractButton::class.java) { it.text == "Добавить" }!!.doClick()
                }
                val vcf = assertNotNull(created, "no contact file")
                // Empty text with the card as the only attachment.
                assertTrue(sender.sendMessage("", listOf(vcf), targetConversation = chat))

                val attachment = receiver.awaitSnapshot(what = "card arrived") { s ->
                    s.conversations.any { it.id == chat.id && it.lastMessage?.attachments?.isNotEmpty() == true }
                }.conversations.first { it.id == chat.id }.lastMessage!!.attachments.single()
                // The attachment is shown as Контакт, not under its file name.
                assertEquals("Контакт", userFacingAttachmentName(attachment))
                var downloaded: File? = null
                receiver.requestMediaFile(attachment) { downloaded = it }
                receiver.awaitSnapshot(what = "card downloaded") { downloaded != null }
                val text = downloaded!!.readText()
                // The downloaded file still has the friend's name and phone lines.
                assertTrue("FN:Клим Соседов" in text && "TEL;TYPE=CELL:${friend.phone}" in text, text)
            }
        } finally {
            folder.deleteRecursively()
        }
    }

    @Test
    fun `a PalPara profile is saved and read back as the settings page shows it`() {
        val account = registerAccount("dasha")
        // What createPalParaSettingsPage's "Сохранить и опубликовать" validates and saves.
        val draft = PalParaDraft(
            enabled = true, gender = "male", birthDateInput = "08.03.1994", city = "Казань", about = "Люблю горы",
            interestsText = "горы, кино", goals = setOf("travel", "serious"), lookingForGender = "female",
            lookingForMinAgeText = "25", lookingForMaxAgeText = "40", lookingForText = "Спокойную и весёлую", consentAccepted = true,
        )
        // The cast fails the test if the draft is invalid; Valid carries the values updatePalPara
        // takes.
        val valid = validatePalParaDraft(draft) as PalParaValidation.Valid
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                controller.answer<PalUser>("PalPara saved") { done ->
                    controller.updatePalPara(valid.gender, valid.birthDateIso, valid.dating, valid.datingConsent) { ok, error, user -> done(user.takeIf { ok }, error) }
                }
            }
        }
        // A new vault and a new sign-in, so the checks read what the server kept, not state left
        // in the first controller.
        TestVault().use { store ->
            // The page reads session.user: a fresh sign-in brings what the server kept.
            signedInController(store, account).use { controller ->
                val user = controller.snapshot.session!!.user
                // palParaBirthDateInput turns the stored date back into the dd.MM.yyyy text the
                // draft used.
                assertEquals("male" to "08.03.1994", user.gender to palParaBirthDateInput(user.birthDate))
                assertEquals(valid.dating, user.dating)
                // The saved consent carries the current consent version.
                assertEquals(PALPARA_CONSENT_VERSION, user.dating.consentVersion)
            }
        }
    }

    @Test
    fun `a visitor sees a person's profile, public publications and the spaces they share`() {
        val folder = createTempDirectory("publications").toFile()
        try {
            twoPeople { ownerAccount, owner, _, visitor ->
                val group = owner.create("group", "Соседи", listOf(visitor.snapshot.session!!.user))
                // An 8 by 8 PNG; its name without the extension becomes the publication title
                // checked below.
                val photo = File(folder, "Закат.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
                val id = owner.answer<String>("photo uploaded") { owner.uploadMedia(photo, it) }
                // The uploaded item is found in the owner's snapshot by the returned id and set to
                // visibility "profile", which publishes it.
                owner.answer<Boolean>("photo made public") { done ->
                    owner.updateMedia(owner.snapshot.media.items.first { it.id == id }, visibility = "profile") { ok, error -> done(ok.takeIf { it }, error) }
                }

                val profile = visitor.answer<PalPublicProfile>("profile") { visitor.publicProfile(ownerAccount.session.user, it) }
                assertEquals(ownerAccount.handle, profile.user.handle)
                // The PUBLICATIONS tab from offset 0 must list the photo alone, titled Закат.
                val page = visitor.answer<PalProfilePublicationsPage>("publications") { visitor.profilePublications(ownerAccount.userId, ProfileContentTab.PUBLICATIONS, 0, it) }
                assertEquals(listOf("Закат"), page.items.map { it.title })
                // The only chat the two share is the group created above.
                val spaces = visitor.answer<PalCommonSpaces>("common spaces") { visitor.commonUserSpaces(ownerAccount.userId, it) }
                assertEquals(listOf(group.id), spaces.chats.map { it.id })
            }
        } finally {
            folder.deleteRecursively()
        }
    }
}
