/*
 * The player's log: each message goes to Android's log at the given priority.
 */
package unnamed;

import android.util.Log;

public final class PlayerLog {
    private static final String TAG = "Unity";

    private PlayerLog() {}

    public static void log(int priority, String message) {
        // Callers pass exception messages, which may be null; Log.println refuses null.
        Log.println(priority, TAG, String.valueOf(message));
    }
}
