/*
 * One back callback in the dispatcher's deque. It handles a press only while enabled, and the
 * BackStackManager behind it does the work. A change of enabled is told to
 * enabledChangedCallback when one is set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class BackPressedCallback {
    public boolean enabled;
    public final List<Object> cancellables = new ArrayList<>();
    public CallbacksUpdater enabledChangedCallback;
    public final BackStackManager manager;

    public BackPressedCallback(boolean enabled, BackStackManager manager) {
        this.enabled = enabled;
        this.manager = manager;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (this.enabledChangedCallback != null) {
            this.enabledChangedCallback.run();
        }
    }
}
