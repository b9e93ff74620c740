package com.example.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 忘记密码表单：手机号、验证码（获取验证码按钮）、新密码与确认密码，校验后通过短信验证码重置密码。
 */
@Composable
internal fun ForgotPasswordContent(
    keyboardController: SoftwareKeyboardController?,
    onBack: () -> Unit,
    phone: MutableState<String>,
    errorMessage: MutableState<String>,
    code: MutableState<String>,
    resendSeconds: MutableState<Int>,
    codeSent: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    newPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    showSuccessDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Row(modifier = Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.ic_back), contentDescription = "返回", modifier = Modifier.size(24.dp))
            }
            Text("找回密码", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it.filter { c -> c.isDigit() }.take(11); errorMessage.value = "" },
            label = ComposableSingletonsForgotPasswordScreenKt1.phoneLabel,
            placeholder = ComposableSingletonsForgotPasswordScreenKt2.phonePlaceholder,
            trailingIcon = { PhoneClearButton(phone) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6); errorMessage.value = "" },
            label = ComposableSingletonsForgotPasswordScreenKt4.codeLabel,
            placeholder = ComposableSingletonsForgotPasswordScreenKt5.codePlaceholder,
            trailingIcon = { SendCodeButton(resendSeconds, codeSent, isLoading, coroutineScope, phone, errorMessage)() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it; errorMessage.value = "" },
            label = ComposableSingletonsForgotPasswordScreenKt6.newPasswordLabel,
            placeholder = { PasswordLengthHint() },
            trailingIcon = { PasswordVisibilityToggle(passwordVisible)() },
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it; errorMessage.value = "" },
            label = { ConfirmPasswordLabel() },
            placeholder = { RetypePasswordHint() },
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        if (errorMessage.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage.value, color = Color(0xFFE53935), fontSize = 13.sp)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                keyboardController?.hide()
                errorMessage.value = resetPasswordFormError(phone.value, code.value, newPassword.value, confirmPassword.value) ?: ""
                if (errorMessage.value.isEmpty() && !isLoading.value) {
                    isLoading.value = true
                    coroutineScope.launch {
                        resetPasswordRequest(phone, code, newPassword, isLoading, showSuccessDialog, errorMessage)
                    }
                }
            },
            enabled = !isLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
            shape = RoundedCornerShape(24.dp),
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            ResetButtonLabel(isLoading.value)
        }
    }
}

/** 注册与找回密码共用的表单校验，返回第一条错误，全部通过时返回 null。 */
internal fun resetPasswordFormError(phone: String, code: String, password: String, confirm: String): String? = when {
    phone.length != 11 -> "请输入正确的11位手机号"
    code.isEmpty() -> "请输入验证码"
    password.length !in 6..20 -> "密码长度为6-20位"
    password != confirm -> "两次输入的密码不一致"
    else -> null
}

@Composable
internal fun ForgotPasswordClearIcon() {
    ComposableSingletonsForgotPasswordScreenKt3.clearIcon()
}

/** 重置成功：点“知道了”关闭并返回登录。 */
@Composable
internal fun ForgotPasswordSuccessDialog(onDone: () -> Unit, showSuccessDialog: MutableState<Boolean>) {
    Column(
        modifier = Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("密码重置成功", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("请使用新密码登录", fontSize = 14.sp, color = Color(0xFF666666))
        Button(
            onClick = { showSuccessDialog.value = false; onDone() },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
        ) { GotItButtonText() }
    }
}
