/*
 * Starts the launcher activity under Robolectric and prints whether it resumed. When the frames
 * property is set, it passes that file to the clip encoder with watermark, text and title
 * defaults, then waits for the clip work to finish. It prints each shown toast, the share
 * chooser's title, MIME type, stream and text, and the cached clip file's size.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.jalvara.clips.TranceClip;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: does the host's part for the launcher activity and, given -Dframes=FILE,
 * what the game's script does with it (-Dwatermark, -Dtext and -Dtitle are optional).
 * mvn test -Dtest=StartApp -Dframes=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println(activity.getLocalClassName() + (activity.isResumed() ? " resumed" : " not resumed"));
        String frames = System.getProperty("frames");
        if (frames == null) {
            return;
        }
        TranceClip.encodeAndShare(activity, frames, System.getProperty("watermark", "Jalvara"),
            System.getProperty("text", "Mon clip de transe"), System.getProperty("title", "Partager le clip"));
        // Without this wait, the toasts and the started chooser would not be visible yet.
        Host.awaitClip();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is read by reflection from the shadow's "text" field.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        // This is null when nothing was started, so the share sheet line is skipped.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser != null) {
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("share sheet: " + chooser.getStringExtra(Intent.EXTRA_TITLE) + "; " + send.getType()
                + "; " + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) + "; " + send.getStringExtra(Intent.EXTRA_TEXT));
        }
        File clip = new File(activity.getCacheDir(), "clips/transe.mp4");
        // File.length gives 0 when the clip file does not exist.
        System.out.println("clip: " + clip + " (" + clip.length() + " bytes)");
    }
}
