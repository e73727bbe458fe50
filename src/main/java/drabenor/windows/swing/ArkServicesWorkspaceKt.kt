package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.parseAttachment
import drabenor.windows.state.DesktopController

/*
 * This file is one part of a larger set of top-level declarations. It builds the
 * card panel for a public blog material, including its poll, attachment,
 * reaction and progress controls, and wires their actions to the server.
 */

fun publicBlogMaterialCard(
    shell: WorkspaceReaderPage,
    controller: DesktopController,
    material: JSONObject,
    onComment: () -> Unit = {},
    reload: () -> Unit,
): JPanel {
  // Squad live streams and published vertical videos get their own card layouts.
  if (material.optJSONObject("squadLive") != null) return PalSquadLiveCard(controller, material, onComment)
  // A missing status counts as published, so only an explicit other status keeps such a post on
  // this generic layout.
  val publicPalPostWithVideo = material.optString("status", "published") ==
      "published" &&
      material.optString("materialType") == "video" &&
      material.optString("scene") == "vertical" &&
      blogMaterialAttachments(material).any { item ->
          item.available && item.mimeType.startsWith("video/")
      }
  if (publicPalPostWithVideo) return PalPalsCard(controller, material, onComment)
  val id = material.optString("id")
  val type = material.optString("materialType", "article")
  val metadata = material.optJSONObject("metadata") ?: JSONObject()
  val poll = material.optJSONObject("pollResults")
  val attachments = material.optJSONArray("attachments") ?: JSONArray()
  val reactions = material.optJSONArray("reactions") ?: JSONArray()
  val myReaction = material.optString("myReaction")
  val card = object : ScrollableColumn() {
    // Height is capped at the preferred height so the vertical BoxLayout of the parent does not
    // stretch the card, while the width may grow to fill the column.
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
  }.apply {
    background = PalColors.SURFACE
    border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 19), BorderFactory.createEmptyBorder(16, 18, 16, 18))
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  card.add(
      object : JPanel(BorderLayout()) {
        override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
      }.apply {
        isOpaque = false
        add(
            JPanel().apply {
              isOpaque = false
              layout = BoxLayout(this, BoxLayout.Y_AXIS)
              add(ContentBodyText(
                  blogMaterialTitle(material),
                  size = 20).apply { font = palFont(20, true) })
              add(vGap(4))
              add(label(
                  text =
                      "${blogMaterialTypeTitle(material)} · ${formatServerTime(material.optString("publishedAt", material.optString("createdAt")))}",
                  size = 13,
                  color = PalColors.BLUE,
                  bold = true))
            }, BorderLayout.CENTER)
        material.optJSONObject("series")?.optString("title")?.takeIf { it.isNotBlank() }?.let {
          add(rawLabel(it, size = 13, bold = true, color = PalColors.MUTED), BorderLayout.EAST)
        }
      })

  val summary = material.optString("summary")
  val body = material.optString("body")
  if (summary.isNotBlank() || body.isNotBlank()) {
    card.add(vGap(12))
    card.add(BlogMaterialBody(controller, material))
  }

  if (type == "poll") {
    val options = metadata.optJSONArray("options") ?: JSONArray()
    val counts = poll?.optJSONArray("counts") ?: JSONArray()
    // -1 matches no option index, so no check mark is shown when there is no poll result or no
    // vote.
    val myOption = poll?.optInt("myOption", -1) ?: -1
    card.add(vGap(10))
    card.add(
        rawLabel(
            metadata.optString("question", "Опрос"), size = 14, bold = true, color = PalColors.DEEP_BLUE))
    card.add(vGap(6))
    for (itemIndex in 0 until options.length()) {
      val option = options.optString(itemIndex)
      card.add(
          outlinedButton(
                  "${if (itemIndex == myOption) "✓ " else ""}$option · ${counts.optInt(itemIndex)}") {
                    controller.arkObject(
                        "/api/v1/blog-materials/${encode(id)}/poll/vote",
                        "PUT",
                        JSONObject().put("optionIndex", itemIndex)) { _, pollError ->
                      SwingUtilities.invokeLater {
                        if (pollError.isNullOrBlank()) reload() else JOptionPane.showMessageDialog(shell.component, pollError)
                      }
                    }
                  }.apply {
                    maximumSize = Dimension(Int.MAX_VALUE, 36)
                    // Buttons are disabled only when closed is explicitly true; with no poll
                    // results, voting stays enabled.
                    isEnabled = poll?.optBoolean("closed") != true
                  })
      card.add(vGap(4))
    }
    card.add(label(
        if (poll?.optBoolean("closed") == true) {
          "Опрос завершён · ${poll.optInt("total")}"
        } else {
          "Голосов: ${poll?.optInt("total") ?: 0}"
        },
        size = 13,
        color = PalColors.MUTED))
  }

  if (attachments.length() > 0) {
    card.add(vGap(10))
    card.add(object : ScrollableColumn() {
      override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
    }.apply {
      for (attachmentIndex in 0 until attachments.length()) {
        val raw = attachments.optJSONObject(attachmentIndex) ?: continue
        // An attachment that fails to parse is skipped instead of breaking the whole card.
        val attachment = runCatching { parseAttachment(raw) }.getOrNull() ?: continue
        // Images and videos get an inline preview above their button; other types get only the
        // button.
        if (attachment.mimeType.startsWith("image/") || attachment.mimeType.startsWith("video/")) {
          add(MediaAttachmentPreview(
              controller,
              attachment,
              620,
              330,
              allowCopy = material.optBoolean("allowCopy", true),
              interactive = true))
          add(vGap(6))
        }
        // Names are cut to 60 characters; an unnamed first attachment becomes "Вложение 1",
        // because the index is shown 1-based.
        add(outlinedButton(raw.optString("name", "Вложение ${attachmentIndex + 1}").take(60)) {
          openAttachmentPreview(shell.component, controller, attachment, material.optBoolean("allowCopy", true))
        }.apply {
          // Unavailable attachments keep their button but cannot be opened.
          isEnabled = attachment.available
          font = palFont(14)
        })
        add(vGap(10))
      }
    })
  }

  card.add(vGap(10))
  val actions = mutableListOf<JButton>()
  // A missing visibility or status counts as public or published, so the badge shows unless either
  // is explicitly something else.
  if (material.optString("visibility", "public") == "public" &&
      material.optString("status", "published") == "published") {
    card.add(
        PaidTrendBadge(
            controller,
            "blog_material",
            id))
  }
  val reactionCounts = buildMap {
    for (itemIndex in 0 until reactions.length()) {
      val item = reactions.optJSONObject(itemIndex) ?: continue
      // If the same reaction appears twice, the later count wins.
      put(item.optString("reaction"), item.optInt("count"))
    }
  }
  // The heart includes the variation selector, so its count is found only if the server key
  // matches it exactly.
  listOf("👍", "\u2764\ufe0f", "😂", "🔥", "👏").forEach { reaction ->
    actions += outlinedButton("$reaction ${reactionCounts[reaction] ?: 0}") {
      controller.arkObject(
          "/api/v1/blog-materials/${encode(id)}/reaction",
          "PUT",
          JSONObject().put("reaction", if (myReaction == reaction) JSONObject.NULL else reaction)) { _, reactionError ->
        SwingUtilities.invokeLater {
          if (reactionError.isNullOrBlank()) reload() else JOptionPane.showMessageDialog(shell.component, reactionError)
        }
      }
    }.apply { foreground = if (myReaction == reaction) PalColors.BLUE else PalColors.INK }
  }
  if (type in setOf("article", "report", "audio", "video")) {
    val completed = material.optJSONObject("progress")?.optBoolean("completed") == true
    actions += outlinedButton(
        if (completed) "Прочитано ✓" else "Отметить прочитанным") {
      // Only the completed flag flips between clicks; the position kind and value sent are the
      // same both ways.
      controller.arkObject(
          "/api/v1/blog-materials/${encode(id)}/progress",
          "PUT",
          JSONObject()
              .put("positionKind", "percent")
              .put("positionValue", 10000)
              .put("completed", !completed)) { _, progressError ->
        SwingUtilities.invokeLater {
          if (progressError.isNullOrBlank()) reload() else JOptionPane.showMessageDialog(shell.component, progressError)
        }
      }
    }
  }
  material.optString("sourceUrl").takeIf { it.isNotBlank() }?.let { source ->
    actions += outlinedButton("Источник") { openRichTextLink(controller, source) }
  }
  // The strip always has at least the five reaction buttons.
  card.add(storefrontNavigationStrip(actions))

  if (material.optBoolean("aiDisclosure")) {
    card.add(vGap(7))
    card.add(label(
        "Материал содержит вклад ИИ", size = 12, color = PalColors.MUTED, bold = true))
  }
  if (material.optBoolean("commercial")) {
    card.add(vGap(4))
    card.add(label(
        "Коммерческий материал", size = 12, color = PalColors.MUTED, bold = true))
  }
  return card
}
