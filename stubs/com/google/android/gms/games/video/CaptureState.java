/*
 * Stand-in for Play Games v1's video CaptureState. Not part of the SDK.
 */
package com.google.android.gms.games.video;

public final class CaptureState {
    private final boolean capturing;
    private final boolean overlayVisible;

    public CaptureState(boolean capturing, boolean overlayVisible) {
        this.capturing = capturing;
        this.overlayVisible = overlayVisible;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
