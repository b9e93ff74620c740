package com.example.chatapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Identical to lambda2. Both are private, so only this file can use them. The RowScope receiver
 * fits a button content slot.
 */
private val lambda1: @Composable RowScope.() -> Unit = {
    Text("重试", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

}
private val lambda2: @Composable RowScope.() -> Unit = {
    Text("重试", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

}
private val lambda3: @Composable RowScope.() -> Unit = {
    Text("复制链接", color = Color.White, fontWeight = FontWeight.SemiBold)

}
/**
 * The ColumnScope receiver lets this act as card content, with 20.dp inner padding.
 */
private val lambda4: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("活动规则", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

            Spacer(modifier = Modifier.height(12.dp))

            RuleLine("1. 通过邀请链接/二维码完成注册的用户，自动与您绑定邀请关系。")
            RuleLine("2. 被邀请人完成充值开通会员后，计入您的邀请有效人数。")
            // Rules 3 and 4 state the same threshold of 3 from both sides, so edit them together.
            RuleLine("3. 有效人数 ≥ 3 人时，系统自动为您开通会员资格。")
            RuleLine("4. 当已邀请的付费会员过期导致有效人数 < 3 时，系统自动关闭您的奖励会员。")
            RuleLine("5. 每人仅能绑定一位邀请人，不可更改。")
    }

}
