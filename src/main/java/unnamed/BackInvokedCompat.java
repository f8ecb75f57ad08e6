/*
 * The platform's back-invoked API (API 33 and later), used only after
 * PlatformFeatures.supportsBackInvoked has said yes.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * A thin static bridge to the platform back-invoked dispatcher. createCallback wraps a Runnable as
 * an OnBackInvokedCallback that runs it, and register and unregister pass straight through with
 * the given priority.
 */
public final class BackInvokedCompat {
    private BackInvokedCompat() {}

    public static OnBackInvokedCallback createCallback(Runnable runnable) {
        return runnable::run;
    }

    public static void register(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }

    public static void unregister(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
