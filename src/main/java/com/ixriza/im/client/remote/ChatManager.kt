/*
 * A single client for the IM server. Every request is a JSON POST through one shared HTTP client,
 * carrying the token once connect has set it, and an answer counts only when HTTP succeeds and its
 * code field is "0". Fetched conversations, messages, users, groups and members are kept in
 * concurrent maps, which are cleared when the user changes or the session is cleared. connect
 * starts a long-poll thread tied to a session number; a later connect or disconnect bumps that
 * number and cancels the open call, which ends the old loop. Pulled items advance a per-user ack,
 * pass through remember, and reach listeners on the main thread.
 */
package com.ixriza.im.client.remote

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.MessageContent
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.message.core.MessageStatus
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.model.GroupInfo
import com.ixriza.im.client.model.GroupMember
import com.ixriza.im.client.model.UserInfo
import com.ixriza.sdk.component.http.IxriZaHttp
import com.tencent.mars.proto.ProtoLogic
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The IM client. It talks to the IM server over HTTP/JSON, keeps what it fetched in memory, and
 * while connected pulls the user's inbox. Blocking calls throw [ImException]; listeners and the
 * results of [async] are delivered on the main thread.
 */
class ChatManager private constructor() {
    /** The IM server's base URL, set for the HTTP environment in use. */
    @Volatile
    var serverUrl = ""

    /**
     * Null before the first connect and after a cleared session. remember compares each sender
     * against it.
     */
    @Volatile
    var userId: String? = null
        private set

    @Volatile
    private var token: String? = null

    /**
     * Incremented by every connect and disconnect. A pull loop keeps running only while this still
     * equals the number the loop started with.
     */
    @Volatile
    private var session = 0

    /**
     * The pull request in flight. Cancelling it makes a blocked long poll return at once when the
     * session ends.
     */
    @Volatile
    private var pullCall: Call? = null
    /**
     * The highest seq handled for each user id. It is sent as ack on every pull and used to skip
     * repeats, and clearCache leaves it intact.
     */
    private val acked = ConcurrentHashMap<String, Long>()
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newCachedThreadPool()
    /**
     * The source of local message ids. It starts at 1 and is never reset, so local ids stay unique
     * across users.
     */
    private val localIds = AtomicLong()
    private val conversations = ConcurrentHashMap<Conversation, ConversationInfo>()
    /**
     * Keyed by server uid, so each message is kept once and the first instance seen wins.
     */
    private val messages = ConcurrentHashMap<Long, Message>()
    private val users = ConcurrentHashMap<String, UserInfo>()
    private val groups = ConcurrentHashMap<String, GroupInfo>()
    private val members = ConcurrentHashMap<String, List<GroupMember>>()
    private val receiveListeners = CopyOnWriteArrayList<OnReceiveMessageListener>()
    private val memberListeners = CopyOnWriteArrayList<OnGroupMembersUpdateListener>()
    private val statusListeners = CopyOnWriteArrayList<OnConnectionStatusChangeListener>()
    private val sendListeners = CopyOnWriteArrayList<(Message) -> Unit>()

    /** Starts pulling the signed-in user's inbox; what was kept for another user is dropped. */
    @Synchronized
    fun connect(userId: String, token: String) {
        // Reconnecting as the same user keeps every map. A null userId after a cleared session
        // counts as a different user.
        if (userId != this.userId) {
            clearCache()
        }
        this.userId = userId
        this.token = token
        // The new number is captured before the thread starts, so the loop stops as soon as a
        // later connect or disconnect changes session.
        val current = ++session
        // The cancelled call makes the old loop's execute fail. The loop then sees the changed
        // session and exits instead of retrying.
        pullCall?.cancel()
        Thread({ pull(current, userId) }, "im-pull").start()
        // CONNECTED is reported right away, before any pull has succeeded.
        notifyStatus(CONNECTED)
    }

    /** Stops pulling; a cleared session also forgets the user and what was kept. */
    @Synchronized
    fun disconnect(clearSession: Boolean) {
        // Ends the pull loop the same way connect does. With clearSession false the user, token
        // and cache all stay for a later connect.
        session++
        pullCall?.cancel()
        if (clearSession) {
            userId = null
            token = null
            clearCache()
        }
        notifyStatus(if (clearSession) LOGOUT else DISCONNECTED)
    }

