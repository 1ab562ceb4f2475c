/*
 * Stand-in for Google Play Games v1 (play-services-games is not served): the clients GoogleApi
 * uses, for the signed-in account, with the player's achievements kept in memory. Not part of the
 * SDK.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static VideosClient getVideosClient(Activity activity, GoogleSignInAccount account) {
        return new VideosClient();
    }
}
