/*
 * Wraps the endpoints of ApiService in suspend functions that return Result.Success or
 * Result.Error, so a caller gets a value or a readable message instead of an exception. Most
 * wrappers take one path: call the endpoint through api, read a failed response's error body with
 * parseError, and for a successful response check the envelope's data, its code against 200, or
 * nothing at all. Any exception becomes text through handleNetworkError. Most functions move to
 * Dispatchers.IO with withContext, and the uploads build multipart bodies from a File. uploadToOSS
 * skips the API service and PUTs straight to a presigned URL, while a few calls write shared state
 * into SessionManager or into a SharedPreferences cache of agreements.
 */
package com.example.chatapp.network

import android.content.Context
import com.example.chatapp.data.User
import com.example.chatapp.network.dto.AddBlacklistReq
import com.example.chatapp.network.dto.AddCommentReq
import com.example.chatapp.network.dto.AdminChatDTO
import com.example.chatapp.network.dto.AdminGroupDTO
import com.example.chatapp.network.dto.AdminMessageDTO
import com.example.chatapp.network.dto.AdminUserListResponse
import com.example.chatapp.network.dto.AgreementDTO
import com.example.chatapp.network.dto.BlacklistCheckDTO
import com.example.chatapp.network.dto.BlacklistUserDTO
import com.example.chatapp.network.dto.ChangePasswordRequest
import com.example.chatapp.network.dto.ChatConversationDTO
import com.example.chatapp.network.dto.ChatMessageDTO
import com.example.chatapp.network.dto.ChatMessageListResponse
import com.example.chatapp.network.dto.ChatMessageRequest
import com.example.chatapp.network.dto.CheckContactsRequest
import com.example.chatapp.network.dto.CheckContactsResult
import com.example.chatapp.network.dto.ClearChatReq
import com.example.chatapp.network.dto.ClearGroupReq
import com.example.chatapp.network.dto.CreateGroupReq
import com.example.chatapp.network.dto.CreateGroupResultDTO
import com.example.chatapp.network.dto.CreateOrderReq
import com.example.chatapp.network.dto.CreatePostReq
import com.example.chatapp.network.dto.ForwardGroupMessageReq
import com.example.chatapp.network.dto.ForwardMessageReq
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.network.dto.FriendRequestDTO
import com.example.chatapp.network.dto.FriendSettingDTO
import com.example.chatapp.network.dto.GetOrCreateChatReq
import com.example.chatapp.network.dto.GroupConversationDTO
import com.example.chatapp.network.dto.GroupDetailDTO
import com.example.chatapp.network.dto.GroupInvitationDTO
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import com.example.chatapp.network.dto.GroupMessageDTO
import com.example.chatapp.network.dto.GroupSearchDTO
import com.example.chatapp.network.dto.InvitationStatsDTO
import com.example.chatapp.network.dto.JoinGroupResult
import com.example.chatapp.network.dto.LikeResultDTO
import com.example.chatapp.network.dto.MembershipDTO
import com.example.chatapp.network.dto.MyCommentListResponse
import com.example.chatapp.network.dto.NearbyUserDTO
import com.example.chatapp.network.dto.OSSPresignRequest
import com.example.chatapp.network.dto.OpenMembershipReq
import com.example.chatapp.network.dto.OrderDTO
import com.example.chatapp.network.dto.OutgoingFriendRequestDTO
import com.example.chatapp.network.dto.PayResultDTO
import com.example.chatapp.network.dto.PostCommentDTO
import com.example.chatapp.network.dto.PostDTO
import com.example.chatapp.network.dto.PostDetailDTO
import com.example.chatapp.network.dto.PostListResponse
import com.example.chatapp.network.dto.ProcessRequestReq
import com.example.chatapp.network.dto.RecallEventDTO
import com.example.chatapp.network.dto.RecallMessageResponse
import com.example.chatapp.network.dto.RegisterRequest
import com.example.chatapp.network.dto.ResetPasswordRequest
import com.example.chatapp.network.dto.SendFriendRequestReq
import com.example.chatapp.network.dto.SendGroupMessageRequest
import com.example.chatapp.network.dto.SendGroupMessageWithQuoteRequest
import com.example.chatapp.network.dto.SendMessageRequest
import com.example.chatapp.network.dto.SendMessageWithQuoteRequest
import com.example.chatapp.network.dto.SendSmsCodeRequest
import com.example.chatapp.network.dto.ServiceChatMessageDTO
import com.example.chatapp.network.dto.SetFriendBlacklistReq
import com.example.chatapp.network.dto.SetFriendMuteReq
import com.example.chatapp.network.dto.SetMemberRequest
import com.example.chatapp.network.dto.SetMuteRequest
import com.example.chatapp.network.dto.SyncGroupMessagesDTO
import com.example.chatapp.network.dto.SyncMessagesDTO
import com.example.chatapp.network.dto.UpdateEmailRequest
import com.example.chatapp.network.dto.UpdateFriendRemarkReq
import com.example.chatapp.network.dto.UpdateGroupRemarkReq
import com.example.chatapp.network.dto.UpdatePhoneRequest
import com.example.chatapp.network.dto.UpdateProfileRequest
import com.example.chatapp.network.dto.UpdateVerifyJoinRequest
import com.example.chatapp.network.dto.UserDTO
import com.example.chatapp.network.dto.UserSettingDTO
import com.example.chatapp.network.dto.VersionInfoDTO
import com.example.chatapp.util.CountingRequestBody
import com.google.gson.JsonParser
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 网络请求层
 */
object UserRepository {

    /**
     * A getter with no backing field, so each access reads ApiClient.apiService again and the
     * object never holds its own reference. Every wrapper below, whether it writes api or
     * UserRepository.api, goes through this same property.
     */
    val api: ApiService
        get() = ApiClient.apiService

    /**
     * 读取错误响应体中的错误信息：先 error，再 message；读不出时返回 null
     */
    fun parseError(errorBody: String?): String? {
        // A null body returns null through the elvis before any parsing. Otherwise the text must
        // parse as a JSON object: plain text, an HTML error page or a JSON array makes parseString
        // or asJsonObject throw, and the catch turns that into null. Example:
        // {"error":"","message":"bad code"} gives bad code, {"error":404} gives the text 404, and
        // {"detail":"x"} gives null.
        return try {
            val json = JsonParser.parseString(errorBody ?: return null).asJsonObject
            // Keys are tried in a fixed order and the search stops at the first value that is a
            // JSON primitive with non-blank text. A value that is an object, an array or JSON null
            // is skipped, so {"error":null,"message":"busy"} gives busy.
            listOf("error", "message").firstNotNullOfOrNull { key ->
                json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            }
        } catch (e: Exception) {
            // A parse failure counts as no message at all, so every caller falls back to its own
            // default text instead of showing raw JSON.
            null
        }
    }

    /**
     * 登录失败时剩余的尝试次数（错误响应体中的 remaining）
     */
    fun parseRemaining(errorBody: String?): Int? {
        // Null and non-object input are handled as in parseError. asInt accepts a number or a
        // numeric string, so {"remaining":3} and {"remaining":"3"} both give 3. A missing key, an
        // object value, or text like "three" gives null, the last through the
        // NumberFormatException the catch swallows.
        return try {
            JsonParser.parseString(errorBody ?: return null).asJsonObject
                .get("remaining")?.takeIf { it.isJsonPrimitive }?.asInt
        } catch (e: Exception) {
            // Callers get null rather than an exception whenever the count cannot be read, so the
            // count is only worth showing when this returns a number.
            null
        }
    }

    /**
     * Turns a caught exception into the message the user sees. A timeout is checked first, an
     * unresolved host and a refused connection share one text, and any other exception falls
     * through to the generic text, which is the exception's own message after a fixed prefix.
     */
    fun handleNetworkError(e: Exception): String = when (e) {
        is SocketTimeoutException -> "网络连接超时"
        is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
        else -> "网络错误: ${e.message}"
    }

    /**
     * Copies each field from the DTO's snake_case names (is_member, member_expire,
     * invite_reward_member, paid_member_expire) into the camelCase domain User. Nothing is
     * converted or defaulted, so each value reaches User exactly as the server sent it.
     */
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
     * Delegates to LoginCall and invokes it at once with the trailing parentheses. The constructor
     * takes the ID-login flag first and then account and password, which differs from this
     * method's parameter order, so keep the two in step when editing either.
     */
    suspend fun login(account: String, password: String, isIdLogin: Boolean): Result<User> =
        LoginCall(isIdLogin, account, password)()

    /**
     * Builds a LogoutCall and invokes it immediately, returning its Result unchanged; there is no
     * extra handling here.
     */
    suspend fun logout(): Result<Unit> = LogoutCall()()

    /**
     * Delegates to ListOutgoingFriendRequestsCall with no arguments and passes its Result straight
     * through.
     */
    suspend fun listOutgoingFriendRequests(): Result<List<OutgoingFriendRequestDTO>> =
        ListOutgoingFriendRequestsCall()()

    /**
     * Hands postId, page and pageSize to ListPostCommentsCall in the same order; the paging values
     * are not range-checked on this side.
     */
    suspend fun listPostComments(postId: String, page: Int, pageSize: Int): Result<List<PostCommentDTO>> =
        ListPostCommentsCall(postId, page, pageSize)()

    /**
     * Forwards page and size unchanged to ListPostsCall and returns the whole page response, not
     * just the list.
     */
    suspend fun listPosts(page: Int, size: Int): Result<PostListResponse> = ListPostsCall(page, size)()

