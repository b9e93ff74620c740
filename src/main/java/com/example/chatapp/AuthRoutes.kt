/*
 * Composable route bodies for the signed-out screens. Each one wraps a single screen and turns its
 * callbacks into moves on the shared NavHostController, or into setLoggedIn(true) on success,
 * which the caller uses to leave the signed-out flow.
 */
package com.example.chatapp

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.chatapp.ui.screens.ForgotPasswordScreen
import com.example.chatapp.ui.screens.LoginScreen
import com.example.chatapp.ui.screens.RegisterScreen
import kotlinx.coroutines.CoroutineScope

// 未登录时的三个页面：登录、忘记密码、注册。登录或注册成功后 setLoggedIn(true) 切到已登录的界面。

@Composable
fun loginRoute(scope: CoroutineScope, ctx: Context, setLoggedIn: (Boolean) -> Unit, navController: NavHostController) {
    LoginScreen(
        onLoginSuccess = { setLoggedIn(true) },
        onRegisterClick = { navController.navigate("register") },
        onForgotPassword = { navController.navigate("forgot_password") },
        onUserAgreement = { navController.navigate("user_agreement") },
        onPrivacyPolicy = { navController.navigate("privacy_policy") }
    )
}

@Composable
fun forgotPasswordRoute(navController: NavHostController) {
    // The done callback pops back to the existing "login" entry and keeps it (inclusive = false),
    // so this screen and everything stacked above login are removed.
    ForgotPasswordScreen(
        onBack = { navController.popBackStack() },
        onDone = { navController.popBackStack("login", inclusive = false) }
    )
}

@Composable
fun registerRoute(
    appContext: App?,
    scope: CoroutineScope,
    setPendingInviterId: (String) -> Unit,
    ctx: Context,
    setLoggedIn: (Boolean) -> Unit,
    navController: NavHostController
) {
    // A null app context and a missing "inviter_id" extra both give an empty inviter id.
    RegisterScreen(
        inviterId = appContext?.pendingIntentExtras?.get("inviter_id") ?: "",
        onBack = { navController.popBackStack() },
        onRegistered = {
            // The inviter id is used once: clear it so a later registration doesn't reuse it.
            setPendingInviterId("")
            setLoggedIn(true)
        }
    )
}
