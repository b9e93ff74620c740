/*
 * Declares the HTTP contract between the Android client and its chat server as a Retrofit
 * interface; Retrofit builds the implementation at runtime from the annotations, and each path is
 * resolved against the base URL the Retrofit instance is built with. Every call is a suspend
 * function returning retrofit2.Response, so a non-2xx status comes back as a Response whose
 * isSuccessful is false rather than as an exception, while transport failures are thrown to the
 * coroutine. All methods except the QR-code download wrap their payload in the ApiResponse
 * envelope. Request data travels as JSON bodies built from DTOs or maps, as query or path
 * parameters, or as multipart parts. The interface holds no state, and no method depends on
 * another having been called first.
 */
package com.example.chatapp.network

import com.example.chatapp.network.dto.AddBlacklistReq
import com.example.chatapp.network.dto.AddCommentReq
import com.example.chatapp.network.dto.AdminChatDTO
import com.example.chatapp.network.dto.AdminGroupDTO
import com.example.chatapp.network.dto.AdminMessageDTO
import com.example.chatapp.network.dto.AdminUserListResponse
import com.example.chatapp.network.dto.AgreementDTO
import com.example.chatapp.network.dto.ApiResponse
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
import com.example.chatapp.network.dto.GetOrCreateChatDTO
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
import com.example.chatapp.network.dto.ListResultDTO
import com.example.chatapp.network.dto.LoginRequest
import com.example.chatapp.network.dto.LoginResponse
import com.example.chatapp.network.dto.MembershipDTO
import com.example.chatapp.network.dto.MyCommentListResponse
import com.example.chatapp.network.dto.NearbyUserDTO
import com.example.chatapp.network.dto.OSSPresignDTO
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
import com.example.chatapp.network.dto.UploadAvatarDTO
import com.example.chatapp.network.dto.UploadImageDTO
import com.example.chatapp.network.dto.UserDTO
import com.example.chatapp.network.dto.UserSettingDTO
import com.example.chatapp.network.dto.VersionInfoDTO

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit API 接口
 */
interface ApiService {

    // ════ Auth ════
    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse<LoginResponse>>

    /**
     * The two device headers default to "Android". Kotlin fills in those defaults at the call
     * site, so both headers are always sent with a non-null value even when the caller passes only
     * the LoginRequest.
     */
    @POST("api/login")
    suspend fun login(
        @Body request: LoginRequest,
        @Header("X-Device-Name") deviceName: String = "Android",
        @Header("X-Device-Model") deviceModel: String = "Android"
    ): Response<ApiResponse<LoginResponse>>

    /**
     * Carries no body. Any identification of which session to end has to come from headers the
     * HTTP client adds outside this interface.
     */
    @POST("api/logout")
    suspend fun logout(): Response<ApiResponse<Unit>>

    // ════ Profile ════
    @GET("api/profile")
    suspend fun getProfile(): Response<ApiResponse<UserDTO>>

