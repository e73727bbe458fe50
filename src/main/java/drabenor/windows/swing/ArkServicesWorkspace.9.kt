package drabenor.windows.swing

import java.awt.BorderLayout
import javax.swing.JPanel
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.state.DesktopController

// This file is part of the class ArkServicesWorkspace. It shows the part that loads the profile
// and moderation pages: it fetches each section through the controller, nesting the follow-up
// requests, and then hands the results to the panel builders. The rest of the class is in other files.
//
// Members of the class used here and declared in other parts:
//   private fun replaceContent(currentGeneration: Long, block: (JPanel) -> Unit)
//   private fun showFailure(currentGeneration: Long, message: String)
//   private fun renderModeration(currentGeneration: Long, reports: JSONArray, decisions: JSONArray, queue: JSONArray, canModerate: Boolean)
//   private fun loadProfilePageSections(avatars: JSONArray, emojis: JSONArray, backgrounds: JSONArray, trainingItems: JSONArray, security: JSONObject?, sessions: JSONArray?, avatarsPage: JSONObject, trainingPage: JSONObject?, panel: JPanel)
class ArkServicesWorkspace(
    private val controller: DesktopController
) : JPanel(BorderLayout()), AutoCloseable {
    // Handles the avatars response of loadProfilePage and requests the remaining profile sections.
    private fun loadProfileAvatars(currentGeneration: Long, avatarsPage: JSONObject?, avatarError: String?) {
        // Only a missing avatars page aborts the profile page. A generic message is shown when no
        // error text came back.
        if (avatarsPage == null) {
            showFailure(currentGeneration, avatarError ?: "Аватары недоступны")
            return
        }
        // The section requests run one after another, each started from the previous callback.
        // Their error texts are ignored, so a failed section arrives as null and does not stop the
        // page.
        controller.arkObject("/api/v1/me/custom-emojis") { emojiPage, _ ->
            controller.arkObject("/api/v1/me/message-backgrounds") { backgroundPage, _ ->
                controller.arkObject("/api/v1/me/ai-training/backgrounds") { trainingPage, _ ->
                    controller.arkObject("/api/v1/me/security") { security, _ ->
                        controller.arkArray("/api/v1/me/sessions") { sessions, _ ->
                            val avatars = avatarsPage.optJSONArray("items") ?: JSONArray()
                            // A missing page or one without "items" becomes an empty array.
                            // Security and sessions are passed on as they are and may be null.
                            val emojis = emojiPage?.optJSONArray("items") ?: JSONArray()
                            val backgrounds = backgroundPage?.optJSONArray("items") ?: JSONArray()
                            val trainingItems = trainingPage?.optJSONArray("items") ?: JSONArray()
                            replaceContent(currentGeneration) { panel ->
                                loadProfilePageSections(avatars, emojis, backgrounds, trainingItems, security, sessions, avatarsPage, trainingPage, panel)
                            }
                        }
                    }
                }
            }
        }
    }
    // Handles the reports response of loadModerationPage; the pending queue is only fetched for moderators.
    private fun loadModerationReports(currentGeneration: Long, reports: JSONArray?, reportsError: String?) {
        if (reports == null) {
            showFailure(currentGeneration, reportsError ?: "Обращения недоступны")
            return
        }
        controller.arkArray("/api/v1/me/moderation/decisions") { decisions, _ ->
            val session = controller.session
            // Moderators are users with role "admin" or any admin permission starting with
            // "moderate". With no session this is false.
            val canModerate = session?.user?.role == "admin" ||
                controller.session?.user?.adminPermissions?.any { it.startsWith("moderate") } == true
            if (canModerate) {
                // Only moderators trigger this extra request. A failed queue, like failed
                // decisions, renders as empty.
                controller.arkArray("/api/v1/moderation/reports?status=pending") { queue, _ ->
                    renderModeration(currentGeneration, reports, decisions ?: JSONArray(), queue ?: JSONArray(), true)
                }
            } else {
                renderModeration(currentGeneration, reports, decisions ?: JSONArray(), JSONArray(), false)
            }
        }
    }
}
