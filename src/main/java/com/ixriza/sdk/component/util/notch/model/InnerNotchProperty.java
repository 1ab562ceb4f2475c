/*
 * Holds cutout data: whether a cutout was found, and the safe insets in pixels. A null Rect is
 * replaced with an empty one, so getSafeInsetRect never returns null.
 */
package com.ixriza.sdk.component.util.notch.model;

import android.graphics.Rect;

/**
 * 刘海屏信息：是否刘海屏，以及四边需要让出的安全距离（px）
 */
public class InnerNotchProperty {
    private final boolean notchScreen;
    private final Rect safeInsetRect;

    public InnerNotchProperty(boolean notchScreen, Rect safeInsetRect) {
        this.notchScreen = notchScreen;
        this.safeInsetRect = safeInsetRect == null ? new Rect() : safeInsetRect;
    }

    public boolean isNotchScreen() {
        return notchScreen;
    }

    public Rect getSafeInsetRect() {
        return safeInsetRect;
    }

    @Override
    public String toString() {
        return "InnerNotchProperty{notchScreen=" + notchScreen + ", safeInsetRect=" + safeInsetRect + '}';
    }
}
