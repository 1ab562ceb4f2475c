package com.ixriza.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ixriza.sdk.entry.OneMTSDK;

/**
 * The host game's activity: what a game does with the SDK at start.
 */
public class GameActivity extends Activity {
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
        });
    }
}
