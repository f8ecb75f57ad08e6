/*
 * Tells which platform features this device has.
 */
package unnamed;

import android.os.Build;

public final class PlatformFeatures {
    private PlatformFeatures() {}

    /** The platform back-invoked API exists from API 33. */
    public static boolean supportsBackInvoked() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
