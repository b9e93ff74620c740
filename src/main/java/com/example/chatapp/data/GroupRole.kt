package com.example.chatapp.data

/**
 * 群成员角色枚举
 */
enum class GroupRole {
    OWNER,   // 群主
    ADMIN,   // 管理员
    /**
     * Default role for a GroupMember created without one.
     */
    MEMBER   // 普通成员
}
