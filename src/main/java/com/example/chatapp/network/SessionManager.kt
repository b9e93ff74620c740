package com.example.chatapp.network

import android.content.Context
import android.content.SharedPreferences

import com.example.chatapp.data.User

import kotlin.Pair

/**
 * 会话管理 - 维护登录状态
 * 基于 SharedPreferences 持久化
 */
object SessionManager {
    private const val PREFS_NAME = "chatapp_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PHONE = "phone"
    private const val KEY_NAME = "name"
    private const val KEY_AVATAR = "avatar"
    private const val KEY_SIGNATURE = "signature"
    private const val KEY_GENDER = "gender"
    private const val KEY_AGE = "age"
    private const val KEY_REGION = "region"
    private const val KEY_STATUS = "status"
    private const val KEY_IS_MEMBER = "is_member"
    private const val KEY_MEMBER_EXPIRE = "member_expire"
    private const val KEY_INVITE_REWARD_MEMBER = "invite_reward_member"

    // 通知设置
    private const val KEY_NOTIFICATION_ENABLED = "notification_enabled"
    private const val KEY_SOUND_ENABLED = "sound_enabled"
    private const val KEY_SHOW_DETAIL = "show_detail"

    // 记住登录状态
    private const val KEY_REMEMBER_LOGIN = "remember_login"
    private const val KEY_LAST_LOGIN_TYPE = "last_login_type"
    private const val KEY_SAVED_PHONE = "saved_phone"
    private const val KEY_SAVED_PHONE_PASSWORD = "saved_phone_password"
    private const val KEY_SAVED_ID = "saved_id"
    private const val KEY_SAVED_ID_PASSWORD = "saved_id_password"

private lateinit var prefs: SharedPreferences
    var appContext: Context? = null
        private set

fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        appContext = context.applicationContext
    }

var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

var phone: String?
        get() = prefs.getString(KEY_PHONE, null)
        set(value) = prefs.edit().putString(KEY_PHONE, value).apply()

var name: String
        get() = prefs.getString(KEY_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_NAME, value).apply()

var avatar: String
        get() = prefs.getString(KEY_AVATAR, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AVATAR, value).apply()

var signature: String
        get() = prefs.getString(KEY_SIGNATURE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SIGNATURE, value).apply()

var gender: String
        get() = prefs.getString(KEY_GENDER, "") ?: ""
        set(value) = prefs.edit().putString(KEY_GENDER, value).apply()

var age: Int
        get() = prefs.getInt(KEY_AGE, 0)
        set(value) = prefs.edit().putInt(KEY_AGE, value).apply()

var region: String
        get() = prefs.getString(KEY_REGION, "") ?: ""
        set(value) = prefs.edit().putString(KEY_REGION, value).apply()

var status: String
        get() = prefs.getString(KEY_STATUS, "在线") ?: "在线"
        set(value) = prefs.edit().putString(KEY_STATUS, value).apply()

var isMember: Boolean
        get() = prefs.getBoolean(KEY_IS_MEMBER, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_MEMBER, value).apply()

var memberExpire: String
        get() = prefs.getString(KEY_MEMBER_EXPIRE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_MEMBER_EXPIRE, value).apply()

var inviteRewardMember: Boolean
        get() = prefs.getBoolean(KEY_INVITE_REWARD_MEMBER, false)
        set(value) = prefs.edit().putBoolean(KEY_INVITE_REWARD_MEMBER, value).apply()

// 通知设置
var notificationEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATION_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFICATION_ENABLED, value).apply()

var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUND_ENABLED, value).apply()

var showDetail: Boolean
        get() = prefs.getBoolean(KEY_SHOW_DETAIL, true)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_DETAIL, value).apply()

// 记住登录状态
var rememberLogin: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER_LOGIN, false)
        set(value) = prefs.edit().putBoolean(KEY_REMEMBER_LOGIN, value).apply()

var lastLoginType: String
        get() = prefs.getString(KEY_LAST_LOGIN_TYPE, "phone") ?: "phone"
        set(value) = prefs.edit().putString(KEY_LAST_LOGIN_TYPE, value).apply()

