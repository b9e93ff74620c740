/*
 * Renders an account security screen whose two rows open a password-change dialog and a
 * phone-change dialog, with a result dialog shown on top of them. AccountSecurityScreen owns all
 * form, loading, countdown and message state as remembered MutableState holders and passes the
 * holders down, so child composables edit the same values that submit() later reads. Tapping a row
 * clears that form's fields and sets showDialog to "password" or "phone". The dialog's submit
 * calls submit(), which checks the input locally, calls UserRepository and writes the outcome to
 * toastMessage. A non-null toastMessage keeps the result dialog open until it is confirmed or
 * dismissed.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chatapp.R
import com.example.chatapp.data.currentUser
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AccountSecurityScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // showDialog holds "password", "phone" or null for no dialog; submit() and the dialog branches
    // below compare against the same strings, so a new value must be added to both.
    var showDialog = remember { mutableStateOf<String?>(null) }
    var toastMessage = remember { mutableStateOf<String?>(null) }
    var isLoading = remember { mutableStateOf(false) }
    var oldPassword = remember { mutableStateOf("") }
    var newPassword = remember { mutableStateOf("") }
    var confirmPassword = remember { mutableStateOf("") }
    var newPhone = remember { mutableStateOf("") }
    var phoneCode = remember { mutableStateOf("") }
    var phoneCodeSent = remember { mutableStateOf(false) }
    // Seconds left on the phone-code countdown; it stays at zero unless something sets it, and the
    // block below counts it down.
    var phoneCodeCountdown = remember { mutableStateOf(0) }

    // Ticks the resend countdown down once per second
    if (phoneCodeCountdown.value > 0) {
        // Keying the effect on the current value restarts it after every decrement, so each run
        // waits one second and lowers the count by one; from 3 it goes 2, 1, 0 over three seconds,
        // and at 0 the surrounding if stops composing the effect.
        LaunchedEffect(phoneCodeCountdown.value) {
            delay(1000)
            phoneCodeCountdown.value--
        }
    }

    // Recomputed only when the stored phone changes, including after a successful phone update in
    // submit(). An 11-character value keeps its first three and last four characters, so
    // 12345678901 becomes 123****8901; any other length, including empty, is shown unchanged.
    val maskedPhone = remember(currentUser.value.phone) {
        val phone = currentUser.value.phone
        if (phone.length == 11) {
            phone.substring(0, 3) + "****" + phone.substring(7)
        } else phone
    }

    // Messages go through toastMessage, which the result dialog at the end of this function
    // watches; a new message replaces one that is still showing.
    fun showResult(message: String) {
        toastMessage.value = message
    }

    // Validates and sends the form of the currently open dialog
    fun submit() {
        // isLoading stays true from here until a check fails and returns early or the repository
        // call finishes, and both form dialogs refuse dismissal in the meantime.
        scope.launch {
            isLoading.value = true
            when (showDialog.value) {
                "password" -> {
                    // Matching is checked before length, so "abc" typed twice passes this check
                    // and then fails the six-character minimum, while "abcdef" and "abcdeg" are
                    // reported as a mismatch.
                    if (newPassword.value != confirmPassword.value) {
                        showResult("两次密码不一致")
                        isLoading.value = false
                        return@launch
                    }
                    if (newPassword.value.length < 6) {
                        showResult("新密码至少6位")
                        isLoading.value = false
                        return@launch
                    }
                    // Suspends until the repository answers; on Error the dialog stays open with
                    // the typed values so the user can retry.
                    val result = UserRepository.changePassword(oldPassword.value, newPassword.value)
                    when (result) {
                        is Result.Success -> {
                            showResult("密码修改成功")
                            showDialog.value = null
                        }
                        is Result.Error -> {
                            showResult(result.message)
                        }
                    }
                }
                "phone" -> {
                    // Both checks compare lengths only: the phone must be exactly 11 characters
                    // and the code exactly 6 characters.
                    if (newPhone.value.length != 11) {
                        showResult("手机号需11位")
                        isLoading.value = false
                        return@launch
                    }
                    if (phoneCode.value.length != 6) {
                        showResult("请输入6位验证码")
                        isLoading.value = false
                        return@launch
                    }
                    val result = UserRepository.updatePhone(newPhone.value, phoneCode.value)
                    when (result) {
                        is Result.Success -> {
                            // Replacing the shared user with a copy changes the key of
                            // maskedPhone, so the row recomputes and shows the new number masked.
                            currentUser.value = currentUser.value.copy(phone = newPhone.value)
                            showResult("手机号更新成功")
                            showDialog.value = null
                        }
                        is Result.Error -> {
                            showResult(result.message)
                        }
                    }
                }
            }
            // Reached after either repository outcome; if showDialog matches neither string, the
            // when does nothing and only this reset runs.
            isLoading.value = false
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFFF5F5F5)
    ) {
        // The content receives the state holders rather than their values so that its row clicks
        // can clear the fields and open a dialog.
        AccountSecurityScreenContent(
            onBack = onBack,
            maskedPhone = maskedPhone,
            oldPassword = oldPassword,
            newPassword = newPassword,
            confirmPassword = confirmPassword,
            showDialog = showDialog,
            newPhone = newPhone,
            phoneCode = phoneCode,
            phoneCountdown = phoneCodeCountdown
        )
    }

    if (showDialog.value != null) {
        if (showDialog.value == "password") {
            // Back presses and outside taps are ignored while a request is in flight, so the
            // dialog cannot close under a pending submit.
            Dialog(
                onDismissRequest = {
                    if (!isLoading.value) showDialog.value = null
                }
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White
                ) {
                    // Gets the same holders and submit() as the screen, so what the user types
                    // here is exactly what submit() sends.
                    PasswordDialogContent(
                        oldPassword = oldPassword,
                        newPassword = newPassword,
                        confirmPassword = confirmPassword,
                        isLoading = isLoading,
                        showDialog = showDialog,
                        scope = scope,
                        toastMessage = toastMessage,
                        newPhone = newPhone,
                        phoneCode = phoneCode,
                        onSubmit = { submit() }
                    )
                }
            }
        } else if (showDialog.value == "phone") {
            Dialog(
                onDismissRequest = {
                    if (!isLoading.value) showDialog.value = null
                }
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White
                ) {
                    // Also receives phoneCodeCountdown, the holder that the countdown effect above
                    // decrements.
                    PhoneDialogContent(
                        newPhone = newPhone,
                        phoneCode = phoneCode,
                        scope = scope,
                        phoneCodeCountdown = phoneCodeCountdown,
                        toastMessage = toastMessage,
                        isLoading = isLoading,
                        showDialog = showDialog,
                        newPassword = newPassword,
                        confirmPassword = confirmPassword,
                        oldPassword = oldPassword,
                        onSubmit = { submit() }
                    )
                }
            }
        }
    }

    // Copying into a local gives a stable non-null String for the dialog; this dialog is composed
    // after the form dialogs, so a result can show while a form is still open.
    val msg = toastMessage.value
    if (msg != null) {
        Dialog(
            onDismissRequest = { toastMessage.value = null }
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                ToastContent(
                    message = msg,
                    toastMessage = toastMessage
                )
            }
        }
    }
}

@Composable
private fun PasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    // Input is always masked; unlike PasswordFieldWithEye, there is no visibility toggle.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}

@Composable
fun PasswordFieldWithEye(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    // Visibility is remembered per field instance, so each field starts hidden and toggles
    // independently.
    var passwordVisible = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, color = Color(0xFF999999), fontSize = 14.sp) },
        trailingIcon = {
            IconButton(
                onClick = {
                    passwordVisible.value = !passwordVisible.value
                }
            ) {
                // PasswordVisibilityIcon returns a composable lambda, which is invoked here to
                // draw the icon for the current visibility state.
                PasswordVisibilityIcon(passwordVisible)()
            }
        },
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.Black,
            unfocusedTextColor = Color.Black,
        )
    )
}

@Composable
fun SecurityItem(
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // Because padding comes before clickable, only the content inside the 16dp padding reacts to
    // taps, not the padding itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = title, fontSize = 16.sp)
            Text(
                text = subtitle,
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
        }
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = "箭头",
            tint = Color(0xFF999999)
        )
    }
}

@Composable
fun SecurityItemWithSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Only the Switch reacts to taps; checked comes from the caller, so the switch moves only when
    // onCheckedChange leads the caller to pass a new value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = title, fontSize = 16.sp)
            Text(
                text = subtitle,
                fontSize = 12.sp,
                color = Color(0xFF999999)
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/** 账号安全页主体：顶栏 + 修改密码 / 更换手机号两项，点击打开对应弹窗。 */
@Composable
private fun AccountSecurityScreenContent(
    onBack: () -> Unit,
    maskedPhone: String,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    showDialog: MutableState<String?>,
    newPhone: MutableState<String>,
    phoneCode: MutableState<String>,
    phoneCountdown: MutableState<Int>
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the 24dp icon is clickable for going back; the title beside it is not.
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).clickable { onBack() },
                    tint = Color.Unspecified
                )
                Text(text = "账号安全", modifier = Modifier.padding(start = 16.dp), fontSize = 18.sp)
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // Each dialog opens with empty fields; a running code countdown is kept.
            SecurityItem(title = "修改密码", subtitle = "修改登录密码") {
                oldPassword.value = ""
                newPassword.value = ""
                confirmPassword.value = ""
                showDialog.value = "password"
            }
            // ifEmpty shows a placeholder when no phone is stored, since maskedPhone passes an
            // empty value through unchanged.
            SecurityItem(title = "手机号", subtitle = maskedPhone.ifEmpty { "未绑定" }) {
                newPhone.value = ""
                phoneCode.value = ""
                showDialog.value = "phone"
            }
        }
    }
}

/** 结果提示弹窗内容：消息 + 「确定」关闭。 */
@Composable
private fun ToastContent(
    message: String,
    toastMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = message, color = Color(0xFF333333), fontSize = 15.sp)
        // Tapping the confirm text clears toastMessage, just as dismissing the dialog does, which
        // removes the result dialog on the next composition.
        Text(
            text = "确定",
            modifier = Modifier.padding(top = 20.dp).clickable { toastMessage.value = null },
            color = Color(0xFF07C160),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
