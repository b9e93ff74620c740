package com.example.chatapp.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

// 当前用户
val currentUser = mutableStateOf(
    User(
        "u0",
        "张三",
        "",
        "在线",
        "生活不止眼前的苟且，还有诗和远方",
        25,
        "男",
        "13800138000",
        region = "北京市 北京市 朝阳区"
    )
)

// 所有可用用户
val mockUsers = listOf(
    User("u1", "李四", "", "在线", "热爱生活", 24, "女"),
    User("u2", "王五", "", "离线", "编程爱好者", 28, "男"),
    User("u3", "赵六", "", "在线", "每天进步一点点", 22, "女"),
    User("u4", "孙七", "", "离线", "音乐达人", 26, "男"),
    User("u5", "周八", "", "在线", "旅行家", 27, "女"),
    User("u6", "吴九", "", "离线", "美食家", 30, "男"),
    User("u7", "郑十", "", "在线", "摄影爱好者", 23, "女")
)

// 模拟聊天列表
val mockChats = mutableStateListOf(
    Chat(
        id = "c1",
        user = mockUsers[0],
        lastMessage = "明天一起去吃饭吧",
        lastTime = "10:30",
        unreadCount = 2
    ),
    Chat(
        id = "c2",
        user = mockUsers[1],
        lastMessage = "那个项目进度怎么样了",
        lastTime = "昨天",
        unreadCount = 0
    ),
    Chat(
        id = "c3",
        user = mockUsers[2],
        lastMessage = "收到，我马上处理",
        lastTime = "昨天",
        unreadCount = 1
    ),
    Chat(
        id = "c4",
        user = mockUsers[3],
        lastMessage = "周末有空吗",
        lastTime = "周一",
        unreadCount = 0
    ),
    Chat(
        id = "c5",
        user = mockUsers[4],
        lastMessage = "好的，没问题",
        lastTime = "上周",
        unreadCount = 0
    ),
    Chat(
        id = "c6",
        user = mockUsers[5],
        lastMessage = "谢谢你的帮助",
        lastTime = "上周",
        unreadCount = 0
    ),
    Chat(
        id = "c7",
        user = mockUsers[6],
        lastMessage = "新年快乐！",
        lastTime = "1月1日",
        unreadCount = 0
    )
)

// 模拟消息列表
val mockMessages = listOf(
    Message("m1", "在吗？", "u1", sendTime = "10:00", isSelf = false),
    Message("m2", "在的，有什么事吗？", "u0", sendTime = "10:05", isSelf = true),
    Message("m3", "明天一起去吃饭吧", "u1", sendTime = "10:30", isSelf = false),
    Message("m4", "好啊，几点？", "u0", sendTime = "10:32", isSelf = true)
)

// 模拟通讯录分组
val mockContactGroups = listOf(
    ContactGroup(
        name = "我的好友",
        contacts = mockUsers
    ),
    ContactGroup(
        name = "同事",
        contacts = listOf(
            User("u8", "陈同事", "", "在线", "努力工作", 29, "男"),
            User("u9", "林同事", "", "离线", "代码狂人", 31, "女")
        )
    ),
    ContactGroup(
        name = "家人",
        contacts = listOf(
            User("u10", "妈妈", "", "在线", "", 50, "女"),
            User("u11", "爸爸", "", "离线", "", 52, "男")
        )
    )
)

// 模拟社区帖子
val mockCommunityPosts = mutableListOf(
    CommunityPost(
        id = "p1",
        user = mockUsers[0],
        content = "今天天气真好，出来晒太阳啦！☀️",
        location = "北京市朝阳区",
        publishTime = "10分钟前",
        likes = 23,
        comments = 5,
        isLiked = false
    ),
    CommunityPost(
        id = "p2",
        user = mockUsers[1],
        content = "刚完成了一个新项目，感觉很有成就感！💪",
        location = "上海市浦东新区",
        publishTime = "1小时前",
        likes = 45,
        comments = 12,
        isLiked = true
    ),
    CommunityPost(
        id = "p3",
        user = mockUsers[2],
        content = "周末去爬山，风景太美了！🏔️",
        location = "杭州市西湖区",
        publishTime = "2小时前",
        likes = 67,
        comments = 8,
        isLiked = false
    ),
    CommunityPost(
        id = "p4",
        user = mockUsers[3],
        content = "分享一首好听的歌，大家可以听听🎵",
        location = "广州市天河区",
        publishTime = "3小时前",
        likes = 15,
        comments = 3,
        isLiked = false
    ),
    CommunityPost(
        id = "p5",
        user = mockUsers[4],
        content = "美食分享：今天做了红烧肉，味道绝了！🍖",
        location = "成都市锦江区",
        publishTime = "4小时前",
        likes = 89,
        comments = 15,
        isLiked = true
    )
)