    /**
     * All five filters go positionally to ListNearbyUsersCall in the order received.
     * updateMyLocationByLatLng, by contrast, calls the nearby endpoint directly with only a
     * position.
     */
    suspend fun listNearbyUsers(gender: String, minAge: Int, maxAge: Int, lat: Double, lng: Double): Result<List<NearbyUserDTO>> =
        ListNearbyUsersCall(gender, minAge, maxAge, lat, lng)()

    /**
     * Result here is written fully qualified, but it names the same
     * com.example.chatapp.network.Result type the unqualified name means elsewhere in this
     * package. A successful response with null data reports the envelope message, and the
     * not-found text appears only when no message is available.
     */
    suspend fun getUserById(id: String): com.example.chatapp.network.Result<UserDTO> {
        // withContext(Dispatchers.IO) moves the blocking work, including the errorBody string
        // read, off the caller's thread. The last expression of the lambda is the Result that gets
        // returned.
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getUserById(id)
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) com.example.chatapp.network.Result.Success(data)
                    else com.example.chatapp.network.Result.Error(body?.message ?: "用户不存在")
                } else {
                    // The error body can be read only once, because string() consumes it.
                    // parseError then takes error or message from it, and a body holding neither
                    // gives the not-found text.
                    com.example.chatapp.network.Result.Error(parseError(response.errorBody()?.string()) ?: "用户不存在")
                }
            } catch (e: Exception) {
                // Exceptions from the request or from reading the body all land here and become
                // text, so this function hands the caller a Result.Error instead of rethrowing.
                com.example.chatapp.network.Result.Error(handleNetworkError(e))
            }
        }
    }

    /**
     * Fetches the site-wide switches and reduces them to a WebsiteConfig. Only a successful
     * response with non-null data reaches the flag parsing below.
     */
    suspend fun getWebsiteConfig(): com.example.chatapp.network.Result<WebsiteConfig> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getWebsiteConfig()
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
                    if (data != null) {
                        // data is an untyped map, so each flag is read with a safe cast. A missing
                        // key or a value of another type, such as the string "true", falls back to
                        // the default. member_only_chat defaults to false and monthly_vip_visible
                        // to true, so {"member_only_chat":true} yields WebsiteConfig(true, true).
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

    /**
     * Success here depends on the envelope code alone. Code 200 succeeds even when data is null,
     * and then a default JoinGroupResult() is returned. Any other code, or a null body, reports
     * error, then message, then the join-failed text.
     */
    suspend fun joinGroup(groupId: String): com.example.chatapp.network.Result<JoinGroupResult> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.joinGroup(groupId)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        val data = body.data ?: JoinGroupResult()
                        com.example.chatapp.network.Result.Success(data)
                    } else {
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

    /**
     * Success requires non-null data. The request carries only the post id, so togglePostLike,
     * which routes here, has no way to say which direction it wants.
     */
    suspend fun likePost(postId: String): com.example.chatapp.network.Result<LikeResultDTO> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.likePost(postId)
                if (response.isSuccessful) {
                    val body = response.body()
                    val data = body?.data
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

    /**
     * Lists join requests across every group, whereas listGroupJoinRequests covers one group.
     * countUnreadFriendRequests also uses this result for its third count.
     */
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

    /**
     * Same rule as the other list calls: non-null data succeeds and an empty list counts as
     * success. This endpoint is separate from listGroups, which is the one getConversations
     * returns.
     */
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
     * Sends phone, SMS code and new password together in one ResetPasswordRequest. A successful
     * response counts only when the envelope code is 200; each response.body() call here returns
     * the same converted object.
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
                Result.Error(handleNetworkError(e))
            }
        }
    }

    /**
     * The keyword goes through as typed. A non-null empty list is still a success, so the
     * group-not-found text appears only for null data or a failed response.
     */
    suspend fun searchGroup(keyword: String): Result<List<GroupSearchDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.searchGroup(keyword)
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "群不存在")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "群不存在")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    /**
     * Returns matching users as FriendDTO entries. No match with a non-null list is a success, and
     * only null data or a failed response reads as user-not-found.
     */
    suspend fun searchUser(keyword: String): Result<List<FriendDTO>> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.searchUser(keyword)
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "用户不存在")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "用户不存在")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    /**
     * Sends a contact card into a group. Content is empty, the type is card and burn-after-read is
     * off. The last three positional arguments fill card_user_id, card_user_name and
     * card_user_avatar, the order sendGroupCardGroupMessage spells out by name.
     */
    suspend fun sendCardGroupMessage(groupId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<GroupMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.sendGroupMessage(SendGroupMessageRequest(groupId, "", "card", false, cardUserId, cardUserName, cardUserAvatar))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    /**
     * The private-chat twin of sendCardGroupMessage. It uses the same card type and empty content,
     * is built on SendMessageRequest with chatId first, and returns the message the server stored.
     */
    suspend fun sendCardMessage(chatId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<ChatMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.sendMessage(SendMessageRequest(chatId, "", "card", false, cardUserId, cardUserName, cardUserAvatar))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

    /**
     * Only the content is sent; there is no chat or target id, so the server chooses the
     * conversation. The reply type is ServiceChatMessageDTO, not the ChatMessageDTO of private
     * chats.
     */
    suspend fun sendChatMessage(content: String): Result<ServiceChatMessageDTO> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.sendChatMessage(ChatMessageRequest(content))
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) Result.Success(data)
                    else Result.Error(response.body()?.error ?: response.body()?.message ?: "发送失败")
                } else {
                    Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
                }
            } catch (e: Exception) {
                Result.Error(handleNetworkError(e))
            }
        }
    }

/**
 * 获取聊天记录（管理员）
 */
