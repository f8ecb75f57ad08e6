/*
 * Sends a back press to the enabled callback nearest the tail of a shared deque, or to a fallback
 * runnable when none is enabled. It also keeps a platform back-invoked callback registered only
 * while at least one callback is enabled. The constructor builds the platform pieces only when
 * back-invoked support is reported. addCallback ties each callback to its owner's lifecycle and
 * hands it compatCallback, while updateEnabledCallbacks scans the same deque to register or
 * unregister with invokedDispatcher.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;

import unnamed.BackInvokedCompat;
import unnamed.BackPressedCallback;
import unnamed.BackStackManager;
import unnamed.CallbacksUpdater;
import unnamed.IdRunnable;
import unnamed.LifecycleBase;
import unnamed.LifecycleHolder;
import unnamed.LifecycleState;
import unnamed.PlatformFeatures;

public final class OnBackPressedDispatcher {
    /**
     * May be null; onBackPressed then does nothing when no callback is enabled.
     */
    public final Runnable fallbackOnBackPressed;

    public OnBackInvokedDispatcher invokedDispatcher;

    public OnBackInvokedCallback onBackInvokedCallback;
    public final ArrayDeque<BackPressedCallback> onBackPressedCallbacks = new ArrayDeque<>();
    public CallbacksUpdater compatCallback = null;
    /**
     * Tracks whether onBackInvokedCallback is registered now, so updateEnabledCallbacks never
     * registers or unregisters it twice in a row.
     */
    public boolean hasRegisteredCallback = false;

    public OnBackPressedDispatcher(Runnable runnable) {
        this.fallbackOnBackPressed = runnable;
        // Without back-invoked support, compatCallback and onBackInvokedCallback stay null, and
        // addCallback skips the code that uses them.
        if (PlatformFeatures.supportsBackInvoked()) {
            this.compatCallback = new CallbacksUpdater(this);
            this.onBackInvokedCallback = BackInvokedCompat.createCallback(new IdRunnable(5, this));
        }
    }

    public final void addCallback(LifecycleHolder owner, BackPressedCallback callback) {
        LifecycleBase lifecycle = owner.getLifecycle();
        // Nothing is attached when the value read from the lifecycle equals DESTROYED, so a
        // callback added to a finished owner stays inert.
        if (((LifecycleRegistry) lifecycle).currentState != LifecycleState.DESTROYED) {
            callback.cancellables.add(new LifecycleOnBackPressedCancellable(this, lifecycle, callback));
            if (PlatformFeatures.supportsBackInvoked()) {
                updateEnabledCallbacks();
                callback.enabledChangedCallback = this.compatCallback;
            }
        }
    }

    public final void onBackPressed() {
        // The first enabled callback found from the tail handles the press and the method returns,
        // so callbacks further toward the head are never reached.
        Iterator<BackPressedCallback> descendingIterator = this.onBackPressedCallbacks.descendingIterator();
        while (descendingIterator.hasNext()) {
            BackPressedCallback next = descendingIterator.next();
            if (next.enabled) {
                BackStackManager manager = next.manager;
                manager.executePending(true);
                // When the manager's own back callback is enabled, the last backStack entry is
                // removed and run as a pop record, and finishExecution sits in finally so it runs
                // even if executeRecords throws. A null or empty backStack pops nothing, but
                // updateBackCallback and the removal of null values from store.active still run.
                if (manager.backCallback.enabled) {
                    manager.executePending(false);
                    manager.prepareExecution(true);
                    if (manager.backStack != null) {
                        int last = manager.backStack.size() - 1;
                        if (last >= 0) {
                            manager.tmpRecords.add(manager.backStack.remove(last));
                            manager.tmpIsPop.add(true);
                            manager.executing = true;
                            try {
                                manager.executeRecords(manager.tmpRecords, manager.tmpIsPop);
                            } finally {
                                manager.finishExecution();
                            }
                        }
                    }
                    manager.updateBackCallback();
                    manager.store.active.values().removeAll(Collections.singleton(null));
                    return;
                }
                // A disabled manager callback sends the press on to the manager's own dispatcher,
                // not to the fallback.
                manager.dispatcher.onBackPressed();
                return;
            }
        }
        if (this.fallbackOnBackPressed != null) {
            this.fallbackOnBackPressed.run();
        }
    }

    public final void updateEnabledCallbacks() {
        boolean hasEnabled;
        Iterator<BackPressedCallback> descendingIterator = this.onBackPressedCallbacks.descendingIterator();
        while (true) {
            if (!descendingIterator.hasNext()) {
                hasEnabled = false;
                break;
            } else if (descendingIterator.next().enabled) {
                hasEnabled = true;
                break;
            }
        }
        if (this.invokedDispatcher != null) {
            // Example: if one of two callbacks is enabled and nothing is registered, it registers
            // at priority 0; once both are disabled, it unregisters. A null invokedDispatcher
            // changes nothing.
            if (hasEnabled && !this.hasRegisteredCallback) {
                BackInvokedCompat.register(this.invokedDispatcher, 0, this.onBackInvokedCallback);
                this.hasRegisteredCallback = true;
            } else if (!hasEnabled && this.hasRegisteredCallback) {
                BackInvokedCompat.unregister(this.invokedDispatcher, this.onBackInvokedCallback);
                this.hasRegisteredCallback = false;
            }
        }
    }

    /**
     * Ties a callback to its owner's lifecycle: while the owner is started the callback stands in
     * the dispatcher's deque; once the owner is destroyed it stops observing and leaves the
     * callback's cancellables.
     */
    public static final class LifecycleOnBackPressedCancellable implements LifecycleBase.Observer {
        private final OnBackPressedDispatcher dispatcher;
        private final LifecycleBase lifecycle;
        private final BackPressedCallback callback;

        public LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, LifecycleBase lifecycle, BackPressedCallback callback) {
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
            if (PlatformFeatures.supportsBackInvoked()) {
                this.dispatcher.updateEnabledCallbacks();
            }
        }
    }
}
