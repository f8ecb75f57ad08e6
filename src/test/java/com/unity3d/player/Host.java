package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Builds the launcher activity as the start does, after clearing the static state that Robolectric keeps from the previous test. */
public final class Host {
    private Host() {}

    public static ActivityController<UnityPlayerActivity> start() {
        ReflectionHelpers.setStaticField(UnityFoldingFeaturesWrapper.class, "s_UnityFoldingFeaturesWrapper", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Waits for the clip's worker thread, then runs what it posted to the UI thread. */
    public static void awaitClip() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("jalvara-clip")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
