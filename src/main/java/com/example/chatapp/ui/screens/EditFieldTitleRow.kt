/*
 * Draws the top bar of a field-editing screen: a back icon that calls onBack, a title chosen from
 * fieldType, and a spinner while a save runs. The caller owns isSaving and flips it around its
 * save work. Because the row reads isSaving.value, changing it shows or hides the spinner on the
 * next recomposition.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R

// 編輯頁面的標題列：左側返回按鈕，中間標題，右側保存中的進度提示
@Composable
internal fun EditFieldTitleRow(
    onBack: () -> Unit,
    fieldType: String,
    isSaving: MutableState<Boolean>
) {
            // Color.Unspecified as the tint draws the back icon in the drawable's own colors
            // instead of recoloring it.
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 返回按鈕
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "返回", // 無障礙描述文字
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { onBack() },
                    tint = Color.Unspecified
                )
                
        // 根據欄位類型顯示標題
        val title = when (fieldType) {
            "name" -> "修改昵称"
            "signature" -> "修改个性签名"
            "gender" -> "修改性别"
            "region" -> "修改地区"
            "birthday" -> "修改出生年月"
            "phone" -> "修改手机号"
            else -> "编辑"
        }
        // The title comes from an exact, case-sensitive match on fieldType. Any other key, such as
        // "Name" or "email", falls back to the generic "编辑" label.
        Text(
            text = title,
            modifier = Modifier.padding(start = 16.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer takes all leftover width, which pushes the spinner to the right
        // edge. Without it, the spinner would sit right after the title.
        Spacer(Modifier.weight(1f))
            // 保存中顯示進度指示
        if (isSaving.value) {
            // The spinner is composed only while saving.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = Color(0xFF07C160)
            )
        }
}
}
