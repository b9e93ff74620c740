package com.example.chatapp.extras

import android.app.Application
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.AgreementRoute
import com.example.chatapp.MembershipRoute
import com.example.chatapp.PayRoute
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Membership, its agreement and paying for a plan, through the route bodies as ChatApp's NavHost
 * reaches them, against the server replacement: orders stay unpaid unless the test marks them paid.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class MembershipPayScreenTest {
    @get:Rule(order = 0)
    val registerActivity = ExtrasParty.registerActivity()

    /** Effects on the main thread as in the app. */
    @get:Rule(order = 1)
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var party: ExtrasParty
    private lateinit var nav: NavHostController
    private lateinit var me: String

    @Before
    fun setUp() {
        party = ExtrasParty(compose)
        me = party.registerAndLogin("小明", "13700000001")
    }

    @After
    fun tearDown() = party.tearDown()

    private fun showMembership() = compose.setContent {
        nav = rememberNavController()
        val scope = rememberCoroutineScope()
        NavHost(nav, startDestination = "membership") {
            composable("membership", content = MembershipRoute(nav).content)
            composable("agreement") { AgreementRoute(nav)(this, it) }
            composable("pay/{plan}") { PayRoute(nav, scope)(this, it) }
        }
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route
    private fun plan() = nav.currentBackStackEntry?.arguments?.getString("plan")
    private fun isMemberOnServer() = runBlocking { (UserRepository.getMembership() as Result.Success).data.is_member }
    private fun myOrders() = synchronized(party.server) { party.server.orders.values.filter { it.userId == me } }

    // The site config hides the monthly plan; the agreement opens from the consent line; the
    // subscribe button goes to pay/ with the plan chosen.
    @Test
    fun monthlyPlanHiddenByConfig_agreementOpens_subscribeGoesToPay() {
        party.server.monthlyVipVisible = false
        showMembership()
        party.waitForNoText("按月订阅")
        compose.onNodeWithText("按年订阅").assertExists()

        compose.onNodeWithText("会员服务协议", substring = true).performScrollTo().performClick()
        party.waitFor { route() == "agreement" }
        compose.onNodeWithText("最后更新日期", substring = true).assertExists()
        compose.runOnIdle { nav.popBackStack() }

        compose.onNodeWithText("立即开通 ¥99/年").performScrollTo().performClick()
        party.waitFor { route() == "pay/{plan}" }
        assertEquals("yearly", plan())
        compose.onNodeWithText("年度会员").assertExists()
    }

    // Paying leaves the user a non-member (the payment SDK stand-in answers unpaid, and the manual confirm
    // is refused by pay_result while the order is unpaid); once the test marks the order paid, the confirm succeeds
    // and the app's current user shows the membership.
    @Test
    fun payingLeavesNonMember_untilOrderMarkedPaid() {
        showMembership()
        party.waitForText("按月订阅")
        compose.onNodeWithText("按月订阅").performScrollTo().performClick()
        compose.onNodeWithText("立即开通 ¥9.9/月").performScrollTo().performClick()
        party.waitFor { route() == "pay/{plan}" }
        assertEquals("monthly", plan())

        // Alipay (the default): the SDK stand-in answers unpaid.
        compose.onNodeWithText("确认支付 ¥9.9").performClick()
        party.waitForText("支付失败")
        compose.onNodeWithText("确定").performClick()
        assertEquals(listOf("pending"), myOrders().map { it.status })
        assertFalse(isMemberOnServer())

        // WeChat Native: a QR of the order's code_url; confirming while unpaid is refused.
        compose.onNodeWithText("微信支付").performClick()
        compose.onNodeWithText("确认支付 ¥9.9").performClick()
        party.waitForText("微信扫码支付")
        compose.onNodeWithContentDescription("支付二维码").assertExists()
        compose.onNodeWithText("我已完成支付").performClick()
        party.waitForText("支付失败")
        compose.onNodeWithText("确定").performClick()
        assertFalse(isMemberOnServer())
        assertFalse(currentUser.value.isMember)

        // Pay again; the billing side reports this order paid, then the confirm goes through.
        compose.onNodeWithText("确认支付 ¥9.9").performClick()
        party.waitForText("微信扫码支付")
        val order = myOrders().last()
        assertEquals("wechat_native", order.method)
        party.server.markOrderPaid(order.id)
        compose.onNodeWithText("我已完成支付").performClick()
        party.waitForText("支付成功")
        compose.onNodeWithText("确定").performClick()
        party.waitFor { currentUser.value.isMember }
        assertEquals("membership", route())
        assertTrue(isMemberOnServer())
    }
}
