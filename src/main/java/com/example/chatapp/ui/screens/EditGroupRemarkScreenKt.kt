package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import kotlinx.coroutines.launch

/**
 * 编辑我对本群的备注（只有自己可见）。保存经 saveGroupRemark 提交，成功后交给 onSave。
 */
@Composable
fun EditGroupRemarkScreen(
    groupId: String,
    currentRemark: String,
    onBack: () -> Unit,
    onSave: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val remark = remember { mutableStateOf(currentRemark) }
    val isSaving = remember { mutableStateOf(false) }

    // The caller fills currentRemark after its request returns; the field follows it.
    LaunchedEffect(currentRemark) { remark.value = currentRemark }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Icon(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
                        tint = Color.Unspecified
                    )
                    Text("群聊备注", modifier = Modifier.align(Alignment.Center), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = remark.value,
                onValueChange = { remark.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = `ComposableSingletons$EditGroupRemarkScreenKt`.remarkPlaceholder,
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = Color(0xFF07C160)
                )
            )
            Text(
                "备注只有自己可见",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color(0xFF999999),
                fontSize = 13.sp
            )
            Spacer(Modifier.height(24.dp))
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clickable(enabled = !isSaving.value) {
                        isSaving.value = true
                        scope.launch { saveGroupRemark(groupId, onSave, context, remark, isSaving) }
                    },
                shape = RoundedCornerShape(8.dp),
                color = if (isSaving.value) Color(0xFFCCCCCC) else Color(0xFF07C160),
                content = `ComposableSingletons$EditGroupRemarkScreenKt`.saveButtonLabel
            )
        }
    }
}
