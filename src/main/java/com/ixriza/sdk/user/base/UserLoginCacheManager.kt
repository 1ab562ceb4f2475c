/*
 * Every operation parses a fresh list, changes it, and writes the whole list back only when
 * something changed. A missing or unparseable cache reads as empty.
 */
package com.ixriza.sdk.user.base

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixriza.sdk.core.util.GsonUtil
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.UserListInfo

/**
 * 本机登录过的邮箱/手机账号列表（保存在 PassportManager 中），最近登录的在前
 */
object UserLoginCacheManager {
    /** 服务端的“账号已注销”返回码；与 LoginManager 一样是隐藏值 */
    private val CODE_ACCOUNT_DELETED = StringFog.decrypt("")

    @JvmStatic
    fun getUserList(): MutableList<UserListInfo> {
        val json = PassportManager.getInstance().cacheListInfo
        if (json.isNullOrEmpty()) return mutableListOf()
        return try {
            // Gson can return null, e.g. for the JSON literal null, hence the fallback; parse
            // errors also give an empty list instead of failing the caller.
            Gson().fromJson(json, object : TypeToken<MutableList<UserListInfo>>() {}.type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * 列表中已有该账号时更新并移到最前；没有时只在账号允许缓存邮箱/手机时加入
     */
    @JvmStatic
    fun updateUserOrAdd(accountInfo: AccountInfo?) {
        // An account with neither name nor mobile is never listed.
        if (accountInfo == null || (accountInfo.name.isNullOrEmpty() && accountInfo.mobile.isNullOrEmpty())) return
        val list = getUserList()
        val removed = list.removeAll { it.userid == accountInfo.userId }
        // Example: with [A, B] stored, logging in as B removes B and writes [B, A].
        if (removed || accountInfo.isShouldSaveEmailOrMobileCache) {
            list.add(0, UserListInfo(accountInfo))
            PassportManager.getInstance().saveUserList(GsonUtil.toJsonStr(list))
        }
    }

    /**
     * 服务端答复账号已注销时，把它移出列表
     *
     * @param type 0 按邮箱，1 按手机，2 按 userId
     */
    @JvmStatic
    fun handleAccountDeleted(key: String?, type: Int, rtnCode: String?) {
        // Only the account-deleted return code removes anything; type values other than 0 and 1
        // match by userId.
        if (key.isNullOrEmpty() || rtnCode != CODE_ACCOUNT_DELETED) return
        remove {
            when (type) {
                0 -> it.name == key
                1 -> it.mobile == key
                else -> it.userid == key
            }
        }
    }

    @JvmStatic
    fun removeUser(userId: String?) {
        if (!userId.isNullOrEmpty()) remove { it.userid == userId }
    }

    private fun remove(match: (UserListInfo) -> Boolean) {
        val list = getUserList()
        if (list.removeAll(match)) {
            PassportManager.getInstance().saveUserList(GsonUtil.toJsonStr(list))
        }
    }
}
