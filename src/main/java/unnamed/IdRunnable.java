/*
 * A Runnable whose job on the object it was given is chosen by id. Id 5, the only one in use,
 * sends a back press to an OnBackPressedDispatcher.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;

public final class IdRunnable implements Runnable {
    private final int id;
    private final Object target;

    public IdRunnable(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void run() {
        if (this.id == 5) {
            ((OnBackPressedDispatcher) this.target).onBackPressed();
        }
    }
}
