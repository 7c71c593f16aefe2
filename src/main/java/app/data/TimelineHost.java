/*
 * Contract for an object that exposes start and end times per track index (setters take an
 * immediate flag), its layer, its MeshItem clips and a dispatcher for clip callbacks.
 */
package app.data;

import com.airbnb.lottie.model.layer.Layer;

import app.callback.ActionCallback;

import java.util.List;

import app.util2.ActionDispatcher;

public interface TimelineHost {
    float getTrackStart(int index);
    float getTrackEnd(int index);

    void setTrackStart(int index, float start, boolean immediate);
    void setTrackEnd(int index, float end, boolean immediate);

    Layer getLayer();
    List<MeshItem> getClips();
    ActionDispatcher<ActionCallback<MeshItem>> getClipStream();
}
