/*
 * Builds a vertical column of full-width, left-aligned buttons for a blog's contacts. A phone
 * number is copied to the clipboard with a notice, and the website opens in the desktop browser.
 * Each remaining link either opens an in-app conversation or browses to its external URL. Blank
 * fields and links of kinds with no entry in blogExternalLinks get no button.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.net.URI
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingConstants

import drabenor.windows.model.PalBlog
import drabenor.windows.state.DesktopController

fun blogProfileContacts(
    controller: DesktopController,
    blog: PalBlog,
): JPanel =
    JPanel().apply {
        name = "blogProfileContacts"
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        if (blog.phone.isNotBlank()) {
            addContact(this, blog.phone) {
                copyText(blog.phone)
                controller.showNotice("Телефон скопирован")
            }
        }
        if (blog.websiteUrl.isNotBlank()) {
            addContact(this, blog.websiteUrl) {
                // A null result from normalizeBlogWebsite makes the click do nothing, and
                // runCatching swallows URI syntax errors and unsupported-desktop failures.
                normalizeBlogWebsite(blog.websiteUrl)?.let { url ->
                    runCatching { Desktop.getDesktop().browse(URI(url)) }
                }
            }
        }
        blog.links
            // The blog's own discussion conversation is not listed as a contact.
            .filterNot {
                it.kind == "drabenor" &&
                    it.conversationId == blog.discussionConversationId
            }
            .forEach { link ->
                if (
                    link.kind == "drabenor" &&
                    !link.conversationId.isNullOrBlank()
                ) {
                    addContact(
                        this,
                        link.title.ifBlank { "@${link.handle}" },
                    ) {
                        controller.openConversationLink(link.conversationId)
                    }
                } else if (
                    link.kind in blogExternalLinks && link.url.isNotBlank()
                ) {
                    addContact(
                        this,
                        "${blogExternalLinks[link.kind]} · ${link.url.substringAfter("://")}",
                    ) {
                        normalizeBlogExternalLink(link.kind, link.url)?.let {
                            runCatching { Desktop.getDesktop().browse(URI(it)) }
                        }
                    }
                }
            }
    }

/**
 * Each button is capped at 36px high but may stretch to any width, and is followed by a 4px gap,
 * so the column ends with a trailing gap.
 */
private fun addContact(
    panel: JPanel,
    text: String,
    action: () -> Unit,
) {
    val button = outlinedButton(text, action)
    button.font = palFont(14)
    button.alignmentX = Component.LEFT_ALIGNMENT
    button.maximumSize = Dimension(Int.MAX_VALUE, 36)
    button.horizontalAlignment = SwingConstants.LEFT
    panel.add(button)
    panel.add(vGap(4))
}
