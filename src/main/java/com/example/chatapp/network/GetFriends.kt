package com.example.chatapp.network

import com.example.chatapp.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.getFriends(): Result<List<User>> {
    // The IO dispatcher keeps the request off the caller's thread.
    return withContext(Dispatchers.IO) {
        try {
            val response = api.getFriends()
            if (response.isSuccessful) {
                val apiResponse = response.body()
                // Each DTO maps to User field by field in constructor order, so an empty list is a
                // Success and only null data is an Error.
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
