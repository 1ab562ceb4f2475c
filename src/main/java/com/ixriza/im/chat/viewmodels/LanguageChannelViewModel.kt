/*
 * Loads and switches language chat channels through the BasicService registered in ServiceManager,
 * turning each JSON answer into LiveData. getChannel reads the current channel and the channel
 * groups, remembers the current gid, and then loads group 0's channels. changeChannel updates the
 * remembered gid only after the server accepts the switch. Results are posted with postValue, so
 * the service callbacks may arrive on any thread.
 */
package com.ixriza.im.chat.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixriza.im.chat.data.LanguageChannel
import com.ixriza.im.chat.data.LanguageChannelResult
import com.ixriza.im.chat.service.BasicService
import com.ixriza.im.chat.service.ServiceManager
import com.ixriza.im.entry.IMLanguageChannelCallback

/** The channels of the user's language: the current one, the pages of them, and changing channel. */
class LanguageChannelViewModel : ViewModel() {
    /**
     * Looked up on every use and asserted non-null, so calling into this model before the service
     * is registered throws.
     */
    private val service get() = ServiceManager.getService(BasicService::class.java)!!
    private val channelLiveData = MutableLiveData<LanguageChannelResult?>()
    private val channelListLiveData = MutableLiveData<List<LanguageChannel>>()
    private val channelSwitchLiveData = MutableLiveData<Pair<String?, Boolean>>()
    /**
     * Marked volatile so a write from a callback thread is seen by isCurrentChannel on other
     * threads. It stays empty until getChannel or changeChannel succeeds.
     */
    @Volatile
    private var current = ""

    fun channelLiveData(): LiveData<LanguageChannelResult?> = channelLiveData

    fun channelListLiveData(): LiveData<List<LanguageChannel>> = channelListLiveData

    /** (the new channel's name, true) on success, (the reason or null, false) on failure. */
    fun channelSwitchLiveData(): LiveData<Pair<String?, Boolean>> = channelSwitchLiveData

    /** The current channel and the pages; the first page's channels follow. */
    fun getChannel() = service.fetchLanguageChannelGroups(answer({
        // The answer must have the form {current: {gid, name}, groups: [{index, name}]}. A missing
        // field throws out of onSuccess instead of reaching the fail branch.
        val json = it.asJsonObject
        val now = json["current"].asJsonObject
        current = now["gid"].asString
        channelLiveData.postValue(LanguageChannelResult(current, now["name"].asString, json["groups"].asJsonArray.map { group ->
            LanguageChannelResult.Group(group.asJsonObject["index"].asInt, group.asJsonObject["name"].asString)
        }))
        // Always loads group 0 after the header is posted, whatever groups the answer lists.
        getChannelList(0)
    }) { channelLiveData.postValue(null) })

    /**
     * Posts the group's channels as gid and name pairs. A failure posts nothing, so the list keeps
     * its previous value.
     */
    fun getChannelList(groupIndex: Int) = service.fetchLanguageChannels(groupIndex, answer({ json ->
        channelListLiveData.postValue(json.asJsonArray.map { channel(it.asJsonObject) })
    }) {})

    fun isCurrentChannel(gid: String) = gid == current

    /**
     * current changes only on success, so after a failed switch isCurrentChannel still reports the
     * old channel.
     */
    fun changeChannel(name: String, gid: String) = service.changeLanguageChannel(gid, answer({
        current = gid
        channelSwitchLiveData.postValue(Pair(name, true))
    }) { channelSwitchLiveData.postValue(Pair(null, false)) })

    private fun channel(json: JsonObject) = LanguageChannel(json["gid"].asString, json["name"].asString)

    /**
     * Adapts the two lambdas to the service callback. The success data arrives as a JSON string
     * and is parsed before use, and the failure code is dropped.
     */
    private fun answer(success: (JsonElement) -> Unit, fail: () -> Unit) = object : IMLanguageChannelCallback {
        override fun onSuccess(data: String) = success(JsonParser.parseString(data))

        override fun onFail(code: Int) = fail()
    }
}