// 模拟帖子评论
val mockPostComments = mutableMapOf<String, MutableList<PostComment>>(
    "p1" to mutableListOf(
        PostComment("c1", mockUsers[1], "天气确实不错！", "8分钟前"),
        PostComment("c2", mockUsers[2], "我也想出去走走", "7分钟前"),
        PostComment("c3", mockUsers[3], "晒太阳心情好", "5分钟前")
    ),
    "p2" to mutableListOf(
        PostComment("c4", mockUsers[0], "恭喜恭喜！", "55分钟前"),
        PostComment("c5", mockUsers[2], "什么项目呀？", "50分钟前"),
        PostComment("c6", mockUsers[4], "太厉害了", "45分钟前")
    ),
    "p3" to mutableListOf(
        PostComment("c7", mockUsers[0], "哪座山呀？", "1小时前"),
        PostComment("c8", mockUsers[3], "好想去！", "50分钟前")
    ),
    "p4" to mutableListOf(
        PostComment("c9", mockUsers[2], "什么歌？分享一下", "2小时前")
    ),
    "p5" to mutableListOf(
        PostComment("c10", mockUsers[0], "看着就香！", "3小时前"),
        PostComment("c11", mockUsers[1], "教教我怎么做", "2小时前"),
        PostComment("c12", mockUsers[3], "饿了", "1小时前")
    )
)

// 模拟设置数据
val mockSettings = listOf(
    SettingItem(0, "个人资料", "完善您的个人信息"),
    SettingItem(0, "账号安全", "保护您的账号"),
    SettingItem(0, "朋友权限", "管理加好友和群邀请权限"),
    SettingItem(0, "隐私设置", "管理隐私权限"),
    SettingItem(0, "新消息通知", "管理通知设置"),
    SettingItem(0, "存储空间", "清理缓存数据"),
    SettingItem(0, "注销账号", "永久删除您的账号"),
    SettingItem(0, "关于我们", "版本 1.0.0"),
    SettingItem(0, "退出登录", "", false)
)

// 模拟好友详情
val mockFriendDetails = mutableListOf(
    FriendDetail(
        user = mockUsers[0],
        remark = "小李",
        phone = "13800138001",
        description = "大学室友",
        isPinned = false
    ),
    FriendDetail(
        user = mockUsers[1],
        remark = "老王",
        phone = "13800138002",
        description = "技术大佬",
        isPinned = true
    ),
    FriendDetail(
        user = mockUsers[2],
        remark = "",
        phone = "13800138003",
        description = "",
        isPinned = false
    )
)

// 模拟群聊数据
val mockGroupChats = mutableStateListOf(
    GroupChat(
        id = "g1",
        name = "技术交流群",
        ownerId = "u0",
        admins = listOf("u1"),
        members = listOf(
            GroupMember(
                user = currentUser.value,
                groupNickname = "群主",
                role = GroupRole.OWNER
            ),
            GroupMember(
                user = mockUsers[0],
                groupNickname = "小李",
                role = GroupRole.ADMIN
            ),
            GroupMember(
                user = mockUsers[1],
                groupNickname = "老王",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = mockUsers[2],
                groupNickname = "小赵",
                role = GroupRole.MEMBER
            )
        ),
        announcement = "欢迎加入技术交流群，请文明交流"
    ),
    GroupChat(
        id = "g2",
        name = "家庭群",
        ownerId = "u10",
        admins = emptyList(),
        members = listOf(
            GroupMember(
                user = User("u10", "妈妈", "", "在线", "", 50, "女"),
                groupNickname = "妈妈",
                role = GroupRole.OWNER
            ),
            GroupMember(
                user = User("u11", "爸爸", "", "离线", "", 52, "男"),
                groupNickname = "爸爸",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = currentUser.value,
                groupNickname = "儿子",
                role = GroupRole.MEMBER
            )
        ),
        announcement = "家和万事兴"
    ),
    GroupChat(
        id = "g3",
        name = "同学聚会群",
        ownerId = "u0",
        admins = listOf("u1", "u2"),
        members = listOf(
            GroupMember(
                user = currentUser.value,
                groupNickname = "老张",
                role = GroupRole.OWNER
            ),
            GroupMember(
                user = mockUsers[0],
                groupNickname = "李同学",
                role = GroupRole.ADMIN
            ),
            GroupMember(
                user = mockUsers[1],
                groupNickname = "王同学",
                role = GroupRole.ADMIN
            ),
            GroupMember(
                user = mockUsers[2],
                groupNickname = "赵同学",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = mockUsers[3],
                groupNickname = "孙同学",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = mockUsers[4],
                groupNickname = "周同学",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = mockUsers[5],
                groupNickname = "吴同学",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = mockUsers[6],
                groupNickname = "郑同学",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u12", "钱同学", "", "在线", "", 25, "男"),
                groupNickname = "小钱",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u13", "冯同学", "", "离线", "", 26, "女"),
                groupNickname = "小冯",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u14", "陈同学", "", "在线", "", 24, "男"),
                groupNickname = "小陈",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u15", "褚同学", "", "离线", "", 27, "女"),
                groupNickname = "小褚",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u16", "卫同学", "", "在线", "", 25, "男"),
                groupNickname = "小卫",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u17", "蒋同学", "", "离线", "", 28, "女"),
                groupNickname = "小蒋",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u18", "沈同学", "", "在线", "", 26, "男"),
                groupNickname = "小沈",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u19", "韩同学", "", "离线", "", 25, "女"),
                groupNickname = "小韩",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u20", "杨同学", "", "在线", "", 27, "男"),
                groupNickname = "小杨",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u21", "朱同学", "", "离线", "", 24, "女"),
                groupNickname = "小朱",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u22", "秦同学", "", "在线", "", 28, "男"),
                groupNickname = "小秦",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u23", "尤同学", "", "离线", "", 26, "女"),
                groupNickname = "小尤",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u24", "许同学", "", "在线", "", 25, "男"),
                groupNickname = "小许",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u25", "何同学", "", "离线", "", 27, "女"),
                groupNickname = "小何",
                role = GroupRole.MEMBER
            ),
            GroupMember(
                user = User("u26", "吕同学", "", "在线", "", 24, "男"),
                groupNickname = "小吕",
                role = GroupRole.MEMBER
            )
        ),
        announcement = "十年同窗，一生情谊。聚会时间待定，请大家关注群通知"
    )
)