    /**
     * Sends the profile fields as a JSON body to the same PUT api/profile route that
     * updateProfileWithAvatar sends as multipart. The server tells the two apart only by the
     * request's content type.
     */
    @PUT("api/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<ApiResponse<UserDTO>>

    @Multipart
    @PUT("api/profile")
    suspend fun updateProfileWithAvatar(
        @Part avatar: MultipartBody.Part? = null,
        @Part name: MultipartBody.Part? = null,
        @Part signature: MultipartBody.Part? = null,
        @Part age: MultipartBody.Part? = null,
        @Part gender: MultipartBody.Part? = null,
        @Part region: MultipartBody.Part? = null
    ): Response<ApiResponse<UserDTO>>

    /**
     * Changes the password of the current session's user. The PUT carries only
     * ChangePasswordRequest, and no data comes back beyond the envelope.
     */
    @PUT("api/password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<ApiResponse<Unit>>

    /**
     * Updates the phone number. The data type is Unit, so success is known only from the status
     * and the envelope.
     */
    @PUT("api/phone")
    suspend fun updatePhone(@Body request: UpdatePhoneRequest): Response<ApiResponse<Unit>>

    /**
     * Same shape as updatePhone, for the e-mail address.
     */
    @PUT("api/email")
    suspend fun updateEmail(@Body request: UpdateEmailRequest): Response<ApiResponse<Unit>>

    // ════ Settings ════
    @GET("api/settings")
    suspend fun getSettings(): Response<ApiResponse<UserSettingDTO>>

    @PUT("api/settings")
    suspend fun updateSettings(@Body settings: Map<String, @JvmSuppressWildcards Any?>): Response<ApiResponse<Unit>>

    // ════ SMS ════
    @POST("api/sms/send")
    suspend fun sendSmsCode(@Body request: SendSmsCodeRequest): Response<ApiResponse<Unit>>

    /**
     * Uses a separate route and request type from changePassword under the same api/password
     * prefix. It is listed next to sendSmsCode, and ResetPasswordRequest is its own DTO.
     */
    @POST("api/password/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ApiResponse<Unit>>

    // ════ Version ════
    @GET("api/client/check_version")
    suspend fun checkUpdate(@Query("version_code") versionCode: Int): Response<ApiResponse<VersionInfoDTO>>

    @GET("api/agreements/{key}")
    suspend fun getAgreement(@Path("key") key: String): Response<ApiResponse<AgreementDTO>>

    /**
     * Returns an untyped map, so callers must look up keys and cast the Any values themselves, and
     * a missing key surfaces only at that lookup.
     */
    @GET("api/admin/status")
    suspend fun getAdminStatus(): Response<ApiResponse<Map<String, Any>>>

    /**
     * Same untyped map shape as getAdminStatus, so there is no compile-time check on the keys or
     * value types.
     */
    @GET("api/website/config")
    suspend fun getWebsiteConfig(): Response<ApiResponse<Map<String, Any>>>

    /**
     * Unlike the other config endpoints, the map values are declared as String, so a non-string
     * value in the JSON depends on how the converter handles it.
     */
    @GET("api/payment/config")
    suspend fun getPaymentConfig(): Response<ApiResponse<Map<String, String>>>

    // ════ Users ════
    @GET("api/users/search")
    suspend fun searchUser(@Query("keyword") keyword: String): Response<ApiResponse<List<FriendDTO>>>

    /**
     * The id goes into the path and is URL-encoded, so it must be the server's user identifier as
     * a string.
     */
    @GET("api/users/{id}")
    suspend fun getUserById(@Path("id") id: String): Response<ApiResponse<UserDTO>>

    /**
     * Takes and returns nothing but the envelope. Whatever timing or periodic use it has is up to
     * its caller.
     */
    @POST("api/heartbeat")
    suspend fun heartbeat(): Response<ApiResponse<Unit>>

    // ════ Chats ════
    @GET("api/chats")
    suspend fun listChats(): Response<ApiResponse<List<ChatConversationDTO>>>

    /**
     * POST rather than GET because the call may create a chat. Calling it twice with the same
     * request is expected to return the same chat rather than a duplicate.
     */
    @POST("api/chats/get_or_create")
    suspend fun getOrCreateChat(@Body req: GetOrCreateChatReq): Response<ApiResponse<GetOrCreateChatDTO>>

    /**
     * DELETE carries no body here, so the chat id travels as the chat_id query parameter.
     */
    @DELETE("api/chats")
    suspend fun deleteChat(@Query("chat_id") chatId: String): Response<ApiResponse<Unit>>

    /**
     * Retrofit converts the Boolean with toString, so the server receives pinned=true or
     * pinned=false. The same call both pins and unpins.
     */
    @PUT("api/chats/pin")
    suspend fun pinChat(@Query("chat_id") chatId: String, @Query("pinned") pinned: Boolean): Response<ApiResponse<Unit>>

    /**
     * Same toggle pattern as pinChat: muted=true or muted=false in the query string.
     */
    @PUT("api/chats/mute")
    suspend fun setChatMute(@Query("chat_id") chatId: String, @Query("muted") muted: Boolean): Response<ApiResponse<Unit>>

    /**
     * Marks a one-to-one chat as read by chat_id alone, with no message id or time, so it covers
     * everything the server holds for that chat.
     */
    @PUT("api/chats/read")
    suspend fun markChatRead(@Query("chat_id") chatId: String): Response<ApiResponse<Unit>>

    /**
     * The group counterpart of markChatRead, keyed by group_id under the api/groups prefix.
     */
    @PUT("api/groups/read")
    suspend fun markGroupRead(@Query("group_id") groupId: String): Response<ApiResponse<Unit>>

    /**
     * Removes the group conversation through a DELETE with a group_id query parameter.
     * dissolveGroupChat uses a separate path-based route.
     */
    @DELETE("api/groups")
    suspend fun deleteGroupChat(@Query("group_id") groupId: String): Response<ApiResponse<Unit>>

    /**
     * Mirrors pinChat for groups; the Boolean is sent as "true" or "false".
     */
    @PUT("api/groups/pin")
    suspend fun pinGroup(@Query("group_id") groupId: String, @Query("pinned") pinned: Boolean): Response<ApiResponse<Unit>>

    /**
     * Mirrors setChatMute for groups.
     */
    @PUT("api/groups/mute")
    suspend fun setGroupMute(@Query("group_id") groupId: String, @Query("muted") muted: Boolean): Response<ApiResponse<Unit>>

    // ════ Friends ════
    @GET("api/friends")
    suspend fun getFriends(): Response<ApiResponse<List<UserDTO>>>

    /**
     * Identifies the friend by path segment, while most other friend actions send a JSON body.
     */
    @DELETE("api/friends/{friend_id}")
    suspend fun deleteFriend(@Path("friend_id") friendId: String): Response<ApiResponse<Unit>>

    /**
     * Sends the contact data in one JSON body and receives a single CheckContactsResult, rather
     * than one request per contact.
     */
    @POST("api/contacts/check")
    suspend fun checkRegisteredContacts(@Body request: CheckContactsRequest): Response<ApiResponse<CheckContactsResult>>

    /**
     * Returns FriendDTO items, whereas getFriends returns UserDTO. The two friend lists are
     * separate routes with different element types.
     */
    @GET("api/contacts")
    suspend fun listContacts(): Response<ApiResponse<List<FriendDTO>>>

    /**
     * Reads the per-friend settings that updateFriendRemark, setFriendMute and setFriendBlacklist
     * change one field at a time.
     */
    @GET("api/friends/{friend_id}/setting")
    suspend fun getFriendSetting(@Path("friend_id") friendId: String): Response<ApiResponse<FriendSettingDTO>>

    /**
     * Sends a typed request body to a fixed path. The friend being changed is identified inside
     * UpdateFriendRemarkReq, not in the URL.
     */
    @PUT("api/friends/remark")
    suspend fun updateFriendRemark(@Body req: UpdateFriendRemarkReq): Response<ApiResponse<Unit>>

    /**
     * Changes only the mute flag for a friend, through its own request type.
     */
    @PUT("api/friends/mute")
    suspend fun setFriendMute(@Body req: SetFriendMuteReq): Response<ApiResponse<Unit>>

    /**
     * Sets the blacklist flag through the friend settings route. addBlacklist and removeBlacklist
     * reach the blacklist through separate api/blacklist routes.
     */
    @PUT("api/friends/blacklist")
    suspend fun setFriendBlacklist(@Body req: SetFriendBlacklistReq): Response<ApiResponse<Unit>>

    /**
     * Sits in the friends section but targets api/groups/remark with its own group request type.
     */
    @PUT("api/groups/remark")
    suspend fun updateGroupRemark(@Body req: UpdateGroupRemarkReq): Response<ApiResponse<Unit>>

    /**
     * Asks about a single target_id and returns a BlacklistCheckDTO rather than the whole list.
     */
    @GET("api/blacklist/check")
    suspend fun checkBlacklist(@Query("target_id") targetId: String): Response<ApiResponse<BlacklistCheckDTO>>

    /**
     * Returns the full blacklist in one response, with no paging parameters.
     */
    @GET("api/blacklist")
    suspend fun listBlacklist(): Response<ApiResponse<List<BlacklistUserDTO>>>

    /**
     * Adds an entry with a JSON body. Removal, by contrast, passes the user id in the path.
     */
    @POST("api/blacklist")
    suspend fun addBlacklist(@Body req: AddBlacklistReq): Response<ApiResponse<Unit>>

    /**
     * The user id is a URL-encoded path segment.
     */
    @DELETE("api/blacklist/{user_id}")
    suspend fun removeBlacklist(@Path("user_id") userId: String): Response<ApiResponse<Unit>>

    // ════ Friend Requests ════
    @GET("api/friend_requests")
    suspend fun listFriendRequests(): Response<ApiResponse<List<FriendRequestDTO>>>

    /**
     * Creates an outgoing request, which then appears in listOutgoingFriendRequests.
     */
    @POST("api/friend_requests")
    suspend fun sendFriendRequest(@Body req: SendFriendRequestReq): Response<ApiResponse<Unit>>

    /**
     * Accept and reject share ProcessRequestReq and differ only in the final path segment, so the
     * request body alone does not say which action is taken.
     */
    @POST("api/friend_requests/accept")
    suspend fun acceptFriendRequest(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /**
     * Same body type as acceptFriendRequest, posted to the reject route.
     */
    @POST("api/friend_requests/reject")
    suspend fun rejectFriendRequest(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /**
     * Deletes a request through the request_id query parameter rather than a path segment.
     */
    @DELETE("api/friend_requests")
    suspend fun deleteFriendRequest(@Query("request_id") requestId: String): Response<ApiResponse<Unit>>

    /**
     * Lists requests the current user sent, with OutgoingFriendRequestDTO elements distinct from
     * the incoming FriendRequestDTO.
     */
    @GET("api/friend_requests/outgoing")
    suspend fun listOutgoingFriendRequests(): Response<ApiResponse<List<OutgoingFriendRequestDTO>>>

    // ════ Messages ════
    @GET("api/messages")
    suspend fun listMessages(@Query("chat_id") chatId: String): Response<ApiResponse<List<ChatMessageDTO>>>

    /**
     * Returns the stored ChatMessageDTO, so the caller gets the server's version of the message,
     * including any fields the server assigns.
     */
    @POST("api/messages")
    suspend fun sendMessage(@Body request: SendMessageRequest): Response<ApiResponse<ChatMessageDTO>>

    /**
     * Forwarding returns the newly created message, not the original one.
     */
    @POST("api/messages/forward")
    suspend fun forwardMessage(@Body req: ForwardMessageReq): Response<ApiResponse<ChatMessageDTO>>

    /**
     * Takes no arguments, so it applies to all chat data the server associates with the current
     * user.
     */
    @POST("api/messages/clear_all")
    suspend fun clearAllChatData(): Response<ApiResponse<Unit>>

    /**
     * Clears a single chat, identified inside ClearChatReq.
     */
    @POST("api/messages/clear_chat")
    suspend fun clearChatMessages(@Body req: ClearChatReq): Response<ApiResponse<Unit>>

    /**
     * Deletes one message by path id. recallMessage takes the id as a query parameter instead.
     */
    @DELETE("api/messages/{message_id}")
    suspend fun deleteMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /**
     * Returns a RecallMessageResponse payload rather than Unit, so the caller gets data back
     * describing the recall.
     */
    @PUT("api/messages/recall")
    suspend fun recallMessage(@Query("message_id") messageId: String): Response<ApiResponse<RecallMessageResponse>>

    /**
     * The burn and burn_view routes share the message-id path and differ only in the last segment.
     */
    @POST("api/messages/{message_id}/burn")
    suspend fun burnMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /**
     * A separate POST that records viewing, distinct from the burn call above.
     */
    @POST("api/messages/{message_id}/burn_view")
    suspend fun markBurnMessageViewed(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /**
     * Quoted messages have their own route and request type but return the same ChatMessageDTO as
     * sendMessage.
     */
    @POST("api/messages/quote")
    suspend fun sendMessageWithQuote(@Body request: SendMessageWithQuoteRequest): Response<ApiResponse<ChatMessageDTO>>

    /**
     * after_time is passed through as a string and URL-encoded by Retrofit. The client does no
     * parsing or formatting here, so its format is whatever the caller supplies.
     */
    @GET("api/messages/sync")
    suspend fun syncMessages(@Query("after_time") afterTime: String): Response<ApiResponse<SyncMessagesDTO>>

    // ════ Group Messages ════
    @GET("api/group_messages/sync")
    suspend fun syncGroupMessages(@Query("after_time") afterTime: String): Response<ApiResponse<SyncGroupMessagesDTO>>

    /**
     * Lists messages for a single group by query parameter, with no paging arguments.
     */
    @GET("api/group_messages")
    suspend fun listGroupMessages(@Query("group_id") groupId: String): Response<ApiResponse<List<GroupMessageDTO>>>

    /**
     * Returns the stored GroupMessageDTO.
     */
    @POST("api/group_messages")
    suspend fun sendGroupMessage(@Body request: SendGroupMessageRequest): Response<ApiResponse<GroupMessageDTO>>

    /**
     * The group counterpart of sendMessageWithQuote.
     */
    @POST("api/group_messages/quote")
    suspend fun sendGroupMessageWithQuote(@Body request: SendGroupMessageWithQuoteRequest): Response<ApiResponse<GroupMessageDTO>>

    /**
     * Returns the new group message produced by the forward.
     */
    @POST("api/group_messages/forward")
    suspend fun forwardGroupMessage(@Body req: ForwardGroupMessageReq): Response<ApiResponse<GroupMessageDTO>>

    /**
     * Clears one group's messages, identified inside ClearGroupReq.
     */
    @POST("api/group_messages/clear_group")
    suspend fun clearGroupChatMessages(@Body req: ClearGroupReq): Response<ApiResponse<Unit>>

    /**
     * The group counterpart of deleteMessage.
     */
    @DELETE("api/group_messages/{message_id}")
    suspend fun deleteGroupMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /**
     * Like recallMessage, it returns a RecallMessageResponse.
     */
    @PUT("api/group_messages/recall")
    suspend fun recallGroupMessage(@Query("message_id") messageId: String): Response<ApiResponse<RecallMessageResponse>>

    /**
     * The group counterpart of burnMessage.
     */
    @POST("api/group_messages/{message_id}/burn")
    suspend fun burnGroupMessage(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    /**
     * The group counterpart of markBurnMessageViewed.
     */
    @POST("api/group_messages/{message_id}/burn_view")
    suspend fun markGroupBurnMessageViewed(@Path("message_id") messageId: String): Response<ApiResponse<Unit>>

    // ════ Groups ════
    @GET("api/groups")
    suspend fun listGroups(): Response<ApiResponse<List<GroupConversationDTO>>>

    /**
     * A separate route from listGroups with the same element type; the response does not show how
     * the two sets of groups differ.
     */
    @GET("api/groups/all")
    suspend fun listAllGroups(): Response<ApiResponse<List<GroupConversationDTO>>>

    /**
     * The keyword is sent as a query string, URL-encoded by Retrofit, and the results are
     * GroupSearchDTO rather than conversation items.
     */
    @GET("api/groups/search")
    suspend fun searchGroup(@Query("keyword") keyword: String): Response<ApiResponse<List<GroupSearchDTO>>>

    /**
     * Uses the singular api/group_detail route with a query parameter, unlike the
     * api/groups/{group_id} paths.
     */
    @GET("api/group_detail")
    suspend fun getGroupDetail(@Query("group_id") groupId: String): Response<ApiResponse<GroupDetailDTO>>

    /**
     * Returns a CreateGroupResultDTO rather than Unit, so the creation result comes back in the
     * response.
     */
    @POST("api/groups")
    suspend fun createGroup(@Body req: CreateGroupReq): Response<ApiResponse<CreateGroupResultDTO>>

    /**
     * Sends no body. The JoinGroupResult tells the caller the outcome of the join.
     */
    @POST("api/groups/{group_id}/join")
    suspend fun joinGroup(@Path("group_id") groupId: String): Response<ApiResponse<JoinGroupResult>>

    @PUT("api/groups/{group_id}/transfer")
    suspend fun transferGroupOwner(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /**
     * Same path-plus-map shape as transferGroupOwner.
     */
    @PUT("api/groups/{group_id}/name")
    suspend fun updateGroupName(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /**
     * Same path-plus-map shape, for the announcement.
     */
    @PUT("api/groups/{group_id}/announcement")
    suspend fun updateGroupAnnouncement(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /**
     * Sends a map body, not a file, so any image must be referred to by a value the caller already
     * holds.
     */
    @PUT("api/groups/{group_id}/avatar")
    suspend fun updateGroupAvatar(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /**
     * Uses the typed UpdateVerifyJoinRequest, unlike the map bodies of the neighbouring group
     * settings routes.
     */
    @PUT("api/groups/{group_id}/verify_join")
    suspend fun updateGroupVerifyJoin(@Path("group_id") groupId: String, @Body request: UpdateVerifyJoinRequest): Response<ApiResponse<Unit>>

    /**
     * Adds an admin via PUT with a map body.
     */
    @PUT("api/groups/{group_id}/admins")
    suspend fun addGroupAdmin(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /**
     * Removal is a PUT to a separate admins/remove path, not a DELETE.
     */
    @PUT("api/groups/{group_id}/admins/remove")
    suspend fun removeGroupAdmin(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    /**
     * A DELETE with only the group id in the path and no body.
     */
    @DELETE("api/groups/{group_id}/dissolve")
    suspend fun dissolveGroupChat(@Path("group_id") groupId: String): Response<ApiResponse<Unit>>

    /**
     * Both ids are URL-encoded path segments.
     */
    @DELETE("api/groups/{group_id}/members/{user_id}")
    suspend fun removeGroupMember(@Path("group_id") groupId: String, @Path("user_id") userId: String): Response<ApiResponse<Unit>>

    /**
     * Adds members via POST with a map body.
     */
    @POST("api/groups/{group_id}/members")
    suspend fun addGroupMember(@Path("group_id") groupId: String, @Body request: Map<String, String>): Response<ApiResponse<Unit>>

    // ════ Group Invitations ════
    @GET("api/group_invitations")
    suspend fun listGroupInvitations(): Response<ApiResponse<List<GroupInvitationDTO>>>

    /**
     * Same ProcessRequestReq body as the friend request routes, posted under group_invitations.
     */
    @POST("api/group_invitations/accept")
    suspend fun acceptGroupInvitation(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /**
     * Reject counterpart of acceptGroupInvitation.
     */
    @POST("api/group_invitations/reject")
    suspend fun rejectGroupInvitation(@Body req: ProcessRequestReq): Response<ApiResponse<Unit>>

    /**
     * Deletes an invitation through a query parameter, like deleteFriendRequest.
     */
    @DELETE("api/group_invitations")
    suspend fun deleteGroupInvitation(@Query("invitation_id") invitationId: String): Response<ApiResponse<Unit>>

    // ════ Group Join Requests ════
    @GET("api/group_join_requests")
    suspend fun listAllGroupJoinRequests(): Response<ApiResponse<List<GroupJoinRequestDTO>>>

    /**
     * Lists the join requests for one group. listAllGroupJoinRequests returns the same DTO without
     * a group filter.
     */
    @GET("api/groups/{group_id}/join_requests")
    suspend fun listGroupJoinRequests(@Path("group_id") groupId: String): Response<ApiResponse<List<GroupJoinRequestDTO>>>

    /**
     * Request ids for approve, reject, delete and read all go in the path.
     */
    @POST("api/group_join_requests/{request_id}/approve")
    suspend fun approveGroupJoinRequest(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /**
     * Same path shape as approve.
     */
    @POST("api/group_join_requests/{request_id}/reject")
    suspend fun rejectGroupJoinRequest(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /**
     * The only DELETE among the join-request routes.
     */
    @DELETE("api/group_join_requests/{request_id}")
    suspend fun deleteGroupJoinRequest(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    /**
     * Marks one request read, whereas the chat read routes work per conversation.
     */
    @PUT("api/group_join_requests/{request_id}/read")
    suspend fun markGroupJoinRequestRead(@Path("request_id") requestId: String): Response<ApiResponse<Unit>>

    // ════ Admin ════
    @GET("api/admin/users")
    suspend fun adminListUsers(@Query("page") page: Int = 1, @Query("size") size: Int = 20): Response<ApiResponse<AdminUserListResponse>>

    /**
     * Returns the whole list with no paging, unlike adminListUsers.
     */
    @GET("api/admin/groups")
    suspend fun adminListGroups(): Response<ApiResponse<List<AdminGroupDTO>>>

    /**
     * Same unpaged shape as adminListGroups.
     */
    @GET("api/admin/chats")
    suspend fun adminListChats(): Response<ApiResponse<List<AdminChatDTO>>>

    /**
     * Reads messages for one chat through the chat_id query parameter.
     */
    @GET("api/admin/messages")
    suspend fun adminGetMessages(@Query("chat_id") chatID: String): Response<ApiResponse<List<AdminMessageDTO>>>

    /**
     * Typed PUT body; only the envelope comes back.
     */
    @PUT("api/admin/member")
    suspend fun adminSetMember(@Body request: SetMemberRequest): Response<ApiResponse<Unit>>

    /**
     * Same shape as adminSetMember.
     */
    @PUT("api/admin/mute")
    suspend fun adminSetMute(@Body request: SetMuteRequest): Response<ApiResponse<Unit>>

    // ════ Customer Service ════
    @GET("api/customer_service/messages")
    suspend fun listChatMessages(): Response<ApiResponse<ChatMessageListResponse>>

    /**
     * Returns ServiceChatMessageDTO, not the regular ChatMessageDTO.
     */
    @POST("api/customer_service/messages")
    suspend fun sendChatMessage(@Body req: ChatMessageRequest): Response<ApiResponse<ServiceChatMessageDTO>>

    /**
     * Returns an untyped map, so callers extract and cast the count themselves.
     */
    @GET("api/customer_service/unread_count")
    suspend fun getServiceChatUnreadCount(): Response<ApiResponse<Map<String, Any>>>

    /**
     * No arguments, so it marks the entire customer-service conversation as read.
     */
    @PUT("api/customer_service/read")
    suspend fun markServiceChatRead(): Response<ApiResponse<Unit>>

    // ════ Membership ════
    @GET("api/membership")
    suspend fun getMembership(): Response<ApiResponse<MembershipDTO>>

    /**
     * Returns the resulting MembershipDTO, the same type getMembership returns.
     */
    @POST("api/membership/open")
    suspend fun openMembership(@Body req: OpenMembershipReq): Response<ApiResponse<MembershipDTO>>

    /**
     * Returns an OrderDTO for the caller to act on. The result is confirmed later through
     * confirmPayResult.
     */
    @POST("api/payment/create_order")
    suspend fun createOrder(@Body req: CreateOrderReq): Response<ApiResponse<OrderDTO>>

    @POST("api/payment/pay_result")
    suspend fun confirmPayResult(@Body req: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<PayResultDTO>>

    // ════ Invitation ════
    @GET("api/invite/qrcode")
    @Streaming
    suspend fun getInviteQRCode(@Query("size") size: Int = 512): Response<ResponseBody>

    /**
     * Returns JSON statistics, unlike the raw streamed QR image endpoint beside it.
     */
    @GET("api/invite/stats")
    suspend fun getInviteStats(): Response<ApiResponse<InvitationStatsDTO>>

    // ════ Nearby ════
    @GET("api/nearby")
    suspend fun listNearbyUsers(
        @Query("gender") gender: String = "全部",
        @Query("min_age") minAge: Int = 0,
        @Query("max_age") maxAge: Int = 0,
        @Query("lat") lat: Double = 0.0,
        @Query("lng") lng: Double = 0.0,
    ): Response<ApiResponse<List<NearbyUserDTO>>>

    /**
     * Returns an untyped nullable-valued map, so every lookup may yield null.
     */
    @GET("api/nearby/share_status")
    suspend fun getNearbyShareStatus(): Response<ApiResponse<Map<String, Any?>>>

    /**
     * A POST with no body that returns the same untyped map shape as getNearbyShareStatus.
     */
    @POST("api/nearby/share")
    suspend fun recordNearbyShare(): Response<ApiResponse<Map<String, Any?>>>

    // ════ Upload ════
    @Multipart
    @POST("api/upload/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<ApiResponse<UploadAvatarDTO>>

    /**
     * scope is a query parameter on a multipart POST. The file part must be a MultipartBody.Part
     * carrying its own field name.
     */
    @Multipart
    @POST("api/messages/upload_image")
    suspend fun uploadImage(
        @Query("scope") scope: String,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<UploadImageDTO>>

    /**
     * Has no scope parameter, unlike the message uploads.
     */
    @Multipart
    @POST("api/posts/upload_image")
    suspend fun uploadPostImage(@Part file: MultipartBody.Part): Response<ApiResponse<UploadImageDTO>>

    /**
     * Returns UploadImageDTO, the same type the image and voice uploads return.
     */
    @Multipart
    @POST("api/messages/upload_video")
    suspend fun uploadVideo(
        @Query("scope") scope: String,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<UploadImageDTO>>

    /**
     * The file part is unnamed and takes its name from the MultipartBody.Part, while duration is a
     * named part whose RequestBody content is sent as-is.
     */
    @Multipart
    @POST("api/messages/upload_voice")
    suspend fun uploadVoice(
        @Query("scope") scope: String,
        @Part file: MultipartBody.Part,
        @Part("duration") duration: RequestBody
    ): Response<ApiResponse<UploadImageDTO>>

    /**
     * A JSON POST that sends no file content and returns an OSSPresignDTO.
     */
    @POST("api/messages/oss_presign")
    suspend fun getOSSPresignURL(@Body request: OSSPresignRequest): Response<ApiResponse<OSSPresignDTO>>

    // ════ Recall Events ════
    @GET("api/recall_events")
    suspend fun getRecallEvents(@Query("since") since: String = ""): Response<ApiResponse<List<RecallEventDTO>>>

    // ════ Posts ════
    @GET("api/posts")
    suspend fun listPosts(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): Response<ApiResponse<PostListResponse>>

    /**
     * Returns the created PostDTO. Images uploaded through uploadPostImage are separate calls made
     * beforehand.
     */
    @POST("api/posts")
    suspend fun createPost(@Body req: CreatePostReq): Response<ApiResponse<PostDTO>>

    /**
     * Returns PostDetailDTO, a different type from the PostDTO list items.
     */
    @GET("api/posts/{post_id}")
    suspend fun getPostDetail(@Path("post_id") postId: String): Response<ApiResponse<PostDetailDTO>>

    /**
     * Returns a LikeResultDTO, so the caller gets the outcome back instead of assuming it.
     */
    @POST("api/posts/{post_id}/like")
    suspend fun likePost(@Path("post_id") postId: String): Response<ApiResponse<LikeResultDTO>>

    /**
     * Only the envelope comes back.
     */
    @POST("api/posts/{post_id}/share")
    suspend fun sharePost(@Path("post_id") postId: String): Response<ApiResponse<Unit>>

    /**
     * page and pageSize have no defaults here, and the size goes out as page_size, whereas the
     * other paged routes send size.
     */
    @GET("api/posts/{post_id}/comments")
    suspend fun listPostComments(
        @Path("post_id") postId: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Response<ApiResponse<ListResultDTO<PostCommentDTO>>>

    /**
     * The post id travels in the path and the comment content in the body; the created comment is
     * returned.
     */
    @POST("api/posts/{post_id}/comments")
    suspend fun addComment(
        @Path("post_id") postId: String,
        @Body req: AddCommentReq
    ): Response<ApiResponse<PostCommentDTO>>

    /**
     * Deletes the whole post by path id.
     */
    @DELETE("api/posts/{post_id}")
    suspend fun deletePost(@Path("post_id") postId: String): Response<ApiResponse<Unit>>

    /**
     * Comments are deleted by their own id under api/comments, without the post id.
     */
    @DELETE("api/comments/{comment_id}")
    suspend fun deleteComment(@Path("comment_id") commentId: String): Response<ApiResponse<Unit>>

    /**
     * Same response type and paging defaults as listPosts.
     */
    @GET("api/posts/mine")
    suspend fun listMyPosts(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): Response<ApiResponse<PostListResponse>>

    /**
     * Paged like listMyPosts but returns MyCommentListResponse.
     */
    @GET("api/comments/mine")
    suspend fun listMyComments(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): Response<ApiResponse<MyCommentListResponse>>

    /**
     * Takes no arguments and acts on the account of the current session.
     */
    @DELETE("api/account")
    suspend fun deleteAccount(): Response<ApiResponse<Unit>>
}