    fun addOnReceiveMessageListener(listener: OnReceiveMessageListener) {
        // addIfAbsent keeps one copy of each listener, so adding the same listener twice still
        // notifies it once.
        receiveListeners.addIfAbsent(listener)
    }

    fun removeOnReceiveMessageListener(listener: OnReceiveMessageListener) {
        receiveListeners.remove(listener)
    }

    fun addGroupMembersUpdateListener(listener: OnGroupMembersUpdateListener) {
        memberListeners.addIfAbsent(listener)
    }

    fun removeGroupMembersUpdateListener(listener: OnGroupMembersUpdateListener) {
        memberListeners.remove(listener)
    }

    fun addConnectionStatusChangeListener(listener: OnConnectionStatusChangeListener) {
        statusListeners.addIfAbsent(listener)
    }

    /** Told on the main thread of each message the user sent. */
    fun addOnSendMessageListener(listener: (Message) -> Unit) {
        sendListeners.addIfAbsent(listener)
    }

    /** Posts a JSON request to the IM server and returns the "data" of its answer. */
    @Throws(ImException::class)
    fun post(path: String, body: JsonObject = JsonObject()): JsonElement = execute(call(path, body.toString().toRequestBody(JSON)))

    /** Uploads a file's bytes and returns the URL they can be downloaded from. */
    @Throws(ImException::class)
    fun upload(data: ByteArray): String =
        execute(call("media/upload", data.toRequestBody(BINARY))).asJsonObject["url"].asString

