/*
 * Stand-in for Play Games v1's AchievementsClient: unlocks and step counts per player, in memory.
 * Not part of the SDK.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    private static final Map<String, Set<String>> UNLOCKED = new ConcurrentHashMap<>();
    private static final Map<String, Integer> STEPS = new ConcurrentHashMap<>();
    private final String playerId;

    AchievementsClient(String playerId) {
        this.playerId = playerId;
    }

    /** The achievements the player has unlocked, as the Play Games service holds them. */
    public static Set<String> unlockedBy(String playerId) {
        Set<String> unlocked = UNLOCKED.get(playerId);
        return unlocked == null ? Collections.emptySet() : new HashSet<>(unlocked);
    }

    public Task<Void> unlockImmediate(String achievementId) {
        UNLOCKED.computeIfAbsent(playerId, id -> ConcurrentHashMap.newKeySet()).add(achievementId);
        return Tasks.forResult(null);
    }

    /** Adds steps; the result tells whether the achievement is unlocked. */
    public Task<Boolean> incrementImmediate(String achievementId, int numSteps) {
        // Steps only add up and never unlock, unlike Play Games, which unlocks once the total is
        // reached; so the result is true only after unlockImmediate.
        STEPS.merge(playerId + "/" + achievementId, numSteps, Integer::sum);
        return Tasks.forResult(unlockedBy(playerId).contains(achievementId));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putExtra("playerId", playerId));
    }
}
