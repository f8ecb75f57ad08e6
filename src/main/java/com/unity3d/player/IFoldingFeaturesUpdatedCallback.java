/*
 * The engine's listener, called after the folding features change; the engine hands it in.
 */
package com.unity3d.player;

public interface IFoldingFeaturesUpdatedCallback {
    void onFoldingFeaturesUpdated();
}
