/*
 * Stand-in for Play Games v1's VideosClient: no capture is running and the overlay is closed until
 * its screen is opened. Not part of the SDK.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class VideosClient {

    VideosClient() {
    }

    public Task<CaptureState> getCaptureState() {
        // Fixed: never capturing, overlay never shown, unlike Play Games.
        return Tasks.forResult(new CaptureState(false, false));
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY"));
    }
}
