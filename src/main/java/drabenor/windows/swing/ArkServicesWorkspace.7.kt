package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomLauncher
import drabenor.windows.state.DesktopController

/**
 * Workspace panel for the store and ПалЭфир sections; every server callback gets the workspace
 * passed in explicitly.
 */
class ArkServicesWorkspace : JPanel(), AutoCloseable {
    private val controller: DesktopController
    private val status: JLabel
    private var liveFeed: String
    private val storeCart: LinkedHashMap<Int, ArkCartLine>

    // Requests the user's own store data and passes it on together with the already loaded pages.
    private fun loadOwnedStore(
        workspace: ArkServicesWorkspace,
        catalog: JSONObject,
        ordersPage: JSONObject?,
        currentGeneration: Long,
        walletPage: JSONObject?
    ) {
        workspace.controller.arkObject(
            "/api/v1/me/store"
        ) { store, storeError ->
            loadOwnedStoreResult(
                catalog,
                ordersPage,
                walletPage,
                workspace,
                currentGeneration,
                store,
                storeError
            )
        }
    }

    /**
     * The wallet error is not checked; a failed wallet request is passed on as a null page.
     */
    private fun storeWalletLoaded(
        workspace: ArkServicesWorkspace,
        catalog: JSONObject,
        ordersPage: JSONObject?,
        currentGeneration: Long,
        walletPage: JSONObject?,
        error: String?
    ) {
        loadOwnedStore(workspace, catalog, ordersPage, currentGeneration, walletPage)
    }

    /**
     * The orders error is ignored; a failed orders request reaches the store step as a null page,
     * and the wallet page is always null on this path.
     */
    private fun storeOrdersLoaded(
        workspace: ArkServicesWorkspace,
        catalog: JSONObject,
        currentGeneration: Long,
        ordersPage: JSONObject?,
        error: String?
    ) {
        loadOwnedStore(workspace, catalog, ordersPage, currentGeneration, null)
    }

    private fun storeCatalogLoaded(
        workspace: ArkServicesWorkspace,
        currentGeneration: Long,
        catalog: JSONObject?,
        catalogError: String?
    ) {
        // Only a missing catalog stops the chain; orders and store failures still let the store
        // load.
        if (catalog == null) {
            val message = catalogError ?: "Каталог недоступен"
            workspace.showFailure(currentGeneration, message)
            return
        }
        workspace.controller.arkObject(
            "/api/v1/me/store-orders"
        ) { ordersPage, ordersError ->
            storeOrdersLoaded(
                workspace,
                catalog,
                currentGeneration,
                ordersPage,
                ordersError
            )
        }
    }

    private fun checkoutResultReceived(
        submit: Ref.ObjectRef<JButton?>,
        statusLabel: JLabel,
        workspace: ArkServicesWorkspace,
        shell: SecondaryDialog,
        result: JSONObject?,
        error: String?
    ) {
        if (result == null) {
            // A null element means the button was never assigned, which is reported like an unset
            // lateinit property.
            val button = submit.element
                ?: throw UninitializedPropertyAccessException("lateinit property submit has not been initialized")
            // The submit button is re-enabled so the user can retry after a failed request.
            button.isEnabled = true
            statusLabel.foreground = PalColors.DANGER
            statusLabel.text = error ?: "Заказ не создан"
            return
        }
        // The cart is cleared only after the order is created; on failure it stays intact so the
        // user can submit again.
        workspace.storeCart.clear()
        shell.dispose()
        // The created order may come wrapped under "order" or as the top-level object; both shapes
        // are accepted.
        val order = result.optJSONObject("order") ?: result
        // When online payment is possible, the refresh waits for the payment dialog's callback;
        // the return stops a second, immediate refresh.
        if (order.optBoolean("canPayWithYooKassa")) {
            showStoreOrderPayment(
                workspace,
                workspace.controller,
                order
            ) { workspace.refresh() }
            return
        }
        workspace.refresh()
    }

    private fun onLiveFeedSelected(
        workspace: ArkServicesWorkspace,
        it: String
    ) {
        // The selected key is stored before refresh, because the session request reads liveFeed.
        workspace.liveFeed = it
        workspace.refresh()
    }

