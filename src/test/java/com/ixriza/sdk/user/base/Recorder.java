/*
 * Turns every callback from the game's listener and from API action callbacks into a string in one
 * list, so tests can wait on and count what happened. Events without data are plain names. The
 * rest carry a suffix after a colon, such as a user id, platform, code or type, and each event is
 * matched whole.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.model.IxriZaUserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what the game's listener and a caller's callbacks hear, as short event strings.
 */
public class Recorder implements OnUserCallbackListener, UserApiActionCallback, OnUserApiCallbackListener {
    /**
     * Copy-on-write, so has and count read a snapshot, and a callback appending from another
     * thread during a wait never throws ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public boolean has(String event) {
        return events.contains(event);
    }

    public long count(String event) {
        // Exact matches only: "loginSuccess:42" is not counted as "loginSuccess".
        return events.stream().filter(event::equals).count();
    }

    @Override
    public void onUserLoginSuccess(IxriZaUserInfo userInfo) {
        // Two events per login: the id-tagged one tells who logged in, and the plain one lets
        // count tally logins for any user.
        events.add("loginSuccess:" + userInfo.getUserId());
        events.add("loginSuccess");
    }

    @Override
    public void onUserLoginFailed(String rtnCode, String rtnMsg) {
        events.add("loginFailed");
    }

    @Override
    public void onUserReload() {
        events.add("reload");
    }

    @Override
    public void onUserBound(int bindType, IxriZaUserInfo userInfo) {
        events.add("bound:" + bindType);
    }

    @Override
    public void onUserInfoChanged(int type, IxriZaUserInfo userInfo) {
        events.add("infoChanged:" + type);
    }

    @Override
    public void onStart() {
        events.add("start");
    }

    @Override
    public void onComplete() {
        events.add("complete");
    }

    @Override
    public void onSuccess() {
        events.add("success");
    }

    @Override
    public void onFailed() {
        events.add("failed");
    }

    @Override
    public boolean onServerError(String rtnCode, String rtnMessage) {
        events.add("serverError:" + rtnCode);
        // Always returns false after recording the code.
        return false;
    }

    @Override
    public void onPlatformUserCancel(int platform) {
        events.add("cancel:" + platform);
    }

    @Override
    public void onUserLoginSuccess(int platform, IxriZaUserInfo userInfo) {
        // This platform overload keeps only the platform number, not the user.
        events.add("platformLogin:" + platform);
    }

    @Override
    public void onUserLoginFail(int platform, String rtnCode, String rtnMessage) {
        events.add("platformLoginFail:" + rtnCode);
    }

    @Override
    public void onUserRegisterSuccess(int platform, IxriZaUserInfo userInfo) {
        events.add("platformRegister:" + platform);
    }

    @Override
    public void onUserRegisterFail(int platform, String rtnCode, String rtnMessage) {
        events.add("platformRegisterFail:" + rtnCode);
    }

    @Override
    public void onUserBoundSuccess(int platform, IxriZaUserInfo userInfo) {
        events.add("platformBound:" + platform);
    }

    @Override
    public void onUserBoundFail(int platform, String rtnCode, String rtnMessage) {
        events.add("platformBoundFail:" + rtnCode);
    }
}
