/*
 * The folding-features implementation that UnityFoldingFeaturesWrapper loads by name, on
 * androidx.window. While started it listens to the activity's window layout, keeps the folding
 * features of each update and tells the registered listener.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Rect;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * Tracks the foldable hinges of the activity's window and serves them to the engine as JSON.
 * onStart builds a tracker adapter and subscribes m_LayoutListener with the player's runOnUiThread
 * as executor, so each layout update runs onLayoutChanged on the UI thread, and onStop
 * unsubscribes that same listener. onLayoutChanged swaps in a fresh list of the update's
 * FoldingFeature entries and then calls the registered callback. currentFoldingFeaturesJson reads
 * whichever list is current, from any thread.
 */
public class FoldingFeaturesWrapper implements IFoldingFeaturesWrapper {
    private final UnityPlayer m_UnityPlayer;
    /**
     * One listener object is kept for the wrapper's life, so onStop removes exactly the object
     * onStart added; a new method reference made at each call could be a different object, and the
     * removal would miss it.
     */
    private final Consumer<WindowLayoutInfo> m_LayoutListener = this::onLayoutChanged;
    private WindowInfoTrackerCallbackAdapter m_Tracker;
    /**
     * The list is replaced whole on each update and never edited, so a reader holds one consistent
     * list. It starts empty, so JSON asked for before any update is {"m_FoldingFeatures":[]}.
     */
    private volatile List<FoldingFeature> m_FoldingFeatures = new ArrayList<>();
    private volatile IFoldingFeaturesUpdatedCallback m_UpdatedCallback;

    public FoldingFeaturesWrapper(UnityPlayer unityPlayer) {
        this.m_UnityPlayer = unityPlayer;
    }

    @Override
    public String currentFoldingFeaturesJson() {
        StringJoiner json = new StringJoiner(",", "{\"m_FoldingFeatures\":[", "]}");
        for (FoldingFeature feature : this.m_FoldingFeatures) {
            Rect bounds = feature.getBounds();
            // Locale.ROOT keeps the digits ASCII whatever the device locale is. The enums print by
            // name, for example "HALF_OPENED".
            json.add(String.format(Locale.ROOT, "{\"m_Bounds\":{\"m_Left\":%d,\"m_Top\":%d,\"m_Right\":%d,\"m_Bottom\":%d},"
                    + "\"m_State\":\"%s\",\"m_Orientation\":\"%s\",\"m_OcclusionType\":\"%s\",\"m_IsSeparating\":%b}",
                bounds.left, bounds.top, bounds.right, bounds.bottom, feature.getState(),
                feature.getOrientation(), feature.getOcclusionType(), feature.isSeparating()));
        }
        return json.toString();
    }

    @Override
    public void onStart(Activity activity) {
        this.m_Tracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
        this.m_Tracker.addWindowLayoutInfoListener(activity, this.m_UnityPlayer::runOnUiThread, this.m_LayoutListener);
    }

    @Override
    public void onStop() {
        // Calling onStop without a prior onStart, or twice, does nothing.
        if (this.m_Tracker != null) {
            this.m_Tracker.removeWindowLayoutInfoListener(this.m_LayoutListener);
            this.m_Tracker = null;
        }
    }

    @Override
    public void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback) {
        this.m_UpdatedCallback = callback;
    }

    private void onLayoutChanged(WindowLayoutInfo info) {
        List<FoldingFeature> folds = new ArrayList<>();
        for (DisplayFeature feature : info.getDisplayFeatures()) {
            if (feature instanceof FoldingFeature) {
                folds.add((FoldingFeature) feature);
            }
        }
        this.m_FoldingFeatures = folds;
        // The callback is read once into a local, so a registration from another thread cannot
        // change it between the null check and the call.
        IFoldingFeaturesUpdatedCallback callback = this.m_UpdatedCallback;
        if (callback != null) {
            callback.onFoldingFeaturesUpdated();
        }
    }
}
