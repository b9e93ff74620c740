/*
 * Renders the membership purchase page: a fixed dark top bar above a scrolling body that holds a
 * banner, a privilege list, plan cards, a subscribe button and an agreement toggle.
 * MembershipScreen keeps all page state in remembered Compose state. One LaunchedEffect loads the
 * membership data and the site config, and the config decides whether the monthly card appears.
 * Tapping a card writes "monthly" or "yearly" into selectedPlan, which recolours the cards, shows
 * or hides the yearly hint, switches the button label and is the string handed to onNavigateToPay.
 * The private composables below take no state of their own and draw from their parameters, and
 * Palette holds the card text colours.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chatapp.R
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.MembershipDTO

/**
 * The caller supplies navigation: onBack leaves the page, onAgreementClick opens the agreement,
 * and onNavigateToPay receives the selected plan key.
 */
@Composable
fun MembershipScreen(
    onBack: () -> Unit,
    onAgreementClick: () -> Unit = {},
    onNavigateToPay: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Plan keys are plain strings. The cards, the hint and the button label each compare against
    // "monthly" or "yearly" literally, so a new key has to be added at every one of those
    // comparisons.
    var selectedPlan by remember { mutableStateOf("yearly") }
    var showSuccessDialog by remember { mutableStateOf(false) }
    // Starts as true, so the subscribe button is enabled on first display until the user unticks
    // the checkbox.
    var agreed by remember { mutableStateOf(true) }
    var membership by remember { mutableStateOf<MembershipDTO?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf("") }
    // Defaults to true, so the monthly card is shown while the config loads and stays shown if the
    // config request does not succeed.
    var monthlyVipVisible by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once each time the screen enters composition, and it is
    // cancelled if the screen leaves. The two requests run in sequence, so the config is fetched
    // only after the membership call returns. Any result other than Result.Success leaves the
    // state as it was.
    LaunchedEffect(Unit) {
        val result = UserRepository.getMembership()
        if (result is Result.Success) membership = result.data
        val configResult = UserRepository.getWebsiteConfig()
        if (configResult is Result.Success) {
            // Example: the user taps the monthly card before the config arrives, so selectedPlan
            // is "monthly". Then the config returns monthlyVipVisible = false, the monthly card
            // disappears, and the next line resets the plan to "yearly" so the button never offers
            // a hidden plan.
            monthlyVipVisible = configResult.data.monthlyVipVisible
            // The monthly plan may be hidden by the site config; fall back to yearly
            if (!monthlyVipVisible) selectedPlan = "yearly"
        }
    }

    // Paints the dark background behind the whole page, including the area under the top bar.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFF0D1B2A)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0D1B2A)
            ) {
                TopBar(onBack = onBack)
            }

            // weight(1f) gives this column the height left under the top bar. Only the body
            // scrolls, and the top bar stays fixed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Box stacks its children, so the text column below is drawn over the background
                // image inside a fixed 280dp header.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Crop scales the image to cover the full header without stretching and trims
                    // whatever overflows.
                    Image(
                        painter = painterResource(id = R.drawable.bg_vip_background),
                        contentDescription = "会员背景",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.vip_logo),
                            contentDescription = "VIP标志",
                            modifier = Modifier.size(120.dp)
                        )
                        Text(
                            text = "尊享会员特权",
                            modifier = Modifier.padding(top = 16.dp),
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "解锁更多专属功能",
                            modifier = Modifier.padding(top = 6.dp),
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 14.sp
                        )
                    }
                }

                // This white sheet with rounded top corners sits directly under the header and
                // holds all interactive content.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Color.White,
                            RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 0.dp, bottomStart = 0.dp)
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                Text(
                    text = "会员特权",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color(0xFF1A1A1A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // Each call draws one fixed row with a green dot. Add further privileges the same
                // way.
                PrivilegeItem(text = "私聊发送消息")
                PrivilegeItem(text = "群聊发送消息")

                Text(
                    text = "选择套餐",
                    modifier = Modifier.padding(top = 24.dp, bottom = 16.dp),
                    color = Color(0xFF1A1A1A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // When the monthly card is left out, the yearly card is the only weighted
                    // child in the Row and takes the full width.
                    if (monthlyVipVisible) {
                    // Both cards carry weight(1f), so they split the row width equally after the
                    // 12dp gap. Clicking anywhere on the card selects the monthly plan.
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .height(110.dp)
                            .clickable { selectedPlan = "monthly" },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (selectedPlan == "monthly") Color(0xFF07C160) else Color(0xFFF5F5F5)
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Text colours depend on selection: red price and light subtext on the
                            // green selected card, muted tones on the grey unselected card.
                            val unitColor = if (selectedPlan == "monthly") Palette.F72222 else Palette.E8556C
                            val subTextColor = if (selectedPlan == "monthly") Palette.FEF5E0 else Palette.B8A88E
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "¥",
                                    color = unitColor,
                                    fontSize = 12.sp
                                )
                                // The price is a literal. It must be kept in step with the monthly
                                // label in SubscribeButtonLabel, because neither reads the other.
                                Text(
                                    text = "9.9",
                                    modifier = Modifier.padding(start = 2.dp),
                                    color = unitColor,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "/月",
                                    modifier = Modifier.padding(start = 2.dp),
                                    color = unitColor,
                                    fontSize = 12.sp
                                )
                            }
                            Text(
                                text = "按月订阅",
                                modifier = Modifier.padding(top = 4.dp),
                                color = subTextColor,
                                fontSize = 11.sp
                            )
                        }
                    }
                    }

                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .height(110.dp)
                            .clickable { selectedPlan = "yearly" },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (selectedPlan == "yearly") Color(0xFF07C160) else Color(0xFFF5F5F5)
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Unlike the monthly card, the selected yearly card shows its price in
                            // white.
                            val unitColor = if (selectedPlan == "yearly") Palette.FFFFFF else Palette.E8556C
                            val subTextColor = if (selectedPlan == "yearly") Palette.FEF5E0 else Palette.B8A88E
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "¥",
                                    color = unitColor,
                                    fontSize = 12.sp
                                )
                                Text(
                                    text = "99",
                                    modifier = Modifier.padding(start = 2.dp),
                                    color = unitColor,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Modifier order matters here. The first padding spaces the badge
                                // away from the price, the background paints the yellow pill, and
                                // the second padding sets the space between the pill edge and its
                                // text.
                                Box(
                                    modifier = Modifier
                                        .padding(start = 2.dp)
                                        .background(Color(0xFFFFD700), RoundedCornerShape(8.dp))
                                        .padding(horizontal = 4.dp, vertical = 1.dp)
                                ) {
                                    Text(
                                        text = "最值钱",
                                        color = Color(0xFF1A1A1A),
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            Text(
                                text = "按年订阅",
                                modifier = Modifier.padding(top = 4.dp),
                                color = subTextColor,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                // The hint is a fixed string shown only for the yearly plan. Its monthly figure
                // matches 99 / 12 = 8.25, but nothing is computed, so the text must be edited by
                // hand whenever a price changes.
                if (selectedPlan == "yearly") {
                    Text(
                        text = "相当于每月¥8.25，比月付省26%",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        color = Color(0xFFFF6B35),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Two guards block payment without consent: enabled = agreed greys out the button
                // and ignores taps, and onClick checks agreed again.
                Button(
                    onClick = {
                        if (agreed) {
                            // Passes the raw key, "monthly" or "yearly", and leaves it to the
                            // caller to map it to a payment.
                            onNavigateToPay(selectedPlan)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 32.dp)
                        .height(56.dp),
                    enabled = agreed,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF07C160),
                        disabledContainerColor = Color(0xFFCCCCCC)
                    )
                ) {
                    SubscribeButtonLabel(selectedPlan = selectedPlan)
                }

                // The error line takes space only while errorMsg is non-empty, so the layout does
                // not shift when there is no error.
                if (errorMsg.isNotEmpty()) {
                    Text(
                        text = errorMsg,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        color = Color(0xFFFF3B30),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the image flips agreed. The same value picks the checked or
                    // unchecked drawable and enables the subscribe button.
                    Image(
                        painter = painterResource(
                            id = if (agreed) R.drawable.ic_check_selected else R.drawable.ic_check_unselected
                        ),
                        contentDescription = "协议勾选",
                        modifier = Modifier
                            .size(20.dp)
                            .clickable { agreed = !agreed }
                    )
                    // The whole text line is clickable, not just the green agreement title, so a
                    // tap on the leading words also calls onAgreementClick.
                    Text(
                        text = buildAnnotatedString {
                            append("开通即表示同意")
                            withStyle(SpanStyle(color = Color(0xFF07C160))) {
                                append("《会员服务协议》")
                            }
                        },
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clickable { onAgreementClick() },
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Surface tree and is shown whenever showSuccessDialog is true.
    // Confirming closes it and leaves the page through onBack. Dismissing by tapping outside only
    // closes it.
    if (showSuccessDialog) {
        AlertDialog(
            onDismissRequest = { showSuccessDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showSuccessDialog = false
                        onBack()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF07C160)
                    )
                ) {
                    DialogButtonLabel()
                }
            },
            title = {
                DialogTitle()
            },
            text = {
                DialogText()
            }
        )
    }
}

/**
 * Draws one privilege row: a green 22dp circle with a white centre dot, followed by the label.
 */
@Composable
fun PrivilegeItem(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Surface clips to CircleShape and fills with green. PrivilegeDot provides the white
        // centre.
        Surface(
            modifier = Modifier.size(22.dp),
            shape = CircleShape,
            color = Color(0xFF07C160)
        ) {
            PrivilegeDot()
        }
        Text(
            text = text,
            modifier = Modifier.padding(start = 12.dp),
            color = Color(0xFF333333),
            fontSize = 15.sp
        )
    }
}

/** 会员页配色（按色值命名） */
private object Palette {
    /**
     * Each colour is named by its hex value, so changing a value also means renaming it and every
     * reference to it.
     */
    val F72222 = Color(0xFFF72222)
    val E8556C = Color(0xFFE8556C)
    val FEF5E0 = Color(0xFFFEF5E0)
    val B8A88E = Color(0xFFB8A88E)
    val FFFFFF = Color(0xFFFFFFFF)
}

/** 顶部栏：返回 + 标题 */
@Composable
private fun TopBar(onBack: () -> Unit) {
    // Both texts are aligned inside one full-width Box, so the title stays centred on the screen
    // whatever the width of the back text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable(onClick = onBack),
            color = Color.White,
            fontSize = 15.sp
        )
        Text(
            text = "会员中心",
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** 开通按钮文案，跟随所选套餐 */
@Composable
private fun SubscribeButtonLabel(selectedPlan: String) {
    // Only "monthly" gives the monthly label. Every other value, including any unexpected key,
    // shows the yearly price.
    Text(
        text = if (selectedPlan == "monthly") "立即开通 ¥9.9/月" else "立即开通 ¥99/年",
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Title of the success dialog in MembershipScreen.
 */
@Composable
private fun DialogTitle() {
    Text("开通成功", fontWeight = FontWeight.Bold)
}

/**
 * Body text of the success dialog.
 */
@Composable
private fun DialogText() {
    Text("会员特权已生效")
}

/**
 * White label for the green confirm button in the success dialog.
 */
@Composable
private fun DialogButtonLabel() {
    Text("确定", color = Color.White)
}

/** 特权圆点 */
@Composable
private fun PrivilegeDot() {
    // Inside a Surface, content gets the Surface size as a minimum. This outer Box therefore fills
    // the 22dp circle, and Alignment.Center places the 8dp dot at its middle.
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(Color.White, CircleShape)
        )
    }
}
