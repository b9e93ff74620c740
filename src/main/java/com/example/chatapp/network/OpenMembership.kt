package com.example.chatapp.network

import com.example.chatapp.network.dto.MembershipDTO
import com.example.chatapp.network.dto.OpenMembershipReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 会员与客服 ────────────────────────────────────────

suspend fun UserRepository.openMembership(plan: String): Result<MembershipDTO> {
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
