/*
 * What a callback tells when its enabled state changes: the dispatcher then registers or
 * unregisters its platform back callback.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;

public final class CallbacksUpdater implements Runnable {
    private final OnBackPressedDispatcher dispatcher;

    public CallbacksUpdater(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        this.dispatcher.updateEnabledCallbacks();
    }
}
