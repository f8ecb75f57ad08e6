/*
 * Robolectric tests of back handling through the activity's dispatcher and BackStackManager.
 * Records on the stack take presses newest first, and after that a press falls through and
 * finishes the activity. A stopped or destroyed owner's callback takes no presses, and a manager
 * refuses to execute while it is already executing.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.window.OnBackInvokedCallback;

import androidx.activity.OnBackPressedDispatcher;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BackStackManager;

@RunWith(RobolectricTestRunner.class)
public class BackPressTest {
    private static OnBackPressedDispatcher dispatcher(UnityPlayerActivity activity) {
        return ReflectionHelpers.getField(activity, "mBackDispatcher");
    }

    private static OnBackInvokedCallback platformCallback(UnityPlayerActivity activity) {
        // This is the callback on top of the window's platform back-invoked dispatcher, which a
        // system back gesture reaches.
        return activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
    }

    @Test
    public void backPopsTheNewestRecordThenFallsBackToFinishing() {
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        UnityPlayerActivity activity = Host.start().get();
        OnBackInvokedCallback ours = dispatcher(activity).onBackInvokedCallback;
        // With the stack empty the manager's callback is disabled, so the dispatcher's platform
        // callback is not on top.
        assertNotSame(ours, platformCallback(activity));

        BackStackManager manager = activity.getBackStackManager();
        manager.enqueue("first");
        manager.enqueue("second");
        manager.executePending(false);
        assertEquals(Set.of("first", "second"), manager.store.active.keySet());
        assertSame(ours, platformCallback(activity));

        // The gesture pops the newest record, "second". The next press pops "first", empties the
        // stack and disables the callback, which takes the platform callback off the top.
        platformCallback(activity).onBackInvoked();
        assertEquals(Set.of("first"), manager.store.active.keySet());
        activity.onBackPressed();
        assertTrue(manager.store.active.isEmpty());
        assertNotSame(ours, platformCallback(activity));
        assertFalse(activity.isFinishing());

        // No callback is enabled now, so the press reaches super.onBackPressed, which finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyAStartedOwnersCallbackTakesPresses() {
        ActivityController<UnityPlayerActivity> controller = Host.start();
        UnityPlayerActivity activity = controller.get();
        BackStackManager manager = activity.getBackStackManager();
        manager.enqueue("record");
        manager.executePending(false);

        // Once the activity is stopped, its callback is skipped although enabled: the press
        // finishes the activity and the record stays.
        controller.pause().stop();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Set.of("record"), manager.store.active.keySet());

        controller.destroy();
        OnBackPressedDispatcher dispatcher = dispatcher(activity);
        BackStackManager late = new BackStackManager(dispatcher);
        dispatcher.addCallback(activity, late.backCallback);
        // Adding a callback for a destroyed owner registers nothing, and no cancellable is
        // attached to the callback.
        assertTrue(dispatcher.onBackPressedCallbacks.isEmpty());
        assertTrue(late.backCallback.cancellables.isEmpty());
    }

    @Test
    public void aManagerRefusesToExecuteWhileExecuting() {
        BackStackManager manager = Host.start().get().getBackStackManager();
        manager.executing = true;
        // The executing flag alone makes prepareExecution throw before any pending record is
        // touched.
        assertThrows(IllegalStateException.class, () -> manager.executePending(true));
    }
}