suspend fun adminGetMessages(chatID: String): Result<List<AdminMessageDTO>> {
    // There is no withContext switch here, so the call runs on whatever dispatcher the caller
    // uses. The error choice differs from the elvis chains elsewhere: a body with a null error
    // reports body.message as it is, and the fixed text appears only when the body itself is null.
    return try {
        val response = api.adminGetMessages(chatID)
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "获取失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取所有私聊列表（管理员）
 */
suspend fun adminListChats(): Result<List<AdminChatDTO>> {
    // Same shape as adminGetMessages: non-null data succeeds, a present body's error wins over its
    // message, and a failed response falls back through parseError to the fixed text.
    return try {
        val response = api.adminListChats()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "获取失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取所有群聊列表（管理员）
 */
suspend fun adminListGroups(): Result<List<AdminGroupDTO>> {
    // Lists every group through the admin endpoint. The result type is AdminGroupDTO rather than
    // the GroupConversationDTO that listAllGroups returns for the same kind of data.
    return try {
        val response = api.adminListGroups()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "获取失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取用户列表（管理员）
 */
suspend fun adminListUsers(page: Int, size: Int): Result<AdminUserListResponse> {
    // page and size are forwarded unchanged, and the paged wrapper AdminUserListResponse comes
    // back whole, so any total or page fields it holds reach the caller.
    return try {
        val response = api.adminListUsers(page, size)
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "获取失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 设置会员（管理员）
 */
suspend fun adminSetMember(
    userID: String,
    isMember: Boolean,
    memberExpire: String
): Result<Unit> {
    // Success needs a non-null body with code 200. memberExpire is sent as the string given, with
    // no date parsing or format check on this side.
    return try {
        val request = SetMemberRequest(userID, isMember, memberExpire)
        val response = api.adminSetMember(request)
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null && body.code == 200) {
                Result.Success(Unit)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "操作失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 设置禁言（管理员）
 */
suspend fun adminSetMute(
    userID: String,
    isMuted: Boolean,
    muteExpire: String
): Result<Unit> {
    // Mirrors adminSetMember for muting. A non-null body with code 200 is success, and muteExpire
    // passes through untouched inside SetMuteRequest.
    return try {
        val request = SetMuteRequest(userID, isMuted, muteExpire)
        val response = api.adminSetMute(request)
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null && body.code == 200) {
                Result.Success(Unit)
            } else {
                val apiError = body?.error
                Result.Error(
                    if (body != null && apiError != null) apiError
                    else if (body != null) body.message
                    else "操作失败"
                )
            }
        } else {
            val error = response.errorBody()?.string()
            Result.Error(parseError(error) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Approves a request by its id alone, with success meaning envelope code 200. The call stays on
 * the caller's dispatcher, and the qualified UserRepository.api names the same property as bare
 * api inside this object.
 */
internal suspend fun approveGroupJoinRequest(requestId: String): Result<Unit> {
    return try {
        val response = UserRepository.api.approveGroupJoinRequest(requestId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "操作失败")
        } else {
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * Destroys one group message by id on the server. Code 200 is success, and anything else reports
 * error, then message, then the destroy-failed text.
 */
internal suspend fun burnGroupMessage(messageId: String): Result<Unit> {
    return try {
        val response = UserRepository.api.burnGroupMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "销毁失败")
        } else {
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "销毁失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * The private-chat counterpart of burnGroupMessage, with the same code-200 rule and fallback text,
 * reaching the burnMessage endpoint.
 */
internal suspend fun burnMessage(messageId: String): Result<Unit> {
    return try {
        val response = UserRepository.api.burnMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "销毁失败")
        } else {
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "销毁失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * Both passwords travel in one ChangePasswordRequest, and a successful response still needs
 * envelope code 200 to count.
 */
internal suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> {
    return try {
        val request = ChangePasswordRequest(oldPassword, newPassword)
        val response = UserRepository.api.changePassword(request)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) Result.Success(Unit)
            else Result.Error(body?.error ?: body?.message ?: "修改失败")
        } else {
            // 非成功响应从 errorBody 解析错误信息
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            // When the error body yields no text, the fallback says the old password was wrong, so
            // any unexplained failed response is shown to the user that way rather than as a
            // generic error.
            Result.Error(errorMsg ?: "原密码错误")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * The safe call and the smart cast on body.data hold only because data is read as a stable
 * property. A non-null BlacklistCheckDTO is success whatever flags it contains.
 */
internal suspend fun checkBlacklist(targetId: String): Result<BlacklistCheckDTO> {
    return try {
        val response = UserRepository.api.checkBlacklist(targetId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.data != null) Result.Success(body.data)
            else Result.Error(body?.error ?: body?.message ?: "查询失败")
        } else {
            // 非成功响应从 errorBody 解析错误信息
            val errorMsg = UserRepository.parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "查询失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * Sends the whole phone list in one CheckContactsRequest, and the server's answer comes back as
 * CheckContactsResult. An empty list is sent as is, with no short-cut.
 */
internal suspend fun checkRegisteredContacts(phones: List<String>): Result<CheckContactsResult> {
    return try {
        val request = CheckContactsRequest(phones)
        val response = UserRepository.api.checkRegisteredContacts(request)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.data != null) {
                Result.Success(body.data)
            } else {
                Result.Error(body?.error ?: body?.message ?: "查询失败")
            }
        } else {
            // 非成功响应从 errorBody 解析错误信息
            Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "查询失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * Forwards an existing message into another group and returns the copy the server created there.
 * When data is null, the when takes error first, then message, then the fixed text, the same order
 * as the elvis chains elsewhere, only written out.
 */
suspend fun forwardGroupMessage(messageId: String, toGroupId: String): Result<GroupMessageDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.forwardGroupMessage(ForwardGroupMessageReq(messageId, toGroupId))
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    val errorMsg = when {
                        apiResponse?.error != null -> apiResponse.error
                        apiResponse != null -> apiResponse.message ?: "转发失败"
                        else -> "转发失败"
                    }
                    Result.Error(errorMsg)
                }
            } else {
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "转发失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Private-chat version of forwardGroupMessage. The message id and target chat go in
 * ForwardMessageReq, and the new ChatMessageDTO is returned.
 */
suspend fun forwardMessage(messageId: String, toChatId: String): Result<ChatMessageDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.forwardMessage(ForwardMessageReq(messageId, toChatId))
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    val errorMsg = when {
                        apiResponse?.error != null -> apiResponse.error
                        apiResponse != null -> apiResponse.message ?: "转发失败"
                        else -> "转发失败"
                    }
                    Result.Error(errorMsg)
                }
            } else {
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "转发失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

suspend fun getAdminStatus(): Result<UserRepository.AdminStatus> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getAdminStatus()
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                if (data != null) {
                    // A missing or non-Boolean is_online reads as offline, and a missing name
                    // becomes the fixed default label, so a sparse map still yields a usable
                    // AdminStatus.
                    val isOnline = data["is_online"] as? Boolean ?: false
                    val adminName = data["admin_name"] as? String ?: "客服"
                    // JSON numbers arrive as Double
                    val adminId = (data["admin_id"] as? Double)?.toLong()
                    Result.Success(UserRepository.AdminStatus(isOnline, adminName, adminId))
                } else {
                    // This branch reports only message; it never consults the envelope's error
                    // field, unlike most wrappers.
                    Result.Error(apiResponse?.message ?: "获取失败")
                }
            } else {
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "获取失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Fetches one agreement by key. The result is not written to the local cache here; cacheAgreement
 * must be called separately to save it.
 */
suspend fun getAgreement(key: String): Result<AgreementDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getAgreement(key)
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                if (data != null) Result.Success(data) else {
                    val errorMsg = when {
                        apiResponse?.error != null -> apiResponse.error
                        apiResponse != null -> apiResponse.message ?: "获取失败"
                        else -> "获取失败"
                    }
                    Result.Error(errorMsg)
                }
            } else {
                val errorStr = response.errorBody()?.string()
                var errorMessage = parseError(errorStr) ?: "获取失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Returns null whenever SessionManager.appContext is null, so before a context exists the cache
 * functions below do nothing or report no cache. The preferences file is looked up by its fixed
 * name on every call.
 */
private fun agreementCache() =
    SessionManager.appContext?.getSharedPreferences("agreement_cache", Context.MODE_PRIVATE)

/**
 * 本地缓存的协议（没有缓存时为 null）
 */
fun getCachedAgreement(key: String): AgreementDTO? {
    // The content entry decides a hit: with key terms, terms_content must exist, while a missing
    // terms_title just gives an empty title. Each key has its own pair of entries, so different
    // agreements never overwrite each other.
    val prefs = agreementCache() ?: return null
    val content = prefs.getString("${key}_content", null) ?: return null
    return AgreementDTO(key, prefs.getString("${key}_title", "") ?: "", content)
}

/**
 * Writes title and content in one editor and commits with apply(), which returns before the disk
 * write finishes. A later getCachedAgreement in the same process already sees the new values, and
 * a null context skips the whole chain.
 */
fun cacheAgreement(key: String, title: String, content: String) {
    agreementCache()?.edit()?.putString("${key}_title", title)?.putString("${key}_content", content)?.apply()
}

/**
 * Reads the per-friend setting for one friend id. Non-null data succeeds, and errors follow the
 * error, message, fixed-text order spelled out in the when.
 */
suspend fun getFriendSetting(friendId: String): Result<FriendSettingDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getFriendSetting(friendId)
            if (response.isSuccessful) {
                val apiResponse = response.body()
                val data = apiResponse?.data
                if (data != null) Result.Success(data) else {
                    val errorMsg = when {
                        apiResponse?.error != null -> apiResponse.error
                        apiResponse != null -> apiResponse.message ?: "获取失败"
                        else -> "获取失败"
                    }
                    Result.Error(errorMsg)
                }
            } else {
                val errorStr = response.errorBody()?.string()
                val errorMessage = parseError(errorStr) ?: "获取失败"
                Result.Error(errorMessage)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

suspend fun getFriends(): Result<List<User>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getFriends()
            if (response.isSuccessful) {
                val apiResponse = response.body()
                apiResponse?.data?.let { friends ->
                    Result.Success(friends.map { dto ->
                        User(dto.id, dto.name, dto.avatar, dto.status, dto.signature, dto.age, dto.gender, dto.phone, dto.email, dto.region, dto.is_member, dto.member_expire, dto.remark, dto.invite_reward_member, dto.paid_member_expire)
                    })
                } ?: Result.Error(apiResponse?.error ?: apiResponse?.message ?: "获取好友列表失败")
            } else {
                val errorStr = response.errorBody()?.string()
                Result.Error(parseError(errorStr) ?: "获取好友列表失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Lists join requests for a single group; listAllGroupJoinRequests is the cross-group form.
 * Non-null data, including an empty list, is success.
 */
suspend fun listGroupJoinRequests(groupId: String): Result<List<GroupJoinRequestDTO>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroupJoinRequests(groupId)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}

/**
 * Loads a group's messages in one request with no paging parameters. The list comes back exactly
 * as the server sends it.
 */
suspend fun listGroupMessages(groupId: String): Result<List<GroupMessageDTO>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroupMessages(groupId)
            if (response.isSuccessful) {
                val body = response.body()
                val list = body?.data
                if (list != null) {
                    Result.Success(list)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}

/**
 * Fetches the user's group conversations; getConversations returns this same call without any
 * change.
 */
suspend fun listGroups(): Result<List<GroupConversationDTO>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroups()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}

/**
 * Loads a private chat's messages by chat id in one request, the private-chat counterpart of
 * listGroupMessages.
 */
suspend fun listMessages(chatId: String): Result<List<ChatMessageDTO>> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listMessages(chatId)
            if (response.isSuccessful) {
                val body = response.body()
                val list = body?.data
                if (list != null) {
                    Result.Success(list)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}

/**
 * Pages through the user's own comments. page and size go unchecked to the endpoint, and the whole
 * page response is returned.
 */
suspend fun listMyComments(page: Int, size: Int): Result<MyCommentListResponse> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listMyComments(page, size)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}

/**
 * Pages through the user's own posts and returns the same PostListResponse shape as listPosts.
 */
suspend fun listMyPosts(page: Int, size: Int): Result<PostListResponse> {
    return withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listMyPosts(page, size)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "获取失败")
                }
            } else {
                Result.Error(UserRepository.parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
    }
}

// ── 阅后即焚消息 ────────────────────────────────────

suspend fun markBurnMessageViewed(messageId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // Reports that a burn-after-read message has been viewed. Only envelope code 200
            // counts as success; the server decides what happens to the message next.
            val response = api.markBurnMessageViewed(messageId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "操作失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

// ── 阅读状态 ────────────────────────────────────────

/** 清零单聊会话的未读数 */
suspend fun markChatRead(chatId: String): Result<Unit> {
    // Code 200 is success. The local unread badge is not touched here, so callers update their own
    // state after a success.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markChatRead(chatId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "操作失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/** 标记群聊阅后即焚消息已读 */
suspend fun markGroupBurnMessageViewed(messageId: String): Result<Unit> {
    // The group version of markBurnMessageViewed. It has the same code-200 rule and falls back to
    // the generic operation-failed text.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupBurnMessageViewed(messageId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200)
                    Result.Success(Unit)
                else
                    Result.Error(body?.error ?: body?.message ?: "操作失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

// ── 入群申请 ────────────────────────────────────────────────────────

/**
 * 标记入群申请已读
 */
suspend fun markGroupJoinRequestRead(requestId: String): Result<Unit> {
    // Marks one join request as read by its id. An unread pending request stops counting in
    // countUnreadFriendRequests only after the server records this.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupJoinRequestRead(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200)
                    Result.Success(Unit)
                else
                    Result.Error(body?.error ?: body?.message ?: "标记失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "标记失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

// ── 群未读 ────────────────

/**
 * 清零群的未读数。
 */
suspend fun markGroupRead(groupId: String): Result<Unit> {
    // Code 200 is success. This is the group counterpart of markChatRead, keyed by group id.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markGroupRead(groupId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "操作失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/** 清零客服会话的未读数 */
suspend fun markServiceChatRead(): Result<Unit> {
    // Any successful response counts as success; the envelope, and any code inside it, is never
    // read.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.markServiceChatRead()
            if (response.isSuccessful) Result.Success(Unit)
            else Result.Error(parseError(response.errorBody()?.string()) ?: "操作失败")
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * An alias that calls markServiceChatRead and returns its Result unchanged.
 */
suspend fun clearServiceChatUnread(): Result<Unit> = markServiceChatRead()

// ── 会员与客服 ────────────────────────────────────────

suspend fun openMembership(plan: String): Result<MembershipDTO> {
    // The plan string is wrapped in OpenMembershipReq. Non-null data is success, and the error
    // path reads response.body() again, which yields the same converted envelope.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.openMembership(OpenMembershipReq(plan))
            if (response.isSuccessful) {
                response.body()?.data?.let { Result.Success(it) }
                    ?: Result.Error(response.body()?.error ?: response.body()?.message ?: "开通失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "开通失败")
            }
        } catch (e: Exception) { Result.Error(handleNetworkError(e)) }
    }
}

/** 拒绝好友申请 */
suspend fun rejectFriendRequest(requestId: String): Result<Unit> {
        // Declines a friend request by id through ProcessRequestReq, with success meaning code
        // 200. There is no withContext here, so it runs on the caller's dispatcher.
        return try {
            val response = UserRepository.api.rejectFriendRequest(
                ProcessRequestReq(requestId)
            )
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "操作失败")
                }
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "操作失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/** 拒绝群聊邀请 */
suspend fun rejectGroupInvitation(requestId: String): Result<Unit> {
        // Same flow as rejectFriendRequest but reaches the group-invitation endpoint. The id still
        // travels inside a ProcessRequestReq.
        return try {
            val response = UserRepository.api.rejectGroupInvitation(
                ProcessRequestReq(requestId)
            )
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "操作失败")
                }
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "操作失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/** 拒绝入群申请 */
suspend fun rejectGroupJoinRequest(requestId: String): Result<Unit> {
        // Unlike the two rejects above, the request id is passed bare rather than wrapped in
        // ProcessRequestReq; success is still code 200.
        return try {
            val response = UserRepository.api.rejectGroupJoinRequest(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "操作失败")
                }
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "操作失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/** 从黑名单中移除用户 */
suspend fun removeFromBlacklist(blackUserId: String): Result<Unit> {
        // Removes one user by id from the blacklist; addToBlacklist is the reverse. Code 200 is
        // success.
        return try {
            val response = UserRepository.api.removeBlacklist(blackUserId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "移出黑名单失败")
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "移出黑名单失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/** 移除管理员 */
suspend fun removeGroupAdmin(groupId: String, targetId: String): Result<Unit> {
        // The target goes in a one-entry map under target_id beside the group id. addGroupAdmin
        // sends the same shape.
        return try {
            val response = UserRepository.api.removeGroupAdmin(
                groupId, mapOf("target_id" to targetId)
            )
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "移除失败")
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "移除失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/** 移除群成员 */
suspend fun removeGroupMember(groupId: String, userId: String): Result<Unit> {
        // Group id and member id travel as two separate arguments, with no body map. Code 200 is
        // success.
        return try {
            val response = UserRepository.api.removeGroupMember(groupId, userId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) Result.Success(Unit)
                else Result.Error(body?.error ?: body?.message ?: "移除失败")
            } else {
                val errMsg =
                    UserRepository.parseError(response.errorBody()?.string()) ?: "移除失败"
                Result.Error(errMsg)
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/**
 * source defaults to empty and is sent unchanged. The function returns early from inside the try
 * for both failure cases, a failed response and a non-200 or null body.
 */
internal suspend fun sendFriendRequest(
    targetId: String,
    message: String,
    source: String = ""
): Result<String> {
    return try {
        val response = api.sendFriendRequest(
            SendFriendRequestReq(targetId, message, source)
        )
        if (!response.isSuccessful) {
            return Result.Error(parseError(response.errorBody()?.string()) ?: "\u53d1\u9001\u5931\u8d25")
        }
        val body = response.body()
        if (body == null || body.code != 200) {
            return Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
        }
        // On success this returns text rather than Unit: the envelope message, or the escaped
        // default when that message is empty.
        Result.Success(body.message.ifEmpty { "\u7533\u8bf7\u5df2\u53d1\u9001" })
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Shares a group card into another group. targetGroupId is where the message goes, and the shared
 * group's id, name and avatar ride in the card_user fields under type group_card, with empty
 * content.
 */
internal suspend fun sendGroupCardGroupMessage(
    targetGroupId: String,
    groupId: String,
    groupName: String,
    groupAvatar: String
): Result<GroupMessageDTO> {
    return try {
        val response = api.sendGroupMessage(
            SendGroupMessageRequest(
                group_id = targetGroupId,
                content = "",
                type = "group_card",
                is_burn_after_read = false,
                card_user_id = groupId,
                card_user_name = groupName,
                card_user_avatar = groupAvatar
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val groupMessage = body?.data
            if (groupMessage != null) {
                Result.Success(groupMessage)
            } else {
                Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Shares a group card into a private chat. It has the same group_card layout as
 * sendGroupCardGroupMessage, but goes through sendMessage and SendMessageRequest.
 */
internal suspend fun sendGroupCardMessage(
    chatId: String,
    groupId: String,
    groupName: String,
    groupAvatar: String
): Result<ChatMessageDTO> {
    return try {
        val response = api.sendMessage(
            SendMessageRequest(
                chat_id = chatId,
                content = "",
                type = "group_card",
                is_burn_after_read = false,
                card_user_id = groupId,
                card_user_name = groupName,
                card_user_avatar = groupAvatar
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val chatMessage = body?.data
            if (chatMessage != null) {
                Result.Success(chatMessage)
            } else {
                Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The card fields are omitted, so they take SendGroupMessageRequest's defaults. type defaults to
 * text and burn-after-read to false; non-null data is the stored message.
 */
internal suspend fun sendGroupMessage(
    groupId: String,
    content: String,
    type: String = "text",
    isBurnAfterRead: Boolean = false
): Result<GroupMessageDTO> {
    return try {
        val response = api.sendGroupMessage(
            SendGroupMessageRequest(
                group_id = groupId,
                content = content,
                type = type,
                is_burn_after_read = isBurnAfterRead
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val dto = body?.data
            if (dto != null) Result.Success(dto)
            else Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The quoted message is named only by quoteMessageId; the server resolves what it refers to.
 * Non-null data succeeds.
 */
internal suspend fun sendGroupMessageWithQuote(
    groupId: String,
    content: String,
    quoteMessageId: String,
    type: String = "text"
): Result<GroupMessageDTO> {
    return try {
        val response = api.sendGroupMessageWithQuote(
            SendGroupMessageWithQuoteRequest(
                group_id = groupId,
                content = content,
                quote_message_id = quoteMessageId,
                type = type
            )
        )

        if (response.isSuccessful) {
            val body = response.body()
            val message = body?.data
            if (message != null) Result.Success(message)
            else Result.Error(body?.error ?: body?.message ?: "\u53d1\u9001\u5931\u8d25")
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "\u53d1\u9001\u5931\u8d25")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The flag goes in SetFriendBlacklistReq with the friend id, so the same call both adds to and
 * removes from the friend-scoped blacklist.
 */
suspend fun setFriendBlacklist(friendId: String, isBlacklist: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setFriendBlacklist(SetFriendBlacklistReq(friendId, isBlacklist))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "设置失败"
                    Result.Error(errorMsg)
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "设置失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Sets or clears notification muting for one friend through SetFriendMuteReq, with code 200 as
 * success.
 */
suspend fun setFriendMute(friendId: String, isMuted: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setFriendMute(SetFriendMuteReq(friendId, isMuted))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "设置失败"
                    Result.Error(errorMsg)
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "设置失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Group id and flag are passed as separate arguments, with no request object. Code 200 is success.
 */
suspend fun setGroupMute(groupId: String, isMuted: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setGroupMute(groupId, isMuted)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    val errorMsg = body?.error ?: body?.message ?: "设置失败"
                    Result.Error(errorMsg)
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "设置失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 分享帖子
 */
suspend fun sharePost(postId: String): Result<Unit> {
    // Any successful response counts as success; the body is not read, so a share the server
    // refuses inside a 200 envelope still reports success.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sharePost(postId)
            if (response.isSuccessful) {
                Result.Success(Unit)
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "分享失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 同步群组消息
 */
suspend fun syncGroupMessages(afterTime: String): Result<SyncGroupMessagesDTO> {
    // afterTime is sent as the caller's string, unparsed, so its format must match what the server
    // expects. Non-null data succeeds.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.syncGroupMessages(afterTime)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "同步失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "同步失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 同步消息
 */
suspend fun syncMessages(afterTime: String): Result<SyncMessagesDTO> {
    // The private-chat sync, called the same way as syncGroupMessages but returning
    // SyncMessagesDTO.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.syncMessages(afterTime)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "同步失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string()) ?: "同步失败"
                Result.Error(errorMsg)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/** 群主转让：原群主放弃群主身份，交给新群主 */
suspend fun transferGroupOwner(groupId: String, newOwnerId: String): Result<Unit> {
    // The new owner goes in a one-entry map under new_owner_id. Code 200 is success.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.transferGroupOwner(groupId, mapOf("new_owner_id" to newOwnerId))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "转让失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "转让失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Code 200 is success. When a failed response's body holds no message, the fallback says the email
 * format is wrong, whatever the real cause was.
 */
suspend fun updateEmail(email: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateEmail(UpdateEmailRequest(email))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "绑定失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "邮箱格式错误")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Friend id and remark go together in UpdateFriendRemarkReq. An empty remark is sent as is, with
 * no check on this side.
 */
suspend fun updateFriendRemark(friendId: String, remark: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateFriendRemark(UpdateFriendRemarkReq(friendId, remark))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/** 修改群公告 */
suspend fun updateGroupAnnouncement(groupId: String, announcement: String): Result<Unit> {
    // On success the server's message travels along in Result.Success, so the caller can show it;
    // that needs a non-null body with code 200.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupAnnouncement(groupId, mapOf("announcement" to announcement))
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.code == 200) {
                    Result.Success(Unit, body.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/** 修改群头像：body { "avatar": "url" } */
suspend fun updateGroupAvatar(groupId: String, avatar: String): Result<Unit> {
    // The new avatar URL goes in a one-entry map, and code 200 is success. Unlike updateGroupName,
    // no server message is passed along.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupAvatar(groupId, mapOf("avatar" to avatar))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/** 修改群名称：body { "name": "新群名" } */
suspend fun updateGroupName(groupId: String, name: String): Result<Unit> {
    // Sends the name under the name key, and on success passes the server message along the same
    // way updateGroupAnnouncement does.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupName(groupId, mapOf("name" to name))
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.code == 200) {
                    Result.Success(Unit, body.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Sets the caller's own remark for a group through UpdateGroupRemarkReq. It is the first step
 * updateGroup tries.
 */
suspend fun updateGroupRemark(groupId: String, remark: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupRemark(UpdateGroupRemarkReq(groupId, remark))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * The flag goes wrapped in UpdateVerifyJoinRequest beside the group id. Code 200 is success.
 */
suspend fun updateGroupVerifyJoin(groupId: String, isVerifyJoin: Boolean): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateGroupVerifyJoin(groupId, UpdateVerifyJoinRequest(isVerifyJoin))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "修改失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "修改失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * The new number and its SMS code travel together in UpdatePhoneRequest. Code 200 is success.
 */
suspend fun updatePhone(newPhone: String, code: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updatePhone(UpdatePhoneRequest(newPhone, code))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Parameters left null are still passed into UpdateProfileRequest, so how a null field is treated
 * depends on that request's serialization.
 */
suspend fun updateProfile(
    name: String? = null,
    avatarUrl: String? = null,
    signature: String? = null,
    age: Int? = null,
    gender: String? = null,
    region: String? = null
): Result<User> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateProfile(UpdateProfileRequest(name, avatarUrl, signature, age, gender, region))
            if (response.isSuccessful) {
                val body = response.body()
                val dto = body?.data
                if (dto != null) {
                    // The session copy of the name changes only when the server returns a
                    // non-empty one, so an empty reply keeps the cached name.
                    if (!dto.name.isNullOrEmpty()) {
                        SessionManager.name = dto.name
                    }
                    // The same rule applies to the cached avatar: an empty or null avatar in the
                    // reply leaves SessionManager.avatar as it was.
                    if (!dto.avatar.isNullOrEmpty()) {
                        SessionManager.avatar = dto.avatar
                    }
                    Result.Success(dto.toDomain(), body?.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                // Without a parsed message the status code is appended to the fallback; for
                // example, a 500 with an empty body gives the update-failed text followed by 500.
                val err = parseError(response.errorBody()?.string()) ?: "更新失败: ${response.code()}"
                Result.Error(err)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * The multipart part is built by the caller and passed through unchanged, so its field name and
 * media type are decided outside this function.
 */
suspend fun updateProfileWithAvatar(filePart: MultipartBody.Part): Result<User> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateProfileWithAvatar(filePart)
            if (response.isSuccessful) {
                val body = response.body()
                val dto = body?.data
                if (dto != null) {
                    // The avatar is copied into the session unconditionally, so a null or empty
                    // avatar in the reply replaces the cached one, unlike the guarded assignment
                    // in updateProfile.
                    SessionManager.avatar = dto.avatar
                    Result.Success(dto.toDomain(), body?.message)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                val err = parseError(response.errorBody()?.string()) ?: "更新失败: ${response.code()}"
                Result.Error(err)
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * The map is sent as the request body, with keys and values passed as given. Code 200 is success.
 */
suspend fun updateSettings(updates: Map<String, Any>): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.updateSettings(updates)
            if (response.isSuccessful) {
                val body = response.body()
                val success = body?.code == 200
                if (success) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "更新失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

suspend fun uploadImage(file: File, isGroup: Boolean = false): Result<String> = withContext(Dispatchers.IO) {
    try {
        // The media type comes from the lowercased extension, so Photo.JPG maps to image/jpeg. An
        // unknown extension such as heic is sent as application/octet-stream.
        val mediaType = when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }.toMediaTypeOrNull()
        
        // The file is streamed as the body, not read into memory first.
        val requestFile = file.asRequestBody(mediaType)
        // The fallback name is built only when file.name is empty, and then an empty extension
        // gives image.jpg.
        val fileName = file.name.ifEmpty { "image.${file.extension.ifEmpty { "jpg" }}" }
        val imagePart = MultipartBody.Part.createFormData("image", fileName, requestFile)
        // The folder type is the literal group or private, chosen by isGroup.
        val type = if (isGroup) "group" else "private"
        
        val response = UserRepository.api.uploadImage(type, imagePart)
        
        // Success needs a non-empty url in data, so a successful response without a url becomes an
        // error carrying the envelope's error or message.
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            if (!url.isNullOrEmpty()) {
                Result.Success(url)
            } else {
                val errorMsg = body?.error ?: body?.message ?: "上传失败"
                Result.Error(errorMsg)
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * onProgress is optional. When present, the upload body is wrapped so the callback receives
 * progress values while the file is sent.
 */
suspend fun uploadVideo(file: File, onProgress: ((Float) -> Unit)?, isGroup: Boolean): Result<String> = withContext(Dispatchers.IO) {
    try {
        // Five container extensions map to video types, checked after lowercasing; anything else
        // goes up as application/octet-stream.
        val mediaType = when (file.extension.lowercase()) {
            "mp4" -> "video/mp4"
            "avi" -> "video/x-msvideo"
            "mov" -> "video/quicktime"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            else -> "application/octet-stream"
        }.toMediaTypeOrNull()
        
        val baseRequestBody = file.asRequestBody(mediaType)
        // Without a callback the plain file body is used, which skips the counting wrapper
        // entirely.
        val requestBody: RequestBody = if (onProgress != null) {
            CountingRequestBody(baseRequestBody) { progress ->
                onProgress(progress)
            }
        } else {
            baseRequestBody
        }
        
        // The fallback name only applies when file.name is empty; a nameless file with no
        // extension becomes video.mp4.
        val fileName = file.name.ifEmpty { "video.${file.extension.ifEmpty { "mp4" }}" }
        val videoPart = MultipartBody.Part.createFormData("video", fileName, requestBody)
        val type = if (isGroup) "group" else "private"
        
        val response = UserRepository.api.uploadVideo(type, videoPart)
        
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            if (!url.isNullOrEmpty()) {
                Result.Success(url)
            } else {
                val errorMsg = body?.error ?: body?.message ?: "上传失败"
                Result.Error(errorMsg)
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * duration travels as its own text/plain part next to the voice part, so the server receives it as
 * a form value, not as file metadata.
 */
suspend fun uploadVoice(file: File, duration: Int, isGroup: Boolean): Result<String> = withContext(Dispatchers.IO) {
    try {
        // m4a maps to audio/mp4, and the other four audio extensions map to their own types;
        // anything else is sent as application/octet-stream.
        val mediaType = when (file.extension.lowercase()) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "amr" -> "audio/amr"
            "aac" -> "audio/aac"
            "m4a" -> "audio/mp4"
            else -> "application/octet-stream"
        }.toMediaTypeOrNull()
        
        val requestFile = file.asRequestBody(mediaType)
        val fileName = file.name.ifEmpty { "voice.${file.extension.ifEmpty { "m4a" }}" }
        val voicePart = MultipartBody.Part.createFormData("voice", fileName, requestFile)
        // The number is sent as decimal text, so a duration of 15 is uploaded as the string 15.
        val durationBody = duration.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val type = if (isGroup) "group" else "private"
        
        val response = UserRepository.api.uploadVoice(type, voicePart, durationBody)
        
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            if (!url.isNullOrEmpty()) {
                Result.Success(url)
            } else {
                val errorMsg = body?.error ?: body?.message ?: "上传失败"
                Result.Error(errorMsg)
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

// Obtains a presigned URL from the API, then PUTs the file straight to object storage.
suspend fun uploadToOSS(file: File, type: String, onProgress: ((Float) -> Unit)?): Result<String> = withContext(Dispatchers.IO) {
    // Two steps: ask the API for a presigned pair of URLs, then send the file straight to
    // upload_url with PUT, and on success return public_url. The second step does not go through
    // ApiService, so the server's envelope rules do not apply to it.
    try {
        // A file with no extension is declared as .bin. For example, clip.mp4 asks for .mp4, and a
        // file named data asks for .bin.
        val fileExt = file.extension.let { if (it.isEmpty()) "bin" else it }
        val presignRequest = OSSPresignRequest(type, ".$fileExt")
        val presignResponse = UserRepository.api.getOSSPresignURL(presignRequest)
        
        // A failed presign response returns a fixed text; the error body is not parsed here.
        if (!presignResponse.isSuccessful) {
            return@withContext Result.Error("获取上传凭证失败")
        }
        
        val presignData = presignResponse.body()
        val uploadUrl = presignData?.data?.upload_url
        val publicUrl = presignData?.data?.public_url
        val contentType = presignData?.data?.content_type ?: "application/octet-stream"
        
        // Both URLs are required: upload_url to send to and public_url to return. content_type
        // alone may be absent and then defaults to application/octet-stream.
        if (uploadUrl.isNullOrEmpty() || publicUrl.isNullOrEmpty()) {
            return@withContext Result.Error("获取上传凭证失败")
        }
        
        // toMediaType throws on a malformed type string from the server, and that exception ends
        // in the catch below as a generic network error.
        val requestFile = file.asRequestBody(contentType.toMediaType())
        // A separate client is built on each call rather than reusing the API client. It allows 30
        // seconds to connect and 300 seconds each for reading and writing, so large files have
        // time to finish.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build()
        
        val requestBody: RequestBody = if (onProgress != null) {
            // The file body's length is the total the progress is measured against.
            CountingRequestBody(requestFile, onProgress)
        } else {
            requestFile
        }
        
        // The Content-Type header repeats the type from the presign response, so the upload
        // declares exactly what the server said.
        val ossRequest = Request.Builder()
            .url(uploadUrl)
            .put(requestBody)
            .header("Content-Type", contentType)
            .build()
        
        // execute() blocks this IO thread until storage answers or a timeout fires.
        val response = client.newCall(ossRequest).execute()
        
        // use closes the response, and with it the connection, on both branches.
        response.use {
            if (response.isSuccessful) {
                Result.Success(publicUrl)
            } else {
                val errorBody = response.body?.string() ?: "未知错误"
                // The status code and the storage body are joined into one message; for example, a
                // 403 gives the upload-failed prefix, then 403, then the body text.
                Result.Error("上传OSS失败${response.code}: $errorBody")
            }
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取群详情
 */
suspend fun getGroupDetail(groupId: String): Result<GroupDetailDTO> {
    // The call runs on the caller's dispatcher because there is no withContext. Non-null data
    // succeeds, and otherwise error, then message, then the fixed text.
    return try {
        val response = api.getGroupDetail(groupId)
        
        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "获取失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取邀请二维码图片数据
 * @param size 二维码尺寸
 */
suspend fun getInviteQRCodeBytes(size: Int): Result<ByteArray> {
    // size is passed straight to the endpoint. The response body is raw image bytes, not the JSON
    // envelope the other calls read.
    return try {
        val response = api.getInviteQRCode(size)
        
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                // bytes() reads the whole image into memory at once. An empty payload is reported
                // separately from a null body, with its own text.
                val bytes = body.bytes()
                if (bytes.isNotEmpty()) {
                    Result.Success(bytes)
                } else {
                    Result.Error("二维码数据为空")
                }
            } else {
                Result.Error("二维码获取失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取邀请统计
 */
suspend fun getInviteStats(): Result<InvitationStatsDTO> {
    // The returned InvitationStatsDTO is passed through whole; nothing is computed here.
    return try {
        val response = api.getInviteStats()
        
        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "获取失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Reads the current membership record. Non-null data succeeds, and the error text order is error,
 * then message, then the fixed fallback.
 */
suspend fun getMembership(): Result<MembershipDTO> {
    return try {
        val response = api.getMembership()
        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null) {
                Result.Success(data)
            } else {
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "获取失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取附近共享状态
 */
suspend fun getNearbyShareStatus(): Result<Map<String, Any?>> {
    // A failed response returns a fixed text without parsing the error body. With code 200, a null
    // data map becomes an empty map, so callers always get a map to read.
    return try {
        val response = api.getNearbyShareStatus()
        if (response.isSuccessful) {
            response.body()?.let { apiResponse ->
                if (apiResponse.code == 200) {
                    Result.Success(apiResponse.data ?: emptyMap())
                } else {
                    Result.Error(apiResponse.message ?: "获取失败")
                }
            } ?: Result.Error("获取失败")
        } else {
            Result.Error("获取失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 获取或创建聊天
 * - 返回 data.id 作为 chatId
 */
suspend fun getOrCreateChat(targetId: String): Result<String> {
    // The chat id is the only thing taken from data, and it must be non-empty; a reply whose id is
    // empty is reported as failure, using the server message when one exists.
    return try {
        val req = GetOrCreateChatReq(target_id = targetId)
        val response = api.getOrCreateChat(req)

        if (response.isSuccessful) {
            val apiResponse = response.body()
            val data = apiResponse?.data
            if (data != null && data.id.isNotEmpty()) {
                Result.Success(data.id)
            } else {
                val errorMsg = apiResponse?.error ?: apiResponse?.message
                Result.Error(errorMsg ?: "操作失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string())
            Result.Error(errorMsg ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * A non-null body with code 200 is success. The request id goes in the same ProcessRequestReq that
 * rejectFriendRequest uses.
 */
suspend fun acceptFriendRequest(requestId: String): Result<Unit> {
    return try {
        val res = api.acceptFriendRequest(ProcessRequestReq(requestId))
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(b?.error ?: b?.message ?: "操作失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Accepts by request id and passes the server message along with the success, so the caller can
 * show it.
 */
suspend fun acceptGroupInvitation(requestId: String): Result<Unit> {
    return try {
        val res = api.acceptGroupInvitation(ProcessRequestReq(requestId))
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                Result.Success(Unit, b.message)
            } else {
                Result.Error(b?.error ?: b?.message ?: "操作失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The comment text is wrapped in AddCommentReq beside the post id. The stored comment comes back
 * together with the server message.
 */
suspend fun addComment(postId: String, content: String): Result<PostCommentDTO> {
    return try {
        val res = api.addComment(postId, AddCommentReq(content))
        if (res.isSuccessful) {
            val b = res.body()
            val data = b?.data
            if (data != null) {
                Result.Success(data, b.message)
            } else {
                Result.Error(b?.error ?: b?.message ?: "评论失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "评论失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Sends target_id in a one-entry map, the same shape removeGroupAdmin uses. A non-null body with
 * code 200 is success.
 */
suspend fun addGroupAdmin(groupId: String, targetId: String): Result<Unit> {
    return try {
        val res = api.addGroupAdmin(groupId, mapOf("target_id" to targetId))
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(b?.error ?: b?.message ?: "添加失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "添加失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

suspend fun addGroupMember(groupId: String, targetId: String, message: String = ""): Result<String> {
    return try {
        // mutableMapOf infers a map of String to String. The message entry is added only when
        // non-empty, so a blank invite note is never sent.
        val body = mutableMapOf("target_id" to targetId)
        if (message.isNotEmpty()) body["message"] = message
        val res = api.addGroupMember(groupId, body)
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                // Success carries the server's text, or the fixed success text when message is
                // null, so callers can show what the server did with the invite.
                Result.Success(b.message ?: "操作成功")
            } else {
                Result.Error(b?.error ?: b?.message ?: "邀请失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "邀请失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Adds a user by id through AddBlacklistReq; removeFromBlacklist takes the same id. A non-null
 * body with code 200 is success.
 */
suspend fun addToBlacklist(blackUserId: String): Result<Unit> {
    return try {
        val res = api.addBlacklist(AddBlacklistReq(blackUserId))
        if (res.isSuccessful) {
            val b = res.body()
            if (b != null && b.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(b?.error ?: b?.message ?: "加入黑名单失败")
            }
        } else {
            Result.Error(parseError(res.errorBody()?.string()) ?: "加入黑名单失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 检查版本更新
 */
suspend fun checkUpdate(versionCode: Int): Result<VersionInfoDTO> {
    // The installed versionCode is sent to the server, which decides whether an update exists. The
    // reply's VersionInfoDTO is passed through whole.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.checkUpdate(versionCode)
            if (response.isSuccessful) {
                val body = response.body()
                body?.data?.let { Result.Success(it) }
                    ?: Result.Error(body?.error ?: body?.message ?: "检查失败")
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "检查失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 清空账号下所有聊天数据
 */
suspend fun clearAllChatData(): Result<Unit> {
    // Clears all chat data on the server. Code 200 is success; local data is not touched here.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.clearAllChatData()
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "清理失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "清理失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 清空账号下指定聊天会话的所有消息
 */
suspend fun clearChatMessages(chatId: String): Result<Unit> {
    // chat_id travels inside ClearChatReq. Code 200 is success, and the conversation itself is
    // left alone; deleteChat removes that.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.clearChatMessages(ClearChatReq(chat_id = chatId))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "清空失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "清空失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 清空群聊会话的所有消息
 */
suspend fun clearGroupChatMessages(groupId: String): Result<Unit> {
    // The group version of clearChatMessages, with group_id sent inside ClearGroupReq.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.clearGroupChatMessages(ClearGroupReq(group_id = groupId))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "清空失败")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "清空失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 确认支付结果。
 * @param success 支付是否成功
 */
suspend fun confirmPayResult(orderId: String, success: Boolean): Result<PayResultDTO> {
    // The body is a plain map whose success value is a Boolean, so the server receives a JSON
    // boolean rather than text. Non-null data succeeds.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.confirmPayResult(mapOf("order_id" to orderId, "success" to success))
            if (response.isSuccessful) {
                val body = response.body()
                body?.data?.let { Result.Success(it) } ?: Result.Error(body?.error ?: body?.message ?: "支付确认失败")
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "支付确认失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 未读的待处理申请数：好友申请、群邀请、入群申请，与首页轮询计数相同
 */
suspend fun countUnreadFriendRequests(): Int {
    // The three lists are fetched one after another, not in parallel, and a list that fails simply
    // adds nothing, so this never reports an error. An item counts only when it is unread and its
    // status is exactly pending. For example, two such friend requests and one invitation, with
    // the join list failing, give 3.
    var count = 0
    val frResult = listFriendRequests()
    if (frResult is Result.Success) count += frResult.data.count { !it.is_read && it.status == "pending" }
    val invResult = listGroupInvitations()
    if (invResult is Result.Success) count += invResult.data.count { !it.is_read && it.status == "pending" }
    val joinResult = listAllGroupJoinRequests()
    if (joinResult is Result.Success) count += joinResult.data.count { !it.is_read && it.status == "pending" }
    return count
}

/**
 * 创建群聊。
 *
 * @param name 群名称。
 * @param memberIds 要拉入群的用户 ID 列表。
 * @param avatar 群头像。
 */
suspend fun createGroup(
    name: String,
    memberIds: List<String>,
    avatar: String,
): Result<CreateGroupResultDTO> {
    // memberIds is sent as given, so an empty list asks for a group with no other members.
    // Non-null data is success.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.createGroup(
                CreateGroupReq(name = name, member_ids = memberIds, avatar = avatar),
            )
            if (response.isSuccessful) {
                val body = response.body()
                body?.data?.let { Result.Success(it) } ?: Result.Error(body?.error ?: body?.message ?: "创建失败")
            } else {
                val errorMsg = parseError(response.errorBody()?.string())
                Result.Error(errorMsg ?: "创建失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Only the plan and payment method are sent. The OrderDTO that comes back is what confirmPayResult
 * later identifies by its order id.
 */
suspend fun createOrder(plan: String, paymentMethod: String): Result<OrderDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.createOrder(
                CreateOrderReq(
                    plan = plan,
                    payment_method = paymentMethod
                )
            )
            if (response.isSuccessful) {
                response.body()?.data?.let { Result.Success(it) }
                    ?: Result.Error(response.body()?.error ?: response.body()?.message ?: "创建订单失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "创建订单失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * The image list holds URLs already uploaded, for example by uploadPostImage; this call sends no
 * files. The new post comes back with the server message.
 */
suspend fun createPost(content: String, images: List<String>, location: String): Result<PostDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.createPost(
                CreatePostReq(
                    content = content,
                    images = images,
                    location = location
                )
            )
            if (response.isSuccessful) {
                response.body()?.data?.let { Result.Success(it, response.body()?.message) }
                    ?: Result.Error(response.body()?.error ?: response.body()?.message ?: "发布失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "发布失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * The session is cleared only after the server accepts, and before the result returns. The
 * envelope code is not checked, so any successful response counts.
 */
suspend fun deleteAccount(): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteAccount()
            if (response.isSuccessful) {
                SessionManager.clear()
                Result.Success(Unit)
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "注销账号失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Code 200 is success. This removes the conversation, while clearChatMessages keeps it and only
 * empties its messages.
 */
suspend fun deleteChat(chatId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteChat(chatId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "删除失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "删除失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Any successful response counts as success, and the envelope is not read.
 */
suspend fun deleteComment(commentId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteComment(commentId)
            if (response.isSuccessful) {
                Result.Success(Unit)
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "删除失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Code 200 is success. The friend id is passed bare, with no request object.
 */
suspend fun deleteFriend(friendId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteFriend(friendId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "删除失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "删除失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Removes one friend request record by id. Code 200 is success.
 */
suspend fun deleteFriendRequest(requestId: String): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.deleteFriendRequest(requestId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "删除失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "删除失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Deletes a group conversation for this account, whereas dissolveGroupChat ends the group itself;
 * both treat code 200 as success.
 */
internal suspend fun deleteGroupChat(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupChat(groupId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Removes an invitation record by id, with the same code-200 rule and delete-failed fallback.
 */
internal suspend fun deleteGroupInvitation(invitationId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupInvitation(invitationId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Removes one join request record, keyed by request id as in the approve and reject calls.
 */
internal suspend fun deleteGroupJoinRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupJoinRequest(requestId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Deletes one group message by id. Code 200 is success.
 */
internal suspend fun deleteGroupMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteGroupMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The private-chat counterpart of deleteGroupMessage, with the same code-200 rule.
 */
internal suspend fun deleteMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deleteMessage(messageId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "删除失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Any successful response counts as success; the body is ignored, as in deleteComment.
 */
internal suspend fun deletePost(postId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.deletePost(postId)
        if (response.isSuccessful) {
            Result.Success(Unit)
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "删除失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Dissolves the whole group by id. Code 200 is success, and the fallback is the dissolve-failed
 * text.
 */
internal suspend fun dissolveGroupChat(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = api.dissolveGroupChat(groupId)
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "解散失败")
            }
        } else {
            val errorMsg = parseError(response.errorBody()?.string()) ?: "解散失败"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 群会话列表（编辑群备注后刷新用）
 */
suspend fun getConversations(): Result<List<GroupConversationDTO>> = listGroups()

/**
 * 获取动态详情
 */
suspend fun getPostDetail(postId: String): Result<PostDetailDTO> {
    // Loads one post with its detail payload. Non-null data succeeds.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getPostDetail(postId)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 点赞 / 取消点赞
 * The like endpoint takes no action: the server toggles, so [action] ("like"/"unlike") is not sent.
 */
suspend fun togglePostLike(postId: String, action: String): Result<LikeResultDTO> = likePost(postId)

/**
 * 获取个人资料
 */
suspend fun getProfile(): Result<User> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getProfile()
            if (response.isSuccessful) {
                val body = response.body()
                val dto = body?.data
                if (dto != null) Result.Success(dto.toDomain())
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 获取 since 之后的撤回事件
 */
suspend fun getRecallEvents(since: String): Result<List<RecallEventDTO>> {
    // since is sent as given. The result lists the recall events the server has recorded after
    // that point.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getRecallEvents(since)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 客服会话未读数
 */
suspend fun getServiceChatUnreadCount(): Result<Int> {
    // An unread count is read from the untyped map as a Double; for example 3.0 gives 3, and a
    // missing or non-numeric value gives 0 rather than an error.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getServiceChatUnreadCount()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                // JSON numbers arrive as Double
                if (data != null) Result.Success((data["unread_count"] as? Double)?.toInt() ?: 0)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 获取隐私与好友设置
 */
suspend fun getSettings(): Result<UserSettingDTO> {
    // Fetches the settings object whose fields updateSettings changes by key.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getSettings()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * Returns the users on this account's blacklist. Non-null data, including an empty list, is
 * success.
 */
internal suspend fun listBlacklist(): Result<List<BlacklistUserDTO>> = withContext(Dispatchers.IO) {
    try {
        val response = UserRepository.api.listBlacklist()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) Result.Success(data)
            else Result.Error(body?.error ?: body?.message ?: "获取失败")
        } else {
            val errBody = response.errorBody()?.string()
            Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * Loads the service-chat message list. It takes no id, like sendChatMessage, and returns the whole
 * list response.
 */
internal suspend fun listChatMessages(): Result<ChatMessageListResponse> = withContext(Dispatchers.IO) {
    try {
        val response = UserRepository.api.listChatMessages()
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) Result.Success(data)
            else Result.Error(body?.error ?: body?.message ?: "获取失败")
        } else {
            val errBody = response.errorBody()?.string()
            Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
        }
    } catch (e: Exception) {
        Result.Error(UserRepository.handleNetworkError(e))
    }
}

/**
 * Lists the private conversations. Non-null data succeeds and an empty list is still success.
 */
internal suspend fun listChats(): Result<List<ChatConversationDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listChats()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                val errBody = response.errorBody()?.string()
                Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/**
 * Lists contacts as FriendDTO entries, the same DTO searchUser returns.
 */
internal suspend fun listContacts(): Result<List<FriendDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listContacts()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                val errBody = response.errorBody()?.string()
                Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/**
 * Feeds the first count in countUnreadFriendRequests; the is_read and status fields of each entry
 * come back unchanged.
 */
internal suspend fun listFriendRequests(): Result<List<FriendRequestDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listFriendRequests()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                val errBody = response.errorBody()?.string()
                Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/**
 * Feeds the second count in countUnreadFriendRequests, with the same success rule.
 */
internal suspend fun listGroupInvitations(): Result<List<GroupInvitationDTO>> = withContext(Dispatchers.IO) {
        try {
            val response = UserRepository.api.listGroupInvitations()
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) Result.Success(data)
                else Result.Error(body?.error ?: body?.message ?: "获取失败")
            } else {
                val errBody = response.errorBody()?.string()
                Result.Error(UserRepository.parseError(errBody) ?: "获取失败")
            }
        } catch (e: Exception) {
            Result.Error(UserRepository.handleNetworkError(e))
        }
}

/**
 * The pinned flag and chat id go as two arguments. A non-null body with code 200 is success.
 */
suspend fun pinChat(chatId: String, pinned: Boolean): Result<Unit> {
    return try {
        val resp = api.pinChat(chatId, pinned)
        if (resp.isSuccessful) {
            val body = resp.body()
            if (body != null && body.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "操作失败")
            }
        } else {
            Result.Error(parseError(resp.errorBody()?.string()) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The group counterpart of pinChat, with identical success and error handling.
 */
suspend fun pinGroup(groupId: String, pinned: Boolean): Result<Unit> {
    return try {
        val resp = api.pinGroup(groupId, pinned)
        if (resp.isSuccessful) {
            val body = resp.body()
            if (body != null && body.code == 200) {
                Result.Success(Unit)
            } else {
                Result.Error(body?.error ?: body?.message ?: "操作失败")
            }
        } else {
            Result.Error(parseError(resp.errorBody()?.string()) ?: "操作失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Any successful response succeeds. Null data is replaced with a default RecallMessageResponse(),
 * so callers never receive null.
 */
suspend fun recallGroupMessage(messageId: String): Result<RecallMessageResponse> {
    return try {
        val resp = api.recallGroupMessage(messageId)
        if (resp.isSuccessful) {
            Result.Success(resp.body()?.data ?: RecallMessageResponse())
        } else {
            Result.Error(parseError(resp.errorBody()?.string()) ?: "撤回失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The private-chat form of recallGroupMessage, with the same default for a missing payload.
 */
suspend fun recallMessage(messageId: String): Result<RecallMessageResponse> {
    return try {
        val resp = api.recallMessage(messageId)
        if (resp.isSuccessful) {
            Result.Success(resp.body()?.data ?: RecallMessageResponse())
        } else {
            Result.Error(parseError(resp.errorBody()?.string()) ?: "撤回失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * Both a successful response and code 200 are required. On failure only the body's message is
 * used; a failed response has no converted body, so it shows the fixed text. Data that is not a
 * map becomes an empty map.
 */
suspend fun recordNearbyShare(): Result<Map<String, Any>> {
    return try {
        val resp = api.recordNearbyShare()
        if (resp.isSuccessful && resp.body()?.code == 200) {
            @Suppress("UNCHECKED_CAST")
            val data = resp.body()?.data as? Map<String, Any> ?: emptyMap()
            Result.Success(data)
        } else {
            Result.Error(resp.body()?.message ?: "分享失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * inviterId is sent as given alongside the SMS code. A successful response must carry login data,
 * or it is reported as failure.
 */
suspend fun register(
    name: String,
    phone: String,
    code: String,
    password: String,
    inviterId: String
): Result<User> {
    return try {
        val response = api.register(RegisterRequest(name, phone, code, password, inviterId))
        if (response.isSuccessful) {
            val loginResp = response.body()?.data
            if (loginResp != null) {
                // The token and user details are saved into the session before the user is
                // returned, so the app is logged in as soon as this succeeds.
                SessionManager.saveLoginInfo(
                    loginResp.token,
                    loginResp.user.id,
                    loginResp.user.phone,
                    loginResp.user.name,
                    loginResp.user.avatar
                )
                Result.Success(loginResp.user.toDomain())
            } else {
                val errMsg = response.body()?.error ?: response.body()?.message ?: "注册失败"
                Result.Error(errMsg)
            }
        } else {
            // Without a parsed message the status code is appended, as in updateProfile.
            val errorMsg = parseError(response.errorBody()?.string()) ?: "注册失败: ${response.code()}"
            Result.Error(errorMsg)
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 更新群信息：给出的字段（备注、群名、头像）逐个更新，遇到第一个失败即返回
 */
suspend fun updateGroup(groupId: String, remark: String?, name: String?, avatar: String?): Result<Unit> {
    // The updates run one at a time in the order remark, name, avatar. A null argument skips its
    // step, and the first error returns at once with no rollback: if the remark succeeds and the
    // name fails, the remark stays changed and the avatar is never sent.
    remark?.let { val r = updateGroupRemark(groupId, it); if (r is Result.Error) return r }
    name?.let { val r = updateGroupName(groupId, it); if (r is Result.Error) return r }
    avatar?.let { val r = updateGroupAvatar(groupId, it); if (r is Result.Error) return r }
    // Reached only when every given step succeeded, or when all three arguments were null and no
    // request was made.
    return Result.Success(Unit)
}

/**
 * 上报当前位置
 * There is no location endpoint: the server takes a user's position from the lat/lng of the
 * nearby query, so the position is reported through it and the list is not used.
 */
suspend fun updateMyLocationByLatLng(lat: Double, lng: Double): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            // Only the position is given by name, so the endpoint's other filter parameters keep
            // their defaults. Any successful response is success.
            val response = api.listNearbyUsers(lat = lat, lng = lng)
            if (response.isSuccessful) Result.Success(Unit)
            else Result.Error(parseError(response.errorBody()?.string()) ?: "更新失败")
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * 上传头像，返回头像地址
 */
suspend fun uploadAvatar(file: File): Result<String> = withContext(Dispatchers.IO) {
    try {
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("avatar", file.name.ifEmpty { "avatar.jpg" }, requestFile)
        val response = api.uploadAvatar(part)
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            if (!url.isNullOrEmpty()) Result.Success(url)
            else Result.Error(body?.error ?: body?.message ?: "上传失败")
        } else {
            // The status code is appended when the error body gives no text.
            Result.Error(parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * 上传动态图片，返回图片地址
 */
suspend fun uploadPostImage(file: File): Result<String> = withContext(Dispatchers.IO) {
    // Same layout as uploadAvatar, but with the form field image and the post-image endpoint; a
    // non-empty url in data is required.
    try {
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("image", file.name.ifEmpty { "image.jpg" }, requestFile)
        val response = api.uploadPostImage(part)
        if (response.isSuccessful) {
            val body = response.body()
            val url = body?.data?.url
            if (!url.isNullOrEmpty()) Result.Success(url)
            else Result.Error(body?.error ?: body?.message ?: "上传失败")
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "上传失败: ${response.code()}")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

/**
 * The four values go positionally into SendMessageRequest, and the card fields keep their
 * defaults. Non-null data is the stored message.
 */
suspend fun sendMessage(
    chatId: String,
    content: String,
    type: String = "text",
    isBurnAfterRead: Boolean = false
): Result<ChatMessageDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sendMessage(SendMessageRequest(chatId, content, type, isBurnAfterRead))
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "发送失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

/**
 * chatId, content, quoteMessageId and type go positionally into SendMessageWithQuoteRequest, in
 * the order the parameters list them.
 */
suspend fun sendMessageWithQuote(
    chatId: String,
    content: String,
    quoteMessageId: String,
    type: String = "text"
): Result<ChatMessageDTO> {
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sendMessageWithQuote(
                SendMessageWithQuoteRequest(
                    chatId, content, quoteMessageId, type
                )
            )
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "发送失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

suspend fun sendPostShareGroupMessage(
    targetGroupId: String,
    postContent: String,
    postId: String,
    postAuthorAvatar: String
): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
    // By position, postId, postContent and postAuthorAvatar fill card_user_id, card_user_name and
    // card_user_avatar, the slots sendGroupCardGroupMessage names. postContent is sent twice, as
    // the content and as the card name.
    try {
        // The shared post is carried in the reply fields: id, content and author avatar
        val response = api.sendGroupMessage(
            SendGroupMessageRequest(
                targetGroupId,
                postContent,
                "post_share",
                false,
                postId,
                postContent,
                postAuthorAvatar
            )
        )
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                Result.Error(body?.error ?: body?.message ?: "发送失败")
            }
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

suspend fun sendPostShareMessage(
    chatId: String,
    postContent: String,
    postId: String,
    postAuthorAvatar: String
): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
    // The same positional layout as sendPostShareGroupMessage, aimed at a private chat through
    // SendMessageRequest.
    try {
        // The shared post is carried in the reply fields: id, content and author avatar
        val response = api.sendMessage(
            SendMessageRequest(
                chatId,
                postContent,
                "post_share",
                false,
                postId,
                postContent,
                postAuthorAvatar
            )
        )
        if (response.isSuccessful) {
            val body = response.body()
            val data = body?.data
            if (data != null) {
                Result.Success(data)
            } else {
                Result.Error(body?.error ?: body?.message ?: "发送失败")
            }
        } else {
            Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
        }
    } catch (e: Exception) {
        Result.Error(handleNetworkError(e))
    }
}

suspend fun sendSmsCode(
    phone: String,
    type: String
): Result<Unit> {
    // type tells the server what the code is for and is sent unchecked. Code 200 is success, and
    // the code itself never comes back to the app.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.sendSmsCode(SendSmsCodeRequest(phone, type))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "发送失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "发送失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}

suspend fun setChatMute(
    chatId: String,
    isMuted: Boolean
): Result<Unit> {
    // The chat id and flag go as separate arguments, as in setGroupMute. Code 200 is success.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.setChatMute(chatId, isMuted)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    Result.Success(Unit)
                } else {
                    Result.Error(body?.error ?: body?.message ?: "设置失败")
                }
            } else {
                Result.Error(parseError(response.errorBody()?.string()) ?: "设置失败")
            }
        } catch (e: Exception) {
            Result.Error(handleNetworkError(e))
        }
    }
}
}