    private fun buildLivePanel(
        workspace: ArkServicesWorkspace,
        sessions: JSONArray,
        capabilities: JSONObject,
        clientMediaReady: Boolean,
        container: JPanel
    ) {
        val container2 = JPanel(BorderLayout())
        container2.isOpaque = false
        val center = JPanel()
        center.isOpaque = false
        // Axis 1 is BoxLayout.Y_AXIS, so rows stack vertically.
        center.layout = BoxLayout(center, 1)
        center.add(workspace.sectionHeading("ПалЭфир"))
        center.add(vGap(3))
        // The text checks the server and local media flags, but the colour follows only the server
        // "mediaReady" flag.
        center.add(
            label(
                if (!capabilities.optBoolean("enabled")) "Сервис закрыт сервером"
                else if (capabilities.optBoolean("mediaReady") && clientMediaReady) "Серверный и Windows-медиаконтуры готовы"
                else if (capabilities.optBoolean("mediaReady")) "Windows-медиаконтур недоступен"
                else "Управление доступно, медиаконтур ещё не готов",
                12,
                if (capabilities.optBoolean("mediaReady")) PalColors.GREEN else PalColors.MUTED,
                true
            )
        )
        container2.add(center, BorderLayout.CENTER)
        // Alignment 2 is FlowLayout.RIGHT, with 8 px horizontal and 0 px vertical gaps.
        val east = JPanel(FlowLayout(2, 8, 0))
        east.isOpaque = false
        val button = primaryButton("Создать эфир") {
            showCreateLiveSession(workspace, workspace.controller) { workspace.refresh() }
        }
        // The button keeps its handler but stays disabled unless the capabilities allow preparing
        // a session.
        button.isEnabled = canPrepareArkLive(capabilities)
        east.add(button)
        container2.add(east, BorderLayout.EAST)
        container.add(container2)
        container.add(vGap(15))
        container.add(
            workspace.choiceBar(
                linkedMapOf("mine" to "Мои", "live" to "Сейчас", "upcoming" to "Предстоящие", "subscriptions" to "Подписки", "replays" to "Записи"),
                workspace.liveFeed
            ) { onLiveFeedSelected(workspace, it) }
        )
        container.add(vGap(17))
        // With no sessions the placeholder is shown and the loop below adds nothing.
        if (sessions.length() == 0) {
            container.add(
                emptyPanel(
                    "Эфиров в этом разделе нет",
                    "Созданные и доступные сессии появятся автоматически"
                )
            )
        }
        val length = sessions.length()
        for (index in 0 until length) {
            // Entries that are not JSON objects are skipped silently.
            val session = sessions.optJSONObject(index) ?: continue
            val state = session.optString("status")
            container.add(
                workspace.dataCard(
                    session.optString("title", "ПалЭфир"),
                    "${liveModeTitle(
                        session.optString("mode")
                    )} · ${liveStatusTitle(state)}",
                    listOf(
                        formatServerTime(session.optString("scheduledAt")),
                        session.optString("role"),
                        session.optJSONArray("contexts")?.optJSONObject(0)?.optString("title") ?: ""
                    ),
                    session.optString("description"),
                    listOf(
                        ("Открыть" to {
                            showArkLiveSessionDialog(workspace, workspace.controller, session, capabilities) { workspace.refresh() }
                        })
                    )
                )
            )
            container.add(vGap(9))
        }
    }

    private fun livePageLoaded(
        workspace: ArkServicesWorkspace,
        currentGeneration: Long,
        capabilities: JSONObject,
        clientMediaReady: Boolean,
        pageData: JSONObject?,
        pageError: String?
    ) {
        if (pageData == null) {
            val message = pageError ?: "Каталог эфиров недоступен"
            workspace.showFailure(currentGeneration, message)
            return
        }
        // A response without "items" is shown as an empty list, not as an error.
        val sessions = pageData.optJSONArray("items") ?: JSONArray()
        workspace.replaceContent(currentGeneration) {
            buildLivePanel(
                workspace,
                sessions,
                capabilities,
                clientMediaReady,
                it
            )
        }
    }

    private fun liveCapabilitiesLoaded(
        workspace: ArkServicesWorkspace,
        currentGeneration: Long,
        capabilities: JSONObject?,
        error: String?
    ) {
        if (capabilities == null) {
            val message = error ?: "ПалЭфир недоступен"
            workspace.showFailure(currentGeneration, message)
            return
        }
        // The local runtime check runs once, before the session request, and its result is reused
        // when the page is built.
        val mediaReady = PalNativeRoomLauncher.isRuntimeAvailable()
        // The feed key is URL-encoded; at most 30 sessions are requested, and nothing here pages
        // beyond them.
        workspace.controller.arkObject(
            "/api/v1/live-sessions?feed=" + encode(workspace.liveFeed) + "&limit=30"
        ) { pageData, pageError ->
            livePageLoaded(
                workspace,
                currentGeneration,
                capabilities,
                mediaReady,
                pageData,
                pageError
            )
        }
    }

    private fun avatarLoaded(
        workspace: ArkServicesWorkspace,
        value: JSONObject?,
        error: String?
    ) {
        // On failure only the status label changes and no refresh runs, so the current content
        // stays on screen.
        if (value == null) {
            workspace.status.text = error ?: "Аватар не загружен"
            workspace.status.foreground = PalColors.DANGER
            return
        }
        workspace.refresh()
    }

    private fun emojiLoaded(
        workspace: ArkServicesWorkspace,
        value: JSONObject?,
        error: String?
    ) {
        if (value == null) {
            workspace.status.text = error ?: "Эмодзи не загружен"
            workspace.status.foreground = PalColors.DANGER
            return
        }
        workspace.refresh()
    }

    private fun backgroundLoaded(
        workspace: ArkServicesWorkspace,
        value: JSONObject?,
        error: String?
    ) {
        if (value == null) {
            workspace.status.text = error ?: "Фон не загружен"
            workspace.status.foreground = PalColors.DANGER
            return
        }
        workspace.refresh()
    }
}
