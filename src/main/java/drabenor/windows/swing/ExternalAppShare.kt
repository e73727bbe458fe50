/*
 * Copies a message step to the system clipboard, then tries to open a messaging target so the user
 * can paste or send it. open always copies first and then walks a fallback chain: the registered
 * desktop scheme (with a media handler or a prefilled draft for TELEGRAM), a prefilled share link
 * for MAX, and finally a web page. It reports which step succeeded. The clipboard writer, registry
 * check, link launcher and media handler are constructor functions, so each side effect can be
 * replaced.
 */
package drabenor.windows.swing

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import drabenor.windows.data.ExternalMessageStep

internal class ExternalAppShare(
    private val putClipboard: (Transferable) -> Unit = { transferable ->
        Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
    },
    private val hasProtocol: (String) -> Boolean = { scheme ->
        runCatching {
            // A scheme counts as registered only when both the open command key and the "URL
            // Protocol" value exist under its root key; any registry error reads as not
            // registered.
            Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "$scheme\\shell\\open\\command") &&
                Advapi32Util.registryValueExists(WinReg.HKEY_CLASSES_ROOT, scheme, "URL Protocol")
        }.getOrDefault(false)
    },
    private val openLink: suspend (String) -> Boolean = { link ->
        runInterruptible(Dispatchers.IO) {
            runCatching {
                val result = Shell32.INSTANCE.ShellExecute(null, "open", link, null, null, WinUser.SW_SHOWNORMAL)
                // ShellExecute reports success with a value greater than 32
                result.toLong() > 32L
            }.getOrDefault(false)
        }
    },
    private val openTelegramMedia: suspend (ExternalMessageStep) -> TelegramMediaResult = ::openTelegramDesktopMedia
) {
    fun copy(step: ExternalMessageStep) =
        putClipboard(SharedMessageTransferable(step))

    fun copyCaption(text: String) =
        putClipboard(StringSelection(text))

    suspend fun open(
        target: ExternalShareTarget,
        step: ExternalMessageStep,
        onCopied: () -> Unit
    ): ExternalAppShareResult {
        require(
            target == ExternalShareTarget.VK ||
                target == ExternalShareTarget.MAX ||
                target == ExternalShareTarget.TELEGRAM
        )
        // Cancellation is checked before copying and between launch attempts, so a cancelled share
        // opens nothing further, though the clipboard may already hold the message.
        currentCoroutineContext().ensureActive()
        copy(step)
        // onCopied runs before any app is opened, even when every launch later fails and
        // COPIED_ONLY is returned.
        onCopied()
        currentCoroutineContext().ensureActive()
        // VK has no desktop scheme here, so it skips to the web fallback.
        val scheme = when (target) {
            ExternalShareTarget.TELEGRAM -> "tg"
            ExternalShareTarget.MAX -> "max"
            else -> null
        }
        if (scheme != null && hasProtocol(scheme)) {
            // Only TELEGRAM steps with files reach the media handler; NOT_OPENED falls through to
            // the draft link and then to the bare scheme.
            if (target == ExternalShareTarget.TELEGRAM && step.files.isNotEmpty()) {
                when (openTelegramMedia(step)) {
                    TelegramMediaResult.FILES_OPENED ->
                        return ExternalAppShareResult.FILES_OPENED
                    TelegramMediaResult.CAPTION_READY ->
                        return ExternalAppShareResult.MEDIA_READY
                    TelegramMediaResult.PREVIEW_BUSY ->
                        return ExternalAppShareResult.PREVIEW_BUSY
                    TelegramMediaResult.CAPTION_OCCUPIED ->
                        return ExternalAppShareResult.CAPTION_OCCUPIED
                    TelegramMediaResult.CANCELLED ->
                        return ExternalAppShareResult.SHARE_CANCELLED
                    TelegramMediaResult.CAPTION_INCOMPLETE ->
                        return ExternalAppShareResult.CAPTION_INCOMPLETE
                    TelegramMediaResult.NOT_OPENED -> Unit
                }
            }
            currentCoroutineContext().ensureActive()
            val draftLink = when (target) {
                ExternalShareTarget.TELEGRAM -> telegramTextShareLink(step)
                else -> null
            }
            // A draft link exists only for text-only TELEGRAM steps that pass the limits in
            // telegramTextShareLink.
            if (draftLink != null && openLink(draftLink))
                return ExternalAppShareResult.DRAFT_OPENED
            currentCoroutineContext().ensureActive()
            if (openLink("$scheme://"))
                return ExternalAppShareResult.PASTE_OPENED
        }
        currentCoroutineContext().ensureActive()
        val shareLink = when (target) {
            ExternalShareTarget.MAX -> maxTextShareLink(step)
            else -> null
        }
        // The MAX share link is tried only when its scheme is unregistered or failed to open.
        if (shareLink != null && openLink(shareLink))
            return ExternalAppShareResult.LINK_OPENED
        currentCoroutineContext().ensureActive()
        val web = when (target) {
            ExternalShareTarget.TELEGRAM -> "https://web.telegram.org/"
            ExternalShareTarget.MAX -> "https://web.max.ru/"
            ExternalShareTarget.VK -> "https://vk.com/im"
            else -> error("Not an external app")
        }
        // Opening the web page counts as PASTE_OPENED because the clipboard already holds the
        // message; if that also fails, only the copy happened.
        return if (openLink(web)) ExternalAppShareResult.PASTE_OPENED else
            ExternalAppShareResult.COPIED_ONLY
    }
}

fun telegramTextShareLink(step: ExternalMessageStep): String? {
    if (step.files.isNotEmpty() || step.text.isBlank() || step.text.length > 8192 || step.text.trimStart().startsWith('@')) {
        return null
    }
    val firstLineEnd = step.text.indexOf('\n')
    val link = "tg://msg_url?url=" + encodeUrlComponent(firstLineEnd.takeIf { it > 0 }?.let { step.text.substring(0, it) } ?: step.text) +
        if (firstLineEnd > 0) "&text=" + encodeUrlComponent(step.text.substring(firstLineEnd + 1)) else ""
    // The length is checked again after encoding because encoding lengthens text: each space
    // becomes %20.
    return link.takeIf { it.length <= 8192 }
}

fun maxTextShareLink(step: ExternalMessageStep): String? {
    // Unlike the TELEGRAM builder, whitespace-only text is accepted; only empty text is rejected.
    if (step.files.isNotEmpty() || step.text.isEmpty() || step.text.length > 1800) return null
    val link = "https://max.ru/:share?text=${encodeUrlComponent(step.text)}"
    return link.takeIf { it.length <= 1800 }
}

/**
 * URLEncoder writes spaces as '+' and a literal '+' as %2B, so the replacement affects only
 * spaces: "a b+c" becomes "a%20b%2Bc".
 */
private fun encodeUrlComponent(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
