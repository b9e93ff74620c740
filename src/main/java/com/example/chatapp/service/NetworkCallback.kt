package com.example.chatapp.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * 网络状态回调管理
 * 监听网络状态变化，在网络恢复时触发心跳
 */
class NetworkCallback(
    private val heartbeatManager: HeartbeatManager
) : ConnectivityManager.NetworkCallback() {

    private var isRegistered = false

    /**
     * 注册网络回调
     */
    fun register(connectivityManager: ConnectivityManager) {
        if (isRegistered) return

        isRegistered = true

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(networkRequest, this)
        Log.d(TAG, "网络回调已注册")
    }

    /**
     * 注销网络回调
     */
    fun unregister(connectivityManager: ConnectivityManager) {
        if (!isRegistered) return

        isRegistered = false

        try {
            connectivityManager.unregisterNetworkCallback(this)
            Log.d(TAG, "网络回调已注销")
        } catch (e: Exception) {
            Log.w(TAG, "注销网络回调失败: ${e.message}")
        }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        if (!lastNetworkAvailable) {
            Log.d(TAG, "网络已连接，立即发送心跳")
            heartbeatManager.onNetworkRestored()
        }
        lastNetworkAvailable = true
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        lastNetworkAvailable = false
        Log.d(TAG, "网络已断开")
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        super.onCapabilitiesChanged(network, networkCapabilities)

        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            if (!lastNetworkAvailable) {
                Log.d(TAG, "网络能力恢复，立即发送心跳")
                heartbeatManager.onNetworkRestored()
                lastNetworkAvailable = true
            }
        }
    }

    @Volatile
    private var lastNetworkAvailable = true

    companion object {
        private const val TAG = "NetworkCallback"
    }
}
