/*
 * Renders the body of a change-password dialog: a title, three masked password fields, an optional
 * spinner and a cancel/submit row, all driven by state the caller owns. Each field writes its text
 * straight back into its MutableState on every keystroke, so onSubmit can read the current values
 * from those states. The caller sets isLoading while a request runs and clears it afterwards;
 * until then the spinner stays visible and both buttons do nothing. Cancel closes the dialog by
 * writing null into showDialog.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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

/**
 * Reading .value of the passed states during composition subscribes to them, so any change to a
 * field, isLoading or the other states read here recomposes this content.
 */
@Composable
internal fun PasswordDialogContent(
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    isLoading: MutableState<Boolean>,
    showDialog: MutableState<String?>,
    scope: CoroutineScope,
    toastMessage: MutableState<String?>,
    newPhone: MutableState<String>,
    phoneCode: MutableState<String>,
    onSubmit: () -> Unit
) {
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("修改密码", color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(20.dp))
                    // The value shown is read from the state on each recomposition, so resetting
                    // oldPassword from outside changes what the field is given.
                    PasswordFieldWithEye("原密码", oldPassword.value, { oldPassword.value = it })
                    Spacer(Modifier.height(12.dp))
                    PasswordFieldWithEye("新密码（至少6位）", newPassword.value, { newPassword.value = it })
                    Spacer(Modifier.height(12.dp))
                    PasswordFieldWithEye("确认新密码", confirmPassword.value, { confirmPassword.value = it })
                    // The spinner shows only while isLoading is true.
                    if (isLoading.value) { Spacer(Modifier.height(16.dp)); CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF07C160)) }
                    // This gap follows whichever was drawn last, the confirm field or the spinner.
                    Spacer(Modifier.height(24.dp))
                    // Both buttons take weight(1f), so they split the width left after the 12.dp
                    // gap equally; in a 300.dp row each gets (300 - 12) / 2 = 144.dp.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Cancel is ignored while loading, so clearing showDialog cannot
                        // close the dialog mid-request.
                        Surface(modifier = Modifier.weight(1f).height(44.dp).clickable { if (!isLoading.value) showDialog.value = null }, shape = RoundedCornerShape(22.dp), color = Color(0xFFF5F5F5)) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) { Text("取消", color = Color(0xFF6B7280), fontSize = 14.sp, fontWeight = FontWeight.Medium) }
                        }
                        // The same loading check blocks a second submit until the first one resets
                        // the flag.
                        Surface(modifier = Modifier.weight(1f).height(44.dp).clickable { if (!isLoading.value) onSubmit() }, shape = RoundedCornerShape(22.dp), color = Color(0xFF07C160)) {
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) { Text("修改密码", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
}