    @Throws(IOException::class)
    fun download(url: String, file: File) {
        // Uses the shared client without serverUrl or the token. The whole body is read into
        // memory before writing, and a non-2xx status throws before the file is touched.
        IxriZaHttp.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) throw IOException("download ${it.code}")
            file.parentFile?.mkdirs()
            file.writeBytes(it.body!!.bytes())
        }
    }

    /** Runs work on a worker thread and hands its result, or its error code, to the main thread. */
    fun <T> async(work: () -> T, success: (T) -> Unit, fail: (Int) -> Unit) {
        // Only Exception is caught. Both callbacks are posted, so they run on the main thread
        // after the work finishes, never on the worker.
        worker.execute {
            try {
                val result = work()
                main.post { success(result) }
            } catch (e: Exception) {
                main.post { fail(ImException.codeOf(e)) }
            }
        }
    }

    fun sendMessage(conversation: Conversation, content: MessageContent): Message {
        // Blocks on the request. The message is built from the answer's uid and time, so a failed
        // send throws before anything is kept or reported.
        val answer = post("message/send", jsonOf("conversation" to conversation.toJson(), "content" to content.encode())).asJsonObject
        val message = Message().also {
            it.conversation = conversation
            it.sender = userId ?: ""
            it.content = content
            it.messageUid = answer["messageUid"].asLong
            it.serverTime = answer["time"].asLong
        }
        // latest true makes the message its conversation's last one. Listeners get the kept
        // instance, which is the earlier copy if the same uid was already pulled.
        return remember(message, true).also { sent -> main.post { sendListeners.forEach { it(sent) } } }
    }

    /** Messages of a conversation from the server, before or after a server id (0: the latest). */
    fun getRemoteMessages(conversation: Conversation, fromUid: Long, before: Boolean, count: Int, withUser: String?): List<Message> =
        post("message/history", jsonOf("conversation" to conversation.toJson(), "fromUid" to fromUid, "before" to before,
            "count" to count, "withUser" to withUser)).asJsonArray.map { message(it.asJsonObject, false) }

    /**
     * A linear scan over all kept messages, because the map is keyed by server uid.
     */
    fun getMessage(messageId: Long): Message? = messages.values.firstOrNull { it.messageId == messageId }

    fun getMessageByUid(messageUid: Long): Message? = messages[messageUid]

    fun getConversationList(types: List<Conversation.ConversationType>, lines: List<Int>): List<ConversationInfo> {
        val list = post("conversation/list", jsonOf("types" to types.map { it.value }, "lines" to lines)).asJsonArray
        return list.map {
            val json = it.asJsonObject
            ConversationInfo(Conversation.fromJson(json["conversation"].asJsonObject)).apply {
                unreadCount.unread = json["unread"].asInt
                isTop = json["top"].asBoolean
                isSilent = json["silent"].asBoolean
                timestamp = json["timestamp"].asLong
                // A missing or JSON-null draft becomes null.
                draft = json["draft"]?.takeIf { value -> !value.isJsonNull }?.asString
                // The last message goes through remember with latest false, so it is cached
                // without changing this info's counts.
                lastMessage = json["lastMessage"]?.let { last -> message(last.asJsonObject, false) }
                // Each listed info replaces what was kept for its conversation. Conversations
                // missing from the answer stay in the map.
                conversations[conversation] = this
            }
        }
    }

    fun getConversation(conversation: Conversation): ConversationInfo? = conversations[conversation]

    /**
     * Pinned conversations come first, then newest timestamp first. For example, an unpinned
     * conversation at 500 comes after a pinned one at 100.
     */
    fun getConversationListFromMem(): List<ConversationInfo> =
        conversations.values.sortedWith(compareByDescending<ConversationInfo> { it.isTop }.thenByDescending { it.timestamp })

    fun clearConversations() = conversations.clear()

    fun clearUnreadStatus(conversation: Conversation) {
        // The local count is zeroed at once. The server call runs in the background and its
        // failure is ignored.
        conversations[conversation]?.unreadCount?.unread = 0
        background("conversation/read", jsonOf("conversation" to conversation.toJson()))
    }

    fun removeConversation(conversation: Conversation, clearMsg: Boolean) {
        conversations.remove(conversation)
        if (clearMsg) {
            // Matches each kept message by Conversation equality.
            messages.values.removeIf { it.conversation == conversation }
        }
        background("conversation/remove", jsonOf("conversation" to conversation.toJson(), "clearMsg" to clearMsg))
    }

    fun insertConversation(conversation: Conversation, timestamp: Long) {
        // Creates the info if it is absent; otherwise only moves its timestamp.
        conversations.getOrPut(conversation) { ConversationInfo(conversation) }.timestamp = timestamp
        background("conversation/insert", jsonOf("conversation" to conversation.toJson(), "timestamp" to timestamp))
    }

    /** Sets "top", "silent" or "draft" of the user's side of a conversation. */
    fun setConversation(conversation: Conversation, field: String, value: Any) {
        // The blocking post runs first, so a failure throws before memory changes. Any field other
        // than top or silent is taken as the draft, and value must then be a String.
        post("conversation/set", jsonOf("conversation" to conversation.toJson(), field to value))
        conversations.getOrPut(conversation) { ConversationInfo(conversation) }.apply {
            when (field) {
                "top" -> isTop = value as Boolean
                "silent" -> isSilent = value as Boolean
                else -> draft = value as String
            }
        }
    }

    fun getUserInfo(uid: String, groupId: String?, refresh: Boolean): UserInfo? {
        // Unless refresh is set, a cached user is returned without a request. An empty answer
        // returns null and leaves the cache as it was.
        if (!refresh) users[uid]?.let { return it }
        val list = post("user/info", jsonOf("uids" to listOf(uid), "groupId" to groupId)).asJsonArray
        // Stored under the requested uid, whereas getUserInfos stores each user under the uid in
        // the answer.
        return list.firstOrNull()?.let { GSON.fromJson(it, UserInfo::class.java) }?.also { users[uid] = it }
    }

    /** The users the client keeps, without asking the server. */
    fun getCachedUser(uid: String): UserInfo? = users[uid]

    /** Fetches and keeps several users at once. */
    fun getUserInfos(uids: List<String>): List<UserInfo> = if (uids.isEmpty()) emptyList() else
        post("user/info", jsonOf("uids" to uids)).asJsonArray.map { GSON.fromJson(it, UserInfo::class.java).also { user -> users[user.uid] = user } }

    fun getGroupInfo(groupId: String, refresh: Boolean): GroupInfo {
        // With refresh set, the answer always replaces the kept group.
        if (!refresh) groups[groupId]?.let { return it }
        return GSON.fromJson(post("group/info", jsonOf("groupId" to groupId)), GroupInfo::class.java).also { groups[groupId] = it }
    }

    fun getGroupMembers(groupId: String, refresh: Boolean): List<GroupMember> {
        if (!refresh) members[groupId]?.let { return it }
        // MEMBER_LIST gives Gson the element type, so it builds GroupMember objects instead of
        // maps.
        val list: List<GroupMember> = GSON.fromJson(post("group/members", jsonOf("groupId" to groupId)), MEMBER_LIST)
        return list.also { members[groupId] = it }
    }

    /** Creates a group of the user and the members, and returns its id. */
    fun createGroup(name: String?, memberIds: List<String>): String =
        post("group/create", jsonOf("name" to name, "members" to memberIds)).asString

    /** "group/add", "group/remove" or "group/quit"; the members' update comes with the next pull. */
    fun changeGroup(path: String, groupId: String, memberIds: List<String>) {
        // Throws on failure. Nothing kept changes here.
        post(path, jsonOf("groupId" to groupId, "uids" to memberIds))
    }

    /** Changes one field of a group (2: the name) and returns its new value. */
    fun modifyGroupInfo(groupId: String, type: Int, value: String): String =
        post("group/modify", jsonOf("groupId" to groupId, "type" to type, "value" to value)).asString.also {
            // The returned value is written to the kept group's name, only if that group is kept.
            groups[groupId]?.name = it
        }

    private fun pull(current: Int, uid: String) {
        // Only the first batch after connect is reordered by received.
        var first = true
        while (session == current) {
            try {
                // The ack is read fresh on each pass, so it covers everything handled by earlier
                // passes.
                val call = call("message/pull", jsonOf("ack" to (acked[uid] ?: 0L)).toString().toRequestBody(JSON))
                // Stored before executing, so connect or disconnect can cancel this very call.
                pullCall = call
                val items = execute(call).asJsonArray
                // A batch answered after the session ended is dropped unhandled, and its seqs are
                // not acked.
                if (session != current) break
                received(items, uid, first)
                first = false
            } catch (e: ImException) {
                if (session != current) break
                // Any request error waits one second and retries, for as long as the session
                // lasts.
                Thread.sleep(1000)
            }
        }
    }

    private fun received(items: JsonArray, uid: String, first: Boolean) {
        val received = ArrayList<Message>()
        for (element in items) {
            val item = element.asJsonObject
            val seq = item["seq"].asLong
            // Items at or below the ack are skipped. For example, with ack 5 a batch with seqs 4,
            // 6 and 7 handles 6 and 7 and leaves the ack at 7.
            if (seq <= (acked[uid] ?: 0L)) continue
            acked[uid] = seq
            // Pulled messages count as latest, so a new one updates its conversation's last
            // message, timestamp and unread count.
            item["message"]?.let { received += message(it.asJsonObject, true) }
            // The item's value is the group id as a string. The refetch runs synchronously on the
            // pull thread before the next item is handled.
            item["groupMembers"]?.let { groupMembersChanged(it.asString) }
        }
        if (first) {
            // sortBy is stable, so messages whose conversation makes ProtoLogic.isFirstPullChat
            // true move to the front, and order within each part stays as received.
            received.sortBy { if (ProtoLogic.isFirstPullChat(it.conversation.type.value, it.conversation.target)) 0 else 1 }
        }
        if (received.isNotEmpty()) {
            // Posted once after the loop, so listeners get the whole batch in one call, with
            // hasMore and isManual both false.
            main.post { receiveListeners.forEach { it.onReceiveMessage(received, false, false) } }
        }
    }

    private fun groupMembersChanged(groupId: String) {
        // Dropping the group's info makes the next getGroupInfo fetch it again. Members are
        // refetched now; if that fails they are dropped and reported as null.
        groups.remove(groupId)
        val list = try {
            getGroupMembers(groupId, true)
        } catch (e: ImException) {
            members.remove(groupId)
            null
        }
        main.post { memberListeners.forEach { it.onGroupMembersUpdate(groupId, list) } }
    }

    private fun message(json: JsonObject, latest: Boolean): Message = remember(Message().also {
        // The JSON must have uid, conversation, sender, content and time; a missing key throws.
        it.messageUid = json["uid"].asLong
        it.conversation = Conversation.fromJson(json["conversation"].asJsonObject)
        it.sender = json["sender"].asString
        it.content = MessageContent.decode(json["content"].asJsonObject)
        it.serverTime = json["time"].asLong
    }, latest)

    /**
     * Keeps a message once, under a local id. A new latest message (sent, or pulled) becomes its
     * conversation's last message, and a received one counts as unread.
     */
    private fun remember(message: Message, latest: Boolean): Message {
        // Direction comes from comparing sender with the signed-in id, so with no user signed in
        // every message counts as received.
        message.direction = if (message.sender == userId) MessageDirection.Send else MessageDirection.Receive
        message.status = if (message.direction == MessageDirection.Send) MessageStatus.Sent else MessageStatus.Unread
        var added = false
        // computeIfAbsent runs the lambda only for a new uid, so added separates a first sighting
        // from a repeat. A repeat returns the earlier instance and gives the new one no local id.
        val kept = messages.computeIfAbsent(message.messageUid) {
            added = true
            message.also { m -> m.messageId = localIds.incrementAndGet() }
        }
        // A repeat or a history message changes no conversation. For example, the same uid pulled
        // twice adds one unread, not two.
        if (added && latest) {
            conversations.getOrPut(message.conversation) { ConversationInfo(message.conversation) }.apply {
                lastMessage = message
                timestamp = message.serverTime
                if (message.direction == MessageDirection.Receive) unreadCount.unread++
            }
        }
        return kept
    }

    /**
     * Fire and forget: both the result and any error code are dropped.
     */
    private fun background(path: String, body: JsonObject) {
        async({ post(path, body) }, {}, {})
    }

    /**
     * The path is appended to serverUrl as it is, so serverUrl must end with the separator. The
     * token header is added only while a token is set.
     */
    private fun call(path: String, body: okhttp3.RequestBody): Call = IxriZaHttp.getHttpClient().newCall(
        Request.Builder().url(serverUrl + path).post(body).apply { token?.let { header(TOKEN, it) } }.build())

    private fun execute(call: Call): JsonElement {
        val text = try {
            call.execute().use {
                // A non-2xx status throws with the HTTP code as a string, and an IOException
                // throws with NETWORK. The third argument is true for server answers and false for
                // network failures.
                if (!it.isSuccessful) throw ImException(it.code.toString(), it.message, true)
                it.body!!.string()
            }
        } catch (e: IOException) {
            throw ImException(ImException.NETWORK, e.toString(), false)
        }
        // The body must be a JSON object with a string code, where "0" means success. A missing
        // data field returns JsonNull, and callers that read it as an object or an array then
        // throw.
        val json = JsonParser.parseString(text).asJsonObject
        val code = json["code"].asString
        if (code != "0") throw ImException(code, json["message"]?.asString, true)
        return json["data"] ?: JsonNull.INSTANCE
    }

    private fun clearCache() {
        conversations.clear()
        messages.clear()
        users.clear()
        groups.clear()
        members.clear()
    }

    private fun notifyStatus(status: Int) {
        // Posted, so listeners hear each status on the main thread in the order it was raised.
        main.post { statusListeners.forEach { it.onConnectionStatusChange(status) } }
    }

    companion object {
        const val CONNECTED = 1
        const val DISCONNECTED = 0
        const val LOGOUT = -1
        private const val TOKEN = "X-IM-Token"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val BINARY = "application/octet-stream".toMediaType()
        private val GSON = Gson()
        /**
         * Built once. TypeToken captures List<GroupMember>, which a plain class literal cannot
         * express.
         */
        private val MEMBER_LIST = object : TypeToken<List<GroupMember>>() {}.type
        /**
         * Created eagerly with the companion, so getInstance always returns this one object.
         */
        private val INSTANCE = ChatManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