// 模拟群聊会话列表
val mockGroupConversations = mutableStateListOf(
    GroupChatConversation(
        groupChat = mockGroupChats[0],
        lastMessage = "小李: 有人用过Jetpack Compose吗？",
        lastTime = "09:15",
        unreadCount = 3
    ),
    GroupChatConversation(
        groupChat = mockGroupChats[1],
        lastMessage = "妈妈: 今天早点回来吃饭",
        lastTime = "昨天",
        unreadCount = 0
    ),
    GroupChatConversation(
        groupChat = mockGroupChats[2],
        lastMessage = "李同学: 下个月聚会大家有空吗？",
        lastTime = "08:42",
        unreadCount = 5
    )
)

// 模拟好友请求（新朋友）
val mockFriendRequests = mutableStateListOf(
    FriendRequest(
        id = "fr1",
        user = User("n1", "小雨", "", "在线", "喜欢交朋友", 23, "女"),
        message = "你好，我是小雨，想加你为好友",
        requestTime = "10分钟前",
        status = RequestStatus.PENDING,
        isRead = false
    ),
    FriendRequest(
        id = "fr2",
        user = User("n2", "大伟", "", "在线", "爱运动爱生活", 27, "男"),
        message = "我们在同一个群里，交个朋友吧",
        requestTime = "1小时前",
        status = RequestStatus.PENDING,
        isRead = false
    ),
    FriendRequest(
        id = "fr3",
        user = User("n3", "晓琳", "", "在线", "咖啡爱好者", 25, "女"),
        message = "附近的人，你好呀",
        requestTime = "昨天",
        status = RequestStatus.PENDING,
        isRead = false
    ),
    FriendRequest(
        id = "fr4",
        user = User("u8", "陈同事", "", "在线", "努力工作", 29, "男"),
        message = "我是陈同事，工作上的事方便联系",
        requestTime = "2天前",
        status = RequestStatus.ACCEPTED,
        isRead = true
    )
)

// 模拟群聊邀请
val mockGroupInvitations = mutableStateListOf(
    GroupInvitation(
        id = "gi1",
        groupChat = mockGroupChats[0],
        inviter = mockUsers[0],
        message = "邀请你加入技术交流群",
        requestTime = "5分钟前",
        status = RequestStatus.PENDING,
        isRead = false
    ),
    GroupInvitation(
        id = "gi2",
        groupChat = GroupChat(
            id = "g5",
            name = "周末运动群",
            ownerId = "u2",
            members = emptyList(),
            announcement = "周末一起运动"
        ),
        inviter = mockUsers[1],
        message = "周末一起去运动吧，加群一起聊",
        requestTime = "30分钟前",
        status = RequestStatus.PENDING,
        isRead = false
    ),
    GroupInvitation(
        id = "gi3",
        groupChat = GroupChat(
            id = "g4",
            name = "读书分享会",
            ownerId = "u4",
            members = emptyList(),
            announcement = "每周分享一本好书"
        ),
        inviter = mockUsers[3],
        message = "读书爱好者聚集地，来一起交流吧",
        requestTime = "昨天",
        status = RequestStatus.PENDING,
        isRead = false
    )
)
