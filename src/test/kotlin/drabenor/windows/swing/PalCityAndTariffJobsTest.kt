package drabenor.windows.swing

import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.model.PalTrendTarget
import drabenor.windows.state.TariffSelection
import drabenor.windows.state.TestVault
import drabenor.windows.state.assumeStandIn
import drabenor.windows.state.awaitSnapshot
import drabenor.windows.state.registerAccount
import drabenor.windows.state.signedInController
import drabenor.windows.state.startedController

/** The PalCity editorial desk, tariff orders and paid trends, through the controller the screens call, against the stand-in. */
class PalCityAndTariffJobsTest {
    @BeforeTest
    fun standIn() = assumeStandIn()

    /**
     * Turns a callback into a blocking result: the callback completes a future, and get waits at
     * most 30 seconds before throwing TimeoutException. If the callback fires more than once, only
     * the first value is kept.
     */
    private fun <T> reply(call: ((T) -> Unit) -> Unit): T {
        val done = CompletableFuture<T>()
        call { done.complete(it) }
        return done.get(30, TimeUnit.SECONDS)
    }

    /** The project owner grants an editor login with a temporary password (palcity.json of the stand-in's state folder). */
    private fun grantEditor(login: String, password: String) {
        val home = System.getenv("DRABENOR_STANDIN_HOME")?.takeIf(String::isNotBlank)
            ?: File(System.getProperty("user.home"), ".drabenor-standin").path
        val file = File(home, "palcity.json")
        // Existing grants are kept and the new editor is appended, so grants from earlier runs
        // stay in the file. The random login keeps them from clashing.
        val grants = if (file.isFile) JSONObject(file.readText()) else JSONObject()
        // optJSONArray gives null when editors is missing, and only then is an empty array put in.
        grants.optJSONArray("editors") ?: grants.put("editors", JSONArray())
        grants.getJSONArray("editors").put(JSONObject().put("login", login).put("displayName", "Главный редактор").put("role", "admin").put("temporaryPassword", password))
        file.writeText(grants.toString())
    }

    @Test
    fun `the PalCity desk signs in with its cookie, replaces the temporary password and loads its dashboard`() {
        val login = "desk" + UUID.randomUUID().toString().take(8)
        grantEditor(login, "temporary-1")
        TestVault().use { store ->
            startedController(store.vault()).use { controller ->
                val (session, _) = reply<Pair<JSONObject?, String?>> { done -> controller.loginPalCity(login, "temporary-1") { s, e -> done(s to e) } }
                // Signing in with the temporary password returns an actor with mustChangePassword
                // set.
                assertEquals(true, session?.getJSONObject("actor")?.optBoolean("mustChangePassword"))
                // Nothing but the password change is open before the temporary password is replaced.
                val (_, refused) = reply<Pair<JSONObject?, String?>> { done -> controller.palCityObject("/dashboard") { d, e -> done(d to e) } }
                // Before the password change, the dashboard request is refused with
                // password_reset_required in the error.
                assertTrue(refused.orEmpty().contains("password_reset_required"))
                // A null result from changePalCityPassword means the change succeeded.
                assertNull(reply<String?> { done -> controller.changePalCityPassword("temporary-1", "editorial-pass-2") { done(it) } })
                val (restored, _) = reply<Pair<JSONObject?, String?>> { done -> controller.restorePalCitySession { s, e -> done(s to e) } }
                assertEquals(false, restored?.getJSONObject("actor")?.optBoolean("mustChangePassword"))

                // Unset fields are sent explicitly as JSON null.
                val task = JSONObject().put("planId", JSONObject.NULL).put("title", "Сводка погоды").put("brief", "К утру")
                    .put("assigneeId", JSONObject.NULL).put("scope", "network:ru-localities").put("dueAt", JSONObject.NULL).put("priority", "urgent")
                val (created, _) = reply<Pair<JSONObject?, String?>> { done -> controller.mutatePalCity("/tasks", body = task) { t, e -> done(t to e) } }
                val (dashboard, error) = reply<Pair<JSONObject?, String?>> { done -> controller.palCityObject("/dashboard") { d, e -> done(d to e) } }
                assertNull(error)
                assertTrue(dashboard!!.getJSONObject("tasks").optInt("todo") >= 1)
                // The new task must appear among dueTasks, matched by the id that the creation
                // returned.
                assertTrue((0 until dashboard.getJSONArray("dueTasks").length()).any { dashboard.getJSONArray("dueTasks").getJSONObject(it).optString("id") == created!!.optString("id") })
                // Logout is waited on before use closes the controller.
                reply<Unit> { done -> controller.logoutPalCity { done(Unit) } }
            }
        }
    }

    @Test
    fun `a tariff order is created and stays unpaid when its payment is started`() {
        val account = registerAccount("tariff")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                val checkout = assertNotNull(controller.tariffCheckout())
                runBlocking {
                    checkout.load()
                    checkout.prepare(TariffSelection("premium_monthly"))
                    // Before payment starts, the order is pending and its payment phase is
                    // not_started.
                    assertEquals("pending" to "not_started", checkout.order?.status to checkout.order?.payment?.phase)
                    checkout.startPayment("reader@example.org", "card", offerAccepted = true, receiptAccepted = true)
                    checkout.refresh()
                    checkout.load()
                }
                // After payment is started, the order stays pending with a failed payment phase,
                // and the user's account tier matches the one at registration.
                assertEquals("pending" to "failed", checkout.order?.status to checkout.order?.payment?.phase)
                assertEquals(account.session.user.accountTier, checkout.user?.accountTier)
            }
        }
    }

    @Test
    fun `a paid trend without bought trends is refused for good`() {
        val account = registerAccount("trend")
        TestVault().use { store ->
            signedInController(store, account).use { controller ->
                val target = PalTrendTarget("user", account.userId)
                // A freshly registered user holds no bought trends, so the send is refused. The
                // refusal is kept as this target's error, and no quantity stays pending.
                controller.paidTrends.send(target)
                controller.awaitSnapshot(what = "trend refused") { it.noticeMessage == "Недостаточно трендов" }
                assertEquals("Недостаточно трендов", controller.paidTrends.error(target))
                assertEquals(null, controller.paidTrends.pendingQuantity(target))
            }
        }
    }
}
