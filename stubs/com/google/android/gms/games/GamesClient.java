/*
 * Stand-in for Play Games v1's GamesClient: where the service's popups are shown. Not part of the
 * SDK.
 */
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    private View viewForPopups;

    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        // Only stored; unlike Play Games, no popup is ever shown.
        viewForPopups = view;
        return Tasks.forResult(null);
    }
}
