/*
 * Robolectric tests of the folding-features wrapper that the activity starts.
 * WindowLayoutInfoPublisherRule replaces the window layouts the tracker reports, and each publish
 * idles the main looper so the update delivered on the UI thread runs before the asserts.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import androidx.window.layout.FoldingFeature;
import androidx.window.testing.layout.DisplayFeatureTesting;
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule;
import androidx.window.testing.layout.WindowLayoutInfoTesting;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FoldingFeaturesTest {
    @Rule
    public WindowLayoutInfoPublisherRule publisher = new WindowLayoutInfoPublisherRule();

    private void publish(FoldingFeature fold) {
        publisher.overrideWindowLayoutInfo(WindowLayoutInfoTesting.createWindowLayoutInfo(List.of(fold)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWrapperDescribesPublishedFoldsWhileStarted() {
        ActivityController<UnityPlayerActivity> controller = Host.start();
        UnityPlayerActivity activity = controller.get();
        int[] updates = {0};
        UnityFoldingFeaturesWrapper.getInstance().registerFoldingFeaturesUpdatedListener(() -> updates[0]++);
        // Any update already queued by the start reaches the listener before the fold is
        // published.
        shadowOf(Looper.getMainLooper()).idle();

        FoldingFeature fold = DisplayFeatureTesting.createFoldingFeature(activity, -1, 0,
            FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.HORIZONTAL);
        publish(fold);
        Rect bounds = fold.getBounds();
        String json = "{\"m_FoldingFeatures\":[{\"m_Bounds\":{\"m_Left\":" + bounds.left + ",\"m_Top\":" + bounds.top
            + ",\"m_Right\":" + bounds.right + ",\"m_Bottom\":" + bounds.bottom + "},\"m_State\":\"HALF_OPENED\","
            + "\"m_Orientation\":\"HORIZONTAL\",\"m_OcclusionType\":\"NONE\",\"m_IsSeparating\":true}]}";
        // The JSON carries the fold's bounds, its state and orientation names, occlusion NONE and
        // isSeparating true, in the wrapper's field order.
        assertEquals(json, UnityFoldingFeaturesWrapper.getInstance().currentFoldingFeaturesJson());
        int seen = updates[0];
        assertTrue(seen > 0);

        // After stop the listener is removed, so a flat vertical fold published now changes
        // neither the JSON nor the update count.
        controller.pause().stop();
        publish(DisplayFeatureTesting.createFoldingFeature(activity, -1, 0,
            FoldingFeature.State.FLAT, FoldingFeature.Orientation.VERTICAL));
        assertEquals(json, UnityFoldingFeaturesWrapper.getInstance().currentFoldingFeaturesJson());
        assertEquals(seen, updates[0]);
    }

    @Test
    public void theWrapperIsCreatedOnlyOnce() {
        UnityPlayerActivity activity = Host.start().get();
        // The activity's onCreate already called init, so a second init throws.
        assertThrows(RuntimeException.class, () -> UnityFoldingFeaturesWrapper.init(activity.mUnityPlayer));
    }
}
