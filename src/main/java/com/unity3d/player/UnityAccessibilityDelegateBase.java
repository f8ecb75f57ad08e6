/*
 * Accessibility delegate base bound to one UnityPlayer: setup installs it on the player, cleanup
 * removes it, and subclasses must handle configuration changes. invokeOnUiThread posts work
 * unchanged.
 */
package com.unity3d.player;

import android.content.res.Configuration;
import android.view.View;

public abstract class UnityAccessibilityDelegateBase extends View.AccessibilityDelegate {
    protected final UnityPlayer m_UnityPlayer;

    public UnityAccessibilityDelegateBase(UnityPlayer unityPlayer) {
        this.m_UnityPlayer = unityPlayer;
    }

    private void runIfNotFinishing(Runnable runnable) {
        if (this.m_UnityPlayer.isFinishing()) {
            return;
        }
        runnable.run();
    }

    public void cleanup() {
        this.m_UnityPlayer.setAccessibilityDelegate(null);
    }

    public abstract void onConfigurationChanged(Configuration configuration);

    public void setup() {
        this.m_UnityPlayer.setAccessibilityDelegate(this);
    }

    public void invokeOnMainThread(Runnable runnable) {
        // The finishing check runs when the posted work executes, not when it is posted, so work
        // queued before shutdown is dropped.
        this.m_UnityPlayer.invokeOnMainThread(() -> runIfNotFinishing(runnable));
    }

    public void invokeOnUiThread(Runnable runnable) {
        this.m_UnityPlayer.runOnUiThread(runnable);
    }
}
