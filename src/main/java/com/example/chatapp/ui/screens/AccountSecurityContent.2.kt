package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Phone-change form. All state is owned by the caller and shared with AccountSecurityScreenSubmit.
 * Setting dialogType to null closes the dialog.
 */
@Composable
internal fun AccountSecurityContent(
  newPhone: MutableState<String>,
  phoneVerifyCode: MutableState<String>,
  scope: CoroutineScope,
  phoneCountdown: MutableState<Int>,
  toastMessage: MutableState<String?>,
  isLoading: MutableState<Boolean>,
  dialogType: MutableState<String?>,
  newPassword: MutableState<String>,
  confirmPassword: MutableState<String>,
  oldPassword: MutableState<String>
) {
  Column(
    modifier = Modifier.padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text("更换手机号", color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(20.dp))
    OutlinedTextField(
      value = newPhone.value,
      onValueChange = { if (it.length <= 11 && it.all { ch -> ch.isDigit() }) newPhone.value = it },
      label = { Text("新手机号") },
      modifier = Modifier.fillMaxWidth(),
      singleLine = true,
      colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.Black,
        unfocusedTextColor = Color.Black
      ),
      trailingIcon = {
        Text("${newPhone.value.length}/11", fontSize = 12.sp, color = Color.Gray)
      }
    )
    Spacer(modifier = Modifier.height(12.dp))
    Row(
      verticalAlignment = Alignment.CenterVertically
    ) {
      OutlinedTextField(
        value = phoneVerifyCode.value,
        onValueChange = { if (it.length <= 6 && it.all { ch -> ch.isDigit() }) phoneVerifyCode.value = it },
        label = { Text("验证码") },
        modifier = Modifier.weight(1f),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
          focusedTextColor = Color.Black,
          unfocusedTextColor = Color.Black
        )
      )
      Spacer(modifier = Modifier.width(12.dp))
      Surface(
        modifier = Modifier
          .width(110.dp)
          .height(56.dp)
          .clickable {
            // Only react while no countdown is running
            if (phoneCountdown.value == 0) {
              // Only the length needs checking here, because the input filter already admits
              // digits alone.
              if (newPhone.value.length != 11) {
                toastMessage.value = "请输入正确的11位手机号"
              } else {
                scope.launch {
                  val response = mockSendPhoneCode(newPhone.value, "common")
                  if (response.success) {
                    // The countdown starts only after a successful send. On failure it stays 0, so
                    // the button can be tapped again at once.
                    phoneCountdown.value = 60
                    toastMessage.value = "验证码已发送至 ${newPhone.value}，请查收"
                    // Ticks once per second inside the caller's scope: 60 steps of 1000 ms, about
                    // one minute before the button re-enables.
                    while (phoneCountdown.value > 0) {
                      delay(1000)
                      phoneCountdown.value -= 1
                    }
                  } else {
                    toastMessage.value = "发送失败: ${response.message}"
                  }
                }
              }
            }
          },
        shape = RoundedCornerShape(8.dp),
        color = if (phoneCountdown.value > 0) Color(0xFFEEEEEE) else Color(0xFFF5F5F5)
      ) {
        Box(
          contentAlignment = Alignment.Center,
          modifier = Modifier.fillMaxSize()
        ) {
          Text(
            text = if (phoneCountdown.value > 0) "${phoneCountdown.value}s" else "获取验证码",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
          )
        }
      }
    }
    Spacer(modifier = Modifier.height(12.dp))
    if (isLoading.value) {
      Spacer(modifier = Modifier.height(16.dp))
      CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        color = Color(0xFF07C160)
      )
    }
    Spacer(modifier = Modifier.height(24.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top
    ) {
      Surface(
        modifier = Modifier
          .weight(1f)
          .height(44.dp)
          .clickable { if (!isLoading.value) dialogType.value = null },
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFFF5F5F5)
      ) {
        Box(
          contentAlignment = Alignment.Center,
          modifier = Modifier.fillMaxSize()
        ) {
          Text("取消", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
      }
      Surface(
        modifier = Modifier
          .weight(1f)
          .height(44.dp)
          .clickable {
            // Guards against a second submit while the first still holds isLoading.
            if (!isLoading.value) {
              AccountSecurityScreenSubmit(
                scope = scope,
                isLoading = isLoading,
                dialogType = dialogType,
                newPassword = newPassword,
                confirmPassword = confirmPassword,
                toastMessage = toastMessage,
                oldPassword = oldPassword,
                newPhone = newPhone,
                phoneVerifyCode = phoneVerifyCode
              )
            }
          },
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFF07C160)
      ) {
        Box(
          contentAlignment = Alignment.Center,
          modifier = Modifier.fillMaxSize()
        ) {
          Text("提交", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
      }
    }
  }
}
