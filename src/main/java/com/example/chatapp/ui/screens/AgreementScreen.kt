/*
 * Renders a full-screen, static membership service agreement. A white, raised header bar with a
 * back icon and a centred title sits above a scrollable body of titled clauses. The only
 * interaction is the back icon, which calls the caller-supplied onBack. Apart from the scroll
 * position that Compose remembers, the screen keeps no state, and the clause text lives in a local
 * list of title/body pairs.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

/**
 * The caller's modifier is applied only to the outer Surface. Inner elements start from a fresh
 * Modifier, so caller padding or sizing affects the screen as a whole.
 */
@Composable
fun AgreementScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The light grey background shows around and below the white header bar.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // The header comes first with no weight, so it stays fixed at the top. The body below
        // takes all remaining height and scrolls inside it.
        Column(modifier = Modifier.fillMaxSize()) {
            // 头部导航
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // A Box lets the icon and title overlap. The title is centred on the full bar
                // width whatever the icon's size.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // Color.Unspecified keeps the drawable's own colours instead of tinting it
                    // with the content colour. The click target is only the 24dp icon.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier
                            .size(24.dp)
                            .clickable(onClick = onBack)
                            .align(Alignment.CenterStart),
                        tint = Color.Unspecified
                    )
                    Text(
                        text = "会员服务协议",
                        modifier = Modifier.align(Alignment.Center),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // 内容
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // This copy of the title sits inside the scrolling body, so it scrolls away while
                // the header's copy stays visible.
                Text(
                    text = "会员服务协议",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // Each pair maps a clause heading to its body, and list order is display order.
                // Embedded newline characters split a body into numbered lines within one Text.
                val content = listOf(
                    "一、服务内容" to "本会员服务（以下简称\"本服务\"）是由ChatApp为您提供的增值服务。开通会员后，您将享有无广告体验、高清聊天图片、超大文件传输、专属会员表情、优先客服支持、社区帖子置顶等特权功能。",
                    "二、会员费用" to "1. 月会员：9.9元/月\n2. 年会员：99元/年\n会员费用在开通时一次性扣除，不支持按比例退款。年会员折合每月8.25元，较月付节省26%。",
                    "三、服务期限" to "1. 月会员有效期为一个自然月，自开通之日起计算。\n2. 年会员有效期为一年，自开通之日起计算。\n3. 会员到期后，相关特权将自动终止。如需继续享受会员服务，请重新开通。",
                    "四、用户权利与义务" to "1. 您应遵守国家法律法规及平台相关规定。\n2. 会员账号仅限本人使用，不得转让、出租或出借。\n3. 您不得利用会员特权从事任何违法违规活动。\n4. 如发现违规行为，平台有权暂停或终止您的会员服务。",
                    "五、平台权利与义务" to "1. 平台应按约定提供会员服务，保障服务质量。\n2. 平台有权根据运营需要调整会员特权内容及价格，调整前已开通的会员不受影响。\n3. 因不可抗力导致服务中断，平台不承担责任。",
                    "六、退款政策" to "1. 会员服务为虚拟商品，一经开通不支持无理由退款。\n2. 因平台原因导致服务无法正常使用的，平台将按比例退还剩余服务期的费用。",
                    "七、协议变更" to "本协议可能根据业务发展进行更新，更新后的协议将在平台公示。如您不同意更新内容，可停止使用本服务；继续使用则视为同意更新后的协议。",
                    "八、争议解决" to "本协议的订立、执行和解释均适用中华人民共和国法律。因本协议产生的争议，双方应友好协商解决；协商不成的，任何一方均可向平台所在地有管辖权的人民法院提起诉讼。"
                )

                // The 16dp top padding on each heading separates clauses. For the first clause, it
                // adds to the padding below the page title.
                content.forEach { (title, body) ->
                    Text(
                        text = title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF333333),
                        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
                    )
                    // A 22sp line height against a 14sp font spaces out the multi-line clause
                    // bodies.
                    Text(
                        text = body,
                        fontSize = 14.sp,
                        color = Color(0xFF666666),
                        lineHeight = 22.sp
                    )
                }

                // This footer is the last scroll item. Its 16dp bottom padding plus the column's
                // 16dp padding leaves 32dp beneath it.
                Text(
                    text = "最后更新日期：2026年7月18日",
                    fontSize = 12.sp,
                    color = Color(0xFF999999),
                    modifier = Modifier.padding(top = 24.dp, bottom = 16.dp)
                )
            }
        }
    }
}