var savedPhone: String
        get() = prefs.getString(KEY_SAVED_PHONE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SAVED_PHONE, value).apply()

var savedPhonePassword: String
        get() = prefs.getString(KEY_SAVED_PHONE_PASSWORD, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SAVED_PHONE_PASSWORD, value).apply()

var savedId: String
        get() = prefs.getString(KEY_SAVED_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SAVED_ID, value).apply()

var savedIdPassword: String
        get() = prefs.getString(KEY_SAVED_ID_PASSWORD, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SAVED_ID_PASSWORD, value).apply()

/**
* 保存登录凭据（记住登录）
*/
fun saveLoginCredentials(account: String, password: String, loginType: String) {
        rememberLogin = true
        lastLoginType = loginType

        when (loginType) {
        "phone" -> {
        savedPhone = account
        savedPhonePassword = password
        }
        else -> {
        savedId = account
        savedIdPassword = password
        }
        }
        }

/**
* 清除保存的登录凭据
*/
fun clearSavedLogin() {
        rememberLogin = false
        savedPhone = ""
        savedPhonePassword = ""
        savedId = ""
        savedIdPassword = ""
        }

/**
* 获取保存的登录凭据
*/
fun getSavedLogin(loginType: String): Pair<String, String>? {
        return if (rememberLogin) {
        when (loginType) {
        "phone" -> {
        val account = savedPhone
        val password = savedPhonePassword
        if (account.isNotEmpty()) Pair(account, password) else null
        }
        else -> {
        val account = savedId
        val password = savedIdPassword
        if (account.isNotEmpty()) Pair(account, password) else null
        }
        }
        } else null
        }

/**
* 一次性保存通知设置
*/
fun saveNotificationSettings(notificationEnabled: Boolean, soundEnabled: Boolean, showDetail: Boolean) {
        this.notificationEnabled = notificationEnabled
        this.soundEnabled = soundEnabled
        this.showDetail = showDetail
        }


    /**
     * 保存登录信息
     */
    fun saveLoginInfo(token: String, userId: String, phone: String = "", name: String = "", avatar: String = "") {
        this.token = token
        this.userId = userId
        this.phone = phone
        this.name = name
        this.avatar = avatar
    }

    /**
     * 保存用户完整信息
     */
    fun saveUserInfo(user: User) {
        if (user.id.isNotEmpty()) userId = user.id
        if (user.name.isNotEmpty()) name = user.name
        avatar = user.avatar
        signature = user.signature
        gender = user.gender
        if (user.age > 0) age = user.age
        region = user.region
        status = user.status
        isMember = user.isMember
        memberExpire = user.memberExpire
        inviteRewardMember = this.inviteRewardMember  // 保持不变
    }

    /**
     * 获取缓存的用户信息
     */
    fun getCachedUser(): User? {
        val id = userId ?: return null
        return User(
            id = id,
            name = name,
            avatar = avatar,
            status = status,
            signature = signature,
            age = age,
            gender = gender,
            phone = phone ?: "",
            region = region,
            isMember = isMember,
            memberExpire = memberExpire,
            inviteRewardMember = inviteRewardMember
        )
    }

fun clear() {
        // 保存记住的登录凭据
        val rememberLogin = this.rememberLogin
        val savedPhone = this.savedPhone
        val savedPhonePassword = this.savedPhonePassword
        val savedId = this.savedId
        val savedIdPassword = this.savedIdPassword
        val lastLoginType = this.lastLoginType

        // 清除所有SharedPreferences
        prefs.edit().clear().apply()

        // 恢复记住的登录凭据
        if (rememberLogin) {
        this.rememberLogin = true
        this.lastLoginType = lastLoginType
        if (savedPhone.isNotEmpty()) {
        this.savedPhone = savedPhone
        this.savedPhonePassword = savedPhonePassword
        }
        if (savedId.isNotEmpty()) {
        this.savedId = savedId
        this.savedIdPassword = savedIdPassword
        }
        }
        }

    fun isLoggedIn(): Boolean = !token.isNullOrEmpty()
}
