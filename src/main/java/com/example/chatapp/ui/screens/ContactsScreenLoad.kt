/*
 * Loads the contacts screen's data from the server and mirrors friends and groups into the local
 * repository. loadContacts starts five requests at once and writes each successful result into its
 * own MutableState, persisting friends and groups as it goes. loadContactsAndRequests wraps it for
 * callers that use callbacks: it builds temporary states with sentinel starting values and
 * forwards only the states that loadContacts actually replaced.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.entity.LocalFriend
import com.example.chatapp.data.local.entity.LocalGroupChat
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.network.dto.FriendDTO
import com.example.chatapp.network.dto.FriendRequestDTO
import com.example.chatapp.network.dto.GroupInvitationDTO
import com.example.chatapp.network.dto.GroupJoinRequestDTO
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.async

/**
 * 从服务器拉取通讯录数据并更新本地状态。
 * 并发请求联系人、好友申请、群邀请、群申请和群列表。
 */
suspend fun CoroutineScope.loadContacts(
    localRepo: LocalMessageRepository,
    friends: MutableState<List<FriendDTO>>,
    friendRequests: MutableState<List<FriendRequestDTO>>,
    groupInvitations: MutableState<List<GroupInvitationDTO>>,
    groupJoinRequests: MutableState<List<GroupJoinRequestDTO>>,
    groupCount: MutableState<Int>,
    loading: MutableState<Boolean>
) {
    // All five requests run at once in the receiver scope, so the total wait is about the slowest
    // one rather than the sum; they are then awaited in a fixed order.
    val friendsDef = async { loadContactList() }
    val requestsDef = async { UserRepository.listFriendRequests() }
    val invitationsDef = async { UserRepository.listGroupInvitations() }
    val joinRequestsDef = async { UserRepository.listAllGroupJoinRequests() }
    val groupsDef = async { loadGroupList() }

    val friendsResult = friendsDef.await()
    // Any non-Success result leaves the state at its earlier value, and no error is reported from
    // here.
    if (friendsResult is Result.Success) {
        friends.value = sortFriends(friendsResult.data)
        // The server's unsorted list is what gets persisted, and an empty status is stored as a
        // fixed default label; only the on-screen state is sorted.
        localRepo.saveFriends(
            friendsResult.data.map { dto ->
                LocalFriend(
                    id = dto.id,
                    name = dto.name,
                    avatar = dto.avatar,
                    remark = dto.remark,
                    phone = dto.phone,
                    status = dto.status.ifEmpty { "离线" }
                )
            }
        )
    }

    val reqResult = requestsDef.await()
    if (reqResult is Result.Success) friendRequests.value = reqResult.data

    val invitationsResult = invitationsDef.await()
    if (invitationsResult is Result.Success) groupInvitations.value = invitationsResult.data

    val joinRequestsResult = joinRequestsDef.await()
    if (joinRequestsResult is Result.Success) groupJoinRequests.value = joinRequestsResult.data

    val groupResult = groupsDef.await()
    if (groupResult is Result.Success) {
        // The count covers every returned group, and each group is then ensured locally one at a
        // time.
        groupCount.value = groupResult.data.size
        groupResult.data.forEach { dto ->
            val remark = dto.remark.orEmpty()
            localRepo.ensureGroupChatExists(
                LocalGroupChat(
                    groupId = dto.id,
                    groupName = dto.name,
                    groupAvatar = dto.avatar,
                    lastMessage = "",
                    lastTime = "",
                    remark = remark,
                    memberCount = dto.member_count
                )
            )
        }
    }

    // This runs after every await, so loading clears even if all five requests failed.
    loading.value = false
}

/** ContactsScreen 的后台加载：交给 loadContacts，再把各状态交回给回调 */
suspend fun CoroutineScope.loadContactsAndRequests(
    localRepo: LocalMessageRepository,
    friendsList: List<FriendDTO>,
    onFriendsUpdated: (List<FriendDTO>) -> Unit,
    onFriendRequestsLoaded: (List<FriendRequestDTO>) -> Unit,
    onGroupInvitationsLoaded: (List<GroupInvitationDTO>) -> Unit,
    onGroupJoinRequestsLoaded: (List<GroupJoinRequestDTO>) -> Unit,
    onGroupCountUpdated: (Int) -> Unit,
    onLoadingDone: () -> Unit
) {
    val friends = mutableStateOf(friendsList)
    // These new ArrayList instances act as identity sentinels. A successful response is a
    // different object, even when it is empty, so the !== checks below can tell that loadContacts
    // wrote the state.
    val noRequests = ArrayList<FriendRequestDTO>()
    val noInvitations = ArrayList<GroupInvitationDTO>()
    val noJoinRequests = ArrayList<GroupJoinRequestDTO>()
    val requests = mutableStateOf<List<FriendRequestDTO>>(noRequests)
    val invitations = mutableStateOf<List<GroupInvitationDTO>>(noInvitations)
    val joinRequests = mutableStateOf<List<GroupJoinRequestDTO>>(noJoinRequests)
    // -1 means there was no group result. A successful load writes size, which is never negative:
    // zero groups gives 0, which still passes the >= 0 check.
    val groupCount = mutableStateOf(-1)
    val loading = mutableStateOf(true)
    loadContacts(localRepo, friends, requests, invitations, joinRequests, groupCount, loading)
    // A callback fires only for a state that loadContacts replaced. Failed loads leave the
    // starting value in place, so their callbacks are skipped.
    if (friends.value !== friendsList) onFriendsUpdated(friends.value)
    if (requests.value !== noRequests) onFriendRequestsLoaded(requests.value)
    if (invitations.value !== noInvitations) onGroupInvitationsLoaded(invitations.value)
    if (joinRequests.value !== noJoinRequests) onGroupJoinRequestsLoaded(joinRequests.value)
    if (groupCount.value >= 0) onGroupCountUpdated(groupCount.value)
    // This is always called, after whichever update callbacks fired.
    onLoadingDone()
}
