/*
 * Holds one process-wide wrapper around a folding-features implementation loaded by reflection.
 * init must run exactly once to create it, and getInstance blocks until that has happened. If
 * loading fails, the inner object stays null and every method becomes a no-op, with
 * currentFoldingFeaturesJson returning an empty feature list.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import unnamed.PlayerLog;

class UnityFoldingFeaturesWrapper {
    private static UnityFoldingFeaturesWrapper s_UnityFoldingFeaturesWrapper;

    private IFoldingFeaturesWrapper m_FoldingFeaturesWrapper = null;

    private UnityFoldingFeaturesWrapper(UnityPlayer unityPlayer) {
        if (s_UnityFoldingFeaturesWrapper != null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper should be created only once. Use getInstance() instead.");
        }
        try {
            // Any failure to find, construct or initialise the class is swallowed, which leaves
            // m_FoldingFeaturesWrapper null so that windowManagerApiMissing reports true.
            this.m_FoldingFeaturesWrapper = (IFoldingFeaturesWrapper) getClass().getClassLoader().loadClass("com.unity3d.player.FoldingFeaturesWrapper").getConstructor(UnityPlayer.class).newInstance(unityPlayer);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ExceptionInInitializerError | SecurityException unused) {
        }
    }

    /**
     * Never returns null. wait releases the class monitor so that init can enter, and the loop
     * checks again after each notifyAll or every 3000 ms. An interrupt is logged and waiting
     * resumes.
     */
    public static synchronized UnityFoldingFeaturesWrapper getInstance() {
        while (true) {
            if (s_UnityFoldingFeaturesWrapper != null) {
                return s_UnityFoldingFeaturesWrapper;
            }
            try {
                UnityFoldingFeaturesWrapper.class.wait(3000L);
            } catch (InterruptedException e) {
                PlayerLog.log(Log.ERROR, e.getMessage());
            }
        }
    }

    /**
     * A second call throws. notifyAll wakes every thread parked in getInstance on the same class
     * monitor.
     */
    public static synchronized UnityFoldingFeaturesWrapper init(UnityPlayer unityPlayer) {
        if (s_UnityFoldingFeaturesWrapper != null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper.init() should be called only once. Use getInstance() instead.");
        }
        s_UnityFoldingFeaturesWrapper = new UnityFoldingFeaturesWrapper(unityPlayer);
        UnityFoldingFeaturesWrapper.class.notifyAll();
        return s_UnityFoldingFeaturesWrapper;
    }

    public String currentFoldingFeaturesJson() {
        if (windowManagerApiMissing()) {
            return "{\"m_FoldingFeatures\":[]}";
        }
        return this.m_FoldingFeaturesWrapper.currentFoldingFeaturesJson();
    }

    public void onStart(Activity activity) {
        if (windowManagerApiMissing()) {
            return;
        }
        this.m_FoldingFeaturesWrapper.onStart(activity);
    }

    public void onStop() {
        if (windowManagerApiMissing()) {
            return;
        }
        this.m_FoldingFeaturesWrapper.onStop();
    }

    public void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback iFoldingFeaturesUpdatedCallback) {
        if (windowManagerApiMissing()) {
            return;
        }
        this.m_FoldingFeaturesWrapper.registerFoldingFeaturesUpdatedListener(iFoldingFeaturesUpdatedCallback);
    }

    /**
     * True whenever the reflective load failed; each method in this class checks it before
     * delegating.
     */
    public boolean windowManagerApiMissing() {
        return this.m_FoldingFeaturesWrapper == null;
    }
}
