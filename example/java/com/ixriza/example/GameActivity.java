/*
 * Plays the part of a host game. onCreate sets the game version and asks the SDK to prepare; only
 * in the prepare callback does it initialise the SDK, report the player online, update the
 * player's data, register UserEvents and start the login. A successful login calls openChat, which
 * initialises the chat on the application and, once that completes, opens the chat window. Each
 * step is written to the log under TAG, which is how ExampleHost sees what happened.
 */
package com.ixriza.example;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.sdk.entry.OneMTSDK;
import com.ixriza.sdk.user.base.LoginManager;
import com.ixriza.sdk.user.base.OnUserCallbackListener;
import com.ixriza.sdk.user.base.UserCallbackManager;
import com.ixriza.sdk.user.base.model.IxriZaUserInfo;

/**
 * The host game's activity: what a game does with the SDK at start.
 */
public class GameActivity extends FragmentActivity {
    /**
     * ExampleHost reads the log by this tag, so renaming it leaves ExampleHost's output without
     * the game's lines.
     */
    static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneMTSDK.setGameVersion("1.0.0");
        OneMTSDK.prepare(this, () -> {
            Log.i(TAG, "SDK prepared");
            OneMTSDK.init(this);
            Log.i(TAG, "SDK initialised: " + OneMTSDK.getAppInfo());
            OneMTSDK.gameOnline("Player One", "p-1", "s-1", "3", "1.0.0");
            OneMTSDK.updateGamePlayer("Player One", "p-1", "s-1", null, "{\"switchVipChatThemeId\":1,\"chatThemeId\":\"gold\",\"level\":3}");
            // The listener is set before login is called, so a result reported while login runs
            // still reaches it.
            UserCallbackManager.getInstance().setOnUserCallbackListener(new UserEvents(this));
            LoginManager.getInstance().login(this, true);
        });
    }

    /** Connects the chat for the logged-in player and opens the chat window. */
    void openChat() {
        OneMTIMSDK.initIM(getApplication(), new OneMTIMSDK.IIMInitCallback() {
            @Override
            public void onComplete() {
                Log.i(TAG, "chat connected");
                OneMTIMSDK.startIM(GameActivity.this, new Bundle());
                Log.i(TAG, "chat window open: " + OneMTIMSDK.getConversationList().length() + " conversations");
            }

            @Override
            public void onFailure(String code, String message) {
                Log.i(TAG, "chat failed: " + code + " " + message);
            }
        }, null);
    }

    /** What a game hears of its player's account. */
    static class UserEvents implements OnUserCallbackListener {
        private final GameActivity game;

        UserEvents(GameActivity game) {
            this.game = game;
        }

        public void onUserLoginSuccess(IxriZaUserInfo userInfo) {
            Log.i(TAG, "logged in: user " + userInfo.getUserId() + ", type " + userInfo.getUserType());
            // This is the only path that opens the chat, so a failed login leaves the chat
            // unopened.
            game.openChat();
        }

        public void onUserLoginFailed(String rtnCode, String rtnMsg) {
            Log.i(TAG, "login failed: " + rtnCode + " " + rtnMsg);
        }

        public void onUserReload() {
            Log.i(TAG, "account changed: reload");
        }

        public void onUserBound(int bindType, IxriZaUserInfo userInfo) {
            Log.i(TAG, "account bound to " + bindType);
        }

        public void onUserInfoChanged(int type, IxriZaUserInfo userInfo) {
            Log.i(TAG, "account info changed: " + type);
        }
    }
}
