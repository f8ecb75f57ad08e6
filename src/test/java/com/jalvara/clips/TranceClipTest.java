/*
 * Robolectric tests of TranceClip.encodeAndShare and TranceClip.share on a started activity. Each
 * encode test writes a frames file into the cache directory, passes its path and waits with
 * Host.awaitClip. It then checks either the chooser intent and the clip file, or the failure
 * toast. A named pipe lets one test keep the first encode waiting while a second call arrives.
 */
package com.jalvara.clips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranceClipTest {
    private static final int MAGIC = 0x504C435A;
    private static final String FAILED = "Le clip n'a pas pu être préparé.";
    private Activity activity;

    @Before
    public void startApp() {
        activity = Host.start().get();
    }

    /** A frames file: the header, then each frame's stamp and width*height*3/2 bytes (frame i filled from i). */
    private static byte[] frames(int magic, int width, int height, int... stamps) {
        // For 16x8 frames this is 16*8*3/2 = 192 bytes, so a two-frame file is 20 + 2*(4+192) =
        // 412 bytes.
        int frameBytes = width * height * 3 / 2;
        ByteBuffer file = ByteBuffer.allocate(20 + stamps.length * (4 + frameBytes)).order(ByteOrder.LITTLE_ENDIAN);
        // The header is five little-endian ints: magic, width, height, the fixed 25 and the frame
        // count.
        file.putInt(magic).putInt(width).putInt(height).putInt(25).putInt(stamps.length);
        for (int i = 0; i < stamps.length; i++) {
            file.putInt(stamps[i]);
            for (int b = 0; b < frameBytes; b++) {
                // Frame i's bytes run i*7, i*7+1 and so on, wrapping at 256, so the frames differ
                // and each one's bytes can be found in the clip.
                file.put((byte) (i * 7 + b));
            }
        }
        return file.array();
    }

    private File write(byte[] content) throws IOException {
        File file = File.createTempFile("frames", ".bin", activity.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private void encodeAndShare(String path) throws InterruptedException {
        TranceClip.encodeAndShare(activity, path, "Jalvara", "Mon clip", "Partager");
        Host.awaitClip();
    }

    @Test
    public void framesBecomeASharedClip() throws Exception {
        byte[] file = frames(MAGIC, 16, 8, 0, 40);
        encodeAndShare(write(file).getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Partager", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/mp4", send.getType());
        assertEquals("Mon clip", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.jalvara.clips.files/clips/transe.mp4", stream.toString());

        // The muxer writes the samples as they are, and LEGACY graphics draw no watermark.
        byte[] expected = new byte[2 * 192];
        // The first frame's data starts at 20+4 = 24 and the second's at 24+192+4 = 220. The clip
        // must be these two 192-byte blocks back to back, 384 bytes.
        System.arraycopy(file, 24, expected, 0, 192);
        System.arraycopy(file, 24 + 196, expected, 192, 192);
        assertArrayEquals(expected, Files.readAllBytes(new File(activity.getCacheDir(), "clips/transe.mp4").toPath()));
    }

    @Test
    public void badFramesFilesEndInTheFailureToast() throws Exception {
        byte[] truncated = frames(MAGIC, 16, 8, 0, 40);
        // There are four broken inputs: a wrong magic, an odd width of 15, a file cut 10 bytes
        // short inside its last frame, and two frames that share stamp 40.
        byte[][] bad = {
            frames(0x12345678, 16, 8, 0),
            frames(MAGIC, 15, 8, 0),
            Arrays.copyOf(truncated, truncated.length - 10),
            frames(MAGIC, 16, 8, 40, 40),
        };
        for (byte[] file : bad) {
            ShadowToast.reset();
            encodeAndShare(write(file).getPath());
            assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aSecondCallWhileOneRunsIsIgnored() throws Exception {
        // The worker blocks opening a named pipe until this test writes the frames into it.
        File pipe = new File(activity.getCacheDir(), "pipe");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        TranceClip.encodeAndShare(activity, pipe.getPath(), "Jalvara", "Mon clip", "Partager");
        TranceClip.encodeAndShare(activity, write(frames(MAGIC, 16, 8, 0)).getPath(), "Jalvara", "Mon clip", "Partager");
        // Opening the pipe for writing blocks until the first call's worker opens it for reading.
        // The second call was made before this, while the first was still waiting.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(frames(MAGIC, 16, 8, 0, 40));
        }
        Host.awaitClip();

        // The test expects one toast across both calls, a clip of 384 bytes from the pipe's two
        // frames rather than the one-frame file's 192, and exactly one chooser started.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2 * 192, new File(activity.getCacheDir(), "clips/transe.mp4").length());
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareWithNoAppToHandleItShowsAToast() {
        // With activity checking on, starting an intent that no activity resolves throws, and
        // share must turn that into its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TranceClip.share(Uri.parse("content://com.jalvara.clips.files/clips/transe.mp4"), "Mon clip", "Partager", activity);
        assertEquals("Aucune appli pour partager le clip.", ShadowToast.getTextOfLatestToast());
    }
}
