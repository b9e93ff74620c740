package com.example.chatapp.network

import com.example.chatapp.data.User
import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.ChatMessageRequest
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.network.dto.GroupConversationDTO
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.network.dto.GroupSearchDTO
import com.example.chatapp.network.dto.JoinGroupResult
import com.example.chatapp.network.dto.LikeResultDTO
import com.example.chatapp.network.dto.ResetPasswordRequest
import com.example.chatapp.network.dto.SendGroupMessageRequest
import com.example.chatapp.network.dto.SendMessageRequest
import com.example.chatapp.network.dto.ServiceChatMessageDTO
import com.example.chatapp.network.dto.UserDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.JsonParser
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * 网络请求层
 */
object UserRepository {

    val api: ApiService
        get() = ApiClient.apiService

    /**
     * 读取错误响应体中的错误信息：先 error，再 message；读不出时返回 null
     */
    fun parseError(errorBody: String?): String? {
        return try {
            val json = JsonParser.parseString(errorBody ?: return null).asJsonObject
            listOf("error", "message").firstNotNullOfOrNull { key ->
                json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 登录失败时剩余的尝试次数（错误响应体中的 remaining）
     */
    fun parseRemaining(errorBody: String?): Int? {
        return try {
            JsonParser.parseString(errorBody ?: return null).asJsonObject
                .get("remaining")?.takeIf { it.isJsonPrimitive }?.asInt
        } catch (e: Exception) {
            null
        }
    }

    fun handleNetworkError(e: Exception): String = when (e) {
        is SocketTimeoutException -> "网络连接超时"
        is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
        else -> "网络错误: ${e.message}"
    }

    fun toDomain(dto: UserDTO): User = User(
        id = dto.id,
        name = dto.name,
        avatar = dto.avatar,
        status = dto.status,
        signature = dto.signature,
        age = dto.age,
        gender = dto.gender,
        phone = dto.phone,
        email = dto.email,
        region = dto.region,
        isMember = dto.is_member,
        memberExpire = dto.member_expire,
        remark = dto.remark,
        inviteRewardMember = dto.invite_reward_member,
        paidMemberExpire = dto.paid_member_expire
    )

    @JvmName("userToDomain")
    fun UserDTO.toDomain(): User = toDomain(this)

    /**
     * 客服在线状态
     */
    data class AdminStatus(val isOnline: Boolean, val adminName: String, val adminId: Long?)

    /**
     * 上传时报告进度（0f..1f）的请求体
     */
    class ProgressRequestBody(
        private val delegate: RequestBody,
        private val totalBytes: Long,
        private val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()
        override fun writeTo(sink: BufferedSink) {
            var written = 0L
            val countingSink = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    if (totalBytes > 0) onProgress(written.toFloat() / totalBytes)
                }
            }.buffer()
            delegate.writeTo(countingSink)
            countingSink.flush()
        }
    }

    suspend fun getUserById(id: String): com.example.chatapp.network.Result<UserDTO> {
        // The request and the error-body read both block, so they run on the IO dispatcher. Every
        // outcome, including a thrown exception, comes back as a Result rather than propagating.
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getUserById(id)
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) com.example.chatapp.network.Result.Success(data)
                    else com.example.chatapp.network.Result.Error(body?.message ?: "用户不存在")
                } else {
                    // If the error body is absent or parseError yields null, the fixed fallback
                    // text is returned.
                    com.example.chatapp.network.Result.Error(parseError(response.errorBody()?.string()) ?: "用户不存在")
                }
            } catch (e: Exception) {
                com.example.chatapp.network.Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun getWebsiteConfig(): com.example.chatapp.network.Result<WebsiteConfig> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getWebsiteConfig()
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) {
                        // The `as?` casts mean a missing key, a null, or a non-Boolean value (for
                        // example the string "true") falls back to the default instead of
                        // throwing. Member-only chat defaults to off, and monthly VIP visibility
                        // defaults to on.
                        val memberOnlyChat = data["member_only_chat"] as? Boolean ?: false
                        val monthlyVipVisible = data["monthly_vip_visible"] as? Boolean ?: true
                        com.example.chatapp.network.Result.Success(WebsiteConfig(memberOnlyChat, monthlyVipVisible))
                    } else {
                        com.example.chatapp.network.Result.Error(body?.message ?: "获取配置失败")
                    }
                } else {
                    com.example.chatapp.network.Result.Error(parseError(response.errorBody()?.string()) ?: "获取配置失败")
                }
            } catch (e: Exception) {
                com.example.chatapp.network.Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun joinGroup(groupId: String): com.example.chatapp.network.Result<JoinGroupResult> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.joinGroup(groupId)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx response is not enough here: the body's own code must also be 200,
                    // otherwise the call is reported as an error even though HTTP succeeded.
                    if (body?.code == 200) {
                        // A confirmed join with no payload still counts as success, so callers get
                        // a default JoinGroupResult rather than an error.
                        val data = body.data ?: JoinGroupResult()
                        com.example.chatapp.network.Result.Success(data)
                    } else {
                        // The body's error field takes precedence over message; the fixed text is
                        // used only when both are null.
                        com.example.chatapp.network.Result.Error(body?.error ?: body?.message ?: "加入失败")
                    }
                } else {
                    com.example.chatapp.network.Result.Error(parseError(response.errorBody()?.string()) ?: "加入失败")
                }
            } catch (e: Exception) {
                com.example.chatapp.network.Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun likePost(postId: String): com.example.chatapp.network.Result<LikeResultDTO> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.likePost(postId)
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    // A 2xx response whose data is null is still treated as a failure.
                    if (data != null) com.example.chatapp.network.Result.Success(data)
                    else com.example.chatapp.network.Result.Error(body?.error ?: body?.message ?: "操作失败")
                } else {
                    com.example.chatapp.network.Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
                }
            } catch (e: Exception) {
                com.example.chatapp.network.Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun listAllGroupJoinRequests(): com.example.chatapp.network.Result<List<GroupJoinRequestDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.listAllGroupJoinRequests()
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) com.example.chatapp.network.Result.Success(data)
                    else com.example.chatapp.network.Result.Error(body?.error ?: body?.message ?: "获取失败")
                } else {
                    com.example.chatapp.network.Result.Error(parseError(response.errorBody()?.string()) ?: "获取失败")
                }
            } catch (e: Exception) {
                com.example.chatapp.network.Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun listAllGroups(): com.example.chatapp.network.Result<List<GroupConversationDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.listAllGroups()
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) com.example.chatapp.network.Result.Success(data)
                    else com.example.chatapp.network.Result.Error(body?.error ?: body?.message ?: "获取失败")
                } else {
                    com.example.chatapp.network.Result.Error(parseError(response.errorBody()?.string()) ?: "获取失败")
                }
            } catch (e: Exception) {
                com.example.chatapp.network.Result.Error(handleNetworkError(e))
            }
        }
    }

    /**
     * An HTTP success is not enough: the body code must also be 200. A missing body counts as
     * failure.
     */
    suspend fun resetPassword(phone: String, code: String, newPassword: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.resetPassword(ResetPasswordRequest(phone, code, newPassword))
                if (response.isSuccessful) {
                    if (response.body()?.code == 200) Result.Success(Unit)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "重置失败")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "重置失败")
                }
            } catch (e: Exception) {
                // Thrown exceptions come back as Result.Error instead of propagating.
                Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun searchGroup(keyword: String): Result<List<GroupSearchDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.searchGroup(keyword)
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Only non-null data counts as success. An empty list is still Success, so
                    // zero matches reach the caller.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "群不存在")
                } else {
                    // Uses fixed text when parseError yields null.
                    Result.Error(parseError(response.errorBody()?.string()) ?: "群不存在")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun searchUser(keyword: String): Result<List<FriendDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.searchUser(keyword)
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Null data is an error even on HTTP success. An empty list still returns
                    // Success.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "用户不存在")
                } else {
                    // The message comes from the parsed error body, then the fixed text.
                    Result.Error(parseError(response.errorBody()?.string()) ?: "用户不存在")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun sendCardGroupMessage(groupId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<GroupMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                // A card goes out with empty content and type "card". The shared user travels in
                // the three card fields.
                val response = api.sendGroupMessage(SendGroupMessageRequest(groupId, "", "card", false, cardUserId, cardUserName, cardUserAvatar))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Null data is an error even on HTTP success.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    // Uses fixed text when parseError yields null.
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun sendCardMessage(chatId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<ChatMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                // This builds the same card payload as the group version, keyed by chatId instead
                // of groupId.
                val response = api.sendMessage(SendMessageRequest(chatId, "", "card", false, cardUserId, cardUserName, cardUserAvatar))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // A null data field fails even when the HTTP status succeeded.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    // Uses fixed text when parseError yields null.
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    suspend fun sendChatMessage(content: String): Result<ServiceChatMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                // Only the content is sent. The result comes back in the body's data field.
                val response = api.sendChatMessage(ChatMessageRequest(content))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // Null data counts as failure despite an HTTP success.
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                // Any exception in the try, including reading the error body, becomes
                // Result.Error.
                Result.Error(handleNetworkError(e))
            }
        }
    }
}
