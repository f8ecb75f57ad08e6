/*
 * Ties a callback to its owner's lifecycle: while the owner is started the callback stands in
 * the dispatcher's deque; once the owner is destroyed it stops observing and leaves the
 * callback's cancellables.
 */
package androidx.activity;

import unnamed.BackPressedCallback;
import unnamed.DrawableLoader;
import unnamed.LifecycleBase;
import unnamed.LifecycleState;

public final class OnBackPressedDispatcher$LifecycleOnBackPressedCancellable implements LifecycleBase.Observer {
    private final OnBackPressedDispatcher dispatcher;
    private final LifecycleBase lifecycle;
    private final BackPressedCallback callback;

    public OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, LifecycleBase lifecycle, BackPressedCallback callback) {
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
        this.callback = callback;
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleState state) {
        if (state == LifecycleState.STARTED) {
            this.dispatcher.onBackPressedCallbacks.add(this.callback);
        } else {
            this.dispatcher.onBackPressedCallbacks.remove(this.callback);
        }
        if (state == LifecycleState.DESTROYED) {
            this.lifecycle.removeObserver(this);
            this.callback.cancellables.remove(this);
        }
        if (DrawableLoader.supportsBackInvoked()) {
            this.dispatcher.updateEnabledCallbacks();
        }
    }
}
