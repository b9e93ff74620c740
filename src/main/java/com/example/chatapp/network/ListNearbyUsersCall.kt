/*
 * Fetches nearby users matching a gender, an age range and a latitude/longitude through the shared
 * API client and reports the outcome as a Result, turning non-success statuses and thrown
 * exceptions into Error values instead of letting them propagate.
 */
package com.example.chatapp.network

import com.example.chatapp.network.dto.NearbyUserDTO

/**
 * 获取附近用户列表
 */
internal class ListNearbyUsersCall(
    private val gender: String,
    private val minAge: Int,
    private val maxAge: Int,
    private val lat: Double,
    private val lng: Double
) {

    suspend operator fun invoke(): Result<List<NearbyUserDTO>> {
        return try {
            val response = UserRepository.api.listNearbyUsers(gender, minAge, maxAge, lat, lng)
            if (response.isSuccessful) {
                val body = response.body()
                val data = body?.data
                if (data != null) {
                    Result.Success(data)
                } else {
                    // A success status without data still fails here; the body's error wins over
                    // its message, and the fixed text is used when both are null or the body
                    // itself is null.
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
