/*
 * Robolectric tests of the player's accessibility delegate. It runs engine work on the thread
 * named UnityMain, drops work that is still queued when the activity is destroyed, and after a
 * configuration change makes the player send a window-content-changed event.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    @Test
    public void theDelegateLivesWithThePlayerAndDropsLateEngineWork() throws InterruptedException {
        ActivityController<UnityPlayerActivity> controller = Host.start();
        UnityPlayer player = controller.get().mUnityPlayer;
        UnityAccessibilityDelegateBase delegate = (UnityAccessibilityDelegateBase) player.getAccessibilityDelegate();
        assertTrue(delegate instanceof UnityAccessibilityDelegate);

        String[] thread = {null};
        CountDownLatch ran = new CountDownLatch(1);
        delegate.invokeOnMainThread(() -> {
            thread[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("UnityMain", thread[0]);

        // The gate task holds the engine thread, so the delegate's task and the drained marker are
        // still waiting when the activity is destroyed. Opening the gate afterwards lets the queue
        // go on.
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch drained = new CountDownLatch(1);
        boolean[] late = {false};
        player.invokeOnMainThread(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        delegate.invokeOnMainThread(() -> late[0] = true);
        player.invokeOnMainThread(drained::countDown);
        controller.pause().stop().destroy();
        gate.countDown();
        // drained shows the player's queue kept running after destroy. late stays false because
        // the delegate's task was dropped, and the player no longer has a delegate.
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        assertFalse(late[0]);
        assertNull(player.getAccessibilityDelegate());
    }

    @Test
    public void aConfigurationChangeMakesThePlayerAnnounceNewContent() {
        ActivityController<UnityPlayerActivity> controller = Host.start();
        AccessibilityManager manager = controller.get().getSystemService(AccessibilityManager.class);
        // The manager is enabled because views send accessibility events only while it is on; the
        // shadow records each event sent.
        shadowOf(manager).setEnabled(true);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        assertTrue(shadowOf(manager).getSentAccessibilityEvents().stream()
            .anyMatch(event -> event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
    }
}
