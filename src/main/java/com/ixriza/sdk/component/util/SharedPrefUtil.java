/*
 * Thin wrapper over one private SharedPreferences file named by spName.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {
    private final SharedPreferences preferences;

    public SharedPrefUtil(Context context, String spName) {
        // Uses the application context, so no activity is kept.
        preferences = context.getApplicationContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key reads as "".
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk asynchronously, so a read right after
        // sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
