/*
 * The launcher activity: the host of the player. It creates the player and shows it, starts the
 * folding-features wrapper and the accessibility delegate, and owns the lifecycle and the back
 * dispatcher whose callback belongs to its BackStackManager. The game's scripts call
 * TranceClip.encodeAndShare on it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleRegistry;

import unnamed.BackStackManager;
import unnamed.LifecycleBase;
import unnamed.LifecycleHolder;
import unnamed.LifecycleState;
import unnamed.PlatformFeatures;

/**
 * Hosts the player view and keeps its helpers in step with the activity's lifecycle. onCreate
 * builds the player, the folding-features wrapper, the accessibility delegate and the back
 * dispatcher; onStart, onStop and onDestroy move mLifecycle and start, stop or release those
 * helpers. Back presses go to mBackDispatcher, which gives them to mBackStackManager's callback
 * while that callback is enabled and the activity is started, and otherwise to the platform
 * default, which finishes the activity.
 */
public class UnityPlayerActivity extends Activity implements LifecycleHolder {
    protected UnityPlayer mUnityPlayer;
    private final LifecycleRegistry mLifecycle = new LifecycleRegistry();
    private OnBackPressedDispatcher mBackDispatcher;
    private BackStackManager mBackStackManager;
    private UnityAccessibilityDelegate mAccessibilityDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mUnityPlayer = new UnityPlayer(this);
        setContentView(this.mUnityPlayer);
        UnityFoldingFeaturesWrapper.init(this.mUnityPlayer);
        this.mAccessibilityDelegate = new UnityAccessibilityDelegate(this.mUnityPlayer);
        this.mAccessibilityDelegate.setup();

        // The lifecycle reaches CREATED before the back callback is added with this activity as
        // owner, and LifecycleRegistry tells an observer added later the current state at once.
        this.mLifecycle.moveTo(LifecycleState.CREATED);
        this.mBackDispatcher = new OnBackPressedDispatcher(super::onBackPressed);
        if (PlatformFeatures.supportsBackInvoked()) {
            // On API 33 and later the dispatcher is also given the window's back-invoked
            // dispatcher, where it registers its own platform callback, as BackPressTest checks.
            this.mBackDispatcher.invokedDispatcher = getOnBackInvokedDispatcher();
        }
        this.mBackStackManager = new BackStackManager(this.mBackDispatcher);
        this.mBackDispatcher.addCallback(this, this.mBackStackManager.backCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.mLifecycle.moveTo(LifecycleState.STARTED);
        UnityFoldingFeaturesWrapper.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        // The wrapper stops listening and the lifecycle drops back to CREATED before super.onStop.
        // A stopped activity therefore neither takes fold updates nor routes back presses to its
        // back stack.
        UnityFoldingFeaturesWrapper.getInstance().onStop();
        this.mLifecycle.moveTo(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // DESTROYED is set before the delegate and the player are torn down.
        this.mLifecycle.moveTo(LifecycleState.DESTROYED);
        this.mAccessibilityDelegate.cleanup();
        this.mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mAccessibilityDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        this.mBackDispatcher.onBackPressed();
    }

    @Override
    public LifecycleBase getLifecycle() {
        return this.mLifecycle;
    }

    /** The back stack whose callback this activity's dispatcher holds. */
    public BackStackManager getBackStackManager() {
        return this.mBackStackManager;
    }
}
