/*
 * The accessibility delegate the activity creates for its player. After a configuration change
 * the player tells accessibility services that its content changed, so they read it again.
 */
package com.unity3d.player;

import android.content.res.Configuration;
import android.view.accessibility.AccessibilityEvent;

final class UnityAccessibilityDelegate extends UnityAccessibilityDelegateBase {
    UnityAccessibilityDelegate(UnityPlayer unityPlayer) {
        super(unityPlayer);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        invokeOnUiThread(() -> this.m_UnityPlayer.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
    }
}
