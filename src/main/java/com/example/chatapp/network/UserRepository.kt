package com.example.chatapp.network

import com.example.chatapp.network.dto.GroupConversationDTO
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import com.example.chatapp.network.dto.JoinGroupResult
import com.example.chatapp.network.dto.LikeResultDTO
import com.example.chatapp.network.dto.UserDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserRepository {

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
}
