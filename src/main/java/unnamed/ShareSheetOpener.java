/*
 * Opens the share sheet on a prepared clip; TranceClip posts it to the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;

import com.jalvara.clips.TranceClip;

public final class ShareSheetOpener implements Runnable {
    private final Uri uri;
    private final String text;
    private final String title;
    private final Activity activity;

    public ShareSheetOpener(Uri uri, String text, String title, Activity activity) {
        this.uri = uri;
        this.text = text;
        this.title = title;
        this.activity = activity;
    }

    @Override
    public void run() {
        TranceClip.share(this.uri, this.text, this.title, this.activity);
    }
}
