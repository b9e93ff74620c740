/*
 * Renders the sign-in form and runs its local state: the user picks phone or ID login, the fields
 * fill with any credentials stored for that type, and the login button checks the input before it
 * launches performLogin in a coroutine tied to this composition. All form state lives in
 * remembered Compose state inside LoginScreen. performLogin reports back only through three setter
 * lambdas, one each for the loading flag, the error text and the remaining attempt count. The
 * screen leaves only through its callback parameters, so the host decides what the register,
 * forgot-password, agreement and privacy links open.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.chatapp.R
import com.example.chatapp.network.SessionManager
import kotlinx.coroutines.launch

/**
 * The opt-in covers pointerInteropFilter, which the root column uses to hide the keyboard. The
 * forgot-password, agreement and privacy callbacks default to no-ops, so those links do nothing
 * unless the host passes handlers.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onRegisterClick: () -> Unit,
    onForgotPassword: () -> Unit = {},
    onUserAgreement: () -> Unit = {},
    onPrivacyPolicy: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This can be null when no software keyboard controller is available, which is why every use
    // below goes through a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    // remember reads SessionManager.lastLoginType only on the first composition; after that only
    // the two tabs change it. The code compares against "phone" and "id". Any other value shows
    // the ID labels and text keyboard with neither tab highlighted.
    var loginType by remember { mutableStateOf(SessionManager.lastLoginType) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // Starts ticked, so the agreement check in the login button only blocks after the user unticks
    // the box.
    var agreed by remember { mutableStateOf(true) }
    // An empty string means no error row is drawn; editing either text field resets it to empty.
    var errorMessage by remember { mutableStateOf("") }
    // -1 is the "no count" marker. Only values of zero or more are appended to a password error.
    var remainingCount by remember { mutableStateOf(-1) }
    // Guards login twice: the button is disabled while it is true, and onClick also checks it
    // before doing anything.
    var isLoading by remember { mutableStateOf(false) }
    // Starts ticked and is passed to performLogin as it stands when the button is pressed.
    var rememberPassword by remember { mutableStateOf(true) }
    // Coroutines launched here are cancelled when LoginScreen leaves composition, and an in-flight
    // login is cancelled with them.
    val scope = rememberCoroutineScope()

    // 切换登录方式时加载对应保存的凭据
    fun loadSavedLogin(type: String) {
        // The result is used as a pair of account (first) and password (second), or null when
        // nothing is stored for the type.
        val saved = SessionManager.getSavedLogin(type)
        if (saved != null) {
            account = saved.first
            password = saved.second
            // Loading stored credentials re-ticks "remember password"; the else branch leaves the
            // checkbox as it was.
            rememberPassword = true
        } else {
            // Clearing both fields keeps credentials saved for one login type from showing under
            // the other.
            account = ""
            password = ""
        }
    }

    // 初始加载
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, so the stored credentials appear
        // after the first frame. If the screen leaves and re-enters composition, the remembered
        // state is recreated and this runs again.
        loadSavedLogin(loginType)
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color.White
    ) {
        // imePadding comes before verticalScroll, so the scrollable area shrinks above the
        // keyboard and the fields can be scrolled into view. The horizontal padding applies inside
        // the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp)
                .pointerInteropFilter {
                    // Reacts only to the first touch of a gesture. Each press anywhere in the
                    // column hides the keyboard, including a press on a text field.
                    if (it.action == android.view.MotionEvent.ACTION_DOWN) {
                        keyboardController?.hide()
                    }
                    // Returning false leaves the event unconsumed, so text fields, buttons and
                    // links inside the column still get the touch.
                    false
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(80.dp))

            // 顶部图标
            Icon(
                painter = painterResource(id = R.drawable.ic_app_logo),
                contentDescription = "Logo",
                modifier = Modifier.size(72.dp),
                tint = Color.Unspecified
            )

            Text(
                text = "欢迎回来",
                modifier = Modifier.padding(top = 24.dp),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Text(
                text = "登录您的账号继续使用",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF999999),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(32.dp))

            // 手机号/ID号 切换
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping the tab that is already selected does nothing, so the typed input is
                // kept. Switching tabs replaces the account and password with whatever is stored
                // for the new type, or blanks them if nothing is stored.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            if (loginType != "phone") {
                                loginType = "phone"
                                loadSavedLogin("phone")
                            }
                        },
                    shape = RoundedCornerShape(8.dp),
                    color = if (loginType == "phone") Color(0xFF07C160) else Color(0xFFF5F5F5)
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The title and subtitle colours follow the selection, so the selected tab
                        // shows white text on the green surface.
                        Text(
                            text = "手机号登录",
                            color = if (loginType == "phone") Color.White else Color(0xFF2A5A2A),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "Phone-number Login",
                            color = if (loginType == "phone") Color(0xFFE0F7E0) else Color(0xFF8FBF8F),
                            fontSize = 10.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.width(12.dp))

                // Mirrors the phone tab with the "id" value; the two tabs share one weight so they
                // split the row evenly.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // The same guard as the phone tab keeps typed input from being
                            // overwritten when the current tab is tapped again.
                            if (loginType != "id") {
                                loginType = "id"
                                loadSavedLogin("id")
                            }
                        },
                    shape = RoundedCornerShape(8.dp),
                    color = if (loginType == "id") Color(0xFF07C160) else Color(0xFFF5F5F5)
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "ID号登录",
                            color = if (loginType == "id") Color.White else Color(0xFF2A5A2A),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "ID Number Login",
                            color = if (loginType == "id") Color(0xFFE0F7E0) else Color(0xFF8FBF8F),
                            fontSize = 10.sp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 账号输入框
            OutlinedTextField(
                value = account,
                onValueChange = {
                    account = it
                    errorMessage = ""
                    remainingCount = -1
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon, label text, placeholder and keyboard type of this field all
                        // follow loginType, so they update as soon as a tab is switched.
                        Icon(
                            painter = painterResource(
                                id = if (loginType == "phone") R.drawable.ic_account_phone
                                     else R.drawable.ic_account_id
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color(0xFFDADBE3)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(if (loginType == "phone") "手机号" else "ID号")
                    }
                },
                placeholder = {
                    Text(
                        if (loginType == "phone") "Phone-number" else "ID number",
                        color = Color(0xFF9E9E9E)
                    )
                },
                trailingIcon = {
                    if (account.isNotEmpty()) {
                        // Shown only while the account is non-empty. It clears just the account
                        // text and leaves the password, error text and count as they are.
                        IconButton(onClick = { account = "" }) {
                            Icon(
                                Icons.Default.Clear,
                                contentDescription = "清除",
                                tint = Color(0xFF9E9E9E)
                            )
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (loginType == "phone") KeyboardType.Phone
                                   else KeyboardType.Text
                ),
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedContainerColor = Color(0xFFF8F8F8),
                    unfocusedContainerColor = Color(0xFFF8F8F8),
                    focusedIndicatorColor = Color(0xFF07C160),
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 密码输入框
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    errorMessage = ""
                    remainingCount = -1
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label layout matches the account field: a 22dp icon, a 10dp gap,
                        // then the text.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_account_password),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color(0xFFDADBE3)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text("密码")
                    }
                },
                placeholder = {
                    Text("Password", color = Color(0xFF9E9E9E))
                },
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // The emoji follows passwordVisible, and so does the visualTransformation
                        // below, which masks the characters only while it is false.
                        Text(
                            text = if (passwordVisible) "👁" else "👁‍🗨",
                            color = Color(0xFF9E9E9E),
                            fontSize = 20.sp
                        )
                    }
                },
                singleLine = true,
                visualTransformation = if (passwordVisible) VisualTransformation.None
                                       else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password
                ),
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedContainerColor = Color(0xFFF8F8F8),
                    unfocusedContainerColor = Color(0xFFF8F8F8),
                    focusedIndicatorColor = Color(0xFF07C160),
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            // 错误信息
            if (errorMessage.isNotEmpty()) {
                // The count is added only for an error containing "密码错误" while remainingCount is
                // zero or more. For example, remainingCount 3 gives "密码错误  剩余次数3/8"; any other
                // error, or a count of -1, is shown unchanged.
                val displayText = if (remainingCount >= 0 && errorMessage.contains("密码错误")) {
                    "${errorMessage}  剩余次数${remainingCount}/8"
                } else {
                    errorMessage
                }
                // Drawn only while errorMessage is non-empty, so the layout below shifts down by
                // one line whenever an error appears.
                Text(
                    text = displayText,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                    color = Color(0xFFFF3B30),
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 记住密码 + 忘记密码
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.clickable {
                        // Only flips the flag. Nothing is saved or cleared here; the value matters
                        // only when login is launched and when credentials are loaded on a tab
                        // switch.
                        rememberPassword = !rememberPassword
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painterResource(id = if (rememberPassword) R.drawable.ic_check_selected
                                         else R.drawable.ic_check_unselected),
                        contentDescription = if (rememberPassword) "已勾选" else "未勾选",
                        modifier = Modifier.size(18.dp)
                    )
                    Text(
                        text = "记住密码",
                        modifier = Modifier.padding(start = 6.dp),
                        color = Color(0xFF666666),
                        fontSize = 13.sp
                    )
                }

                // The weighted spacer takes up the free width, pushing the forgot-password link to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))

                // Calls the host callback directly, with no check of the form state.
                Text(
                    text = "忘记密码？",
                    modifier = Modifier.clickable { onForgotPassword() },
                    color = Color(0xFF07C160),
                    fontSize = 13.sp
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 登录按钮
            Button(
                onClick = {
                    keyboardController?.hide()
                    if (!isLoading) {
                        // 输入校验
                        if (account.isBlank()) {
                            // The checks run in a fixed order: blank account, blank password,
                            // agreement, then phone length. The first failure sets its message and
                            // returns without starting a login. isBlank rejects input made only of
                            // whitespace.
                            errorMessage = "请输入${if (loginType == "phone") "手机号" else "ID号"}"
                            return@Button
                        }
                        if (password.isBlank()) {
                            errorMessage = "请输入密码"
                            return@Button
                        }
                        // Checked after the field checks, so an empty field is reported before a
                        // missing agreement.
                        if (!agreed) {
                            errorMessage = "请先同意用户协议"
                            return@Button
                        }
                    // Applies only to phone login and counts raw characters, so a 10-character
                    // entry is rejected while 11 characters of any kind pass. ID login has no
                    // length rule.
                    if (loginType == "phone" && account.length != 11) {
                        errorMessage = "请输入正确的11位手机号"
                        return@Button
                    }

                        // The loading flag is set and the old error and count are cleared before
                        // the coroutine starts, so the button disables and shows the spinner
                        // without waiting for performLogin.
                        isLoading = true
                        errorMessage = ""
                        remainingCount = -1
                        scope.launch {
                            // Passes the field values read at tap time. The three lambdas are the
                            // only way performLogin updates the loading flag, error text and
                            // remaining count; onLoginSuccess is handed over unchanged.
                            performLogin(onLoginSuccess, account, password, loginType, rememberPassword,
                                { isLoading = it }, { errorMessage = it }, { remainingCount = it })
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFA5D8B3)
                ),
                shape = RoundedCornerShape(24.dp)
            ) {
                // Shows a spinner with text while loading and the plain label otherwise; the
                // button's enabled state is tied to the same flag.
                if (isLoading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color(0xFFF0FFF0),
                            strokeWidth = 2.dp
                        )
                        Text(
                            text = " 登录中...",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                } else {
                    Text(
                        "登录",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // 底部弹性空间
            Spacer(modifier = Modifier.weight(1f))

            // 用户协议 - 靠底部居中
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the checkbox image toggles the agreement. Tapping the text beside it opens
                // the documents instead.
                Image(
                    painter = painterResource(
                        id = if (agreed) R.drawable.ic_check_selected else R.drawable.ic_check_unselected
                    ),
                    contentDescription = if (agreed) "已勾选" else "未勾选",
                    modifier = Modifier
                        .size(20.dp)
                        .clickable { agreed = !agreed }
                )
                // Each link is wrapped in a tagged annotation with an empty payload. Only the tag
                // is used to find which link was tapped, and pop() closes each range so the
                // joining text "和" belongs to neither.
                val annotatedString = buildAnnotatedString {
                    append("已阅读并同意")
                    pushStringAnnotation(tag = "user_agreement", annotation = "")
                    withStyle(style = SpanStyle(color = Color(0xFF07C160))) {
                        append("《用户协议》")
                    }
                    pop()
                    append("和")
                    pushStringAnnotation(tag = "privacy_policy", annotation = "")
                    withStyle(style = SpanStyle(color = Color(0xFF07C160))) {
                        append("《隐私政策》")
                    }
                    pop()
                }
                // onClick gets the character offset of the tap and checks it against both tags.
                // The ranges do not overlap, so a tap fires at most one callback, and a tap on
                // plain text fires none.
                ClickableText(
                    text = annotatedString,
                    modifier = Modifier.padding(start = 6.dp),
                    style = TextStyle(color = Color(0xFF999999), fontSize = 12.sp),
                    onClick = { offset ->
                        annotatedString
                            .getStringAnnotations(tag = "user_agreement", start = offset, end = offset)
                            .firstOrNull()?.let { onUserAgreement() }
                        annotatedString
                            .getStringAnnotations(tag = "privacy_policy", start = offset, end = offset)
                            .firstOrNull()?.let { onPrivacyPolicy() }
                    }
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 底部注册
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "还没有账号？",
                    color = Color(0xFF999999),
                    fontSize = 14.sp
                )
                // Calls the host callback at once; the form state is not passed along or cleared.
                Text(
                    text = "立即注册",
                    modifier = Modifier.clickable { onRegisterClick() },
                    color = Color(0xFF07C160),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
