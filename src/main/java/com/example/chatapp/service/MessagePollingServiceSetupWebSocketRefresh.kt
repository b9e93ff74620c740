package com.example.chatapp.service

suspend fun MessagePollingService.refreshUnreadAfterSetup() {
    refreshServiceChatUnreadCount()
}
