/*
 * Runs the sign-up form, with each field held in a remembered local. Phone and code inputs are
 * filtered to digits and capped at 11 and 6 characters. The code link asks
 * UserRepository.sendSmsCode for a "register" code, then counts down sixty seconds before it can
 * be tapped again. The register button checks the form locally, calls UserRepository.register,
 * stores the returned user in currentUser and calls onRegistered. Errors from the checks or from
 * either request land in errorMessage, which edits to most fields clear.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 注册：昵称、手机号与短信验证码、密码两次、邀请码（选填，链接带来的邀请人 id 预先填好）。
 * 注册成功即已登录（UserRepository.register 保存了会话），交给 onRegistered。
 */
@Composable
fun RegisterScreen(
    inviterId: String,
    onBack: () -> Unit,
    onRegistered: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    var nickname by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The invitation field starts with inviterId. remember has no key, so a different inviterId
    // arriving later does not replace what is shown.
    var invitationCode by remember { mutableStateOf(inviterId) }
    // Seconds left before another code request; 0 is the only value at which the link is enabled.
    var countdown by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    Surface(modifier = modifier.fillMaxSize(), color = Color.White) {
        // imePadding together with verticalScroll lets the lower fields and the button be scrolled
        // above the soft keyboard.
        Column(
            modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(painterResource(R.drawable.ic_back), contentDescription = "返回", modifier = Modifier.size(24.dp))
                }
                Text("注册", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            OutlinedTextField(
                value = nickname, onValueChange = { nickname = it; errorMessage = "" },
                label = { NicknameLabel() }, placeholder = { NicknameHint() },
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            // Every change is reduced to digits and cut to 11, so pasting 138-0000-0000 yields
            // 13800000000 and any further digits are dropped.
            OutlinedTextField(
                value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11); errorMessage = "" },
                label = { Text("手机号") }, placeholder = { PhoneNumberHint() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = code, onValueChange = { code = it.filter { c -> c.isDigit() }.take(6); errorMessage = "" },
                label = { VerificationCodeLabel() }, placeholder = { SixDigitVerificationCodeLabel() },
                trailingIcon = {
                    Text(
                        if (countdown > 0) "${countdown}s" else "获取验证码",
                        color = if (countdown > 0) Color(0xFFCCCCCC) else Color(0xFF07C160),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(end = 12.dp).clickable(enabled = countdown == 0) {
                            // Only the length is checked before sending, so any 11 digits pass.
                            if (phone.length != 11) {
                                errorMessage = "请输入正确的11位手机号"
                                return@clickable
                            }
                            // Setting countdown before the request disables the link at once,
                            // because clickable is enabled only at 0. A second tap therefore
                            // cannot send another request while this one is pending.
                            countdown = 60
                            scope.launch {
                                // On error, countdown drops back to 0 so the user can retry at
                                // once, and the server's message is shown.
                                when (val result = UserRepository.sendSmsCode(phone, "register")) {
                                    is Result.Success -> {
                                        // Restarting at 60 on success counts the full minute from
                                        // the reply rather than from the tap.
                                        countdown = 60
                                        // The loop runs in the screen's remembered scope, so
                                        // leaving the screen cancels it. Each pass waits one
                                        // second and ticks down until 0 re-enables the link.
                                        while (countdown > 0) { delay(1000); countdown-- }
                                    }
                                    is Result.Error -> { countdown = 0; errorMessage = result.message }
                                }
                            }
                        }
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it; errorMessage = "" },
                label = { PasswordLabel() }, placeholder = { PasswordLengthHint() },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = confirm, onValueChange = { confirm = it; errorMessage = "" },
                label = { ConfirmPasswordLabel() }, placeholder = { RetypePasswordHint() },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            // Leading and trailing spaces are removed on every edit, so a pasted " AB12 " becomes
            // "AB12". Unlike the other fields, editing this one does not clear errorMessage.
            OutlinedTextField(
                value = invitationCode, onValueChange = { invitationCode = it.trim() },
                label = { InvitationCodeLabel() }, placeholder = { InvitationCodeEmptyHint() },
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            if (errorMessage.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(errorMessage, color = Color(0xFFE53935), fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
            // Checks run in order: a blank nickname first, then resetPasswordFormError on phone,
            // code and both passwords. Any non-null message is shown and stops the request.
            Button(
                onClick = {
                    val formError = if (nickname.isBlank()) "请输入昵称" else resetPasswordFormError(phone, code, password, confirm)
                    if (formError != null) {
                        errorMessage = formError
                        return@Button
                    }
                    isLoading = true
                    scope.launch {
                        // The nickname is trimmed only when sent. invitationCode is passed as it
                        // stands, which may be empty.
                        when (val result = UserRepository.register(nickname.trim(), phone, code, password, invitationCode)) {
                            is Result.Success -> {
                                // currentUser is set before onRegistered, so the next screen
                                // already sees the signed-in user.
                                currentUser.value = result.data
                                isLoading = false
                                onRegistered()
                            }
                            is Result.Error -> {
                                isLoading = false
                                errorMessage = result.message
                            }
                        }
                    }
                },
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                shape = RoundedCornerShape(24.dp),
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                // While loading, the button is disabled and shows a spinner in place of its label.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("注册", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
