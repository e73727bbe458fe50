package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.image.BufferedImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.math.roundToInt
import org.json.JSONObject
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalProfilePublication
import drabenor.windows.model.PalUser
import drabenor.windows.model.isImageMedia
import drabenor.windows.model.isVideoMedia
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController

/**
 * Picks one reader per publication: blog material, a story that is a single bare attachment, or a
 * generic page. The first two return before any page is built.
 */
internal fun showProfilePublicationReader(
  parent: java.awt.Component,
  controller: DesktopController,
  item: PalProfilePublication,
  onMediaUpdated: (PalMediaItem) -> Unit = {},
) {
  if (item.source == "blog" && item.blog != null && item.blogMaterialJson != null) {
    showPublicBlogMaterialReader(parent, controller, item.blog, JSONObject(item.blogMaterialJson)) {}
    return
  }
  // A story with exactly one attachment and a blank description opens that attachment directly,
  // not a page holding one button.
  if (item.source == "story" && item.attachments.size == 1 && item.description.isBlank()) {
    openAttachmentPreview(parent, controller, item.attachments.single()); return
  }
  // A null page means no reader opened, so nothing else is set up.
  val page = workspaceReader(
    parent,
    controller,
    item.title.ifBlank { "Публикация" }
  ) ?: return
  item.mediaItem?.let { media -> mediaVisibilityButton(
    page.component, controller, media, onMediaUpdated
  )?.let(page.headerActions::add) }

  val content = ScrollableColumn().apply {
    name = "profilePublicationSource"; isOpaque = false
    add(rawLabel(item.title, 20, PalColors.INK, true)); add(vGap(12))
    if (item.description.isNotBlank()) add(ContentBodyText(item.description))
    // Images and videos get an inline preview above their button. Every attachment gets a button
    // that opens it, whatever its type.
    for (file in item.attachments) {
      if (isImageMedia(file) || isVideoMedia(file)) {
        add(MediaAttachmentPreview(
          controller = controller,
          media = file,
          compactWidth = 620,
          compactHeight = 330,
          autoplay = true,
          loop = false
        ))
        add(vGap(8))
      }
      add(outlinedButton(
        userFacingAttachmentName(file)
      ) { openAttachmentPreview(
        page.component, controller, file
      ) }); add(vGap(8))
    }
  }
  // Only media publications get a comment thread. It takes over the content column, so the scroll
  // pane below is used only when there is no thread.
  val comments = if (item.source == "media") ArkCommentThreadPanel(
    controller, mediaCommentThreadPath(item.id), item.title, onClose = page::closeForChat,
    ownContent = content) else null
  page.content.add(JPanel(BorderLayout()).apply {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(18, 24, 18, 24)
    add(comments ?: JScrollPane(content).apply {
      border = null; isOpaque = false; viewport.isOpaque = false
    }, BorderLayout.CENTER)
  }, BorderLayout.CENTER)

  // Refreshes inline previews on every controller change. The listener is closed with the page so
  // it does not outlive it.
  val refresh = controller.addListener { _ ->
    content.components.filterIsInstance<MediaRefreshable>().forEach(MediaRefreshable::refreshMedia)
  }
  page.onClose(refresh::close); page.openAfterShown { comments?.load() }
}

/**
 * An avatar key of "male" or "female" wins. Any other key falls back to the user's gender.
 */
private fun defaultPortrait(
  user: PalUser
): BufferedImage = AvatarIcon(
  name = user.displayName,
  gender = when (user.avatar.key) { "male" -> "male"; "female" -> "female"; else -> user.gender }
).portraitImage()

// Grows from a rounded 140px-wide thumbnail into a full-width image with small corners as extent increases.
private fun drawProfilePortrait(
  g: java.awt.Graphics,
  image: BufferedImage,
  w: Int,
  h: Int,
  width: Int,
) {
  // Progress runs from 0 to 1 as width goes from 140 to 290. For example, width 215 and w 400 give
  // progress 0.5 and targetW 270, with a radius halfway between the full side and 14.
  val progress = ((width - 140) / 150.0).coerceIn(0.0, 1.0)
  val targetW = (minOf(w, 140) + (w - minOf(w, 140)) * progress).roundToInt()
  val x = (w - targetW) / 2
  val radius = minOf(targetW, h) * (1.0 - progress) + 14.0 * progress
  val canvas = (g.create() as java.awt.Graphics2D).apply {
    setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
    setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    clip(java.awt.geom.RoundRectangle2D.Double(x.toDouble(), 0.0, targetW.toDouble(), h.toDouble(), radius, radius))
  }
  // The larger scale covers the whole clip and crops overflow instead of leaving gaps.
  val scale = maxOf(targetW / image.width.toDouble(), h / image.height.toDouble())
  val iw = (image.width * scale).roundToInt(); val ih = (image.height * scale).roundToInt()
  canvas.drawImage(image, x + (targetW - iw) / 2, (h - ih) / 2, iw, ih, null); canvas.dispose()
}

private fun drawProfileImage(
  g: java.awt.Graphics,
  image: BufferedImage,
  w: Int,
  h: Int,
  circle: Boolean,
  fit: Boolean = false,
) {
  // A circle uses the largest centred square, top-aligned. Otherwise the full area is used with
  // 14px corners.
  val targetW = if (circle) minOf(w, h) else w
  val targetH = if (circle) targetW else h
  val x = (w - targetW) / 2
  val canvas = (g.create() as java.awt.Graphics2D).apply {
    setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
    clip(if (circle) java.awt.geom.Ellipse2D.Double(x.toDouble(), 0.0, targetW.toDouble(), targetH.toDouble())
    else java.awt.geom.RoundRectangle2D.Double(x.toDouble(), 0.0, targetW.toDouble(), targetH.toDouble(), 14.0, 14.0))
  }
  // fit shows the whole image and may leave bare edges. The default covers the area and crops.
  val scale = if (fit) minOf(targetW / image.width.toDouble(), targetH / image.height.toDouble())
  else maxOf(targetW / image.width.toDouble(), targetH / image.height.toDouble())
  val iw = (image.width * scale).roundToInt()
  val ih = (image.height * scale).roundToInt()
  canvas.drawImage(image, x + (targetW - iw) / 2, (targetH - ih) / 2, iw, ih, null)
  canvas.dispose()
}

internal fun bind(
  component: javax.swing.JComponent,
  key: String,
  action: () -> Unit,
) {
  // A root-pane binding fires anywhere in its window. Other components react only while focused.
  // The key string is also the action-map key, so binding it again replaces the earlier action.
  component.getInputMap(
    if (component is javax.swing.JRootPane) javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
    else javax.swing.JComponent.WHEN_FOCUSED
  ).put(javax.swing.KeyStroke.getKeyStroke(key), key)

  component.actionMap.put(key, object : javax.swing.AbstractAction() {
    override fun actionPerformed(e: java.awt.event.ActionEvent) { action() }
  })
}

/**
 * Formats an ISO-8601 instant in the system zone. Any parse failure yields the fixed offline text.
 */
private fun profilePresence(
  value: String
): String = runCatching {
  "был(а) ${DateTimeFormatter.ofPattern("dd.MM в HH:mm").withZone(ZoneId.systemDefault()).format(
    Instant.parse(value)
  )}"
}.getOrDefault("Не в сети")
