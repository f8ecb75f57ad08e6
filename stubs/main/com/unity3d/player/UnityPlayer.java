/*
 * Stand-in for the game engine's player view, which is not rebuilt here. It holds only what the
 * project calls: the engine's own thread (one background thread), the UI thread, and the
 * finishing flag that destroy sets.
 */
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UnityPlayer extends FrameLayout {
    private final Activity m_Activity;
    private final ExecutorService m_EngineThread = Executors.newSingleThreadExecutor(work -> new Thread(work, "UnityMain"));
    private volatile boolean m_Finishing;

    public UnityPlayer(Activity activity) {
        super(activity);
        this.m_Activity = activity;
    }

    public boolean isFinishing() {
        return this.m_Finishing;
    }

    /** Runs the work on the engine's thread. */
    public void invokeOnMainThread(Runnable runnable) {
        this.m_EngineThread.execute(runnable);
    }

    public void runOnUiThread(Runnable runnable) {
        this.m_Activity.runOnUiThread(runnable);
    }

    /** Marks the player finishing; work already queued on the engine's thread still runs, then the thread ends. */
    public void destroy() {
        this.m_Finishing = true;
        this.m_EngineThread.shutdown();
    }
}
