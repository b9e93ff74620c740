/*
 * Renders the body of the phone-number change dialog: a new-phone field, a verification-code field
 * with a send-code button, a loading spinner, and Cancel/Submit buttons. Every value it shows or
 * edits is a MutableState passed in, so edits made here are seen by the caller and its onSubmit,
 * and writes made elsewhere (the countdown, isLoading, the toast) recompose this view. Tapping the
 * code button launches sendPhoneCode in the given scope, and the button stays inert until the
 * countdown returns to 0. Cancel and Submit are both ignored while isLoading is true.
 */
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
 * Phone-change form. All state is owned by the caller and shared with its submit (onSubmit).
 * Setting showDialog to null closes the dialog.
 */
@Composable
internal fun PhoneDialogContent(
  newPhone: MutableState<String>,
  phoneCode: MutableState<String>,
  scope: CoroutineScope,
  phoneCodeCountdown: MutableState<Int>,
  toastMessage: MutableState<String?>,
  isLoading: MutableState<Boolean>,
  showDialog: MutableState<String?>,
  newPassword: MutableState<String>,
  confirmPassword: MutableState<String>,
  oldPassword: MutableState<String>,
  onSubmit: () -> Unit
) {
  Column(
    modifier = Modifier.padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text("更换手机号", color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(20.dp))
    // The filter accepts or rejects each edit whole. A paste of "138-0000" has a dash and is
    // dropped entirely rather than trimmed, and a 12th digit is refused. An empty string passes
    // because all() on no characters is true, so the field can be cleared. The trailing counter
    // then reads, for example, "7/11".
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
      // Same whole-edit filter, capped at 6 digits. weight(1f) gives this field the row width left
      // after the 12dp spacer and the 110dp button.
      OutlinedTextField(
        value = phoneCode.value,
        onValueChange = { if (it.length <= 6 && it.all { ch -> ch.isDigit() }) phoneCode.value = it },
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
            if (phoneCodeCountdown.value == 0) {
              // Only the length is checked here. Because the field admits digits alone, length 11
              // means 11 digits. For example, "1380013" (7 characters) shows the toast and sends
              // no request.
              if (newPhone.value.length != 11) {
                toastMessage.value = "请输入正确的11位手机号"
              } else {
                // The coroutine runs in the caller's scope, so it keeps running across
                // recompositions of this view. The states themselves are passed, so sendPhoneCode
                // can write the countdown and the toast directly.
                scope.launch {
                  // The countdown starts with the request (AccountSecurityScreen ticks it down).
                  // On failure it goes back to 0, so the button can be tapped again at once.
                  sendPhoneCode(newPhone, phoneCodeCountdown, toastMessage)
                }
              }
            }
          },
        shape = RoundedCornerShape(8.dp),
        color = if (phoneCodeCountdown.value > 0) Color(0xFFEEEEEE) else Color(0xFFF5F5F5)
      ) {
        Box(
          contentAlignment = Alignment.Center,
          modifier = Modifier.fillMaxSize()
        ) {
          // While the countdown is above 0, the label shows the remaining seconds (for example
          // "45s") in gray on the darker background. At 0 it reverts to the "get code" label.
          Text(
            text = if (phoneCodeCountdown.value > 0) "${phoneCodeCountdown.value}s" else "获取验证码",
            color = if (phoneCodeCountdown.value > 0) Color.Gray else Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
          )
        }
      }
    }
    Spacer(modifier = Modifier.height(12.dp))
    // The spinner and its extra 16dp of space appear only while the caller's isLoading is true,
    // pushing the buttons down.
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
      // Closing is blocked while loading, so the dialog cannot be dismissed in the middle of a
      // submit.
      Surface(
        modifier = Modifier
          .weight(1f)
          .height(44.dp)
          .clickable { if (!isLoading.value) showDialog.value = null },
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
            // This form makes no check of the phone or code before calling onSubmit. Repeated taps
            // are dropped only once isLoading has become true.
            if (!isLoading.value) {
              onSubmit()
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
